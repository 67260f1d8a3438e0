package app.pelrivex.androidtv;

import java.io.File;
import java.net.BindException;
import java.security.Security;

/**
 * Starts and stops every stand-in in stubs/ for the tests and the start: the Android keystore
 * provider, the subscription service (ServiceStub) and the media servers (MediaServerStub), wired
 * so the service's routing chart names the media servers and the media servers accept the nonces
 * the service issued. Run from the repository root (it reads stubs/data/).
 */
final class Stubs {
    static ServiceStub service;
    static MediaServerStub media;

    static synchronized void start() throws Exception {
        if (service != null) return;
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStub());
        // The service's ports are fixed (the app signs in on 8888), so a second test JVM on this
        // machine waits here until the first one stops its stand-ins.
        for (long deadline = System.currentTimeMillis() + 300_000; service == null; ) {
            try {
                service = new ServiceStub(new File("stubs/data/service.json"));
            } catch (BindException busy) {
                if (System.currentTimeMillis() > deadline) throw busy;
                Thread.sleep(500);
            }
        }
        media = new MediaServerStub(service::authorized);
        service.media = "media.pelrivex.test:" + media.port();
    }

    static synchronized void stop() {
        if (media != null) media.close();
        if (service != null) service.close();
        media = null;
        service = null;
    }
}
