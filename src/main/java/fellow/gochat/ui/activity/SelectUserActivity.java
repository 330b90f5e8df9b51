/*
 * Lets the user pick members from a supplied list and returns their uids to the caller. select()
 * starts it for a result with a list of users and a mode that also serves as the request code.
 * onCreate builds one selectable row per user, and onClick keeps the set of checked users in step
 * with each row. The OK button returns their uids as a long array under "target". The mode only
 * changes the verb in the title and button text: the add code gets one verb, and every other value
 * gets the removing verb.
 */
package fellow.gochat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import fellow.gochat.R;
import fellow.gochat.model.MenuSeed;
import fellow.gochat.model.User;
import fellow.gochat.ui.me.MenuAdapter;
import fellow.gochat.ui.view.InnerThinDecoration;
import fellow.gochat.ui.view.ThickDecoration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectUserActivity extends AppCompatActivity implements MenuSeed.Clickable {
    /**
     * Request codes passed in as mode, so the caller's onActivityResult can tell the two uses
     * apart by requestCode.
     */
    public static  final int REQ_USER_SELECTOR_REMOVE =5287;
    public static final int REQ_USER_SELECTOR_ADD =5288;
    RecyclerView recyclerView;
    Button ok;
    /**
     * Users currently checked. As a HashSet it keeps a user only once, and adding or removing goes
     * by User's equals and hashCode.
     */
    HashSet<User> selected;
    List<MenuSeed> list;
    MenuAdapter adapter;
    User theUser;
    int theMode;
    String verb;

    List<User> select_list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        try {
            Bundle b = getIntent().getExtras();
            theUser = (User) b.getSerializable("user");
            // The cast is unchecked; select() stores an ArrayList of User here.
            select_list = (List<User>) b.getSerializable("select_list");

            // A missing mode reads as 0 and so gets the removing verb.
            theMode = b.getInt("mode");
            if(theMode == REQ_USER_SELECTOR_ADD) {
                verb= "添加";
            }
            else {
                verb= "删除";
            }
        }
            catch (Exception e) {
            // Any failure reading the extras ends the screen before any list setup.
            e.printStackTrace();
            finish();
            return;
        }

        setTitle(verb+"成员");
        selected = new HashSet<>();
        list = new ArrayList<>();
        adapter = new MenuAdapter(list, this);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new ThickDecoration(this, list));
        recyclerView.addItemDecoration(new InnerThinDecoration(this, list));
        ok = findViewById(R.id.ok);
        // Starts at a count of zero; onClick rewrites this text after each real selection change.
        ok.setText("选中0个");
        ok.setOnClickListener(view -> {
            // An empty selection is rejected with a toast, and no result is set.
            if(selected.size() == 0) {
                Toast.makeText(this, "您没有选中任何人", Toast.LENGTH_SHORT).show();
                return;
            }

            // Copies the uids into a long array in HashSet iteration order, not in the order they
            // were picked. With two users checked, ll has length 2 and i ends at 2.
            long[] ll = new long[selected.size()];
            int i =0;
            for(User u1 : selected) {
                ll[i++]=u1.uid;
            }
            Intent data = new Intent();
            data.putExtra("target", ll);
            setResult(Activity.RESULT_OK, data);
            finish();
        });

        // One row per user, in list order, so a row's position matches its index in list.
        for(User u : select_list) {
            list.add(new  MenuSeed("").asUserSelector(u));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(String id,int seq) {
        // seq is the row position and indexes list. Only clicks flagged realClick change the
        // selection, and the row's bValue decides whether the user is added or removed.
        MenuSeed ms = list.get(seq);
        if(ms.realClick) {
            if (ms.bValue) {
                selected.add((User) ms.getData());
            } else {
                selected.remove((User) ms.getData());
            }
            // With three users checked in add mode, the button reads 选中3个，确定添加.
            ok.setText(String.format("选中%s个，确定%s", selected.size(), verb));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                res = true;
                finish();
                break;
            default:
                res =  super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * startActivityForResult reuses mode as the request code, so the result arrives under the same
     * code as the mode.
     */
    public static void select(Activity activity, User u,
                              ArrayList<User> select_list,
                              int mode) {
        Intent i = new Intent();
        i.setClass(activity, SelectUserActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("user", u);
        b.putSerializable("select_list", select_list);
        b.putInt("mode", mode);
        i.putExtras(b);
        activity.startActivityForResult(i, mode);
    }
}
