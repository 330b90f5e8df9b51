/*
 * Opens SelectUserActivity through its static select helper from a plain caller activity. The test
 * ticks rows, then checks the OK button's counted label, the returned uids, and the toast shown
 * when no row is ticked. Binding a fresh view holder directly checks that a row's checkbox follows
 * the user bound to it, not the holder's earlier state.
 */
package fellow.gochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;

import fellow.gochat.model.User;
import fellow.gochat.ui.activity.SelectUserActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pick users from a list and return their uids. */
public class SelectUserTest extends AppTest {

    private static User user(long uid, String name) {
        User u = new User();
        u.uid = uid;
        u.name = name;
        return u;
    }

    @Test
    public void tickedRowsAreCountedAndReturnedNoneTickedToasts() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<User> list = new ArrayList<>();
        list.add(user(1002, "bob"));
        list.add(user(1003, "carol"));
        // Group 2001, named friends, is passed with bob and carol as candidates, and the request
        // code must come back on the started intent.
        SelectUserActivity.select(caller, user(2001, "friends"), list, SelectUserActivity.REQ_USER_SELECTOR_ADD);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(SelectUserActivity.REQ_USER_SELECTOR_ADD, started.requestCode);
        SelectUserActivity screen = Robolectric.buildActivity(SelectUserActivity.class, started.intent).setup().get();
        Button ok = screen.findViewById(R.id.ok);
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        // Idling lets the RecyclerView lay out its rows, so view holders exist for positions 0 and
        // 1.
        idle();

        for (int i = 0; i < 2; i++) {
            rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkbox).performClick();
        }
        assertEquals("选中2个，确定添加", ok.getText().toString());
        // Clicking bob's box again unticks him, leaving only carol.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox).performClick();
        assertEquals("选中1个，确定添加", ok.getText().toString());
        // A recycled row shows the tick of the user it now holds.
        RecyclerView.Adapter a = rows.getAdapter();
        // A fresh holder is bound to carol (ticked) and then rebound to bob (unticked); rebinding
        // must not change the count label.
        RecyclerView.ViewHolder h = a.createViewHolder(rows, a.getItemViewType(1));
        a.bindViewHolder(h, 1);
        assertTrue(((CheckBox) h.itemView.findViewById(R.id.checkbox)).isChecked());
        a.bindViewHolder(h, 0);
        assertFalse(((CheckBox) h.itemView.findViewById(R.id.checkbox)).isChecked());
        assertEquals("选中1个，确定添加", ok.getText().toString());
        ok.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Only carol's uid 1003 comes back, as a long array under "target".
        assertArrayEquals(new long[]{1003}, shadowOf(screen).getResultIntent().getLongArrayExtra("target"));

        // A second screen built from the same intent starts with nothing ticked.
        SelectUserActivity none = Robolectric.buildActivity(SelectUserActivity.class, started.intent).setup().get();
        none.findViewById(R.id.ok).performClick();
        assertEquals("您没有选中任何人", ShadowToast.getTextOfLatestToast());
    }
}
