/*
 * Adapts a MediaStream to a Media3 data source with no known length that can only be read from
 * position zero. open creates the stream, read hands out each chunk returned by next() in slices,
 * and close releases the stream and ends the transfer. The volatile closed flag and stream field
 * let a close on another thread make a blocked open or read report interruption or end of input.
 * Every entry point attaches this source's diagnostics trace and restores the previous one
 * afterward, and authorization failures mark the session as needing consent.
 */
package app.pelrivex.androidtv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;

final class SubscriptionDataSource extends BaseDataSource {
    final Catalog.Session session;
    final MediaStream.Route route;
    final boolean renew;
    final Diagnostics.Trace trace;
    volatile MediaStream stream;
    volatile boolean closed;
    boolean opened = false;
    /**
     * pending holds the current chunk from the stream and offset the next unread byte in it; both
     * start empty, so the first read fetches a chunk.
     */
    byte[] pending = new byte[0];
    int offset = 0;
    /**
     * totalBytes counts bytes handed to callers and is reported only to diagnostics.
     */
    long totalBytes;

    SubscriptionDataSource(Catalog.Session session, MediaStream.Route route, boolean renew) {
        this(session, route, renew, null);
    }

    SubscriptionDataSource(Catalog.Session session, MediaStream.Route route, boolean renew, Diagnostics.Trace trace) {
        super(true);
        this.session = session; this.route = route; this.renew = renew;
        this.trace = trace;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        Diagnostics.Trace previous = Diagnostics.attach(trace);
        // A source reopened after close(), such as a retry after a load error, starts open again.
        closed = false;
        transferInitializing(dataSpec);
        try {
            MediaStream created = MediaStream.open(session, route, renew);
            stream = created;
            // close may run while MediaStream.open blocks; the newly created stream is then closed
            // here, because close saw no stream to release.
            if (closed || Thread.currentThread().isInterrupted()) { created.close(); throw new InterruptedIOException(); }
            // This check comes after the stream is created, so the catch's close releases it.
            if (dataSpec.position != 0) throw Protocol.error("This stream uses source-backed seeking.");
            opened = true; transferStarted(dataSpec); return C.LENGTH_UNSET;
        } catch (Exception e) {
            record("media_open", e);
            // close releases any stream and calls transferEnded only when transferStarted had run.
            close();
            throw Catalog.authorizationRequired(e)
                    ? requireAuthorization(e)
                    : e instanceof MediaWire.ServerError ? (MediaWire.ServerError) e
                    : Protocol.error("The subscription stream could not be opened. Retry or choose another source.");
        } finally { Diagnostics.attach(previous); }
    }

    @Override public int read(byte[] buffer, int start, int length) throws IOException {
        if (length == 0) return 0; if (closed) throw new InterruptedIOException();
        Diagnostics.Trace previous = Diagnostics.attach(trace);
        try {
        while (true) {
            // For example, with a 1000-byte chunk and a length of 400, successive reads return
            // 400, 400 and 200, and the next read fetches another chunk.
            int available = pending.length - offset;
            if (available > 0) {
                int count = Math.min(length, available);
                System.arraycopy(pending, offset, buffer, start, count);
                offset += count;
                bytesTransferred(count);
                totalBytes += count;
                return count;
            }
            MediaStream active = stream;
            // close sets stream to null, so a read after teardown ends the input.
            if (active == null) return C.RESULT_END_OF_INPUT;
            // An empty chunk leaves nothing available and the loop asks again, while null marks
            // the end of the stream.
            pending = active.next();
            offset = 0;
            if (pending == null) return C.RESULT_END_OF_INPUT;
        }
        } catch (Exception e) {
            record("media_read", e);
            // When the source was closed meanwhile, the failure is reported as an interruption
            // rather than a transfer error.
            throw Catalog.authorizationRequired(e)
                    ? requireAuthorization(e)
                    : e instanceof MediaWire.ServerError ? (MediaWire.ServerError) e
                    : closed ? new InterruptedIOException()
                    : Protocol.error("The subscription media transfer was interrupted.");
        } finally { Diagnostics.attach(previous); }
    }

    // Marks the session as needing consent and keeps the original I/O error when there is one.
    private IOException requireAuthorization(Exception e) {
        session.requireAuthorizationConsent();
        // Keeps the original I/O error when there is one; any other exception becomes
        // AuthorizationRequired.
        return e instanceof IOException ? (IOException) e : new Catalog.AuthorizationRequired();
    }

    void record(String stage, Exception e) {
        // The byte total is capped at Integer.MAX_VALUE, and the server error code is zero for any
        // other kind of exception.
        Diagnostics.event(stage, route.mode(), 4L, Math.min(Integer.MAX_VALUE, totalBytes),
                23L, e instanceof MediaWire.ServerError ? ((MediaWire.ServerError) e).code : 0L);
        if (stream instanceof MediaStream.Vod) ((MediaStream.Vod) stream).diagnose();
        Diagnostics.event("failure", Diagnostics.mediaFailure(e));
    }

    @Override public Uri getUri() { return Uri.parse("pelrivex://stream/" + route.mode() + ".ts"); }

    @Override public void close() {
        Diagnostics.Trace previous = Diagnostics.attach(trace);
        // Every close logs how many bytes were read, including the close that open's failure path
        // makes.
        Diagnostics.event("media_read", route.mode(), 4L,
                Math.min(Integer.MAX_VALUE, totalBytes));
        if (stream instanceof MediaStream.Vod) ((MediaStream.Vod) stream).diagnose();
        Diagnostics.attach(previous);
        // stream is cleared before it is closed, so a concurrent read ends the input instead of
        // using a stream that is being closed.
        closed = true; MediaStream active = stream; stream = null;
        if (active != null) active.close(); pending = new byte[0];
        // Resetting opened keeps transferEnded paired with exactly one transferStarted, even when
        // close is called more than once.
        if (opened) { opened = false; transferEnded(); }
    }
}
