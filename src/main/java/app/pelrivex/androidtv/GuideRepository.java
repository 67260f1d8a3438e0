/*
 * Keeps per-channel programme schedules and a bulk now/next title map for a TV guide, loading them
 * on background executors and applying the results through runnables posted to the main looper.
 * request() takes the visible channels, cancels loads for channels no longer visible, and submits
 * loads for channels whose entry is missing or stale. Each load may first post a disk copy, then
 * reuse or fetch the schedule and post the final entry. Posted runnables check closed, generation
 * and the pending task's identity before touching the cache. pause() bumps generation and cancels
 * work, and close() also shuts both executors down.
 */
package app.pelrivex.androidtv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

final class GuideRepository implements AutoCloseable {
    /**
     * fetched is an elapsedRealtime timestamp; for disk copies it is backdated by the copy's age,
     * so staleness counts from the original download.
     */
    record Entry(List<Catalog.Programme> programmes, boolean failed, long fetched) {}

    final Catalog.Session session;
    final String scope;
    final ScheduleStore disk;
    final ExecutorService worker = Executors.newFixedThreadPool(2);
    final Handler main = new Handler(Looper.getMainLooper());
    // Access-ordered so that put() can evict the least recently used channel.
    final LinkedHashMap<String, Entry> cache = new LinkedHashMap<>(48, 0.75f, true);
    /**
     * Maps channel id to its in-flight task; a posted result applies only while this map still
     * holds that same task.
     */
    final Map<String, Future<?>> pending = new HashMap<>();
    final ExecutorService bulkWorker = Executors.newSingleThreadExecutor();
    Map<String, String> nowNext = Collections.emptyMap();
    /**
     * Time of the last applied bulk map, used by currentTitle to expire titles.
     */
    long bulkFetched;
    /**
     * Time of the last bulk submission; zero lets the next call start at once.
     */
    long bulkAttempt;
    Future<?> bulk;
    // Bumped on pause so results of requests started earlier are dropped.
    long generation;
    boolean closed;

    GuideRepository(Context context, Catalog.Session session) {
        this.session = session;
        scope = ResourceCache.scope(session);
        disk = new ScheduleStore(new ResourceCache(new File(context.getCacheDir(), "schedules-v1"), 16L << 20, 30L * 60_000, 2 << 20));
    }

    String currentTitle(Catalog.Channel channel) {
        // Titles from a map applied 20 minutes or more ago yield an empty string.
        return SystemClock.elapsedRealtime() - bulkFetched < 20L * 60_000
                ? NowNext.title(nowNext, channel) : "";
    }

    void requestBulk(Runnable changed) {
        String address = session.metadata.getOrDefault("allepg_addr", "");
        long now = SystemClock.elapsedRealtime();
        // A bulk load is throttled: an attempt at minute 0 blocks new ones until minute 10,
        // whether it succeeded or not.
        if (closed || address.isEmpty() || bulk != null && !bulk.isDone()
                || bulkAttempt != 0 && now - bulkAttempt < 10L * 60_000) return;
        bulkAttempt = now;
        long token = generation;
        bulk = bulkWorker.submit(() -> {
            // A failed parse or fetch is dropped silently; bulkAttempt still delays the retry.
            try {
                Map<String, String> loaded = NowNext.parse(Catalog.directResource(
                        session, Protocol.address(address), "now-next", true));
                main.post(() -> {
                    if (closed || token != generation) return;
                    nowNext = loaded;
                    bulkFetched = SystemClock.elapsedRealtime();
                    changed.run();
                });
            } catch (Exception ignored) {
            }
        });
    }

    Entry get(Catalog.Channel channel) { return cache.get(channel.id()); }

    void request(List<Catalog.Channel> visible, Runnable changed) {
        if (closed) return;
        requestBulk(changed);
        var ids = new HashSet<String>();
        for (var channel : visible) ids.add(channel.id());
        // Loads for channels scrolled out of view are cancelled and forgotten.
        for (var it = pending.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!ids.contains(entry.getKey())) {
                entry.getValue().cancel(true);
                it.remove();
            }
        }
        long token = generation;
        for (Catalog.Channel channel : visible) {
            var old = get(channel);
            // Failed loads are retried sooner than successful ones are refreshed.
            long staleTtl = old != null && old.failed() ? 30_000 : 5L * 60_000;
            // An entry that failed 20 s ago (under 30 s) or loaded 4 minutes ago (under 5) is left
            // alone.
            if (old != null && SystemClock.elapsedRealtime() - old.fetched() < staleTtl
                    || pending.containsKey(channel.id())) continue;
            // Channels without a playback URL get an empty, non-failed entry with no loading.
            if (channel.fields().getOrDefault("playbackurl", "").isEmpty()) {
                put(channel.id(), new Entry(Collections.emptyList(), false, SystemClock.elapsedRealtime()));
                continue;
            }
            // Holds the task itself so posted runnables can compare identity; it is filled after
            // construction because the lambda cannot refer to task.
            AtomicReference<Future<?>> expectedRef = new AtomicReference<>();
            FutureTask<Void> task = new FutureTask<Void>(() -> {
                // Any change in scope, channel id, playback URL or playback address yields a
                // different disk key.
                String source = scope + "\n" + channel.id() + "\n"
                        + channel.fields().getOrDefault("playbackurl", "")
                        + "\n" + session.metadata.getOrDefault("playback_addr", "");
                String key = ResourceCache.key(source);
                // Show the disk copy right away; it is only consulted when nothing is in memory.
                var fresh = old == null ? disk.get(key) : null;
                if (fresh != null) {
                    Entry diskEntry = new Entry(fresh.programmes(), false,
                            SystemClock.elapsedRealtime() - fresh.age());
                    main.post(() -> {
                        if (!closed && token == generation && pending.get(channel.id()) == expectedRef.get()) {
                            put(channel.id(), diskEntry);
                            changed.run();
                        }
                    });
                }
                List<Catalog.Programme> programmes;
                boolean failed;
                try {
                    // A disk copy younger than 5 minutes is reused without a network call; an
                    // older one is shown first, then refetched and written back.
                    programmes = fresh != null && fresh.age() < 5L * 60_000
                            ? fresh.programmes() : Catalog.timetable(session, channel);
                    failed = false;
                    if (fresh == null || fresh.age() >= 5L * 60_000) disk.put(key, programmes);
                } catch (Exception ignored) {
                    programmes = Collections.emptyList();
                    failed = true;
                }
                // A cancelled task posts nothing; whoever cancelled it already removed it from
                // pending.
                if (Thread.currentThread().isInterrupted()) return null;
                long age = fresh != null && fresh.age() < 5L * 60_000 ? fresh.age() : 0L;
                var loaded = new Entry(programmes, failed, SystemClock.elapsedRealtime() - age);
                main.post(() -> {
                    if (closed || token != generation) return;
                    Future<?> current = pending.get(channel.id());
                    // A newer task for the same channel, or a cancelled one, means this result is
                    // stale.
                    if (current != expectedRef.get() || current.isCancelled()) return;
                    pending.remove(channel.id());
                    var previous = get(channel);
                    // On failure keep the programmes already shown, but mark them as failed.
                    put(channel.id(), loaded.failed() && previous != null
                            ? new Entry(previous.programmes(), true, loaded.fetched()) : loaded);
                    changed.run();
                });
                return null;
            });
            expectedRef.set(task);
            pending.put(channel.id(), task);
            worker.execute(task);
        }
    }

    void put(String id, Entry value) {
        // Reinserting an existing id refreshes its position; the loop then drops the least
        // recently accessed ids until 48 remain.
        cache.put(id, value);
        while (cache.size() > 48) cache.remove(cache.keySet().iterator().next());
    }

    void invalidate(List<Catalog.Channel> channels) {
        // Bumping generation discards every in-flight load, not only those for these channels.
        pause();
        for (var channel : channels) cache.remove(channel.id());
    }

    void pause() {
        generation++;
        if (bulk != null && !bulk.isDone()) {
            bulk.cancel(true);
            // Resetting the throttle lets the next requestBulk retry immediately after a cancelled
            // bulk load.
            bulkAttempt = 0;
        }
        for (Future<?> task : pending.values()) task.cancel(true);
        pending.clear();
    }

    @Override
    public void close() {
        closed = true;
        pause();
        // shutdownNow interrupts running loads; runnables already posted still see closed and
        // return.
        worker.shutdownNow();
        bulkWorker.shutdownNow();
        cache.clear();
    }
}
