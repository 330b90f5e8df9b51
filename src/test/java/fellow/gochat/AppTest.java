package fellow.gochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import chatserver.ChatServer;

import fellow.gochat.model.SignedInUser;
import fellow.gochat.ui.chat.ChatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a chat server stand-in on free loopback ports, with the app's server setting
 * pointed at it before the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ChatServer(new File("stubs/server/accounts.properties"));
        server.start(0, 0);
        System.setProperty("gochat.http", "http://127.0.0.1:" + server.getHttpPort());
        System.setProperty("gochat.udp.host", "127.0.0.1");
        System.setProperty("gochat.udp.port", String.valueOf(server.getUdpPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Signs in through the API as the login screen does, and returns the stored user. */
    protected static SignedInUser signIn(String account, String password) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        SignedInUser u = GoChat.i.api.login(params).blockingGet().body;
        GoChat.i.setCurrentUser(u, true);
        return u;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted() {
        return shadowOf(GoChat.i).getNextStartedActivity();
    }

    protected static void grantAll() {
        ShadowApplication app = Shadows.shadowOf(GoChat.i);
        app.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
    }

    protected static String name(Intent i) {
        return i == null ? null : i.getComponent().getClassName();
    }

    protected static Class<? extends Activity> cls(Intent i) throws ClassNotFoundException {
        return Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Signs in through the API without making the user current (the peer's side). */
    protected static String tokenOf(String account, String password) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        return GoChat.i.api.login(params).blockingGet().body.token;
    }

    /** The intent that opens the chat with the peer (under "user", as ChatActivity.chatWith puts it). */
    protected static Intent chatIntent(String token, long peer) {
        HashMap<String, Long> q = new HashMap<>();
        q.put("uid", peer);
        return new Intent(GoChat.i, ChatActivity.class).putExtra("user", GoChat.i.api.queryUsers(token, q).blockingGet().body);
    }

    protected static ActivityController<ChatActivity> openChat(String token, long peer) {
        return Robolectric.buildActivity(ChatActivity.class, chatIntent(token, peer)).setup();
    }

    /** The chat row at pos, bound into a new holder as the list would show it. */
    protected static View row(RecyclerView rv, int pos) {
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }
}
