package fellow.gochat;

import android.content.Intent;
import android.net.Uri;

import fellow.gochat.model.User;
import fellow.gochat.ui.activity.SplashActivity;
import fellow.gochat.ui.chat.ApplyActivity;
import fellow.gochat.ui.chat.ChatActivity;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Join a group from the link its share button makes, signed in as carol (no member). */
public class JoinGroupTest extends AppTest {

    /** Opens the group's share link as the system hands it to the app; returns the next screen. */
    private Intent openLink(long gid) throws Exception {
        return openLink(gid, 0);
    }

    /** The same, with this added to the link's hash (an outdated link for any other than 0). */
    private Intent openLink(long gid, long hashChange) throws Exception {
        String token = signIn("carol", "carol123").token;
        HashMap<String, Long> q = new HashMap<>();
        q.put("uid", gid);
        User group = GoChat.i.api.queryUsers(token, q).blockingGet().body;
        group.qrHash += hashChange;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(group.shareUrl("add")));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(SplashActivity.class.getName(),
                GoChat.i.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        grantAll();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        waitFor(splash::isFinishing);
        return nextStarted();
    }

    @Test
    public void openGroupIsStoredAndChatOpens() throws Exception {
        Intent chat = openLink(2001);
        assertEquals(ChatActivity.class.getName(), name(chat));
        assertEquals(2001, ((User) chat.getSerializableExtra("user")).uid);
        assertEquals("friends", GoChat.i.getDb().userDao().get(2001).blockingGet().name);
    }

    @Test
    public void groupNeedingOwnerOpensApply() throws Exception {
        assertEquals(ApplyActivity.class.getName(), name(openLink(2002)));
        assertTrue(GoChat.i.getDb().userDao().getOneAsList(2002).blockingGet().isEmpty());
    }

    @Test
    public void outdatedLinkIsReportedAndSplashCloses() throws Exception {
        assertNull(openLink(2001, 1));
        assertEquals("加入群失败:群二维码无效", ShadowToast.getTextOfLatestToast());
    }
}
