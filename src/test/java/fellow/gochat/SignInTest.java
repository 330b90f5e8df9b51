/*
 * Tests the start and sign-in flow. A fresh install goes from SplashActivity to LoginActivity, and
 * the right password for alice stores a SignedInUser (uid 1001, with a token) and starts
 * MainActivity. A missing password or a wrong one shows a toast, keeps the login screen open,
 * starts nothing and stores nothing.
 */
package fellow.gochat;

import android.content.Intent;
import android.widget.EditText;

import fellow.gochat.model.SignedInUser;
import fellow.gochat.ui.activity.LoginActivity;
import fellow.gochat.ui.activity.MainActivity;
import fellow.gochat.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Start and sign in. */
public class SignInTest extends AppTest {

    @Test
    public void newInstallReachesLoginAndRightPasswordOpensMain() throws Exception {
        grantAll();
        // Starts the splash the way the launcher does, with ACTION_MAIN.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // nextStarted gives the intent the splash started; it is printed to help when the
        // assertion fails.
        Intent next = nextStarted();
        System.out.println("Screen reached: " + name(next));
        assertEquals(LoginActivity.class.getName(), name(next));

        // The login screen is built from that same intent, as the splash would launch it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("alice123");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> SignedInUser.localLoad(login) != null);
        // Runs any work still queued after the save, so that the start of MainActivity is recorded
        // before nextStarted reads it.
        idle();
        assertEquals(MainActivity.class.getName(), name(nextStarted()));
        SignedInUser saved = SignedInUser.localLoad(login);
        assertEquals(1001, saved.uid);
        assertNotNull(saved.token);
    }

    @Test
    public void emptyFieldOrWrongPasswordShowsMessageAndStays() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("alice");
        // With the password empty, the toast is checked without waiting, so the check happens
        // before any server answer.
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // The wrong-password answer comes back asynchronously, so the toast is polled for.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(nextStarted());
        // A failed sign-in must leave no stored user.
        assertNull(SignedInUser.localLoad(login));
    }
}
