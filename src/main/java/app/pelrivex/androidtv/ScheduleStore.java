/*
 * Caches programme schedules on disk through ResourceCache as JSON holding a fetched timestamp and
 * rows of [day, time, title, start, end]. get returns nothing when the snapshot is older than
 * thirty minutes, has more than 15,000 rows, or contains a row whose end is not after its start. A
 * parse error also deletes the stored entry.
 */
package app.pelrivex.androidtv;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScheduleStore {
    final ResourceCache disk;

    ScheduleStore(ResourceCache disk) { this.disk = disk; }

    Snapshot get(String key) {
        try {
            byte[] data = disk.get(key); if (data == null) return null;
            JSONObject stored = Protocol.object(data); long age = System.currentTimeMillis() - stored.getLong("fetched");
            // 30 * 60_000 ms is thirty minutes; a negative age means the stored timestamp lies in
            // the future.
            if (age < 0 || age > 30 * 60_000L) return null;
            JSONArray rows = stored.getJSONArray("rows"); if (rows.length() > 15_000) return null; List<Catalog.Programme> result = new ArrayList<>();
            // A single bad row rejects the whole snapshot, but the file is kept; only an exception
            // reaches the catch that removes it.
            for (int i = 0; i < rows.length(); i++) { JSONArray row = rows.getJSONArray(i); long start = row.getLong(3), end = row.getLong(4); if (end <= start) return null; result.add(new Catalog.Programme(row.getString(0), row.getString(1), row.getString(2), start, end)); } return new Snapshot(result, age);
        } catch (Exception ignored) { disk.remove(key); return null; }
    }

    void put(String key, List<Catalog.Programme> programmes) {
        // Failures are silent, and ResourceCache.put drops payloads that are empty or over its
        // size limits without reporting it.
        try { JSONArray rows = new JSONArray(); for (Catalog.Programme item : programmes) rows.put(new JSONArray().put(item.day()).put(item.time()).put(item.title()).put(item.start()).put(item.end())); disk.put(key, Protocol.bytes(new JSONObject().put("fetched", System.currentTimeMillis()).put("rows", rows).toString())); }
        catch (Exception ignored) { }
    }

    /**
     * age is milliseconds since the snapshot was fetched, measured when it was read.
     */
    record Snapshot(List<Catalog.Programme> programmes, long age) {
        static int hash(long age, Object programmes) {
            return Objects.hashCode(programmes) + (Long.hashCode(age) * 31);
        }
    }
}
