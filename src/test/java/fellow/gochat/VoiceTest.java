/*
 * Tests a voice message from recording to playback. It signs in as alice and opens the chat with
 * 1002. It switches to voice and holds the record button through a down and an up touch event 1500
 * ms apart. Then it waits for a stored talk row with state 0 and checks that one .amr file exists
 * in the folder getAssetsFolder gives. Next it checks that bob's sync sees an AudioContent of
 * length 1 whose download has the file's size. Last it checks that the bubble shows 1'' and that
 * taps on it start and pause playback through LCIMAudioHelper.
 */
package fellow.gochat;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import fellow.gochat.helper.LCIMAudioHelper;
import fellow.gochat.model.AudioContent;
import fellow.gochat.model.Message;
import fellow.gochat.model.SignedInUser;
import fellow.gochat.ui.chat.ChatActivity;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Send a voice message. */
public class VoiceTest extends AppTest {

    @Test
    public void heldButtonRecordsSendsAndPlays() throws Exception {
        grantAll();
        SignedInUser alice = signIn("alice", "alice123");
        ActivityController<ChatActivity> c = openChat(alice.token, 1002);
        ChatActivity chat = c.get();
        RecyclerView rv = chat.findViewById(R.id.recycler_view);

        // Held for a second and a half: one second recorded into the day's voice folder, then sent.
        chat.findViewById(R.id.sil_ibtn_voice).performClick();
        View hold = chat.findViewById(R.id.sil_btn_send_voice);
        assertEquals(View.VISIBLE, hold.getVisibility());
        long down = SystemClock.uptimeMillis();
        // Both events share the same downTime, and the up's event time is 1500 ms later, so the
        // press looks held for that long.
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> GoChat.i.getDb().messageDao().getMostRecentTalksDirect(1002).stream().anyMatch(m -> m.state == 0));
        File[] recorded = Message.getAssetsFolder(System.currentTimeMillis(), 3).listFiles();
        // Expecting exactly one file means the folder must hold no other recording when the test
        // runs.
        assertEquals(1, recorded.length);
        assertTrue(recorded[0].getName().endsWith(".amr"));

        HashMap<String, Long> p = new HashMap<>();
        // Seen from bob, the talk with alice is session 1001; with sid 0, the first message
        // returned is taken as the voice message.
        p.put("session_id", 1001L);
        p.put("sid", 0L);
        AudioContent atServer = (AudioContent) GoChat.i.api.sync(tokenOf("bob", "bob123"), p).blockingGet().body.msgs.get(0).getInner();
        assertEquals(1, atServer.length);
        // The downloaded byte count must equal the local file's length, so the whole recording was
        // uploaded.
        assertEquals(recorded[0].length(), GoChat.i.api.downAssets(atServer.url).blockingGet().bytes().length);

        // The bubble shows the length; a tap plays the file, a second tap pauses it.
        View bubble = row(rv, 0);
        // The label is the length from the server, 1, followed by two apostrophes.
        assertEquals("1''", ((TextView) bubble.findViewById(R.id.tv_content)).getText().toString());
        // Registers the recorded path with the shadow player as 1000 ms long, because the shadow
        // player rejects a data source that has no media info added.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded[0].getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        bubble.findViewById(R.id.tv_chatcontent_main_layout).performClick();
        assertTrue(LCIMAudioHelper.getInstance().isPlaying());
        assertEquals(recorded[0].getAbsolutePath(), LCIMAudioHelper.getInstance().getAudioPath());
        bubble.findViewById(R.id.tv_chatcontent_main_layout).performClick();
        assertFalse(LCIMAudioHelper.getInstance().isPlaying());
        // Ends the chat activity's lifecycle so it does not outlive the test.
        c.pause().stop().destroy();
    }
}
