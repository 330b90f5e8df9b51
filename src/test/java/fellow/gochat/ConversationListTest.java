package fellow.gochat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fellow.gochat.model.User;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.activity.MainActivity;
import fellow.gochat.ui.chat.ChatActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the conversation list fills when a message arrives and opens the chat on a tap. */
public class ConversationListTest extends AppTest {

    /** One packet of the wire format (43-byte header, then the payload), as another client sends it. */
    private static void send(DatagramSocket s, int flags, int protocol, long to, String payload) throws Exception {
        byte[] b = packet(flags, protocol, 1002, to, System.currentTimeMillis(), 0, 0, 1, payload);
        s.send(new DatagramPacket(b, b.length));
    }

    @Test
    public void arrivingMessageListsSessionAndTapOpensChat() throws Exception {
        signIn("alice", "alice123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<LongService> service = Robolectric.buildService(LongService.class).create().startCommand(0, 1);
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        try (DatagramSocket bob = new DatagramSocket()) {
            waitFor(LongService::isInitialized);
            assertEquals(0, list.getAdapter().getItemCount());

            HashMap<String, Object> params = new HashMap<>();
            params.put("account", "bob");
            params.put("password", "bob123");
            bob.connect(new InetSocketAddress("127.0.0.1", server.getUdpPort()));
            send(bob, 0x02, 0x10, 0, GoChat.i.api.login(params).blockingGet().body.token);
            send(bob, 0, 0x40, 1001, "hello alice");
            waitFor(() -> list.getAdapter().getItemCount() == 1);
        } finally {
            service.destroy();
        }
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("bob", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("hello alice", ((TextView) row.itemView.findViewById(R.id.label)).getText().toString());
        row.itemView.performClick();
        Intent chat = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), name(chat));
        assertEquals(1002, ((User) chat.getSerializableExtra("user")).uid);
        main.pause().stop().destroy();
    }
}
