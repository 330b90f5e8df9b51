package fellow.gochat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fellow.gochat.model.SignedInUser;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.chat.ChatActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;

/** Chat history. */
public class HistoryTest extends AppTest {

    /** Bob's client: signs in over UDP with his token, then sends alice each text and waits for its confirm. */
    static void bobSends(String token, String... texts) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(new InetSocketAddress("127.0.0.1", server.getUdpPort()));
            s.setSoTimeout(5000);
            exchange(s, 0x02, 0x10, 0, token);
            for (String t : texts) exchange(s, 0, 0x40, 1001, t);
        }
    }

    /** One request in the 43-byte header format (flags, protocol, from, to, cid, sid, seq, ctype), then its response. */
    static void exchange(DatagramSocket s, int flags, int proto, long to, String payload) throws Exception {
        byte[] b = packet(flags, proto, 1002, to, System.nanoTime(), 0, 0, 1, payload);
        s.send(new DatagramPacket(b, b.length));
        DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
        do s.receive(in); while ((in.getData()[0] & 0x04) == 0 || in.getData()[1] != proto);
    }

    static String text(RecyclerView rv, int pos) {
        return ((TextView) row(rv, pos).findViewById(R.id.tv_content)).getText().toString();
    }

    /** Opens the chat, waits for its rows and checks the newest (bottom) and oldest shown. */
    static ActivityController<ChatActivity> open(Intent chat, int rows, String newest, String oldest) throws Exception {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        RecyclerView rv = c.get().findViewById(R.id.recycler_view);
        waitFor(() -> rv.getAdapter().getItemCount() == rows);
        assertEquals(newest, text(rv, 0));
        assertEquals(oldest, text(rv, rows - 1));
        return c;
    }

    @Test
    public void closedChatShowsWhatCameThenPagesBack() throws Exception {
        SignedInUser alice = signIn("alice", "alice123");
        String bob = tokenOf("bob", "bob123");
        String[] texts = new String[12];
        for (int i = 0; i < 12; i++) texts[i] = "m" + i;
        bobSends(bob, texts);

        // No session row: synced from the server, the newest ten shown; at the top the older page follows.
        Intent chat = chatIntent(alice.token, 1002);
        ActivityController<ChatActivity> c = open(chat, 10, "m11", "m2");
        RecyclerView rv = c.get().findViewById(R.id.recycler_view);
        rv.scrollBy(0, -5000);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals("m0", text(rv, 11));
        c.pause().stop().destroy();

        // The service takes m12 while the chat is closed and stores the session (cseq < seq): opening syncs.
        ServiceController<LongService> svc = Robolectric.buildService(LongService.class).create().startCommand(0, 1);
        waitFor(LongService::isInitialized);
        bobSends(bob, "m12");
        waitFor(() -> "m12".equals(GoChat.i.getDb().messageDao().getMostRecentTalksDirect(1002).get(0).body));
        svc.destroy();
        open(chat, 10, "m12", "m3").pause().stop().destroy();

        // Now up to date: the rows come from the local store from lastOpenSid, with the server out of reach.
        GoChat.i.api.logout(alice.token).blockingGet();
        open(chat, 10, "m12", "m3").pause().stop().destroy();
    }
}
