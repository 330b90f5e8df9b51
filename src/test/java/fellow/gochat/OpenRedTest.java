/*
 * Exercises opening a red packet from a chat bubble as its receiver. Tapping the newest bubble
 * shows a confirm dialog and starts BindAliActivity. With AuthTask.result prepared, confirming
 * leads on to RedbagOpenActivity. Opening there finishes that screen, starts RedDetailActivity and
 * stores a ctype 11 notice for the same packet in state FINISHED. A second open shows the late
 * greeting and hides the button, and an open while offline shows a toast. The other test confirms
 * with no result prepared, then plants a bubble whose packet id the server lacks.
 */
package fellow.gochat;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;

import fellow.gochat.model.Hong;
import fellow.gochat.model.Message;
import fellow.gochat.ui.activity.BindAliActivity;
import fellow.gochat.ui.activity.RedDetailActivity;
import fellow.gochat.ui.activity.RedbagOpenActivity;
import fellow.gochat.ui.chat.ChatActivity;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open a red packet by tapping its bubble. */
public class OpenRedTest extends AppTest {

    @After
    public void unauthorised() {
        // Clears the prepared authorisation result after each test; the refusal test depends on it
        // being unset.
        AuthTask.result = null;
    }

    @Test
    public void bindAliThenOpenStoresTheNoticeAndShowsTheDetail() throws Exception {
        signIn("alice", "alice123");
        // One slice worth "0.50" means the first open takes the whole packet, which is why the
        // later open is too late.
        Hong sent = (Hong) sendRed(1002, "0.50", 1).getInner();
        // Signing in as bob changes GoChat.i's current user, whose token opens the chat with 1001
        // on the next line.
        signIn("bob", "bob123");
        ChatActivity chat = openChat(GoChat.i.getCurrentUser().token, 1001).get();
        tapBubble(chat, 0);

        // No Alipay user bound yet: 302, the binding screen and the confirm dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowActivity.IntentForResult bind = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(BindAliActivity.class.getName(), name(bind.intent));
        // The result must be in place before the positive button is clicked, since that click
        // starts the authorisation.
        AuthTask.result = new HashMap<>();
        AuthTask.result.put("resultStatus", "9000");
        AuthTask.result.put("result", "success=true&result_code=200&user_id=2088000000000002&auth_code=A1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent it found, as lambdas cannot assign
        // local variables.
        Intent[] open = new Intent[1];
        waitFor(() -> (open[0] = started(RedbagOpenActivity.class)) != null);

        RedbagOpenActivity ra = Robolectric.buildActivity(RedbagOpenActivity.class, open[0]).setup().get();
        // The sender's name is filled in after an asynchronous load, so its text is polled.
        waitFor(() -> "alice".equals(((TextView) ra.findViewById(R.id.tv_username)).getText().toString()));
        assertEquals(sent.title, ((TextView) ra.findViewById(R.id.tv_greeting)).getText().toString());
        ra.findViewById(R.id.btn_open_money).performClick();
        waitFor(ra::isFinishing);
        assertEquals(RedDetailActivity.class.getName(), name(nextStarted()));
        // The notice is written after the screen finishes, so the store of session 1001 is polled
        // until a ctype 11 row exists.
        waitFor(() -> notice(1001) != null);
        Hong taken = (Hong) notice(1001).getInner();
        System.out.println("Notice: ctype 11, packet " + taken.id + " state " + taken.state);
        assertEquals(sent.id, taken.id);
        assertEquals(Hong.FINISHED, taken.state);

        // The last slice is gone: opening again answers 201, "too late".
        RedbagOpenActivity again = Robolectric.buildActivity(RedbagOpenActivity.class, open[0]).setup().get();
        again.findViewById(R.id.btn_open_money).performClick();
        TextView greeting = again.findViewById(R.id.tv_greeting);
        waitFor(() -> greeting.getText().toString().startsWith("来晚了"));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_open_money).getVisibility());

        // With the server out of reach, opening says so.
        RedbagOpenActivity noServer = Robolectric.buildActivity(RedbagOpenActivity.class, open[0]).setup().get();
        // offline() is called after this screen is set up, just before the open is tapped.
        offline();
        // Clears earlier toasts so the wait below sees only one raised by this tap.
        ShadowToast.reset();
        noServer.findViewById(R.id.btn_open_money).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法打开红包"));
    }

    @Test
    public void refusedAuthorisationAndUnknownPacketShowToasts() throws Exception {
        signIn("alice", "alice123");
        // Here the packet goes to 1003, who has not bound an account, so confirming meets the
        // refused authorisation.
        sendRed(1003, "0.30", 1);
        signIn("carol", "carol123");
        ChatActivity chat = openChat(GoChat.i.getCurrentUser().token, 1001).get();
        tapBubble(chat, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The stand-in refuses the authorisation: a toast, nothing bound, no packet opened.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Refused: " + ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("操作失败请重试"));
        assertNull(started(RedbagOpenActivity.class));

        // An older bubble of a packet the server no longer knows: any other status is a toast.
        Message lost = GoChat.i.getDb().messageDao().getMostRecentTalksDirect(1001).get(0);
        Hong h = (Hong) lost.getInner();
        h.id = 999;
        lost.body = Message.gson.toJson(h);
        lost.cid--;
        lost.sid--;
        lost.time--;
        GoChat.i.getDb().messageDao().insertSingleMessage(lost);
        ShadowToast.reset();
        // A fresh chat is opened so its list includes the planted row.
        ChatActivity chat2 = openChat(GoChat.i.getCurrentUser().token, 1001).get();
        tapBubble(chat2, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("无法打开红包没有这个红包", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the bubble at this position, 0 the newest. */
    private static void tapBubble(ChatActivity chat, int position) throws Exception {
        // Rows are laid out asynchronously, so this waits until the layout manager has a view at
        // the position, then clicks its frame view.
        RecyclerView.LayoutManager list = ((RecyclerView) chat.findViewById(R.id.recycler_view)).getLayoutManager();
        waitFor(() -> list.findViewByPosition(position) != null);
        list.findViewByPosition(position).findViewById(R.id.frame).performClick();
    }

    /** The next started screen of this class, skipping others; null if none. */
    private static Intent started(Class<?> c) {
        // Each nextStarted call removes an intent from the queue, so intents skipped here are gone
        // for later calls; the loop stops at null when the queue is empty.
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            if (c.getName().equals(name(i))) return i;
        }
        return null;
    }

    private static Message notice(long session) {
        // Returns the first ctype 11 row in the DAO's order for this session, or null when none is
        // stored.
        for (Message m : GoChat.i.getDb().messageDao().getMostRecentTalksDirect(session)) {
            if (m.ctype == 11) return m;
        }
        return null;
    }
}
