/*
 * Stores byte blobs as files under one directory, each named by a 64-character lowercase hex key,
 * within a cap per entry, a byte budget for the whole directory and a maximum age. put writes to a
 * temporary file, syncs it, moves it into place atomically and then trims the directory. get
 * deletes entries that are too old or too large instead of returning them. get, put and remove
 * lock the instance, and trim runs inside put, so within one instance a read never overlaps a
 * write or a trim.
 */
package app.pelrivex.androidtv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class ResourceCache {
    final File directory; final long budget, maxAge; final int maxEntry;

    ResourceCache(File directory, long budget, long maxAge, int maxEntry) { this.directory = directory; this.budget = budget; this.maxAge = maxAge; this.maxEntry = maxEntry; }

    /**
     * The SHA-256 digest is 32 bytes, so the result is always 64 lowercase hex characters, which
     * is the only name form that get, put and remove accept.
     */
    static String key(String value) { try { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(Protocol.bytes(value)); StringBuilder b = new StringBuilder(); for (byte item : bytes) b.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return b.toString(); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Newlines separate the parts so that neighbouring values cannot merge into the same joined
     * string; a session without vodroot_addr adds nothing for that part.
     */
    static String scope(Catalog.Session session) { return key(session.account + "\n" + session.language + "\n" + session.uri + "\n" + session.metadata.getOrDefault("vodroot_addr", "")); }
    /**
     * A negative age means the file's timestamp lies in the future, and such an entry is treated
     * like an expired one; any I/O failure yields null rather than an exception.
     */
    synchronized byte[] get(String key) { if (!key.matches("[a-f0-9]{64}")) return null; File f = new File(directory, key); try { long age = System.currentTimeMillis() - f.lastModified(); if (!f.isFile() || f.length() > maxEntry || age < 0 || age > maxAge) { f.delete(); return null; } try (InputStream in = new FileInputStream(f)) { return Protocol.bounded(in, maxEntry); } } catch (Exception ignored) { return null; } }

    synchronized void put(String key, byte[] data) {
        // An entry larger than the whole budget is refused, because trim would delete it as soon
        // as it was written.
        if (!key.matches("[a-f0-9]{64}") || data.length == 0 || data.length > maxEntry || data.length > budget) return;
        File temp = null;
        // The data is synced before the atomic move, so get sees either the old file or the
        // complete new one and never a partial write; if the move fails, the finally block deletes
        // the temporary file.
        try { if (!directory.isDirectory() && !directory.mkdirs()) return; temp = File.createTempFile("pending-", ".tmp", directory); try (FileOutputStream out = new FileOutputStream(temp)) { out.write(data); out.getFD().sync(); } Files.move(temp.toPath(), new File(directory, key).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); trim(); }
        catch (Exception ignored) { }
        finally { if (temp != null) temp.delete(); }
    }

    synchronized void remove(String key) { if (key.matches("[a-f0-9]{64}")) new File(directory, key).delete(); }
    private void trim() {
        // Files are sorted newest first, so the budget is charged to recent entries first; for
        // example, with a budget of 100 and entries of 60, 30 and 40 bytes from newest to oldest,
        // the running total reaches 130 at the third entry and only that one is deleted.
        File[] files = directory.listFiles(); if (files == null) return; Arrays.sort(files, Comparator.<File>comparingLong(File::lastModified).reversed()); long used = 0, now = System.currentTimeMillis();
        // Deleted entries still count toward the running total, so once the budget is exceeded
        // every older entry goes too. Files that are not keys, such as leftover temporary files,
        // are removed once they are over a minute old.
        for (File file : files) { if (!file.getName().matches("[a-f0-9]{64}")) { if (now - file.lastModified() > 60_000) file.delete(); continue; } used += file.length(); if (used > budget || now - file.lastModified() > maxAge) file.delete(); }
    }
}
