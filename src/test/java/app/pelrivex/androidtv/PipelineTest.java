package app.pelrivex.androidtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class PipelineTest {
    @After public void reset() { AppState.demo = false; AppState.fixture = null; }

    String play(String button) {
        Ui.codecs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("offlinePreview", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Ui.click(main, "Settings");
        Ui.click(main, button);
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        PlayerActivity player = controller.get();
        Ui.waitFor(player, "Finished", 30_000);
        Ui.click(player, "Video Info");
        String info = Ui.dialog();
        controller.pause().stop().destroy();
        return info.replace("\\/", "/");
    }

    @Test public void h264PipelinePlaysToTheEnd() {
        String info = play("Video pipeline test · H.264 / AAC");
        assertTrue(info, info.contains("320 × 180") && info.contains("video/avc") && info.contains("audio/mp4a-latm"));
    }

    @Test public void hevcPipelinePlaysToTheEnd() {
        String info = play("Video pipeline test · HEVC / AAC");
        assertTrue(info, info.contains("320 × 180") && info.contains("video/hevc") && info.contains("audio/mp4a-latm"));
    }
}
