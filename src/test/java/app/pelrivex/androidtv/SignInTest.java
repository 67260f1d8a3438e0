/*
 * Drives the sign-in form of MainActivity under Robolectric against the server that Stubs runs for
 * the whole class. Empty fields start no request. A correct pair opens Home with the channel list,
 * and a wrong password leaves no session. A remembered account signs in by itself on the next
 * launch. The static launch and signIn helpers are reused by the other test classes. After each
 * test, the shared AppState session is closed and cleared.
 */
package app.pelrivex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sign-in and automatic sign-in through MainActivity against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class SignInTest {
    @BeforeClass public static void up() throws Exception { Stubs.start(); }
    @AfterClass public static void down() { Stubs.stop(); }
    /**
     * AppState is static and outlives each activity. Without this reset, a later test would launch
     * already signed in or in demo mode.
     */
    @After public void reset() { AppState.demo = false; if (AppState.session != null) AppState.session.close(); AppState.session = null; }

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main thread during setup, such as a started automatic
        // sign-in, before the caller reads the screen.
        Ui.idle();
        return activity;
    }

    static void signIn(MainActivity activity, String account, String password) {
        ((EditText) Ui.described(activity, "Account")).setText(account);
        ((EditText) Ui.described(activity, "Password")).setText(password);
        Ui.click(activity, "Sign In");
    }

    @Test public void signInOpensHome() {
        MainActivity activity = launch();
        signIn(activity, "", "harbor-2031");
        signIn(activity, "viewer01", "");
        // Neither half-filled attempt may start a background request, so the request field stays
        // null.
        assertNull(activity.request);
        signIn(activity, "viewer01", "harbor-2031");
        Ui.waitFor(activity, "Documentaries", 20_000);
        String home = Ui.screen(activity);
        assertTrue(home, home.contains("Collections") && home.contains("Movies") && home.contains("Harbor Lights"));
        // The channel list arrives with the session, and its first link is already decrypted.
        assertEquals(4, AppState.session.channels.size());
        assertEquals("ch101", AppState.session.channels.get(0).fields().get("link"));
    }

    @Test public void wrongPasswordIsRejected() {
        MainActivity activity = launch();
        signIn(activity, "viewer01", "harbor-2030");
        Ui.waitFor(activity, "rejected the account or password", 20_000);
        assertNull(AppState.session);
    }

    @Test public void rememberedAccountSignsInOnNextLaunchUnlessCancelled() throws Exception {
        signIn(launch(), "viewer01", "harbor-2031");
        // Sign-in runs off the main thread, so the test polls until the session appears, then
        // drops it so the next launch must sign in again.
        Ui.until(() -> AppState.session != null, 20_000);
        AppState.session.close();
        AppState.session = null;

        Stubs.stop(); // holds the automatic sign-in in its retries while Cancel is pressed
        MainActivity cancelled = launch();
        assertTrue(Ui.screen(cancelled).contains("Signing in…"));
        Ui.click(cancelled, "Cancel");
        // Cancelling keeps the remembered account in the form but creates no session.
        assertEquals("viewer01", ((EditText) Ui.described(cancelled, "Account")).getText().toString());
        assertNull(AppState.session);
        // The server is back before the third launch, which signs in by itself with the remembered
        // account.
        Stubs.start();

        MainActivity next = launch();
        Ui.waitFor(next, "Documentaries", 20_000);
        assertEquals("viewer01", AppState.session.account);
    }
}
