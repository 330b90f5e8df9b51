/*
 * Shows the stored conversations as a menu list beside a "me" tab, switching between them by
 * visibility only, and starts LongService on creation. While the screen is started, it reloads the
 * sessions from the database at start and again on every event LongService emits on uiSubject.
 * Each reload replaces two parallel lists, sessions and menus, in the same order. Tapping a row
 * looks up the stored user with that row's session id and opens the chat with it.
 */
package fellow.gochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.model.MenuSeed;
import fellow.gochat.model.Session;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.chat.ChatActivity;
import fellow.gochat.ui.me.MeFragment;
import fellow.gochat.ui.me.MenuAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation list and the "me" tab. Starts the long connection service.
 */
public class MainActivity extends AppCompatActivity implements MenuSeed.Clickable {
    RecyclerView recyclerView;
    View meContainer;
    /**
     * Rows for the adapter, index-aligned with sessions; onClick relies on this to map a tapped
     * position back to its session.
     */
    List<MenuSeed> menus = new ArrayList<>();
    List<Session> sessions = new ArrayList<>();
    MenuAdapter adapter;
    Disposable uiDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        recyclerView = findViewById(R.id.recycler_view);
        meContainer = findViewById(R.id.me_container);
        adapter = new MenuAdapter(menus, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.me_container, MeFragment.newInstance()).commit();
        findViewById(R.id.tab_chats).setOnClickListener(v -> showTab(false));
        findViewById(R.id.tab_me).setOnClickListener(v -> showTab(true));
        // Start on the chats tab; the fragment stays added and is only hidden.
        showTab(false);

        startService(new Intent(this, LongService.class));
    }

    private void showTab(boolean me) {
        recyclerView.setVisibility(me ? View.GONE : View.VISIBLE);
        meContainer.setVisibility(me ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadSessions();
        // Subscribed here and disposed in onStop, so list reloads only run while the screen is
        // visible; each onStart makes a new subscription.
        uiDisposable = LongService.uiSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(mesg -> loadSessions(), err -> err.printStackTrace());
    }

    @Override
    protected void onStop() {
        if (uiDisposable != null) {
            uiDisposable.dispose();
        }
        super.onStop();
    }

    private void loadSessions() {
        GoChat.i.getDb().sessionDao().getSessions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Both lists are rebuilt on the main thread before the adapter is notified,
                    // which keeps positions aligned; an empty result clears the list.
                    sessions.clear();
                    sessions.addAll(list);
                    menus.clear();
                    for (Session se : list) {
                        // The row id is the session id as text, e.g. session 1002 gives id "1002".
                        menus.add(new MenuSeed(String.valueOf(se.sessionId)).asTitleLabel(se.name, se.lastTip));
                    }
                    adapter.notifyDataSetChanged();
                }, err -> err.printStackTrace());
    }

    /**
     * The id argument is not used; the position indexes sessions, and that session's id is passed
     * to the user lookup.
     */
    @Override
    public void onClick(String id, int pos) {
        // The stored user, with the peer's settings that ChatPrefActivity shows.
        GoChat.i.getDb().userDao().get(sessions.get(pos).sessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(u -> ChatActivity.chatWith(this, u), err -> err.printStackTrace());
    }
}
