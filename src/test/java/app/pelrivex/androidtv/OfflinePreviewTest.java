package app.pelrivex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class OfflinePreviewTest {
    MainActivity preview() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("offlinePreview", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Ui.idle();
        return activity;
    }

    @After public void reset() { AppState.demo = false; AppState.session = null; }

    @Test public void previewShowsDemoHomeGuideAndSearch() {
        MainActivity activity = preview();
        String home = Ui.screen(activity);
        assertTrue(home, home.contains("The Quiet Coast") && home.contains("Collections") && home.contains("Featured stories"));

        Ui.click(activity, "TV Guide");
        assertTrue(activity.liveGuide.selectionSummary, activity.liveGuide.selectionSummary.startsWith("World News · "));
        assertTrue(activity.liveGuide.hint.getText().toString().startsWith("6 channels"));

        Ui.click(activity, "Search");
        EditText keyword = Ui.described(activity, "Title search");
        View search = activity.content.getChildAt(activity.content.indexOfChild(keyword) + 1);
        search.performClick();
        assertFalse(Ui.screen(activity).contains("found"));
        keyword.setText("north");
        search.performClick();
        String found = Ui.screen(activity);
        assertTrue(found, found.contains("1 title found") && found.contains("Northern Lights"));
    }

    @Test public void interfaceSizeIsChosenAndKept() {
        MainActivity activity = preview();
        Ui.click(activity, "Settings");
        float before = activity.presentation.layoutScale;
        Ui.click(activity, "Interface size");
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        Ui.idle();
        assertEquals("cinema", AppState.prefs(activity).getString("appearanceDensity", ""));
        assertTrue(Ui.screen(activity).contains("Interface size: cinema"));
        assertNotEquals(before, activity.presentation.layoutScale, 0f);
    }

    @Test public void thirdPartyLicensesShowsTheText() {
        MainActivity activity = preview();
        Ui.click(activity, "Settings");
        Ui.click(activity, "Third-party licenses");
        String shown = Ui.dialog();
        assertTrue(shown, shown.contains("PL_MPEG · MIT") && shown.contains("Permission is hereby granted"));
    }
}
