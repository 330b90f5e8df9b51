/*
 * Goes from a chat's more pane into RedActivity, presses a preset amount, and pays twice. The test
 * sets PayTask.result to choose the payment outcome, and unpaid clears it after each test. With it
 * null the pay error is toasted and the screen stays open. With the paid entries the screen
 * finishes with the red message, which is stored and then shown in the chat once the result is
 * handed back.
 */
package fellow.gochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import fellow.gochat.model.Hong;
import fellow.gochat.model.Message;
import fellow.gochat.ui.activity.RedActivity;
import fellow.gochat.ui.chat.ChatActivity;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Send a red packet from the chat's "more" pane. */
public class SendRedTest extends AppTest {

    @After
    public void unpaid() {
        // Cleared after each test so the paid result set here cannot reach other tests.
        PayTask.result = null;
    }

    @Test
    public void unpaidStaysOpenPaidReturnsTheRedMessageToTheChat() throws Exception {
        signIn("alice", "alice123");
        ChatActivity chat = openChat(GoChat.i.getCurrentUser().token, 1002).get();
        chat.findViewById(R.id.sil_ibtn_more).performClick();
        chat.findViewById(R.id.ali_red).performClick();
        ShadowActivity.IntentForResult req = shadowOf(chat).getNextStartedActivityForResult();
        // RedActivity is started for a result; its intent is reused to build the screen.
        assertEquals(RedActivity.REQ_DIST_RED_CODE, req.requestCode);

        RedActivity red = Robolectric.buildActivity(RedActivity.class, req.intent).setup().get();
        red.findViewById(R.id.tig_button_2).performClick(); // 15 yuan, one slice
        assertTrue(red.findViewById(R.id.btn_group_put_money).isEnabled());

        // The stand-in answers unpaid: the request ends in the pay error, shown; the screen stays.
        red.findViewById(R.id.btn_group_put_money).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Both the toast and the dialog's closing are awaited before the screen is checked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        System.out.println("Unpaid: " + ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
        assertFalse(red.isFinishing());

        // Paid (set by this test only): confirmRed stores the ctype 10 message and returns it.
        PayTask.result = new HashMap<>();
        // These two entries make up the paid answer PayTask gives in this test.
        PayTask.result.put("resultStatus", "9000");
        PayTask.result.put("result", "{\"trade_no\":\"T1\"}");
        red.findViewById(R.id.btn_group_put_money).performClick();
        waitFor(red::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(red).getResultCode());
        Intent data = shadowOf(red).getResultIntent();
        Message sent = (Message) data.getExtras().getSerializable("message");
        assertEquals(10, sent.ctype);
        Hong h = (Hong) sent.getInner();
        assertEquals("15.00", h.amount);
        assertEquals(100, h.state);
        // The stored copy is looked up by its sid and alice's uid 1001, and it must belong to
        // session 1002.
        Message stored = GoChat.i.getDb().messageDao().get(sent.sid, 1001);
        assertEquals(10, stored.ctype);
        assertEquals(1002, stored.sessionId);

        // Handing the result back to the chat, as RedActivity would, makes the chat add the
        // message to its list.
        shadowOf(chat).receiveResult(req.intent, Activity.RESULT_OK, data);
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
        System.out.println("Bubble: " + title);
        // The bubble title joins the packet's title and id with a dot.
        assertEquals(h.title + "." + h.id, title);
    }
}
