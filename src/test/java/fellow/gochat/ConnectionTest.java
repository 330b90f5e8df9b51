/*
 * Covers LongService around the validity of the token. In the first test, a connectivity broadcast
 * starts the service and connect() brings it to the foreground. A server-side logout then makes a
 * later heartbeat fail, after which the service stops itself, the saved user is cleared and
 * LoginActivity starts. The second test shows the service stopping when no user is saved, and
 * again when the handshake uses a token already logged out.
 */
package fellow.gochat;

import android.content.Intent;
import android.net.ConnectivityManager;

import fellow.gochat.model.SignedInUser;
import fellow.gochat.receiver.LiveReceiver;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stay connected. */
public class ConnectionTest extends AppTest {

    @Test
    public void handshakeForegroundHeartbeatThenTokenErrorSignsOut() throws Exception {
        SignedInUser alice = signIn("alice", "alice123");
        // LiveReceiver is invoked directly with CONNECTIVITY_ACTION; the assertion reads the next
        // started service to see it asked for LongService.
        new LiveReceiver().onReceive(GoChat.i, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(LongService.class.getName(), shadowOf(GoChat.i).getNextStartedService().getComponent().getClassName());

        LongService service = connect();
        // The foreground notification appears only after connecting completes, so it is polled
        // rather than read at once.
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The token ends on the server (signed out elsewhere): the next heartbeat, 10 s on, is refused.
        long t0 = System.currentTimeMillis();
        GoChat.i.api.logout(alice.token).blockingGet();
        waitFor(() -> shadowOf(GoChat.i).peekNextStartedActivity() != null, 15);
        // Prints the elapsed time for inspection only; nothing asserts on it.
        System.out.println("Heartbeat refused after " + (System.currentTimeMillis() - t0) + " ms");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(SignedInUser.localLoad(GoChat.i));
        assertEquals(LoginActivity.class.getName(), name(nextStarted()));
    }

    @Test
    public void serviceStopsWithoutAValidToken() throws Exception {
        // No saved user: stops at once.
        longService = Robolectric.buildService(LongService.class).create().startCommand(0, 0);
        assertTrue(shadowOf(longService.get()).isStoppedBySelf());
        // Destroys the first instance before the field is rebuilt with a second LongService.
        longService.destroy();

        // A token the server no longer knows: the handshake is refused (0x14), the user signed out.
        SignedInUser alice = signIn("alice", "alice123");
        GoChat.i.api.logout(alice.token).blockingGet();
        longService = Robolectric.buildService(LongService.class).create().startCommand(0, 0);
        LongService service = longService.get();
        waitFor(() -> shadowOf(GoChat.i).peekNextStartedActivity() != null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // isInitialized stays false, since the refused handshake never completes setup.
        assertFalse(LongService.isInitialized());
        assertNull(SignedInUser.localLoad(GoChat.i));
        assertEquals(LoginActivity.class.getName(), name(nextStarted()));
    }
}
