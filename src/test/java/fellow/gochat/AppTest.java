package fellow.gochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import chatserver.ChatServer;

import fellow.gochat.model.SignedInUser;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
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

    /** The chat screen's intent for this peer, fetched from the server, as chatWith builds it. */
    protected static Intent chatWith(long uid) {
        HashMap<String, Long> p = new HashMap<>();
        p.put("uid", uid);
        Intent i = new Intent(GoChat.i, fellow.gochat.ui.chat.ChatActivity.class);
        i.putExtra("user", GoChat.i.api.queryUsers(GoChat.i.getCurrentUser().token, p).blockingGet().body);
        return i;
    }

    /** A paid red packet from the current user, through the calls RedActivity makes; its message. */
    protected static fellow.gochat.model.Message sendRed(long to, String amount, int slices) {
        String token = GoChat.i.getCurrentUser().token;
        fellow.gochat.model.Hong h = GoChat.i.api.prepareRed(token,
                new fellow.gochat.model.Hong("恭喜发财", "pin", amount, slices, to)).blockingGet().body;
        return GoChat.i.api.confirmRed(token, h).blockingGet().body;
    }

    /** Takes a slice of the packet for the token's user, as RedbagOpenActivity does. */
    protected static void unseal(String token, long id) {
        fellow.gochat.model.Cc c = new fellow.gochat.model.Cc();
        c.id = id;
        GoChat.i.api.unsealRed(token, c).blockingGet();
    }
}
