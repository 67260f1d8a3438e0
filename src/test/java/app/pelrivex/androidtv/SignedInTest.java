/*
 * Exercises the signed-in screens of MainActivity. Each test starts from a fresh form sign-in
 * through signedIn, and the static AppState session is closed and cleared after it. Tests seed
 * watch progress and My List through AppState directly. They read results back from the screen
 * text via Ui, or from activity fields such as categories, collectionCovers, vodGrid, liveGuide
 * and request. Background loads are awaited with Ui.waitFor or Ui.until, because a click only
 * idles the main looper. Where a test stops the Stubs server part way, it restarts it so the
 * class-wide server is up for the next test.
 */
package app.pelrivex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, Movies & Series, details, My List, search, the TV guide and Settings, signed in to the service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class SignedInTest {
    @BeforeClass public static void up() throws Exception { Stubs.start(); }
    @AfterClass public static void down() { Stubs.stop(); }
    /**
     * Tests share the static AppState, so every test must end signed out and out of demo mode.
     */
    @After public void reset() { AppState.demo = false; if (AppState.session != null) AppState.session.close(); AppState.session = null; }

    /** Signs in through the form and waits for Home's collections. */
    static MainActivity signedIn() {
        MainActivity activity = SignInTest.launch();
        SignInTest.signIn(activity, "viewer01", "harbor-2031");
        // Waiting for a collection title means the catalogue load that follows sign-in has reached
        // the screen.
        Ui.waitFor(activity, "Documentaries", 20_000);
        return activity;
    }

    @Test public void homeShowsItsSectionsAndCollectionCovers() {
        MainActivity activity = signedIn();
        Catalog.Item harbor = activity.items.get(0);
        // Records 30 seconds of the first Home title as a movie and a visit to the second channel.
        // Home then has entries for Continue Watching and Recently watched channels.
        AppState.progress(activity, new MediaStream.Route("movie", new Catalog.Detail(harbor, "", List.of()), 0, null, null, 30), 30, false);
        AppState.progress(activity, new MediaStream.Route("live", null, 0, AppState.session.channels.get(1), null, 0), 0, false);
        // Opening Home again rebuilds it from the progress just stored.
        Ui.click(activity, "Home");
        String home = Ui.screen(activity);
        for (String shown : new String[] {"Continue Watching", "Recently watched channels", "City Sports", "Collections", "Featured stories", "Lotus Station", "Deep Blue Atlas"})
            assertTrue(shown + "\n" + home, home.contains(shown));
        Catalog.Category movies = activity.categories.get(0);
        // The tile tagged with the first collection's URL holds a group whose first child is the
        // cover image.
        ImageView cover = (ImageView) ((ViewGroup) ((ViewGroup) activity.content.findViewWithTag("collection:" + movies.url())).getChildAt(0)).getChildAt(0);
        // The cover loads in the background, so the test polls until it is a bitmap.
        Ui.until(() -> cover.getDrawable() instanceof BitmapDrawable, 20_000);
        assertTrue(activity.collectionCovers.get(movies.url()).poster().endsWith("/vod/pic/harbor.png"));
    }

    @Test public void collectionOpensAndTurnsToItsNextPage() {
        MainActivity activity = signedIn();
        Ui.click(activity, "Movies & Series");
        // Movies & Series also lists Continue Watching before any collection is opened.
        assertTrue(Ui.screen(activity).contains("Continue Watching"));
        activity.vodGrid.findViewWithTag("collection:" + activity.categories.get(0).url()).performClick();
        // The collection spans two pages, and the counter reads current page over total.
        Ui.waitFor(activity, "1 / 2", 20_000);
        String first = Ui.screen(activity);
        assertTrue(first, first.contains("River of Tin") && !first.contains("Salt Road"));
        // Turning the page replaces the titles: the second page shows the later titles and none
        // from the first.
        Ui.click(activity, "›");
        Ui.waitFor(activity, "2 / 2", 20_000);
        String second = Ui.screen(activity);
        assertTrue(second, second.contains("Salt Road") && second.contains("Winter Signal") && !second.contains("Harbor Lights"));
    }

    @Test public void detailsAddToAndRemoveFromMyList() {
        MainActivity activity = signedIn();
        // Titles are found by content description rather than visible text.
        Ui.described(activity, "Lotus Station").performClick();
        Ui.waitFor(activity, "Life at a small rail station", 20_000);
        // The episode count comes with the details load, so it is checked after waiting for the
        // synopsis.
        assertTrue(Ui.screen(activity).contains("3 episodes"));
        Ui.click(activity, "Add to My List");
        Ui.find(activity, "Remove from My List");
        // Back leaves details so the My List tab can be opened.
        activity.onBackPressed();
        Ui.click(activity, "My List");
        assertTrue(Ui.screen(activity), Ui.screen(activity).contains("Lotus Station"));

        Ui.described(activity, "Lotus Station").performClick();
        // Opening the same title again must show it as saved.
        Ui.waitFor(activity, "Remove from My List", 20_000);
        Ui.click(activity, "Remove from My List");
        activity.onBackPressed();
        Ui.click(activity, "My List");
        assertFalse(Ui.screen(activity).contains("Lotus Station"));
    }

    /** A title whose address has encoded characters and a stripped token is kept as it was sent, found again from the lists, and removed. */
    @Test public void myListAndResumeKeepATitleWithAnEncodedAddress() {
        // The test only launches the activity. toggle, titles, saved and resume work on stored
        // lists without a session.
        MainActivity activity = SignInTest.launch();
        String address = "http://vod.pelrivex-one.example:8888/vod/xml2/film.xml?title=a%20b%2Fc&token=secret";
        Catalog.Item item = new Catalog.Item(address, "Encoded", "", address, "", "movie", new HashMap<>());
        AppState.toggle(activity, item);
        Catalog.Item restored = AppState.titles(activity, false).get(0);
        // Storing drops the token parameter but keeps the percent-encoded characters exactly as
        // sent.
        assertEquals("http://vod.pelrivex-one.example:8888/vod/xml2/film.xml?title=a%20b%2Fc", restored.url());
        // A title read back from storage still matches its entry, so saved finds it and the second
        // toggle removes it.
        assertTrue(AppState.saved(activity, restored));
        AppState.toggle(activity, restored);
        assertTrue(AppState.titles(activity, false).isEmpty());

        List<Catalog.Episode> episodes = List.of(new Catalog.Episode("", new HashMap<>()));
        // Progress of 30 seconds is stored for the item with the token. titles with true reads the
        // watched titles instead of My List.
        AppState.progress(activity, new MediaStream.Route("movie", new Catalog.Detail(item, "", episodes), 0, null, null, 0), 30, false);
        Catalog.Item resumed = AppState.titles(activity, true).get(0);
        // resume finds the 30-second offset for the title read back, so the address with the token
        // and the one without map to one entry. A delta of 0 asks for an exact match.
        assertEquals(30, AppState.resume(activity, new Catalog.Detail(resumed, "", episodes)).offset(), 0);
    }

    /** Opened again with the session still there while the service is down: the tabs show, and Movies & Series reloads the collections. */
    @Test public void reopeningWhileCollectionsFailKeepsTheTabsAndReloads() throws Exception {
        // Signing in leaves AppState.session set until the reset after the test, so the relaunch
        // below still has a session.
        signedIn();
        Stubs.stop();
        MainActivity again;
        try {
            again = SignInTest.launch();
            // With the server down, the collection load fails; the longer timeout leaves room for
            // it to give up and show the error.
            Ui.waitFor(again, "Could not complete", 60_000);
            Ui.click(again, "Movies & Series");
        } finally { Stubs.start(); }
        // With the server back, reloading fills the collections again.
        Ui.click(again, "Reload collections");
        Ui.waitFor(again, "Documentaries", 20_000);
    }

    @Test public void searchFindsTitlesByInitials() {
        MainActivity activity = signedIn();
        Ui.click(activity, "Search");
        EditText keyword = Ui.described(activity, "Title search");
        // The search button is the view placed right after the keyword field in the content
        // layout.
        View search = activity.content.getChildAt(activity.content.indexOfChild(keyword) + 1);
        Future<?> before = activity.request;
        search.performClick();
        // An empty keyword starts no request, so the request field still holds the same object.
        assertSame(before, activity.request);
        keyword.setText("gw");
        search.performClick();
        Ui.waitFor(activity, "1 title found", 20_000);
        assertTrue(Ui.screen(activity).contains("Harbor Lights"));
    }

    @Test public void guideShowsProgrammesFindsByInitialsAndHoldingSelectFavours() {
        MainActivity activity = signedIn();
        Ui.click(activity, "TV Guide");
        LiveGuideView guide = activity.liveGuide;
        // The hint starts with the number of channels the guide lists.
        assertTrue(guide.hint.getText().toString().startsWith("4 channels"));
        ((EditText) Ui.described(activity, "Channel search")).setText("cs");
        // Typing narrows the list to one channel. The trailing space requires the singular word
        // followed by more text.
        assertTrue(guide.hint.getText().toString().startsWith("1 channel "));
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.ofHours(8));
        // Works out the programme the guide should show now in UTC+8: twelve two-hour slots a day,
        // cycling through three titles. For example, epoch day 20000 at 14:00 gives (240000 + 7) %
        // 3 = 1, so Training Ground.
        String onAir = new String[] {"Match Day", "Training Ground", "Goal Review"}[(int) ((now.toLocalDate().toEpochDay() * 12 + now.getHour() / 2) % 3)];
        // The summary joins channel, programme and a time range with an en dash, and it fills in
        // after the guide data loads.
        Ui.until(() -> guide.selectionSummary.startsWith("City Sports · " + onAir + " · ") && guide.selectionSummary.contains("–"), 20_000);
        // The repository's currentTitle must agree with the same slot.
        Ui.until(() -> activity.guideRepository.currentTitle(guide.channels.get(0)).equals(onAir), 20_000);

        // Select goes down, the main looper clock moves 700 ms, then select comes up.
        guide.grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        guide.grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // A hold this long toggles the favourite with a toast and starts no activity.
        assertEquals("Favorite updated", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((EditText) Ui.described(activity, "Channel search")).setText("");
        Ui.click(activity, "Favorites");
        assertTrue(activity.liveGuide.hint.getText().toString().startsWith("1 channel "));
        assertTrue(activity.liveGuide.selectionSummary.startsWith("City Sports · "));
    }

    @Test public void languageReloadsTheCatalogue() {
        MainActivity activity = signedIn();
        Ui.click(activity, "Settings");
        Ui.click(activity, "Language");
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Picks the second language in the dialog. The catalogue reloads with three categories,
        // and the session language becomes cn.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        Ui.until(() -> activity.categories.size() == 3 && activity.categories.get(2).title().equals("纪录片"), 20_000);
        assertEquals("cn", AppState.session.language);
        // Tab labels follow the new language, so Home is found by its label in that language.
        Ui.click(activity, "首页");
        String home = Ui.screen(activity);
        assertTrue(home, home.contains("分类精选") && home.contains("莲花站"));
    }

    @Test public void settingsReauthorizesAndSignsOut() {
        MainActivity activity = signedIn();
        Ui.click(activity, "Settings");
        // Settings shows the subscription expiry carried by the session.
        assertTrue(Ui.screen(activity).contains("Subscription expires: 2031-12-31"));
        Ui.click(activity, "Reauthorize");
        Ui.until(() -> "Reauthorized".equals(ShadowToast.getTextOfLatestToast()), 20_000);
        Ui.click(activity, "Sign Out / Leave preview");
        // Signing out asks for confirmation, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertNull(AppState.session);
        // The account name stays in the form after sign-out, ready for the next sign-in.
        assertEquals("viewer01", ((EditText) Ui.described(activity, "Account")).getText().toString());
        activity.onBackPressed();
        // Back on the sign-in form finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
