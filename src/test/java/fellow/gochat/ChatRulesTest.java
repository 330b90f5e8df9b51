package fellow.gochat;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fellow.gochat.helper.Util;
import fellow.gochat.model.AudioContent;
import fellow.gochat.model.Hong;
import fellow.gochat.model.ImageContent;
import fellow.gochat.model.Message;
import fellow.gochat.model.SignedInUser;
import fellow.gochat.ui.chat.ChatActivity;
import fellow.gochat.ui.chat.TalkAdapter;
import fellow.gochat.ui.chat.TalkViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How the chat merges batches into its list, and where message files live. */
public class ChatRulesTest extends AppTest {
    static final long MIN = 60 * 1000;

    static Message m(long sid, String text, int state) {
        Message m = Message.createText(1003, 1003, 1001, sid, text);
        m.time = sid;
        m.state = state;
        return m;
    }

    /** Each row as shown, newest (bottom) first: a text, "@time" for a time row, "*" after a text still sending. */
    static String rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View r = row(rv, i);
            TextView time = r.findViewById(R.id.indicator);
            out.add(time != null ? "@" + time.getText() : ((TextView) r.findViewById(R.id.tv_content)).getText()
                    + (r.findViewById(R.id.iv_send_process).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return String.join(",", out);
    }

    @Test
    public void batchesMergeByTimeWithTimeRows() throws Exception {
        SignedInUser alice = signIn("alice", "alice123");
        ActivityController<ChatActivity> c = openChat(alice.token, 1003);
        RecyclerView rv = c.get().findViewById(R.id.recycler_view);
        MutableLiveData<List<Message>> live = ViewModelProviders.of(c.get()).get(TalkViewModel.class).getTalkMessages();
        long t = System.currentTimeMillis() - 60 * MIN;
        String c10 = "@" + Util.humanTime(t + 10 * MIN), e20 = "@" + Util.humanTime(t + 20 * MIN);

        // First batch (newest first): a gap over five minutes gets a time row above the later message.
        live.setValue(Arrays.asList(m(t + 10 * MIN, "c", 0), m(t + MIN, "b", 0), m(t, "a", 0)));
        assertEquals("c," + c10 + ",b,a", rows(rv));
        // An older page goes on the tail; newer traffic on the head.
        live.setValue(Arrays.asList(m(t - MIN, "z", 0), m(t - 2 * MIN, "y", 0)));
        live.setValue(Arrays.asList(m(t + 11 * MIN, "d", 1)));
        assertEquals("d*,c," + c10 + ",b,a,z,y", rows(rv));
        // A known sid updates the row's state; a newer one merged with it lands ahead, after a time row.
        live.setValue(Arrays.asList(m(t + 20 * MIN, "e", 0), m(t + 11 * MIN, "d", 0)));
        assertEquals("e," + e20 + ",d,c," + c10 + ",b,a,z,y", rows(rv));
        // A late message older than the newest rows lands in its place among them.
        live.setValue(Arrays.asList(m(t + 10 * MIN + 30000, "x", 0)));
        assertEquals("e," + e20 + ",d,x,c," + c10 + ",b,a,z,y", rows(rv));
        c.pause().stop().destroy();
    }

    /** A recycled red packet bubble shows whether its own packet is opened (state 0). */
    @Test
    public void recycledRedPacketBubbleShowsItsOwnState() {
        signIn("alice", "alice123");
        LinkedList<Message> packets = new LinkedList<>();
        for (int state : new int[]{0, -1}) {
            Message m = m(10 + state, "", state);
            m.ctype = 10;
            m.body = Message.gson.toJson(new Hong("恭喜发财", Hong.KIND_PIN, "0.50", 1, 1001));
            packets.add(m);
        }
        TalkAdapter a = new TalkAdapter(packets, true, mesg -> { });
        FrameLayout parent = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        RecyclerView.ViewHolder h = a.createViewHolder(parent, a.getItemViewType(0));
        ImageView image = h.itemView.findViewById(R.id.hong);
        a.bindViewHolder(h, 0);
        assertEquals(R.drawable.hong_opened, shadowOf(image.getDrawable()).getCreatedFromResId());
        a.bindViewHolder(h, 1);
        assertEquals(R.drawable.hong, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** A sent message's row, read back from the store, finds the files the sending wrote. */
    static Message stored(Message sent) {
        sent.saveSendMessage();
        return GoChat.i.getDb().messageDao().getMostRecentTalksDirect(sent.sessionId).get(0);
    }

    @Test
    public void storedRowsFindTheirFilesInDayFolders() throws Exception {
        SignedInUser alice = signIn("alice", "alice123");
        long cid = System.currentTimeMillis();
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("originPath", PictureTest.jpeg(new File(GoChat.i.getCacheDir(), "P.JPG"), 100, 80).getPath());
        Message picture = alice.upImage(1002, cid, 0, attrs);
        ImageContent ic = (ImageContent) picture.getInner();
        ic.genThumb(GoChat.i);
        picture.body = Message.gson.toJson(ic);
        Message.Inner back = stored(picture).getInner();
        assertEquals(ic.sPath, back.getLocalPath());
        assertTrue(back.ready());

        File folder = Message.getAssetsFolder(cid, 3), recorded = new File(folder, "r.amr");
        assertTrue(recorded.createNewFile());
        attrs.put("length", 2L);
        attrs.put("fn", recorded.getName());
        attrs.put("localPath", recorded.getPath());
        back = stored(alice.voice(1003, cid, 0, attrs)).getInner();
        assertEquals(recorded.getPath(), back.getLocalPath());
        assertEquals(2, ((AudioContent) back).length);
        assertEquals(folder, Message.getAssetsFolder(cid + 1, 3));
        assertNotEquals(folder, Message.getAssetsFolder(cid + 24 * 60 * MIN, 3));

        assertNull(stored(alice.typed(1002, "hi", 0)).getInner());
    }
}
