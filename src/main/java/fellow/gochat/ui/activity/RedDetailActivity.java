/*
 * Shows the details of one red packet, passed in as a serializable Hong: the owner's name comes
 * from the local database and the list of trades comes from the server. onCreate reads the Hong
 * from the intent, starts the owner lookup and sets up an empty list and adapter. onStart then
 * fills the adapter from the server response, so it relies on onCreate having set theHong and the
 * adapter first. If a trade belongs to the current user, that user's amount is shown. Other
 * screens open it through detail().
 */
package fellow.gochat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.model.Cc;
import fellow.gochat.model.Hong;
import fellow.gochat.model.MenuSeed;
import fellow.gochat.model.Trade;
import fellow.gochat.model.User;
import fellow.gochat.ui.me.MenuAdapter;
import fellow.gochat.ui.view.InnerThinDecoration;
import fellow.gochat.ui.view.ThickDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class RedDetailActivity extends AppCompatActivity implements MenuSeed.Clickable {

    @BindView(R.id.imageView4)
    ImageView avatar;
    @BindView(R.id.username)
    TextView username;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.amount)
    TextView amount;
    @BindView(R.id.unit)
    TextView unit;

    /**
     * Rows handed to the adapter and to both item decorations when the screen is created.
     */
    List<MenuSeed> list;
    MenuAdapter adapter;

    User owner;
    /**
     * The packet from the launching intent. Its uid keys the owner lookup and its id keys the
     * detail request.
     */
    Hong theHong;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_detail);
        ButterKnife.bind(this);


        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        setTitle("红包详情");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A null Hong ends the screen with a toast, and the return stops onCreate before the
        // lookups and list setup.
        try {
            Bundle b = getIntent().getExtras();
            theHong = (Hong) b.getSerializable("hong");
            if(theHong == null) {
                Timber.d("没有红包信息");
                Toast.makeText(this, "没有红包信息", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        catch (Exception e) {
        }
        // Reads the owner on the io scheduler and sets the name back on the main thread, because
        // views may only be touched there.
        GoChat.i.getDb().userDao().get(theHong.uid).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(u ->{
            owner = u;
            username.setText(owner.name);
        });
        list = new ArrayList<>();
        adapter = new MenuAdapter(list, this);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new ThickDecoration(this, list));
        recyclerView.addItemDecoration(new InnerThinDecoration(this, list));

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen fetches the trades again; they
        // replace the rows already present.
        Cc c =new Cc();
        // The request carries only the packet id, sent together with the current user's token.
        c.id =theHong.id;
        GoChat.i.api.redDetail(GoChat.i.getCurrentUser().token, c).subscribeOn(Schedulers.io())

            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(httpRes -> {
            // Only status 200 rebuilds the rows; any other status leaves the old rows with no
            // message, while request errors go to the toast handler below.
            if(httpRes.header.status ==200) {
                Hong h = httpRes.body;
                adapter.list.clear();
                for(Trade td : h.trades) {
                    User u = new User();
                    // A trade whose uid equals the current user's reveals that user's share in the
                    // amount field and shows the unit. When no trade matches, these views are not
                    // touched.
                    if(td.uid == GoChat.i.getCurrentUser().uid) {
                        amount.setText(td.amount);
                        amount.setVisibility(View.VISIBLE);
                        unit.setVisibility(View.VISIBLE);
                    }
                    u.name = td.name;
                    u.icon = td.icon;

                    // Each trade becomes one row built by asTradeInfo, in the order the server
                    // sent them.
                    adapter.list.add(new MenuSeed("").asTradeInfo(td));
                }
                // A single full refresh after the loop, since the rows were cleared and rebuilt.
                adapter.notifyDataSetChanged();
            }
        }, err -> Toast.makeText(this, String.format("加载红包详情失败:%s", err.getMessage()), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onClick(String id,int seq) {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate (android.R.id.home) just closes the screen; every other
        // item goes to the superclass.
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
     * Starts this screen with the Hong under the key "hong", the same key onCreate reads back.
     */
    public static void detail(Context ctx, Hong hong) {

        Intent i = new Intent();
        i.setClass(ctx, RedDetailActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("hong", hong);
        i.putExtras(b);
        ctx.startActivity(i);
    }
}
