/*
 * Runs the avatar change end to end under Robolectric. It signs in, opens the "me" tab and taps
 * the second menu row. It then plays both activity-result hops by hand: from the picker to the
 * gallery with a generated 300x200 JPEG, and from the picker back to MainActivity. Once the upload
 * lands, it checks three things: the first menu row, the current user and stored user 1001 all
 * hold one icon URL, and that URL's small variant is square.
 */
package fellow.gochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelectorActivity;

import fellow.gochat.ui.activity.MainActivity;
import fellow.gochat.ui.me.MenuAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Change the avatar from the "me" tab through the picker with its 1:1 crop. */
public class AvatarTest extends AppTest {

    @Test
    public void pickedPhotoBecomesCroppedAvatar() throws Exception {
        signIn("alice", "alice123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_me).performClick();
        RecyclerView rows = main.get().findViewById(R.id.me_container).findViewById(R.id.recycler_view);
        // Runs pending main-looper work so the list has laid out its rows; otherwise position 1
        // may have no view holder yet.
        idle();
        // Position 1 holds the title checked next, while position 0 is the row whose icon changes
        // after the upload.
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(1);
        assertEquals("修改头像", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        row.itemView.performClick();

        // The picker hands over to the system's gallery, which answers with a 300x200 photo.
        ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
        ActivityController<PictureSelectorActivity> picker =
                Robolectric.buildActivity(PictureSelectorActivity.class, pick.intent).setup();
        Intent gallery = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(GoChat.i.getCacheDir(), "photo.jpg");
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(main.get()).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());

        MenuAdapter menu = (MenuAdapter) rows.getAdapter();
        // The upload completes off the test thread, so waitFor polls until the first menu row has
        // an icon.
        waitFor(() -> menu.list.get(0).icon != null);
        String icon = GoChat.i.getCurrentUser().icon;
        assertEquals(icon, menu.list.get(0).icon);
        assertEquals(icon, GoChat.i.getDb().userDao().get(1001).blockingGet().icon);
        // Appending "_s.jpg" to the icon URL fetches the small size, which must be 128 by 128 from
        // the 300x200 photo.
        BufferedImage small = ImageIO.read(new URL(icon + "_s.jpg"));
        assertEquals(128, small.getWidth());
        assertEquals(128, small.getHeight());
        main.pause().stop().destroy();
    }
}
