/*
 * Checks that a picture and a voice message sent by bob over HTTP are stored for alice and fetched
 * to local files while the long-running service runs. bobSends writes each part's content to a
 * cache file, wraps it as a multipart part and posts it with the message JSON. The test then waits
 * for both rows, waits for their inner payloads to report ready, and compares the file contents.
 */
package fellow.gochat;

import fellow.gochat.model.Message;
import fellow.gochat.service.LongService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;

/** Receive pictures and voice. */
public class ReceiveMediaTest extends AppTest {

    /** Bob sends alice a message with files over HTTP (messages/send), as the app's sendx does. */
    static void bobSends(String token, long cid, int ctype, String body, String... partAndContent) throws Exception {
        Message m = new Message();
        m.fromId = 1002;
        m.toId = 1001;
        m.ctype = ctype;
        m.cid = cid;
        m.body = body;
        List<MultipartBody.Part> parts = new ArrayList<>();
        // partAndContent is read in pairs, part name then content, so an odd-length array throws
        // at i + 1; for three pairs i takes 0, 2 and 4, writing files up0, up2 and up4.
        for (int i = 0; i < partAndContent.length; i += 2) {
            File f = new File(GoChat.i.getCacheDir(), "up" + i);
            Files.write(f.toPath(), partAndContent[i + 1].getBytes());
            parts.add(Message.prepareFilePart(partAndContent[i], f.getPath(), "application/octet-stream"));
        }
        // Only the status in the answer header is checked here; delivery to alice is checked
        // through her database.
        assertEquals(200, GoChat.i.api.httpSendx(token, m.getJSON(), parts).blockingGet().header.status);
    }

    @Test
    public void pictureAndVoiceAreFetchedOnArrival() throws Exception {
        signIn("alice", "alice123");
        // The service is created and started before bob sends anything, and the finally block
        // destroys it even when an assertion fails.
        ServiceController<LongService> svc = Robolectric.buildService(LongService.class).create().startCommand(0, 1);
        try {
            waitFor(LongService::isInitialized);
            String bob = tokenOf("bob", "bob123");
            long now = System.currentTimeMillis();
            // The cids now and now + 1 keep the two messages apart. The picture carries three
            // parts, xs, s and n, and the stored file is later expected to hold the s part's
            // content.
            bobSends(bob, now, 2, "{\"fn\":\"pic.jpg\",\"w\":2,\"h\":2}", "xs", "tiny", "s", "small picture", "n", "normal picture");
            bobSends(bob, now + 1, 3, "{\"fn\":\"hi.amr\",\"len\":2}", "file1", "voice bytes");

            waitFor(() -> GoChat.i.getDb().messageDao().getMostRecentTalksDirect(1002).size() == 2);
            List<Message> got = GoChat.i.getDb().messageDao().getMostRecentTalksDirect(1002);
            // Index 0 is expected to be the voice and 1 the picture, as the ctype checks confirm,
            // following the order getMostRecentTalksDirect returns.
            Message voice = got.get(0), picture = got.get(1);
            assertEquals(3, voice.ctype);
            assertEquals(2, picture.ctype);
            // Rows reach the database before their files are fetched, so readiness is awaited
            // separately before any local path is read.
            waitFor(() -> picture.getInner().ready() && voice.getInner().ready());
            assertEquals("small picture", new String(Files.readAllBytes(new File(picture.getInner().getLocalPath()).toPath())));
            assertEquals("voice bytes", new String(Files.readAllBytes(new File(voice.getInner().getLocalPath()).toPath())));
        } finally {
            svc.destroy();
        }
    }
}
