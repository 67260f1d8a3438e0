package app.pelrivex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import java.time.Duration;
import java.util.Locale;

import androidx.media3.datasource.DataSpec;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Movie, live and replay playback from the media servers' stand-in, started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class PlaybackTest {
    static final String FILM = "movie d6befda4d81f37fb81debb8dd7dabb83 ";
    ActivityController<PlayerActivity> controller;

    @Before public void up() throws Exception { Stubs.start(); Ui.codecs(); }
    @AfterClass public static void down() { Stubs.stop(); }
    @After public void reset() {
        if (controller != null) controller.pause().stop().destroy();
        if (AppState.session != null) AppState.session.close();
        AppState.session = null;
    }

    /** Opens a title's details from Home and presses Play (or Resume). */
    PlayerActivity playTitle(MainActivity main, String title) {
        Ui.described(main, title).performClick();
        Ui.waitFor(main, "Episodes", 20_000);
        Ui.described(main, "Play title").performClick();
        return player(main);
    }

    PlayerActivity player(MainActivity main) {
        controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Opens the TV guide on its first channel, steps back in time until the selection shows `shown`, presses Select. */
    PlayerActivity fromGuide(MainActivity main, String shown) {
        Ui.click(main, "TV Guide");
        LiveGuideView guide = main.liveGuide;
        Ui.until(() -> guide.selectionSummary.contains("–"), 20_000);
        for (int i = 0; i < 4 && !guide.selectionSummary.contains(shown); i++) key(guide.grid, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(guide.selectionSummary, guide.selectionSummary.contains(shown));
        key(guide.grid, KeyEvent.KEYCODE_DPAD_CENTER);
        return player(main);
    }

    static void key(android.view.View view, int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Ui.idle();
    }

    static void plays(PlayerActivity player, double from) {
        Ui.until(() -> player.player.isPlaying() && player.globalPosition() > from + 1, 30_000);
    }

    static String opened() { return Stubs.media.opened.get(Stubs.media.opened.size() - 1); }

    /** Waits for the media server to see the stream opened as expected. */
    static void opens(String expected) {
        try { Ui.until(() -> opened().equals(expected), 20_000); } catch (AssertionError e) { assertEquals(expected, opened()); }
    }

    @Test public void movieFromDetailsPlaysWithItsMp2Audio() throws Exception {
        PlayerActivity player = playTitle(SignedInTest.signedIn(), "Harbor Lights");
        plays(player, 2);
        Ui.until(() -> PlayerActivity.metrics.contains("audioCodec"), 5_000);
        Ui.click(player, "Video Info");
        String info = Ui.dialog();
        org.json.JSONObject shown = new org.json.JSONObject(info.substring(info.indexOf('{'), info.lastIndexOf('}') + 1));
        assertEquals(info, "audio/mpeg-L2", shown.getString("audioCodec"));
        assertTrue(info, shown.getLong("audioSamples") > 48000 && shown.getDouble("audioRms") > 0.05 && shown.getString("resolution").equals("160 × 96"));
        assertEquals(FILM + "0", opened());
    }

    @Test public void skipsAndJumpReopenAtTheOffsetAndLeavingKeepsResume() {
        MainActivity main = SignedInTest.signedIn();
        PlayerActivity player = playTitle(main, "Harbor Lights");
        double length = player.route.duration();
        plays(player, 0);
        int percent = (int) ((player.globalPosition() + 30) / length * 100);
        Ui.click(player, "+30s");
        opens(FILM + percent);
        plays(player, percent * length / 100);
        percent = (int) ((player.globalPosition() - 30) / length * 100);
        Ui.click(player, "−30s");
        opens(FILM + percent);
        plays(player, percent * length / 100);
        Ui.click(player, "Jump to");
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        opens(FILM + "50");
        plays(player, length / 2);
        double left = player.globalPosition();
        controller.pause().stop().destroy();
        controller = null;
        main.onBackPressed();
        Ui.described(main, "Harbor Lights").performClick();
        Ui.waitFor(main, String.format(Locale.ROOT, "Resume · %d:%02d", (int) left / 60, (int) left % 60), 20_000);
    }

    @Test public void nextEpisodeOpensTheFollowingEpisode() {
        PlayerActivity player = playTitle(SignedInTest.signedIn(), "Lotus Station");
        plays(player, 0);
        assertEquals("movie c5993e2d9a065be45ef3a33697b6294c 0", opened());
        Ui.click(player, "Next episode");
        opens("movie 0b5b8f94275040195255ad0fce52b015 0");
        plays(player, 0);
        assertEquals(1, player.route.episode());
        Ui.click(player, "Next episode");
        Ui.click(player, "Next episode");
        assertEquals(2, player.route.episode());
    }

    /** The movie source reads on when the server moves its window only on hearing progress, and opens again after a close. */
    @Test public void movieSourceReadsPastQuietWindowsAndReopensAfterClose() throws Exception {
        MainActivity main = SignedInTest.signedIn();
        Catalog.Detail detail = Catalog.detail(AppState.session, main.items.get(0));
        SubscriptionDataSource source = new SubscriptionDataSource(AppState.session, new MediaStream.Route("movie", detail, 0, null, null, 0), false);
        byte[] buffer = new byte[1 << 16];
        Stubs.media.ahead = false;
        try {
            for (int open = 0; open < 2; open++) {
                source.open(new DataSpec(Uri.EMPTY));
                for (long read = 0, count; read < 3L * MediaServerStub.AHEAD * 1316; read += count) assertTrue((count = source.read(buffer, 0, buffer.length)) > 0);
                source.close();
            }
        } finally { Stubs.media.ahead = true; }
    }

    @Test public void liveChannelPlaysAndChannelUpSwitches() {
        PlayerActivity player = fromGuide(SignedInTest.signedIn(), "Pelrivex News");
        plays(player, 0);
        assertTrue(opened(), opened().startsWith("channel 31a2826df772300d8ad25f0268b06c9c "));
        assertTrue(Ui.screen(player), Ui.screen(player).contains("· Live"));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        Ui.idle();
        assertTrue(Ui.screen(player).contains("City Sports"));
        plays(player, 0);
        assertTrue(opened(), opened().startsWith("channel 6cc530036444e42710716de00a444d3a "));
    }

    @Test public void replayFromTheGuideStartsAtTheProgrammeAndEndsWithIt() {
        PlayerActivity player = fromGuide(SignedInTest.signedIn(), "Headline Flash");
        Catalog.Programme programme = player.route.programme();
        assertEquals("Headline Flash", programme.title());
        plays(player, 0);
        assertEquals("channel 31a2826df772300d8ad25f0268b06c9c " + programme.start(), opened());
        Ui.until(() -> player.ended, 30_000);
        assertTrue(Ui.screen(player), Ui.screen(player).contains(" / 0:00:10") && player.globalPosition() >= 10 && !player.player.getPlayWhenReady());
    }

    @Test public void refusedNonceAsksToReauthorizeAndReauthorizingResumes() {
        PlayerActivity player = playTitle(SignedInTest.signedIn(), "Harbor Lights");
        plays(player, 2);
        int before = Stubs.media.opened.size();
        Stubs.service.withdraw("viewer01");
        Ui.until(() -> Ui.dialog().contains("Reauthorize this TV?"), 60_000, Duration.ofSeconds(1));
        double resume = player.globalPosition();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        opens(FILM + (int) (resume / player.route.duration() * 100));
        plays(player, resume);
        assertTrue(Stubs.media.opened.size() > before);
    }

    @Test public void aSilentMediaServerBringsAutomaticReopensThenTheRetryDialog() {
        PlayerActivity player = fromGuide(SignedInTest.signedIn(), "Pelrivex News");
        plays(player, 0);
        Stubs.media.close();
        try {
            Ui.until(() -> player.automaticAttempts == 1, 60_000, Duration.ofSeconds(1));
            // The app reopens on its own at most twice a minute, then asks: the clock keeps real pace.
            Ui.waitFor(player, "Playback interrupted", 90_000);
            assertEquals(2, player.automaticAttempts);
            assertTrue(Ui.screen(player).contains("Playback could not continue"));
        } finally { Stubs.stop(); }
    }
}
