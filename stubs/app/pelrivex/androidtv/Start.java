package app.pelrivex.androidtv;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start (`mvn -B test -Dtest=Start`, see README): runs the stand-ins, launches MainActivity, the
 * manifest's launcher, in Robolectric as a TV would, and prints what its first screen shows. With
 * -Dstart.account and -Dstart.password it signs in through the form and prints Home;
 * -Dstart.offlinePreview=true opens the offline preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class Start {
    @Test public void launch() throws Exception {
        Stubs.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("offlinePreview", Boolean.getBoolean("start.offlinePreview"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Ui.idle();
            String account = System.getProperty("start.account", "");
            if (!account.isEmpty()) {
                ((EditText) Ui.described(activity, "Account")).setText(account);
                ((EditText) Ui.described(activity, "Password")).setText(System.getProperty("start.password", ""));
                Ui.click(activity, "Sign In");
                Ui.until(() -> AppState.session != null || !Ui.dialog().isEmpty(), 30_000);
                Ui.until(() -> Ui.dialog().length() > 0 || !activity.items.isEmpty(), 30_000);
            }
            System.out.println("---- MainActivity shows ----\n" + Ui.screen(activity) + Ui.dialog());
        } finally {
            Stubs.stop();
        }
    }
}
