/*
 * Fetches a resource over two routes, trying one first and falling back to the other, and accepts
 * a result only after the caller's validator passes it. The route that last succeeded is
 * remembered for ten minutes for each name, scheme, host and port, so later fetches to the same
 * endpoint start with it. Interruption stops the attempts at once, while other failures move on to
 * the second route.
 */
package app.pelrivex.androidtv;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

final class ResourceRoutes {
    interface Fetch { byte[] get() throws Exception; }

    interface Validate { void check(byte[] data) throws Exception; }
    record Choice(boolean udp, long expires) {
        static int hash(boolean udp, long expires) {
            return (Boolean.hashCode(udp) * 31) + Long.hashCode(expires);
        }
    }

    /**
     * Insertion order makes the first key the oldest inserted one, which is the entry evicted once
     * more than 64 are stored; updating an existing key keeps its original position.
     */
    final Map<String, Choice> choices = new LinkedHashMap<>();

    byte[] fetch(String url, String name, boolean firstUDP, Fetch http, Fetch udp,
                 Validate validate) throws Exception {
        URI parsed = new URI(url);
        String key = name + ":" + parsed.getScheme() + ":" + parsed.getHost() + ":" + parsed.getPort();
        boolean firstChoice = firstUDP;
        synchronized (this) {
            Choice cached = choices.get(key); if (cached != null && cached.expires() > System.nanoTime()) firstChoice = cached.udp();
        }
        // The preferred route comes first, then the other one, so each route is tried at most
        // once.
        boolean[] routes = { firstChoice, !firstChoice };
        Exception early = null;
        for (int i = 0; i < 2; i++) {
            boolean route = routes[i]; if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            Fetch action = route ? udp : http;
            // 600_000_000_000 ns is 600 seconds, so a remembered choice expires after ten minutes;
            // nanoTime is used so that changes to the wall clock cannot affect the expiry.
            try { byte[] data = action.get(); validate.check(data); synchronized (this) { choices.put(key, new Choice(route, System.nanoTime() + 600_000_000_000L)); while (choices.size() > 64) choices.remove(choices.keySet().iterator().next()); } return data; }
            catch (Exception e) { if (Thread.currentThread().isInterrupted() || e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) throw e; early = e; }
        }
        // After both routes fail, the exception from the second attempt is thrown.
        // SocketTimeoutException extends InterruptedIOException, so the catch treats it as an
        // ordinary failure that falls through to the other route, and only a true interruption is
        // rethrown immediately.
        throw early;
    }

}
