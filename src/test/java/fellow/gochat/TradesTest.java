/*
 * Tests the red-packet records screen with real packets. Bob sends alice one packet of 0.30, which
 * she opens, and alice sends 1.50 and 2.00 to 1002. Alice also prepares a 9.99 packet that is
 * never paid. The summary must read sent 3.50 over 2 packets and received 0.30 over 1, so the
 * unpaid one is left out. The screen must show a single row for today with the net -3.20.
 */
package fellow.gochat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import fellow.gochat.model.Hong;
import fellow.gochat.model.Message;
import fellow.gochat.ui.activity.MainActivity;
import fellow.gochat.ui.activity.TradesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The "me" tab's red packet records. */
public class TradesTest extends AppTest {

    @Test
    public void monthSummaryAndOneRowPerDayFromRealPackets() throws Exception {
        signIn("bob", "bob123");
        // Sent to 1001, the uid alice signs in with, so this is the packet alice will receive.
        Message fromBob = sendRed(1001, "0.30", 1);
        signIn("alice", "alice123");
        sendRed(1002, "1.50", 1);
        sendRed(1002, "2.00", 2);
        // Prepared but never paid, so it must not count in the 3.50.
        GoChat.i.api.prepareRed(GoChat.i.getCurrentUser().token, new Hong("未付", Hong.KIND_PIN, "9.99", 1, 1002)).blockingGet();
        // Alice opens bob's packet, which gives her the received 0.30.
        unseal(GoChat.i.getCurrentUser().token, ((Hong) fromBob.getInner()).id);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        RecyclerView menu = main.findViewById(R.id.me_container).findViewById(R.id.recycler_view);
        // The click below reads child 2, so the wait lasts until at least three menu rows are laid
        // out.
        waitFor(() -> menu.getChildCount() > 2);
        menu.getChildAt(2).performClick(); // 红包记录
        Intent next = nextStarted();
        assertEquals(TradesActivity.class.getName(), name(next));

        TradesActivity trades = Robolectric.buildActivity(TradesActivity.class, next).setup().get();
        RecyclerView days = trades.findViewById(R.id.recycler_view);
        waitFor(() -> days.getChildCount() > 0);
        String summary = ((TextView) trades.findViewById(R.id.summary)).getText().toString();
        View row = days.getChildAt(0);
        String day = ((TextView) row.findViewById(R.id.title)).getText() + " "
                + ((TextView) row.findViewById(R.id.label)).getText();
        System.out.println("Trades: " + summary + " / " + day);
        assertEquals("发出￥3.50元(2个)，收取￥0.30元(1个)", summary);
        assertEquals(1, days.getChildCount());
        // The one row is dated today, and its -3.20 is 0.30 received minus 3.50 sent.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " -3.20元", day);
        // With every packet on one day, that day's subtitle equals the month summary.
        assertEquals(summary, ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
    }
}
