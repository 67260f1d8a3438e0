/*
 * Runs a Robolectric test of the movie grid on a landscape TV-sized screen in offline preview. It
 * opens "Movies & Series" and expects eight collection tiles, then opens the first collection on
 * page 1 of 3. It checks that DPAD down from tile 6 turns to page 2 with focus on tile 2, and that
 * DPAD up returns to page 1 with focus back on tile 6.
 */
package app.pelrivex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class VODGridTest {
    /**
     * AppState fields are static, so demo mode and the session would otherwise carry over into
     * later tests.
     */
    @After public void reset() { AppState.demo = false; AppState.session = null; }

    /**
     * Sends a full down-then-up key press, then calls Ui.idle() so the caller's assertions see the
     * result of the press.
     */
    static void press(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Ui.idle();
    }

    @Test public void dpadAtTheGridEdgeTurnsTheCollectionPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("offlinePreview", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Ui.idle();
        Ui.click(activity, "Movies & Series");
        assertEquals(8, activity.vodGrid.getChildCount());
        assertEquals("collection:demo://movies", activity.vodGrid.getChildAt(0).getTag());
        assertEquals("collection:pelrivex://continue", activity.vodGrid.getChildAt(7).getTag());

        activity.vodGrid.getChildAt(0).performClick();
        Ui.idle();
        assertTrue(Ui.screen(activity).contains("1 / 3"));
        assertEquals("title:demo-0", activity.vodGrid.getChildAt(0).getTag());

        // Page 1 starts at demo-0 and page 2 at demo-7, so the expected page turn moves seven
        // titles and lands focus on child 2 rather than staying on child 6.
        activity.vodGrid.getChildAt(6).requestFocus();
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Ui.screen(activity).contains("2 / 3"));
        assertEquals("title:demo-7", activity.vodGrid.getChildAt(0).getTag());
        assertTrue(activity.vodGrid.getChildAt(2).isFocused());

        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Ui.screen(activity).contains("1 / 3"));
        assertEquals("title:demo-0", activity.vodGrid.getChildAt(0).getTag());
        assertTrue(activity.vodGrid.getChildAt(6).isFocused());
    }
}
