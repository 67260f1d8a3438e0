/*
 * Checks a configurable HTTP update feed for a newer build of the running app, downloads the APK
 * on one background thread, verifies it and hands it to the system installer. check() reads a
 * small JSON manifest into a Release and compares its version with the installed one. It then
 * streams the APK into the cache while hashing it, and validateApk confirms the package name,
 * version and signing certificates before the file is renamed and install() runs on the main
 * thread. A generation counter plus the cancelled and closed flags let cancel() and close()
 * discard results posted by a stale worker, and resume() continues an install that was waiting on
 * the unknown-sources permission.
 */
package app.pelrivex.androidtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Upper bound of 150 MiB (157,286,400 bytes), applied both to the size the manifest declares
     * and to the bytes actually streamed.
     */
    static final long MAX_APK = 150L * 1024 * 1024;
    /**
     * The constructor throws on any missing key through the JSONObject getters and on any value
     * outside the checked ranges. A constructed Release therefore has a positive version, a size
     * within MAX_APK, a short name and a 64-digit lowercase hex SHA-256.
     */
    static final class Release {
        final long version, bytes;
        final String name, sha;
        final URI apk;
        Release(URI feed, JSONObject manifest) throws Exception {
            version = manifest.getLong("versionCode");
            bytes = manifest.getLong("bytes");
            name = manifest.getString("versionName");
            // Lowercasing before the regex lets an uppercase digest pass and still compare equal
            // to hex() output, which is lowercase.
            sha = manifest.getString("sha256").toLowerCase(Locale.ROOT);
            apk = apkURI(feed, manifest.getString("apk"));
            if (version < 1 || bytes < 1 || bytes > MAX_APK ||
                    !name.matches("[A-Za-z0-9.+_-]{1,40}") || !sha.matches("[a-f0-9]{64}")
            ) throw Protocol.error("The update server returned invalid release details.");
        }
    }

    final Activity activity;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every check and every cancel; post() drops main-thread work tagged with an
     * older value.
     */
    volatile long generation;
    Future<?> task;
    AlertDialog progress;
    /**
     * The connection currently open on the worker, published so cancel() on the main thread can
     * disconnect it and unblock a pending read.
     */
    volatile HttpURLConnection connection;
    volatile boolean cancelled;
    volatile boolean closed;
    /**
     * pendingInstall and awaitingPermission are only touched on the main thread, from posted work,
     * dialogs and install/resume.
     */
    File pendingInstall;
    boolean awaitingPermission;

    AppUpdater(Activity activity) {
        this.activity = activity;
    }

    String t(String en, String cn) {
        return AppState.text(activity, en, cn);
    }

    /**
     * Uses the 64-bit version code from API 28 on; older releases expose only the int versionCode
     * field.
     */
    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * A null saved value means no preference, so the hosted feed is used. A saved value is
     * returned unchanged unless hosted is the build default and the saved value is one of the
     * listed entries.
     */
    static String selectedFeed(String configured, String hosted) {
        if (configured == null) return hosted;
        // Saved addresses matching these older local servers fall back to the hosted feed.
        List<String> previousDefaults = Arrays.asList(
                "http://192.168.1.74:8765",
                "http://192.168.1.74:8765/",
                "http://192.168.1.74:8765/update.json");
        if (hosted.equals(BuildConfig.UPDATE_FEED_URL)
                && previousDefaults.contains(configured)) return hosted;
        return configured;
    }

    static String configuredFeed(Context context) {
        return selectedFeed(AppState.prefs(context).getString("updateFeed", null),
                BuildConfig.UPDATE_FEED_URL);
    }

    String feed() {
        return configuredFeed(activity);
    }

    static URI feedURI(String source) throws Exception {
        URI uri = new URI(source.trim());
        if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null ||
                uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getFragment() != null
        ) throw Protocol.error("Enter an HTTP or HTTPS update server address without a login or query.");
        if (uri.getPath() == null || uri.getPath().isEmpty() || uri.getPath().equals("/")) {
            uri = uri.resolve("/update.json");
        }
        return uri;
    }

    /**
     * The name must start with a letter or digit and cannot hold a slash, so it always resolves as
     * a sibling of the feed file on the same host.
     */
    static URI apkURI(URI feed, String apk) throws Exception {
        if (!apk.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.apk"))
            throw Protocol.error("The update server returned an invalid APK name.");
        return feed.resolve(apk);
    }

    void configure() {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(feed());
        input.setHint("https://updates.example");
        new AlertDialog.Builder(activity)
                .setTitle(t("Update server", "更新服务器"))
                .setMessage(t("Use your Pelrivex release server address.",
                        "输入 Pelrivex 更新服务器地址。"))
                .setView(input)
                .setPositiveButton(t("Save and check", "保存并检查"), (dialog, which) -> {
                    try {
                        String saved = feedURI(input.getText().toString()).toString();
                        AppState.prefs(activity).edit().putString("updateFeed", saved).apply();
                        check();
                    } catch (Exception error) {
                        error(Protocol.safeReason(error));
                    }
                })
                .setNegativeButton(t("Cancel", "取消"), null)
                .show();
    }

    /**
     * Main-thread entry point. A call while an earlier task is still running is ignored, and an
     * empty feed opens configure() instead.
     */
    void check() {
        if (task != null && !task.isDone()) return;
        if (feed().isEmpty()) {
            configure();
            return;
        }
        cancelled = false;
        // Captured so every post from this run can later be matched against the current
        // generation.
        long request = ++generation;
        TextView status = new TextView(activity);
        status.setPadding(32, 24, 32, 24);
        status.setText(t("Checking for updates…", "正在检查更新…"));
        progress = new AlertDialog.Builder(activity)
                .setTitle(t("Update Pelrivex", "更新 Pelrivex"))
                .setView(status)
                .setNegativeButton(t("Cancel", "取消"), (dialog, which) -> cancel())
                .create();
        // Back or outside-touch dismissal goes through the same cancel() as the button.
        progress.setOnCancelListener(dialog -> cancel());
        progress.show();
        task = worker.submit(() -> {
            // A fixed path reused on every run and deleted on any failure.
            File partial = new File(activity.getCacheDir(), "updates/download.apk");
            try {
                URI feedURI = feedURI(feed());
                Release release = new Release(feedURI,
                        new JSONObject(Protocol.text(read(feedURI, 32_000))));
                PackageInfo current = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                // Equal versions count as up to date, so only a strictly larger version code
                // starts a download.
                if (release.version <= version(current)) {
                    post(request, () -> {
                        dismiss();
                        Toast.makeText(activity, t("Pelrivex is up to date",
                                "Pelrivex 已是最新版本")
                                + " · " + current.versionName, Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                partial.getParentFile().mkdirs();
                download(release, partial, status, request);
                validateApk(activity, partial, release.version);
                // Cancellation is checked again after parsing the archive, before any file is
                // replaced.
                ensureActive();
                File apk = new File(partial.getParentFile(), "Pelrivex-update.apk");
                // An earlier finished update is deleted first; if that fails, the run stops
                // instead of renaming over it.
                if (apk.exists() && !apk.delete())
                    throw Protocol.error("Could not replace the previous update.");
                if (!partial.renameTo(apk)) throw Protocol.error("Could not prepare the update.");
                post(request, () -> {
                    dismiss();
                    pendingInstall = apk;
                    install();
                });
            } catch (Exception error) {
                // Cancellation lands here too, as ensureActive's InterruptedIOException. The
                // partial file is removed, and the error post is dropped by post() because
                // cancelled is set or generation has moved on.
                partial.delete();
                post(request, () -> {
                    dismiss();
                    error(Protocol.safeReason(error));
                });
            } finally {
                // Disconnects whatever open() last published, including a connection left open
                // when an exception escaped before its own disconnect ran.
                HttpURLConnection active = connection;
                if (active != null) active.disconnect();
                connection = null;
            }
        });
    }

    /**
     * Throws an IOException subtype so cancellation flows through the same catch as network
     * errors.
     */
    void ensureActive() throws InterruptedIOException {
        if (cancelled || closed || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException();
    }

    /**
     * Runs the work on the main thread only if the request is still the current one and the
     * updater and activity are alive; otherwise the result is dropped without notice.
     */
    void post(long request, Runnable work) {
        main.post(() -> {
            if (request != generation || closed || cancelled || activity.isFinishing()) return;
            work.run();
        });
    }

    /**
     * Redirects are not followed, so a 301 or 302 fails as a non-200 response. Timeouts are 8 s to
     * connect and 12 s per read. connection is published before getResponseCode, which sends the
     * request, so cancel() can disconnect a blocked call.
     */
    HttpURLConnection open(URI uri) throws Exception {
        ensureActive();
        HttpURLConnection next = (HttpURLConnection) uri.toURL().openConnection();
        connection = next;
        next.setInstanceFollowRedirects(false);
        next.setConnectTimeout(8_000);
        next.setReadTimeout(12_000);
        next.setUseCaches(false);
        next.setRequestProperty("Cache-Control", "no-cache");
        if (next.getResponseCode() != HttpURLConnection.HTTP_OK) {
            next.disconnect();
            throw Protocol.error("The update server did not return the requested file. Check your network and update server.");
        }
        return next;
    }

    /**
     * Returns at most limit bytes of the body through Protocol.bounded and disconnects whether or
     * not reading succeeds.
     */
    byte[] read(URI uri, int limit) throws Exception {
        HttpURLConnection active = open(uri);
        try (InputStream input = active.getInputStream()) {
            return Protocol.bounded(input, limit);
        } finally {
            active.disconnect();
        }
    }

    /**
     * Streams the body into output in 64 KiB chunks while feeding a SHA-256 digest. It fails as
     * soon as more bytes arrive than the manifest declared.
     */
    void download(Release release, File output, TextView status, long request)
            throws Exception {
        HttpURLConnection active = open(release.apk);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long total = 0;
        long visible = -1;
        try (InputStream input = active.getInputStream();
             FileOutputStream writer = new FileOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) {
                ensureActive();
                total += count;
                // Checked on every chunk, so an oversized body stops before it fills the cache.
                if (total > release.bytes || total > MAX_APK)
                    throw Protocol.error("The update download exceeded its expected size.");
                sha.update(buffer, 0, count);
                writer.write(buffer, 0, count);
                // For example, 30,000,000 of 60,000,000 bytes gives 50. A status post is made only
                // when this integer changes, so a download posts at most 101 updates.
                long percent = 100L * total / release.bytes;
                if (percent != visible) {
                    visible = percent;
                    post(request, () -> status.setText(t("Downloading update", "正在下载更新")
                            + " " + percent + "% · " + release.name));
                }
            }
        } finally {
            active.disconnect();
        }
        // A short body fails the length test; a body of the right size with a different digest
        // fails the hash test.
        if (total != release.bytes || !hex(sha.digest()).equals(release.sha))
            throw Protocol.error("The update download could not be verified. Please try again.");
    }

    /**
     * Writes two lowercase digits per byte; & 255 turns a negative byte such as -1 into 255,
     * giving "ff" instead of a sign-extended value.
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    /**
     * Returns a set of SHA-256 digests, one per signing certificate, so comparison ignores order.
     * From API 28 it reads signingInfo's current signers; earlier releases use the signatures
     * array.
     */
    static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (values == null || values.length == 0)
            throw Protocol.error("The update package has no signing identity.");
        Set<String> result = new HashSet<>();
        for (Signature item : values)
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(item.toByteArray())));
        return result;
    }

    /**
     * Parses the downloaded archive without installing it. It requires the same package name,
     * exactly the manifest's version, a version above the installed one, and a signer set
     * identical to the running app's.
     */
    static void validateApk(Context context, File archive, long expectedVersion) throws Exception {
        PackageManager packages = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo current = packages.getPackageInfo(context.getPackageName(), flags);
        PackageInfo candidate = packages.getPackageArchiveInfo(archive.getAbsolutePath(), flags);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName) ||
                version(candidate) != expectedVersion || version(candidate) <= version(current))
            throw Protocol.error("The downloaded file is not a newer Pelrivex update.");
        if (!signers(current).equals(signers(candidate)))
            throw Protocol.error("This update was not signed by the installed Pelrivex developer.");
    }

    /**
     * If the app may not install packages yet, this opens the per-app unknown-sources screen and
     * sets awaitingPermission so resume() can retry. pendingInstall is kept until the installer
     * activity has started.
     */
    void install() {
        if (pendingInstall == null || !pendingInstall.isFile()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            awaitingPermission = true;
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException error) {
                // Fallback when the per-app settings screen is missing: a dialog sends the user to
                // security settings, or to general settings if that also fails.
                new AlertDialog.Builder(activity)
                        .setTitle(t("Allow Pelrivex updates", "允许 Pelrivex 更新"))
                        .setMessage(t("Enable Install unknown apps for Pelrivex in your TV’s settings, then return here.",
                                "请在电视设置中允许 Pelrivex 安装未知应用，然后返回。"))
                        .setPositiveButton(t("Open settings", "打开设置"), (dialog, which) -> {
                            try {
                                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                            } catch (ActivityNotFoundException missing) {
                                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        })
                        .setNegativeButton(t("Cancel", "取消"), (dialog, which) -> {
                            // Cancelling abandons the pending install; the downloaded file stays
                            // in the cache until a later run replaces it.
                            awaitingPermission = false;
                            pendingInstall = null;
                        })
                        .show();
            }
            return;
        }
        awaitingPermission = false;
        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // cache updates folder.
        Uri content = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".updates", pendingInstall);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(content, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            // Cleared only after the installer starts, so a failed launch leaves the file pending.
            pendingInstall = null;
        } catch (ActivityNotFoundException error) {
            error(t("This TV has no APK installer available.", "此电视没有可用的 APK 安装程序。"));
        }
    }

    /**
     * Continues an install only if the permission was requested earlier and has since been
     * granted.
     */
    void resume() {
        if (awaitingPermission && activity.getPackageManager().canRequestPackageInstalls()) install();
    }

    void error(String message) {
        // Skipped once the updater is closed or the activity is finishing, since showing a dialog
        // on a finishing activity is pointless.
        if (closed || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(t("Update could not complete", "未能完成更新"))
                .setMessage(message)
                .setPositiveButton(t("OK", "好"), null)
                .setNeutralButton(t("Change server", "更改服务器"), (dialog, which) -> configure())
                .show();
    }

    void dismiss() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Sets cancelled, bumps generation so queued posts are dropped, interrupts the worker and
     * disconnects any open connection so a blocked read returns. cancelled stays true until the
     * next check() resets it.
     */
    void cancel() {
        cancelled = true;
        generation++;
        if (task != null) task.cancel(true);
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    /**
     * shutdownNow stops the executor for good, so this instance takes no new work after closing.
     */
    void close() {
        closed = true;
        cancel();
        dismiss();
        worker.shutdownNow();
    }
}
