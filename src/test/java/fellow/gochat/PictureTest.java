/*
 * Sends pictures from a chat in two ways and checks both sides. From the gallery, answerPicker
 * plays the picker hops with six JPEG files. Five messages must then be stored in state 0 without
 * a progress indicator, each sid present in bob's sync from sid 0. The 2000x1500 picture's three
 * sizes must widen in order. The newest bubble's thumbnail opens a preview with a bitmap. From the
 * camera, answerPicker writes a 640x480 photo where the system intent asked, and a sixth message
 * follows.
 */
package fellow.gochat;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.luck.picture.lib.PictureSelectorActivity;

import fellow.gochat.model.ImageContent;
import fellow.gochat.model.Message;
import fellow.gochat.model.SignedInUser;
import fellow.gochat.ui.chat.ChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Send pictures. */
public class PictureTest extends AppTest {

    /**
     * Writes a blank w by h bitmap as JPEG at quality 90 and returns the same File, so callers can
     * pass it straight to Uri.fromFile.
     */
    static File jpeg(File file, int w, int h) throws Exception {
        try (FileOutputStream os = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return file;
    }

    /** The picker stand-in the chat started hands over to the system picker, which answers with data. */
    static void answerPicker(ChatActivity chat, Intent data) throws Exception {
        // Two result hops: the chat's request is replayed on a picker activity, which itself asks
        // the system and receives data; its result is then forwarded back to the chat.
        IntentForResult selector = shadowOf(chat).getNextStartedActivityForResult();
        PictureSelectorActivity picker = Robolectric.buildActivity(PictureSelectorActivity.class, selector.intent).setup().get();
        IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
        // Only a camera request carries EXTRA_OUTPUT. The photo is then written under the cache's
        // "picture/" folder with that URI's last segment, so the file exists when the result
        // arrives; a gallery request writes nothing.
        Uri photo = system.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (photo != null) jpeg(new File(chat.getCacheDir(), "picture/" + photo.getLastPathSegment()), 640, 480);
        shadowOf(picker).receiveResult(system.intent, Activity.RESULT_OK, data);
        shadowOf(chat).receiveResult(selector.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static List<Message> confirmed(int count) throws Exception {
        // Polls session 1002 until exactly count rows are stored and all are in state 0. It then
        // reads the rows again for the caller.
        waitFor(() -> {
            List<Message> rows = GoChat.i.getDb().messageDao().getMostRecentTalksDirect(1002);
            return rows.size() == count && rows.stream().allMatch(m -> m.state == 0);
        });
        return GoChat.i.getDb().messageDao().getMostRecentTalksDirect(1002);
    }

    static int width(String url) {
        // Downloads the asset through the API and decodes it only to read its width.
        return BitmapFactory.decodeStream(GoChat.i.api.downAssets(url).blockingGet().byteStream()).getWidth();
    }

    @Test
    public void galleryAndCameraPicturesAreUploadedShownAndPreviewed() throws Exception {
        // Grants the app's permissions up front, which the picker and camera paths need.
        grantAll();
        SignedInUser alice = signIn("alice", "alice123");
        ActivityController<ChatActivity> c = openChat(alice.token, 1002);
        ChatActivity chat = c.get();
        RecyclerView rv = chat.findViewById(R.id.recycler_view);

        // Gallery: six offered, five taken; each goes up with its three sizes and gets the server's sid.
        chat.findViewById(R.id.sil_ibtn_more).performClick();
        chat.findViewById(R.id.upload_img).performClick();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(jpeg(new File(chat.getCacheDir(), "Big.JPG"), 2000, 1500)));
        // Indexes 1 to 5 add five 90x60 files, making six items with the big one.
        for (int i = 1; i < 6; i++) clip.addItem(new ClipData.Item(Uri.fromFile(jpeg(new File(chat.getCacheDir(), i + ".jpg"), 90, 60))));
        Intent data = new Intent();
        data.setClipData(clip);
        answerPicker(chat, data);
        List<Message> sent = confirmed(5);
        assertEquals(5, rv.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) assertEquals(View.GONE, row(rv, i).findViewById(R.id.iv_send_process).getVisibility());

        HashMap<String, Long> p = new HashMap<>();
        p.put("session_id", 1001L);
        p.put("sid", 0L);
        Set<Long> atServer = new HashSet<>();
        // Syncs as bob with session_id 1001 from sid 0 and collects every sid the server holds, so
        // each sent message must have reached him.
        for (Message m : GoChat.i.api.sync(tokenOf("bob", "bob123"), p).blockingGet().body.msgs) atServer.add(m.sid);
        for (Message m : sent) assertTrue(atServer.contains(m.sid));
        ImageContent big = (ImageContent) sent.stream().filter(m -> m.body.contains("big.jpg")).findFirst().get().getInner();
        // Strict ordering of widths: xs narrower than s, and s narrower than n.
        assertTrue(width(big.xsUrl()) < width(big.sUrl()) && width(big.sUrl()) < width(big.nUrl()));

        // The newest bubble shows its picture; a tap opens it in the preview.
        ImageView thumb = (ImageView) ((ViewGroup) row(rv, 0).findViewById(R.id.wrapper)).getChildAt(0);
        waitFor(() -> thumb.getDrawable() != null);
        thumb.performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        PictureSelectorActivity shown = Robolectric.buildActivity(PictureSelectorActivity.class, preview).setup().get();
        ImageView full = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((BitmapDrawable) full.getDrawable()).getBitmap());

        // Camera: the photo is taken into the day's picture folder and sent the same way.
        chat.findViewById(R.id.sil_ibtn_more).performClick();
        chat.findViewById(R.id.open_camera).performClick();
        answerPicker(chat, new Intent());
        // confirmed(6).get(0) is the newest row, the camera photo, whose file name in the body
        // starts with "img_".
        assertTrue(confirmed(6).get(0).body.contains("\"fn\":\"img_"));
        // Today's folder for type 2 must hold exactly one entry, the camera photo.
        assertEquals(1, new File(Message.getAssetsFolderPath(System.currentTimeMillis(), 2)).list().length);
        c.pause().stop().destroy();
    }
}
