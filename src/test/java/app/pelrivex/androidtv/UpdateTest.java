/*
 * Drives the update check and the error report from the sign-in screen against an
 * UpdateServerStub. The server is created in a temporary folder for each test. setServer
 * long-presses the Update view, fills the address field and presses Save and check, which starts
 * the check. press clicks dialog buttons by exact label. Tests publish a release with a version
 * code and name, then observe the outcome as a started activity, a toast or a dialog. The class
 * runs with the two PackageArchiveShadows classes installed.
 */
package app.pelrivex.androidtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Update and error report from the sign-in screen, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi",
        shadows = {PackageArchiveShadows.ReadByPread.class, PackageArchiveShadows.ParsedSigners.class})
public class UpdateTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    UpdateServerStub server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void launch() throws Exception {
        // Port 0 lets the server pick a free port, which the report test reads back from
        // server.http.
        server = new UpdateServerStub(temp.newFolder("server"), 0);
        // setup takes the activity through create, start and resume, so the sign-in screen is
        // built before any view is looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Ui.idle();
    }

    @After public void stop() {
        server.close();
        AppState.demo = false;
        // Clears the static state the activity may have set, so the next test starts fresh.
        AppState.session = null;
    }

    /** Long press on Update, enter the address, Save and check. */
    void setServer(String address) {
        Ui.described(activity, "Update Pelrivex").performLongClick();
        Ui.idle();
        // Every edit field in the server dialog receives the address.
        for (TextView view : Ui.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof EditText) view.setText(address);
        press("Save and check");
    }

    static void press(String button) {
        for (TextView view : Ui.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (view.getText().toString().equals(button)) {
                view.performClick();
                Ui.idle();
                return;
            }
        throw new AssertionError("No button " + button + "\n" + Ui.dialog());
    }

    @Test public void newerReleaseIsVerifiedAndHandedToTheInstaller() throws Exception {
        File key = UpdateServerStub.keystore(temp.getRoot());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(key)) {
            store.load(input, UpdateServerStub.PASSWORD.toCharArray());
        }
        // Uses the certificate under the alias release in the keystore the release is built with.
        // The installed app is then given that certificate as its signer.
        Certificate certificate = store.getCertificate("release");
        // The TV's package manager reports the installed app as signed with the release key.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
                new SigningInfo(3, List.of(new Signature(certificate.getEncoded())), List.of(certificate.getPublicKey()), null);
        // Version code 19 is above the 18 the app reports. The returned file is the archive as
        // published.
        File held = server.publish(UpdateServerStub.release(temp.getRoot(), 19, "0.3.7", key));

        setServer(server.address());
        // The wait ends on a started activity or a failure dialog, whichever comes first, so a
        // failure shows in the assertion message instead of a bare timeout.
        Ui.until(() -> shadowOf(activity).peekNextStartedActivity() != null || Ui.dialog().startsWith("Update could not"), 20_000);
        Intent permission = shadowOf(activity).getNextStartedActivity();
        // Without install permission, the app first opens the unknown-sources settings.
        assertEquals(Ui.dialog(), Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission and resuming continues the update, which now hands the file to
        // the installer.
        controller.pause().resume();

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        Uri apk = installer.getData();
        // The archive is shared through the app's provider authority. The cached copy must equal
        // the published bytes.
        assertEquals("app.pelrivex.androidtv.updates", apk.getAuthority());
        assertEquals("/updates/Pelrivex-update.apk", apk.getPath());
        assertArrayEquals(Files.readAllBytes(held.toPath()),
                Files.readAllBytes(new File(activity.getCacheDir(), "updates/Pelrivex-update.apk").toPath()));
    }

    @Test public void sameVersionIsUpToDate() throws Exception {
        // Version code 18 equals the installed one, so the check ends with a toast and starts no
        // activity.
        server.publish(UpdateServerStub.release(temp.getRoot(), 18, "0.3.6", null));
        setServer(server.address());
        Ui.until(() -> ShadowToast.getTextOfLatestToast() != null || Ui.dialog().startsWith("Update could not"), 10_000);
        assertEquals(Ui.dialog(), "Pelrivex is up to date · 0.3.6", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void alteredDownloadFailsVerification() throws Exception {
        File held = server.publish(UpdateServerStub.release(temp.getRoot(), 19, "0.3.7", null));
        byte[] bytes = Files.readAllBytes(held.toPath());
        // Flips the lowest bit of the middle byte, so the published archive differs from the one
        // built.
        bytes[bytes.length / 2] ^= 1;
        Files.write(held.toPath(), bytes);
        setServer(server.address());
        Ui.waitFor(activity, "could not be verified", 10_000);
        assertTrue(Ui.dialog().startsWith("Update could not complete"));
        // No downloaded file is left in the cache once verification fails.
        assertFalse(new File(activity.getCacheDir(), "updates/download.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void failedSignInSendsItsDiagnosticsAndShowsTheReportID() throws Exception {
        setServer(server.address());
        // Keeps the port so a later server can listen at the address the app has saved.
        int port = server.http.getAddress().getPort();
        // With the server closed, the first attempt to send the report fails.
        server.close();
        SignInTest.signIn(activity, "viewer01", "not-the-password");
        Ui.waitFor(activity, "Could not complete", 30_000);
        String failure = Ui.dialog();
        press("Send error report");
        Ui.waitFor(activity, "Report could not be sent", 15_000);

        // The same folder and port let the saved address reach the new server.
        server = new UpdateServerStub(server.folder, port);
        press("Try again");
        Ui.waitFor(activity, "Report ID: ", 15_000);
        // The report ID is twelve lowercase hex characters, and the server is then asked for the
        // report stored under it.
        Matcher id = Pattern.compile("Report ID: ([a-f0-9]{12})").matcher(Ui.dialog());
        assertTrue(Ui.dialog(), id.find());
        JSONObject report = server.report(id.group(1));
        assertEquals(18, report.getInt("versionCode"));
        // The summary sent must be part of the failure dialog text, and the first event is tagged
        // with the bootstrap stage.
        assertTrue(report.toString(), failure.contains(report.getString("errorSummary"))
                && report.getJSONArray("events").getJSONObject(0).getString("stage").equals("bootstrap"));
        // The password typed in the form must not appear anywhere in the report.
        assertFalse(report.toString().contains("not-the-password"));
    }
}
