/*
 * Alice sends a red packet to group 2001 split two ways, bob and then alice unseal it, and the
 * test follows the open screen's link to the detail screen. It checks the owner name, one row per
 * unseal with its amount, and alice's own amount. It also checks that leaving and returning
 * reloads the rows without duplicating them, and that a failed reload shows an error toast.
 */
package fellow.gochat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import fellow.gochat.model.Hong;
import fellow.gochat.model.MenuSeed;
import fellow.gochat.model.Message;
import fellow.gochat.ui.activity.RedDetailActivity;
import fellow.gochat.ui.activity.RedbagOpenActivity;
import fellow.gochat.ui.me.MenuAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A red packet's detail, reached from the open screen's "see everyone's luck" link. */
public class RedDetailTest extends AppTest {

    @Test
    public void showsOwnerOneRowPerTradeAndOwnAmount() throws Exception {
        signIn("alice", "alice123");
        // 0.50 split into two gives 0.25 per slice, the amount each row and alice's own field
        // later show.
        Message red = sendRed(2001, "0.50", 2); // to the group alice and bob are in
        Hong h = (Hong) red.getInner();
        // signIn returns the signed-in user, whose token is used to unseal; the last signIn leaves
        // alice as the current user.
        unseal(signIn("bob", "bob123").token, h.id);
        unseal(signIn("alice", "alice123").token, h.id);

        Intent i = new Intent(GoChat.i, RedbagOpenActivity.class);
        i.putExtra("hong", h);
        i.putExtra("mesg", red);
        RedbagOpenActivity open = Robolectric.buildActivity(RedbagOpenActivity.class, i).setup().get();
        open.findViewById(R.id.tv_check_lucky).performClick();
        // The intent started by the link is reused to build RedDetailActivity directly.
        Intent next = nextStarted();
        assertEquals(RedDetailActivity.class.getName(), name(next));

        ActivityController<RedDetailActivity> screen = Robolectric.buildActivity(RedDetailActivity.class, next).setup();
        RedDetailActivity detail = screen.get();
        RecyclerView rows = detail.findViewById(R.id.recycler_view);
        // Rows and the owner name load asynchronously, so each is awaited before it is read.
        waitFor(() -> rows.getChildCount() == 2);
        TextView owner = detail.findViewById(R.id.username);
        waitFor(() -> owner.getText().length() > 0);
        List<String> seen = new ArrayList<>();
        for (int n = 0; n < 2; n++) {
            View row = rows.getChildAt(n);
            seen.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.label)).getText());
        }
        TextView amount = detail.findViewById(R.id.amount);
        System.out.println("Detail: " + owner.getText() + ", rows " + seen + ", own " + amount.getText());
        assertEquals("alice", owner.getText().toString());
        // The expected order puts bob, who unsealed first, before alice.
        assertEquals("[bob 0.25元, alice 0.25元]", seen.toString());
        assertEquals("0.25", amount.getText().toString());
        assertEquals(View.VISIBLE, amount.getVisibility());

        // Back on the screen after leaving it: the trades are fetched again, still one row each.
        List<MenuSeed> shown = ((MenuAdapter) rows.getAdapter()).list;
        MenuSeed first = shown.get(0);
        screen.pause().stop().restart().resume();
        waitFor(() -> shown.size() != 2 || shown.get(0) != first);
        // After the reload the list must hold two items, not four.
        assertEquals(2, shown.size());

        // With the server out of reach the screen says that the detail could not be loaded.
        offline();
        screen.pause().stop().restart().resume();
        // Only the prefix up to the colon is checked; the reason that follows it varies.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加载红包详情失败:"));
    }
}
