/*
 * Tests sending a chat text from the chat screen to session 1002. The first test types and sends,
 * then waits until the newest stored row reaches STATE_FINISH. It then checks that row, the
 * session row and the newest bubble against the last message the server's sync returns. The second
 * test points the UDP port at a local socket that takes packets but never replies, so the text
 * stays unconfirmed. It then waits for the row and the bubble to turn to failed, and its finally
 * block puts the real port back.
 */
package fellow.gochat;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fellow.gochat.model.Message;
import fellow.gochat.model.Session;
import fellow.gochat.model.SyncResponse;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.chat.ChatActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Send a text. */
public class SendTextTest extends AppTest {

    /**
     * Takes the first of up to ten rows that getMostRecent gives for session 1002, or null when
     * there are none, so the waitFor conditions can check for null before reading state.
     */
    private static Message lastRow() {
        List<Message> rows = GoChat.i.getDb().messageDao().getMostRecent(1002, 10).blockingGet();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The text must be in the input before the click, since the click is what starts the send.
     */
    private void type(ChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.sil_edt_input)).setText(text);
        a.findViewById(R.id.sil_ibtn_send).performClick();
    }

    @Test
    public void typedTextIsConfirmedWithTheServerSid() throws Exception {
        String token = signIn("alice", "alice123").token;
        connect();
        ChatActivity a = openChat(1002, "bob");
        type(a, "hello bob");
        // The null check comes first because lastRow is read again for the state; before the row
        // exists the second call would throw.
        waitFor(() -> lastRow() != null && lastRow().state == Message.STATE_FINISH);

        // Asks the server's sync for session 1002 with sid 0, and takes the last returned message
        // as the one just sent.
        HashMap<String, Long> q = new HashMap<>();
        q.put("session_id", 1002L);
        q.put("sid", 0L);
        SyncResponse onServer = GoChat.i.api.sync(token, q).blockingGet().body;
        Message row = lastRow(), sent = onServer.msgs.get(onServer.msgs.size() - 1);
        assertEquals("hello bob", sent.body);
        // The cid must match the server copy, while sid and seq are taken from the server, so the
        // local row was updated from the server's answer and not left as created.
        assertEquals(row.cid, sent.cid);
        assertEquals(sent.sid, row.sid);
        assertEquals(sent.seq, row.seq);
        Session se = GoChat.i.getDb().sessionDao().getOneDirect(1002);
        // Both the session's sid and its lastOpenSid must have moved to the sent message's sid.
        assertEquals(sent.sid, se.sid);
        assertEquals(sent.sid, se.lastOpenSid);

        View bubble = newestBubble();
        assertEquals("hello bob", ((TextView) bubble.findViewById(R.id.tv_content)).getText().toString());
        // Once confirmed, neither the progress icon nor the status icon may show.
        assertEquals(View.GONE, bubble.findViewById(R.id.iv_send_process).getVisibility());
        assertEquals(View.GONE, bubble.findViewById(R.id.iv_status).getVisibility());
    }

    @Test
    public void unconfirmedTextIsMarkedFailed() throws Exception {
        // The server unreachable: its address takes the packets and never answers.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The service reads this property for its UDP port, so it now sends to the silent
            // socket.
            System.setProperty("gochat.udp.port", String.valueOf(silent.getLocalPort()));
            signIn("alice", "alice123");
            // Starts LongService here so that it connects to the port set above.
            longService = Robolectric.buildService(LongService.class).create().startCommand(0, 0);
            silent.setSoTimeout(5000);
            // Blocks until the first datagram arrives; if none comes within the 5000 ms timeout, a
            // SocketTimeoutException fails the test.
            silent.receive(new DatagramPacket(new byte[100], 100)); // the handshake: connected
            ChatActivity a = openChat(1002, "bob");
            type(a, "anyone there");
            waitFor(() -> lastRow() != null);
            // While the send is unconfirmed, the bubble shows its progress icon.
            assertEquals(View.VISIBLE, newestBubble().findViewById(R.id.iv_send_process).getVisibility());

            // Failure comes only after the resends give up, so this wait passes its own limit of
            // 15 to waitFor.
            waitFor(() -> lastRow().state == Message.STATE_FAILED, 15);
            waitFor(() -> newestBubble().findViewById(R.id.iv_status).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, newestBubble().findViewById(R.id.iv_send_process).getVisibility());
        } finally {
            // Runs even when an assertion failed, so later tests reach the real server's port
            // again.
            System.setProperty("gochat.udp.port", String.valueOf(server.getUdpPort()));
        }
    }
}
