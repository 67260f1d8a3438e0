package app.pelrivex.androidtv;

import java.io.File;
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
        service = new ServiceStub(new File("stubs/data/service.json"));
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
