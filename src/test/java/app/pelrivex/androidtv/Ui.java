/*
 * Lets Robolectric tests read the app's screens as text, find views by text or content
 * description, click them, and advance the main looper until background work shows its result.
 * texts walks a view tree depth-first, collecting visible TextViews. screen, find, dialog and the
 * wait helpers all build on it. until and waitFor combine virtual looper time with real sleeps,
 * because loads run on other threads. codecs fills the shadow codec list for tests that play
 * media.
 */
package app.pelrivex.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Reads and presses what the app's screens show, and lets background work finish. */
final class Ui {
    /**
     * The walk follows view-tree order, so find returns the first match in that order. Buttons are
     * TextViews and are collected too. isShown drops views that are hidden themselves or under a
     * hidden parent.
     */
    static List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView text && view.isShown()) out.add(text);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        return out;
    }

    /** Every text the activity shows, one a line. */
    static String screen(Activity activity) {
        StringBuilder b = new StringBuilder();
        for (TextView t : texts(activity.getWindow().getDecorView(), new ArrayList<>())) b.append(t.getText()).append('\n');
        return b.toString();
    }

    static TextView find(Activity activity, String text) {
        for (TextView t : texts(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().contains(text)) return t;
        // The failure message carries the whole screen text, so a missing label can be read from
        // the test output.
        throw new AssertionError("Not on screen: " + text + "\n" + screen(activity));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T described(Activity activity, String description) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        // findViewsWithText matches content descriptions that contain the text, ignoring case, and
        // the first match is returned.
        activity.getWindow().getDecorView().findViewsWithText(out, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (out.isEmpty()) throw new AssertionError("No view described as " + description);
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller.
        return (T) out.get(0);
    }

    static void click(Activity activity, String text) {
        find(activity, text).performClick();
        // Idling runs what the click posted to the main thread, but it does not wait for work on
        // other threads.
        idle();
    }

    /**
     * Robolectric lists no codecs: registers pass-through decoders for the TV's H.264, HEVC and AAC
     * hardware (audio comes out as silent 16-bit PCM, 1024 stereo frames an access unit).
     */
    static void codecs() {
        // Clears ExoPlayer's cached decoder lookup and the shadow list, so the decoders registered
        // below are the ones found.
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.reset();
        decoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)},
                (in, out) -> out.put(in));
        decoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new CodecProfileLevel[] {level(CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51)},
                (in, out) -> out.put(in));
        // Consumes all input and emits 4096 zero bytes per access unit: 1024 frames × 2 channels ×
        // 2 bytes.
        decoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[0], (in, out) -> { in.position(in.limit()); out.put(new byte[4096]); });
    }

    static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel value = new CodecProfileLevel(); value.profile = profile; value.level = level; return value;
    }

    static void decoder(String mime, CodecProfileLevel[] levels, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat(); format.setString(MediaFormat.KEY_MIME, mime);
        // The name is built from the MIME type, for example video/avc becomes
        // test.decoder.video.avc, so each type gets its own entry.
        String name = "test.decoder." + mime.replace('/', '.');
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(levels).setColorFormats(mime.startsWith("video") ? new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible} : new int[0]).build())
                .build());
        // Each decoder gets 256 KiB input and output buffers.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, codec));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper with short real sleeps until the condition holds, for work on other threads. */
    static void until(BooleanSupplier condition, long millis) { until(condition, millis, Duration.ofMillis(20)); }

    /** The same, letting the app's clock run a whole step each time, for what takes minutes of playing. */
    static void until(BooleanSupplier condition, long millis, Duration step) {
        // The deadline is in real time, independent of how far the looper's virtual clock moves.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            // Advances the virtual clock by step and runs what falls due. It then sleeps 20 ms of
            // real time so other threads can progress. A larger step moves more app time per
            // check.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void waitFor(Activity activity, String text, long millis) {
        // Also checks the newest dialog, since errors show there and not in the activity's own
        // views.
        try { until(() -> screen(activity).contains(text) || dialog().contains(text), millis); }
        catch (AssertionError e) { throw new AssertionError("Never shown: " + text + "\n" + screen(activity) + "\n" + dialog()); }
    }

    /** Title and message of the newest dialog still showing, or "". */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog exists or it has been dismissed, so contains
        // checks fail instead of throwing.
        if (d == null || !d.isShowing()) return "";
        // Joins the title, the message and every visible text in the dialog window, such as
        // buttons and list items.
        return shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage() + "\n" + texts(d.getWindow().getDecorView(), new ArrayList<>()).stream().map(t -> t.getText().toString()).reduce("", (a, b) -> a + b + "\n");
    }
}
