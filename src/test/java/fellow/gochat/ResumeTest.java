/*
 * Saves a real login token to preferences under a stale name, then launches SplashActivity to see
 * how it resumes. With a valid token the server's copy of the user replaces the saved one in
 * memory and in preferences, and MainActivity starts. A logged-out token leads to a toast and
 * LoginActivity. Any other HTTP error, or no network, shows a network toast and finishes the
 * splash without starting anything.
 */
package fellow.gochat;

import android.content.Intent;

import fellow.gochat.model.SignedInUser;
import fellow.gochat.ui.activity.LoginActivity;
import fellow.gochat.ui.activity.MainActivity;
import fellow.gochat.ui.activity.SplashActivity;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Resume a signed-in user from the token saved by an earlier run. */
public class ResumeTest extends AppTest {
    SignedInUser saved;

    /** A token saved by an earlier run, with the name the user had then; none in memory. */
    @Before
    public void saveToken() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", "alice");
        params.put("password", "alice123");
        saved = GoChat.i.api.login(params).blockingGet().body;
        // The stale name lets the test tell the server's copy from the saved one.
        saved.name = "old name";
        saved.writePref(GoChat.i);
        grantAll();
    }

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void validTokenSetsServerCopyAndOpensMain() throws Exception {
        launch();
        // Waiting on the name and then idling lets the splash finish before the started activity
        // is read.
        waitFor(() -> "alice".equals(GoChat.i.getCurrentUser().name));
        idle();
        assertEquals(MainActivity.class.getName(), name(nextStarted()));
        assertEquals("alice", GoChat.i.getCurrentUser().name);
        assertEquals(saved.token, GoChat.i.getCurrentUser().token);
        assertEquals("alice", SignedInUser.localLoad(GoChat.i).name);
    }

    @Test
    public void loggedOutTokenGoesToLoginOtherFailuresToastAndFinish() throws Exception {
        GoChat.i.api.logout(saved.token).blockingGet();
        SplashActivity splash = launch();
        waitFor(() -> "需要登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), name(nextStarted()));
        // Going to login leaves the splash screen unfinished.
        assertFalse(splash.isFinishing());

        // A valid token, but a server answering another HTTP error (404: no such path).
        saved.token = tokenOf("alice", "alice123");
        saved.writePref(GoChat.i);
        // A base with an extra path segment makes every call answer 404 while the token stays
        // valid.
        apiAt(GoChat.httpBase() + "/v0");
        SplashActivity refused = launch();
        waitFor(refused::isFinishing);
        assertEquals("网络异常，请检查您的网络", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // Without the reset the next check could pass on the toast left over from the 404 case.
        ShadowToast.reset();
        offline();
        SplashActivity offline = launch();
        waitFor(offline::isFinishing);
        assertEquals("网络异常，请检查您的网络", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
