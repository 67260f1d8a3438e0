package app.pelrivex.androidtv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * STAND-IN for the update and report server, which can't be had here. Over loopback HTTP it serves
 * the update feed (update.json) and the APK it names from its folder, and takes error reports
 * (POST /reports), storing each and answering 201 with a receipt made from the stored bytes.
 * publish() makes the feed from the APK it is given: package and version read back from the
 * archive with Debian's aapt, its size and SHA-256. release() builds such an APK from the app's
 * own manifest and resources with the version asked for, signed by apksigner when given a keystore.
 */
final class UpdateServerStub implements AutoCloseable {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String PASSWORD = "pelrivex-release";

    final File folder;
    final HttpServer http;

    /** Port 0 takes a free port. */
    UpdateServerStub(File folder, int port) throws IOException {
        this.folder = folder;
        new File(folder, "reports").mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** The address to enter as the app's update server. */
    String address() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.equals("/reports")) {
                byte[] report;
                try (InputStream input = exchange.getRequestBody()) {
                    report = input.readNBytes(65_536);
                }
                try {
                    new JSONObject(Protocol.text(report));
                } catch (Exception notJSON) {
                    reply(exchange, 400, Protocol.bytes("{}"));
                    return;
                }
                String id = sha256(report).substring(0, 12);
                Files.write(new File(folder, "reports/" + id + ".json").toPath(), report);
                reply(exchange, 201, Protocol.bytes(new JSONObject().put("reportID", id).toString()));
                return;
            }
            File file = new File(folder, path.substring(1));
            if (!exchange.getRequestMethod().equals("GET") || !path.matches("/[A-Za-z0-9][A-Za-z0-9._-]*")
                    || !file.isFile()) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** Makes apk the current release: keeps a copy and writes the feed for it. Returns the copy. */
    File publish(File apk) throws Exception {
        Matcher badging = Pattern.compile("package: name='([^']+)' versionCode='([0-9]+)' versionName='([^']+)'")
                .matcher(run("aapt", "dump", "badging", apk.getPath()));
        if (!badging.find()) throw new IOException("aapt could not read " + apk);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        File held = new File(folder, badging.group(1) + "-" + badging.group(2) + ".apk");
        Files.write(held.toPath(), bytes);
        JSONObject feed = new JSONObject()
                .put("versionCode", Long.parseLong(badging.group(2)))
                .put("versionName", badging.group(3))
                .put("bytes", bytes.length)
                .put("sha256", sha256(bytes))
                .put("apk", held.getName());
        Files.write(new File(folder, "update.json").toPath(), Protocol.bytes(feed.toString()));
        return held;
    }

    /** The report stored under id, or null. */
    JSONObject report(String id) throws Exception {
        File file = new File(folder, "reports/" + id + ".json");
        return file.isFile() ? new JSONObject(Protocol.text(Files.readAllBytes(file.toPath()))) : null;
    }

    /** An APK of the app at the given version, signed with keystore unless that is null. */
    static File release(File folder, int versionCode, String versionName, File keystore) throws Exception {
        File apk = new File(folder, "build-" + versionCode + ".apk");
        run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", FRAMEWORK,
                "--version-code", String.valueOf(versionCode), "--version-name", versionName, "--replace-version",
                "-F", apk.getPath());
        if (keystore == null) return apk;
        File signed = new File(folder, "signed-" + versionCode + ".apk");
        run("apksigner", "sign", "--ks", keystore.getPath(), "--ks-pass", "pass:" + PASSWORD,
                "--v4-signing-enabled", "false", "--out", signed.getPath(), apk.getPath());
        return signed;
    }

    /** A new release key (alias "release") in a PKCS12 keystore. */
    static File keystore(File folder) throws Exception {
        File keystore = new File(folder, "release.p12");
        run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-alias", "release", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=Pelrivex release", "-validity", "3650");
        return keystore;
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = Protocol.text(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
        return output;
    }

    static String sha256(byte[] bytes) throws Exception {
        return AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Override public void close() {
        http.stop(0);
    }
}
