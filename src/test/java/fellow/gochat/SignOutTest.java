/*
 * Tests sign-out from the "me" tab. It signs in as alice, opens MainActivity and scrolls the tab's
 * list to row 6. It checks that the row's title reads 退出登录, clicks it and waits until the stored
 * user is cleared. It then checks that LoginActivity was started, LongService was stopped, the
 * current user is null and the old token now gets HTTP 403.
 */
package fellow.gochat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import fellow.gochat.model.SignedInUser;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.activity.LoginActivity;
import fellow.gochat.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import retrofit2.HttpException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sign out from the "me" tab. */
public class SignOutTest extends AppTest {

    @Test
    public void logoutRowEndsSessionOnServerAndOpensLogin() throws Exception {
        String token = signIn("alice", "alice123").token;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_me).performClick();
        RecyclerView rows = main.get().findViewById(R.id.me_container).findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, rows.getVisibility());
        // Row 6 may sit below the visible rows; scrolling and idling lets it be bound, since
        // findViewHolderForAdapterPosition returns null for a row that has no view holder.
        rows.scrollToPosition(6);
        idle();
        View row = rows.findViewHolderForAdapterPosition(6).itemView;
        assertEquals("退出登录", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        waitFor(() -> SignedInUser.localLoad(GoChat.i) == null);
        idle();

        assertEquals(LoginActivity.class.getName(), name(nextStarted()));
        assertEquals(LongService.class.getName(), shadowOf(GoChat.i).getNextStoppedService().getComponent().getClassName());
        assertNull(GoChat.i.getCurrentUser());
        try {
            // The token kept from sign-in must now be refused; a successful call reaches fail.
            GoChat.i.api.me(token).blockingGet();
            fail("token still valid");
        } catch (HttpException e) {
            assertEquals(403, e.code());
        }
        // Ends the activity's lifecycle so it does not outlive the test.
        main.pause().stop().destroy();
    }
}
