/*
 * Tests UDPMsg's byte layout and QosUdpSocket's delivery. The first test parses hand-built packets
 * and checks the header fields and flag tests, and that 42 bytes parse to null. It also checks the
 * layout of a built confirm and of a built text. The second runs QosUdpSocket against a local peer
 * socket. The peer answers the text's first send and also delivers one incoming text, but never
 * answers the heartbeat. The loop runs until a SEND_FAILED event, then checks send counts and the
 * event order.
 */
package fellow.gochat;

import fellow.gochat.model.Message;
import fellow.gochat.model.UDPMsg;
import fellow.gochat.service.MsgEvent;
import fellow.gochat.service.QosUdpSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The UDPMsg wire format and QosUdpSocket's acknowledged delivery. */
public class UdpRulesTest extends AppTest {

    /**
     * Wraps raw bytes in a packet so UDPMsg.parse reads them as if received.
     */
    private static UDPMsg parse(byte[] b) {
        return UDPMsg.parse(new DatagramPacket(b, b.length));
    }

    @Test
    public void wireFormatFlagsAndConfirm() {
        // A group text relayed by the server: a data request, group bit in byte 42.
        UDPMsg m = parse(packet(0, 0x40, 1002, 2001, 77, 5000, 3, 0x81, "hi all"));
        // The arguments to packet are, in order: flags, protocal, from, to, cid, sid, seq, byte 42
        // and payload. Byte 42 0x81 splits into ctype 1 and the group bit 0x80.
        assertEquals(UDPMsg.PROTOCAL_VER, m.protocalVersion);
        assertEquals(0x40, m.protocal);
        assertEquals(1002, m.from);
        assertEquals(2001, m.to);
        assertEquals(77, m.cid);
        assertEquals(5000, m.sid);
        assertEquals(3, m.seq);
        assertEquals(1, m.ctype);
        assertEquals("hi all", m.payload);
        assertTrue(m.isGroup());
        assertFalse(m.isResponse());
        assertFalse(m.isSys());
        // A refused heartbeat: a sys response, no group bit.
        UDPMsg r = parse(packet(0x06, 0x21, 0, 0, 78, 0, 0, 1, ""));
        // Flags 0x06 hold the response bit 0x04, which a confirm also carries, plus the sys bit.
        assertTrue(r.isResponse());
        assertTrue(r.isSys());
        assertFalse(r.isGroup());
        assertEquals(UDPMsg.PT_KEEP_TOKEN_ERR, r.protocal);
        // The confirm below shows a 43-byte header with no payload, so a 42-byte buffer is one
        // byte short and parses to null.
        assertNull(parse(new byte[42]));

        // The confirm goes back from me to the sender with the response bit, cid and sid echoed.
        UDPMsg.myFrom = 1001;
        byte[] c = m.buildConfirm().getBytes();
        ByteBuffer bb = ByteBuffer.wrap(c);
        assertEquals(43, c.length);
        // The expected flags are 0x08 | 0x04 = 12, and the protocal 0x40 is echoed.
        assertEquals(0x08 | 0x04, c[0]);
        assertEquals(0x40, c[1]);
        // From and to are swapped from the request, 1001 and 1002, at offsets 2 and 10; cid and
        // sid follow at 18 and 26.
        assertEquals(1001, bb.getLong(2));
        assertEquals(1002, bb.getLong(10));
        assertEquals(77, bb.getLong(18));
        assertEquals(5000, bb.getLong(26));
        // Byte 42 echoes ctype 1 without the request's group bit.
        assertEquals(1, c[42]);

        // A text to a group: group bit and ctype share byte 42, the payload follows.
        Message t = Message.createText(2001, 1001, 2001, 9, "yo");
        byte[] d = UDPMsg.obtainTextData(t, UDPMsg.CT_GROUP_MSG_MASK).getBytes();
        assertEquals(0x08, d[0]);
        assertEquals(t.cid, ByteBuffer.wrap(d).getLong(18));
        // The cast is needed because byte 0x81 reads as -127, so comparing the plain int 129 would
        // fail.
        assertEquals((byte) 0x81, d[42]);
        assertArrayEquals("yo".getBytes(), java.util.Arrays.copyOfRange(d, 43, d.length));
    }

    @Test
    public void requestsAreResentUntilAnsweredElseFail() throws Exception {
        UDPMsg.myFrom = 1001;
        // The loop streams over this list while the subscription adds to it; a copy-on-write list
        // allows that without a ConcurrentModificationException.
        List<MsgEvent> events = new CopyOnWriteArrayList<>();
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            QosUdpSocket qos = QosUdpSocket.getInstance("127.0.0.1", peer.getLocalPort());
            qos.getMsgEvent().subscribe(events::add);
            qos.connect();
            Message t = Message.createText(1002, 1001, 1002, 7, "answered");
            // The fixed cid lets the loop tell the text's packets from the heartbeat's.
            t.cid = 4242;
            qos.send(UDPMsg.obtainTextData(t, (byte) 0));
            qos.send(UDPMsg.obtainHeartbeat(1)); // never answered

            int texts = 0, beats = 0;
            UDPMsg confirm = null;
            // A 200 ms receive timeout lets the loop recheck the events and the deadline between
            // packets.
            peer.setSoTimeout(200);
            // The loop fails after 15 seconds without a SEND_FAILED.
            long end = System.currentTimeMillis() + 15000;
            while (events.stream().noneMatch(e -> e.type == MsgEvent.EventType.SEND_FAILED)) {
                assertTrue("no SEND_FAILED", System.currentTimeMillis() < end);
                DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
                try {
                    peer.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                UDPMsg m = UDPMsg.parse(p);
                // The only response qos sends here is its confirm of the incoming text.
                if (m.isResponse()) {
                    confirm = m;
                } else if (m.cid == 4242) {
                    texts++;
                    // Answers the text with a response carrying sid 9000 and seq 5, then sends an
                    // incoming text with cid 99 from 1002. texts must end at 1, so this first
                    // answer has to stop all resends.
                    send(peer, p, packet(0x04, 0x40, 1001, 1002, 4242, 9000, 5, 1, ""));
                    send(peer, p, packet(0, 0x40, 1002, 1001, 99, 8000, 2, 1, "incoming"));
                } else {
                    // Any other request is the heartbeat; each resend counts again.
                    beats++;
                }
            }
            qos.stop();
            assertEquals(1, texts);
            // The heartbeat goes once and is then resent MAX_RETRY times before failing; with
            // MAX_RETRY 3 that would be 4 sends.
            assertEquals(1 + UDPMsg.MAX_RETRY, beats);
            // Exactly three events arrive, in order: the text's success, the incoming text, and
            // the heartbeat's failure.
            assertEquals(3, events.size());
            MsgEvent ok = events.get(0), in = events.get(1), failed = events.get(2);
            assertEquals(MsgEvent.EventType.SEND_SUCCESS, ok.type);
            assertEquals(4242, ok.message.cid);
            // confirmedSid and seq come from the peer's answer (9000 and 5), while sid keeps the 7
            // passed to createText.
            assertEquals(9000, ok.message.confirmedSid);
            assertEquals(5, ok.message.seq);
            assertEquals(7, ok.message.sid);
            assertEquals(MsgEvent.EventType.RECEIVE, in.type);
            assertEquals("incoming", in.message.payload);
            assertTrue(confirm.isResponse());
            // The confirm echoes cid 99 and goes back to the sender, 1002.
            assertEquals(99, confirm.cid);
            assertEquals(1002, confirm.to);
            assertEquals(UDPMsg.PT_KEEP_REQ, failed.message.protocal);
        }
    }

    /**
     * Replies go to the source address of the received packet, which is qos's own socket.
     */
    private static void send(DatagramSocket s, DatagramPacket to, byte[] b) throws Exception {
        s.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }
}
