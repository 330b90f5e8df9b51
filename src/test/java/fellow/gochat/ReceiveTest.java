/*
 * Drives texts both ways. The app, signed in as alice, talks to a real server, while the nested
 * Bob plays the other client over a raw UDP socket with packets from the inherited packet helper.
 * The main test checks that an incoming text reaches the open chat, the message table and the
 * session, that a reply is relayed and confirmed, and that with the chat closed a text becomes a
 * notification. Other tests cover storing a message while the HTTP API is unreachable, rerunning
 * session queries, and recording a repeated delivery once.
 */
package fellow.gochat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fellow.gochat.db.SessionDao;
import fellow.gochat.model.Message;
import fellow.gochat.model.Session;
import fellow.gochat.model.UDPMsg;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.chat.ChatActivity;

import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receive a message, and texts both ways between alice (the app) and bob (driven here). */
public class ReceiveTest extends AppTest {

    /** bob's client, spoken for by the test over a raw UDP socket. */
    private static class Bob implements AutoCloseable {
        /**
         * One socket per Bob; the constructor connects it to the server's UDP port, so send and
         * receive need no address.
         */
        final DatagramSocket s = new DatagramSocket();

        /**
         * Logs bob in over HTTP for a token, sends that token in the first packet, and requires
         * the server's init-OK answer before the object can be used.
         */
        Bob() throws Exception {
            HashMap<String, Object> login = new HashMap<>();
            login.put("account", "bob");
            login.put("password", "bob123");
            String token = GoChat.i.api.login(login).blockingGet().body.token;
            s.connect(new InetSocketAddress("127.0.0.1", server.getUdpPort()));
            // With a 10 second timeout a missing answer makes receive throw instead of hanging the
            // test.
            s.setSoTimeout(10000);
            send(packet(0x02, 0x10, 1002, 0, 1, 0, 0, 1, token));
            assertEquals(UDPMsg.PT_INIT_RES_OK, receive().protocal);
        }

        void send(byte[] b) throws Exception {
            s.send(new DatagramPacket(b, b.length));
        }

        UDPMsg receive() throws Exception {
            // Reads at most 1000 bytes; DatagramSocket drops the rest of a longer datagram.
            DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
            s.receive(p);
            return UDPMsg.parse(p);
        }

        /** Sends a text to alice and returns the server's confirm. */
        UDPMsg say(long cid, String text) throws Exception {
            send(packet(0, 0x40, 1002, 1001, cid, 0, 0, 1, text));
            // Packets that are not responses are skipped until one arrives, and that response must
            // carry the cid that was sent.
            UDPMsg ack;
            do {
                ack = receive(); // a late resend of a text to bob may come first
            } while (!ack.isResponse());
            assertEquals(cid, ack.cid);
            return ack;
        }

        @Override
        public void close() {
            s.close();
        }
    }

    private static List<Message> rows() {
        return GoChat.i.getDb().messageDao().getMostRecent(1002, 10).blockingGet();
    }

    private String newestText() {
        View b = newestBubble();
        return b == null ? null : ((TextView) b.findViewById(R.id.tv_content)).getText().toString();
    }

    @Test
    public void bobsTextsShowInTheOpenChatElseAsNotification() throws Exception {
        LongService.uiSubject = PublishSubject.create(); // no screen left open by an earlier test
        signIn("alice", "alice123");
        connect();
        try (Bob bob = new Bob()) {
            ChatActivity a = openChat(1002, "bob");
            // Waiting for an observer makes sure the open chat is listening before bob speaks.
            waitFor(LongService.uiSubject::hasObservers);
            UDPMsg ack = bob.say(501, "hi alice");
            waitFor(() -> "hi alice".equals(newestText()));
            Message row = rows().get(0);
            // The stored row must carry the sid and seq from the server's confirm to bob.
            assertEquals(ack.sid, row.sid);
            assertEquals(ack.seq, row.seq);
            Session se = GoChat.i.getDb().sessionDao().getOneDirect(1002);
            assertEquals("hi alice", se.lastTip);
            assertEquals("bob", GoChat.i.getDb().userDao().get(1002).blockingGet().name);

            // alice answers through the chat; bob gets it relayed and confirms it.
            ((EditText) a.findViewById(R.id.sil_edt_input)).setText("hi bob");
            a.findViewById(R.id.sil_ibtn_send).performClick();
            UDPMsg relayed = bob.receive();
            assertFalse(relayed.isResponse());
            assertEquals(1001, relayed.from);
            assertEquals("hi bob", relayed.payload);
            // bob confirms the relayed text by sending back its cid with an empty payload; only
            // after that is alice's row expected to reach STATE_FINISH.
            bob.send(packet(0x04, 0x40, 1002, 1001, relayed.cid, 0, 0, 1, ""));
            waitFor(() -> "hi bob".equals(newestText()) && rows().get(0).state == Message.STATE_FINISH);

            // With the chat closed the next text becomes a system notification.
            chat.pause().stop().destroy();
            chat = null;
            bob.say(502, "are you there?");
            NotificationManager nm = (NotificationManager) GoChat.i.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is looked up under id 1002, bob's uid.
            waitFor(() -> shadowOf(nm).getNotification(1002) != null);
            Notification n = shadowOf(nm).getNotification(1002);
            assertEquals("bob", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("are you there?", n.extras.getString(Notification.EXTRA_TEXT));
            // Three rows: bob's first text, alice's reply, and the text shown as a notification.
            assertEquals(3, rows().size());
        }
    }

    @Test
    public void aMessageIsRecordedWhenItsSenderCannotBeLookedUp() throws Exception {
        signIn("carol", "carol123");
        connect();
        try (Bob bob = new Bob()) {
            offline(); // the HTTP API is out of reach, the UDP relay is not
            // The packet is addressed to uid 1003; with the API offline the sender cannot be
            // looked up, yet the row must still appear with its body.
            bob.send(packet(0, 0x40, 1002, 1003, 701, 0, 0, 1, "can you read me?"));
            waitFor(() -> !rows().isEmpty());
            assertEquals("can you read me?", rows().get(0).body);
        }
    }

    /** A session query run again, after another has run, still answers for its own id. */
    @Test
    public void aSessionQueryKeepsItsIdWhenRunAgain() {
        // Each query object is run, a query for the other id is run, and then the first object is
        // run again; it must still answer for 1002, both in the list form get and the single form
        // getSingle.
        SessionDao dao = GoChat.i.getDb().sessionDao();
        for (long id : new long[]{1002, 1003}) {
            Session se = new Session();
            se.sessionId = id;
            dao.insert(se);
        }
        Single<List<Session>> list = dao.get(1002);
        list.blockingGet();
        dao.get(1003).blockingGet();
        assertEquals(1002, list.blockingGet().get(0).sessionId);
        Single<Session> one = dao.getSingle(1002);
        one.blockingGet();
        dao.getSingle(1003).blockingGet();
        assertEquals(1002, one.blockingGet().sessionId);
    }

    @Test
    public void aRepeatedDeliveryIsRecordedOnce() throws Exception {
        signIn("alice", "alice123");
        // The same bytes are parsed twice, giving two Message objects for one delivery.
        byte[] b = packet(0, 0x40, 1002, 1001, 601, 9000, 1, 1, "once");
        Message first = Message.fromReceivedUdpMsg(UDPMsg.parse(new DatagramPacket(b, b.length)));
        Message again = Message.fromReceivedUdpMsg(UDPMsg.parse(new DatagramPacket(b, b.length)));
        // A positive result means a row was written; the second call for the same message must
        // return zero or less and leave one row.
        assertTrue(first.recordMessageAndUpdateSession() > 0);
        assertTrue(again.recordMessageAndUpdateSession() <= 0);
        assertEquals(1, rows().size());
    }
}
