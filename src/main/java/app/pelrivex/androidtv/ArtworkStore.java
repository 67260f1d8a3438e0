/*
 * Loads remote artwork into ImageViews through three layers: an in-memory LruCache of decoded
 * bitmaps, a ResourceCache of original bytes on disk, and a network fetch through Catalog.artwork.
 * Concurrent requests for the same decoded size share one future in decodes, and requests for the
 * same source bytes share one in originals, so simultaneous callers trigger one fetch and one
 * decode. Work runs on three threads, and results return to the main thread, where they are
 * applied only if the view still carries the same tag and the session is unchanged.
 */
package app.pelrivex.androidtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ArtworkStore {
    private static ArtworkStore instance;
    /**
     * Process-wide singleton built from the application context, so no Activity is retained;
     * synchronized guards the lazy creation.
     */
    static synchronized ArtworkStore get(Context context) {
        if (instance == null) instance = new ArtworkStore(context.getApplicationContext());
        return instance;
    }

    final ResourceCache disk;
    final ExecutorService workers = Executors.newFixedThreadPool(3);
    final ConcurrentHashMap<String, CompletableFuture<byte[]>> originals =
            new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, CompletableFuture<Bitmap>> decodes =
            new ConcurrentHashMap<>();
    /**
     * The budget is 16 MiB of bitmap memory, measured in bytes through getAllocationByteCount
     * rather than by entry count.
     */
    final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    final Handler main = new Handler(Looper.getMainLooper());

    ArtworkStore(Context context) {
        // The values passed are 128 MiB, 30 days in milliseconds, and 4 MiB.
        this(new ResourceCache(new File(context.getCacheDir(), "artwork-v1"),
                128L * 1024 * 1024, 30L * 24 * 60 * 60 * 1000L, 4 * 1024 * 1024));
    }

    ArtworkStore(ResourceCache disk) {
        this.disk = disk;
    }

    /**
     * Reads only the header. It rejects data whose dimensions are not positive and images wider or
     * taller than 16,384 px or above 64 megapixels; for example, 10,000 x 7,000 = 70,000,000
     * fails.
     */
    static void validate(byte[] data) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 16_384 ||
                bounds.outHeight > 16_384 ||
                (long) bounds.outWidth * bounds.outHeight > 64_000_000L)
            throw Protocol.error("Invalid artwork.");
    }

    /**
     * Touches the view, so it runs on the main thread. The tag records which request the view
     * currently wants, so a view reused with a new key ignores an older result.
     */
    void load(Catalog.Session session, String url, int target, ImageView image) {
        String source = ResourceCache.key(
                ResourceCache.scope(session) + "\n" + url);
        // Each target size is cached separately, so the same image requested at 300 px and at 600
        // px is decoded twice.
        String key = source + ':' + target;
        image.setTag(key);
        Bitmap cached = images.get(key);
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        CompletableFuture<Bitmap> created = new CompletableFuture<>();
        // putIfAbsent lets only the first caller start a decode; later callers attach to its
        // future.
        CompletableFuture<Bitmap> future = decodes.putIfAbsent(key, created);
        if (future == null) {
            future = created;
            workers.execute(() -> {
                try {
                    byte[] data = original(session, url, source);
                    BitmapFactory.Options sampling = new BitmapFactory.Options();
                    sampling.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, sampling);
                    sampling.inSampleSize = 1;
                    // Doubles the sample size while another doubling would keep the width at or
                    // above target. For width 2000 and target 300: 1000 and 500 qualify, 250 does
                    // not, so the size is 4 and the width becomes 500.
                    while (sampling.outWidth / (sampling.inSampleSize * 2) >= target)
                        sampling.inSampleSize *= 2;
                    // Then caps the pixel count near two million: 4000x3000 at size 2 gives
                    // 3,000,000, so the size becomes 4, giving 750,000.
                    while ((long) sampling.outWidth * sampling.outHeight /
                            sampling.inSampleSize / sampling.inSampleSize > 2_000_000L)
                        sampling.inSampleSize *= 2;
                    sampling.inJustDecodeBounds = false;
                    Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length,
                            sampling);
                    if (decoded == null) throw Protocol.error("Invalid artwork.");
                    images.put(key, decoded);
                    created.complete(decoded);
                } catch (Exception error) {
                    created.completeExceptionally(error);
                } finally {
                    // The two-argument remove drops only this future, so a later load can retry
                    // after a failure without discarding a newer entry.
                    decodes.remove(key, created);
                }
            });
        }
        WeakReference<ImageView> view = new WeakReference<>(image);
        future.thenAccept(bitmap -> main.post(() -> {
            ImageView current = view.get();
            // A bitmap for a session that has since been replaced is dropped. A failed future does
            // nothing here, because thenAccept skips exceptional completion.
            if (current != null && session == AppState.session &&
                    key.equals(current.getTag()))
                current.setImageBitmap(bitmap);
        }));
    }

    /**
     * When another caller is already fetching the same source, get() blocks this worker until that
     * fetch ends and rethrows its failure wrapped in ExecutionException.
     */
    byte[] original(Catalog.Session session, String url, String source) throws Exception {
        CompletableFuture<byte[]> mine = new CompletableFuture<>();
        CompletableFuture<byte[]> active = originals.putIfAbsent(source, mine);
        if (active != null) return active.get();
        try {
            byte[] cached = disk.get(source);
            if (cached != null) {
                try {
                    // A disk entry that no longer passes validate is evicted and fetched again
                    // instead of failing the load.
                    validate(cached);
                } catch (Exception invalid) {
                    disk.remove(source);
                    cached = null;
                }
            }
            if (cached == null) {
                byte[] downloaded = Catalog.artwork(session, url);
                validate(downloaded);
                cached = downloaded;
                disk.put(source, downloaded);
            }
            mine.complete(cached);
            return cached;
        } catch (Exception error) {
            mine.completeExceptionally(error);
            throw error;
        } finally {
            originals.remove(source, mine);
        }
    }
}
