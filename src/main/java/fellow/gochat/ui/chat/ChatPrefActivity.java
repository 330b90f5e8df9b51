/*
 * Builds a fixed settings menu for the user passed in the intent and shows it read-only in a list.
 * The rows are grouped through their first and last flags. The two decorations read those flags
 * from the same list to draw group bands and inner dividers.
 */
package fellow.gochat.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import fellow.gochat.R;
import fellow.gochat.model.MenuSeed;
import fellow.gochat.model.User;
import fellow.gochat.ui.me.MenuAdapter;
import fellow.gochat.ui.view.InnerThinDecoration;
import fellow.gochat.ui.view.ThickDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the chat peer (name and uid) and its settings.
 */
public class ChatPrefActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_pref);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setTitle("聊天设置");

        // The "user" extra must be present, because every row below reads from it.
        User user = (User) getIntent().getSerializableExtra("user");
        List<MenuSeed> list = new ArrayList<>();
        // A group of one row, both first and last, gets a band above and no inner divider.
        list.add(new MenuSeed("USER").asBigUserMenu(user).asFirst().asLast());
        list.add(new MenuSeed("OPEN_UP").asTitleLabel("加入确认", user.humanOpenup()).asFirst());
        list.add(new MenuSeed("SEARCHABLE").asTitleLabel("搜索", user.humanSearchable()));
        list.add(new MenuSeed("UCODE").asTitleLabel("优惠码", user.humanUcode()).asLast());

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ThickDecoration(this, list));
        recyclerView.addItemDecoration(new InnerThinDecoration(this, list));
        // Taps are ignored: the listener does nothing.
        recyclerView.setAdapter(new MenuAdapter(list, (id, pos) -> { }));
    }

    /**
     * Puts the user under "user", the key onCreate reads back.
     */
    public static void chatSettings(Activity activity, User user) {
        Intent i = new Intent();
        i.setClass(activity, ChatPrefActivity.class);
        i.putExtra("user", user);
        activity.startActivity(i);
    }
}
