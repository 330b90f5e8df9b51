package fellow.gochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import chatserver.ChatServer;

import fellow.gochat.model.SignedInUser;
import fellow.gochat.model.User;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.chat.ChatActivity;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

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
        SignedInUser u = login(account, password);
        GoChat.i.setCurrentUser(u, true);
        return u;
    }

    private static SignedInUser login(String account, String password) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        return GoChat.i.api.login(params).blockingGet().body;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10);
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

    protected ServiceController<LongService> longService;

    /** Starts LongService as after sign-in and waits for its UDP handshake. */
    protected LongService connect() throws Exception {
        longService = Robolectric.buildService(LongService.class).create().startCommand(0, 0);
        waitFor(LongService::isInitialized);
        return longService.get();
    }

    protected ActivityController<ChatActivity> chat;

    /** Opens the chat with a user through ChatActivity.chatWith, from a plain activity. */
    protected ChatActivity openChat(long uid, String name) {
        User u = new User();
        u.uid = uid;
        u.name = name;
        u.type = "user";
        ChatActivity.chatWith(Robolectric.buildActivity(Activity.class).create().get(), u);
        chat = Robolectric.buildActivity(ChatActivity.class, nextStarted()).setup();
        return chat.get();
    }

    /** The newest bubble of the open chat (the list is laid out first). */
    protected View newestBubble() {
        RecyclerView rv = chat.get().findViewById(R.id.recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.getLayoutManager().findViewByPosition(0);
    }

    /** Stops the chat and the service: their subscriptions and socket are static and outlive a test. */
    @After
    public void closeChatAndService() {
        if (chat != null) chat.pause().stop().destroy();
        if (longService != null) longService.destroy();
    }

    /** waitFor with a given limit, for the socket's 3 s retries and the 10 s heartbeat. */
    protected static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A UDPMsg packet laid out as the server builds it (flags get the version bits 0x08). */
    protected static byte[] packet(int flags, int proto, long from, long to, long cid, long sid, long seq, int ct,
                                   String payload) {
        byte[] p = payload.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(43 + p.length).put((byte) (0x08 | flags)).put((byte) proto).putLong(from)
                .putLong(to).putLong(cid).putLong(sid).putLong(seq).put((byte) ct).put(p).array();
    }

    /** Signs in through the API without making the user current (the peer's side). */
    protected static String tokenOf(String account, String password) {
        return login(account, password).token;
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

    /** bob, from a raw UDP socket, signs in and sends alice a text; returns once the list shows one row. */
    protected static void bobSays(String text, RecyclerView list) throws Exception {
        try (DatagramSocket bob = new DatagramSocket()) {
            bob.connect(new InetSocketAddress("127.0.0.1", server.getUdpPort()));
            for (byte[] b : new byte[][]{packet(0x02, 0x10, 1002, 0, 1, 0, 0, 1, tokenOf("bob", "bob123")),
                    packet(0, 0x40, 1002, 1001, System.currentTimeMillis(), 0, 0, 1, text)}) {
                bob.send(new DatagramPacket(b, b.length));
            }
            waitFor(() -> list.getAdapter().getItemCount() == 1);
        }
    }

    /** The activity that the screen started, once its asynchronous work has started one. */
    protected static Intent startedBy(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Points the app's API at this base URL, as the server setting would. */
    protected static void apiAt(String base) {
        GoChat.i.api = new Retrofit.Builder().baseUrl(base + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(Api.class);
    }

    /** The API at a loopback port where nothing listens: every request fails as with no network. */
    protected static void offline() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            apiAt("http://127.0.0.1:" + s.getLocalPort());
        }
    }

    /** The chat row at pos, bound into a new holder as the list would show it. */
    protected static View row(RecyclerView rv, int pos) {
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }
}
