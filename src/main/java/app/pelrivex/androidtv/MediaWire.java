/*
 * Builds and parses the datagrams of a binary media protocol. Each request builder fills a
 * zero-initialised buffer and passes it to encode. Encode writes a clear header, checksums the
 * packet and XOR-scrambles it from byte 6 with a window of Tables.MEDIA chosen by a random key. It
 * then inserts the checksum at a random rotation offset. Decode reverses this for responses, and
 * liveResponse then reads the segment list from the result.
 */
package app.pelrivex.androidtv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MediaWire {
    /**
     * Arrays.copyOf zero-pads the bytes to a fixed 16-byte field, so "ab" becomes 2 bytes followed
     * by 14 zeros.
     */
    static byte[] account(String account) throws IOException { byte[] value = Protocol.bytes(account); if (value.length == 0 || value.length > 16) throw Protocol.error("Account must use 1–16 UTF-8 bytes for media."); return Arrays.copyOf(value, 16); }

    /**
     * Places the 16-byte id at bytes 18–33 and the padded account at 34–49, which all the metadata
     * layouts share.
     */
    static void identity(byte[] out, byte[] id, String account) throws Exception { if (id.length != 16) throw Protocol.error("Invalid media identity."); System.arraycopy(id, 0, out, 18, 16); System.arraycopy(account(account), 0, out, 34, 16); }

    static byte[] encode(byte[] payload, int opcode, int offset, Integer clocks, int keyCount) throws Exception {
        // 13 bytes is the header size, and 1400 caps the datagram once the 4 checksum bytes are
        // added.
        if (payload.length < 13 || payload.length + 4 > 1400) throw Protocol.error("Invalid media request size.");
        // Without a clock this picks a counter from 0–1023; otherwise it adds a random step of up
        // to keyCount (255 when zero) to the clock, wrapped to 16 bits, since + binds tighter than
        // &.
        int count = clocks == null ? Protocol.RANDOM.nextInt(1024) : clocks + Protocol.RANDOM.nextInt(keyCount != 0 ? keyCount : 255) & 0xffff;
        // Only the low 12 bits select the table window; the top nibble gets extra random bits.
        int key = count | (Protocol.RANDOM.nextInt(65536) & 0xf000);
        int length = Protocol.RANDOM.nextInt(240) + 16;
        // The rotation offset stays within 6–63 and below the payload length, so it fits the 6-bit
        // field that decode masks with 0x3f.
        int id = Protocol.RANDOM.nextInt(Math.min(64, payload.length) - 6) + 6;
        payload[0] = (byte)opcode; payload[1] = (byte)(0xaa | Protocol.RANDOM.nextInt(256)); payload[2] = (byte)id; Protocol.put(payload, 3, key, 2);
        // Bytes 6–9 carry Unix seconds plus offset, and bytes 10–11 carry the final datagram
        // length.
        payload[5] = (byte)length; Protocol.put(payload, 6, System.currentTimeMillis()/1000+offset, 4); Protocol.put(payload, 10, payload.length + 4, 2); payload[12] = 0x33;
        // Checksum over the clear packet, inserted at the rotation offset after scrambling.
        long hash = 0; for (int i = 0; i < payload.length; i++) hash ^= (long)(payload[i] & 0xff) << (i % 4 * 8);
        // Bytes 0–5 stay clear because the receiver needs the key and cycle length to unscramble.
        scramble(payload, key, length);
        // Splits the scrambled packet at id and puts the 4-byte checksum between the halves.
        byte[] out = new byte[payload.length + 4]; System.arraycopy(payload, 0, out, 0, id); Protocol.put(out, id, hash, 4); System.arraycopy(payload, id, out, id + 4, payload.length - id);
        return out;
    }

    /**
     * For example, with key 0x1234 and length 20, byte 6 uses entry 564, byte 25 uses 583 and byte
     * 26 wraps back to 564. XOR makes the same call undo itself.
     */
    static void scramble(byte[] payload, int key, int length) throws IOException { for (int i = 6; i < payload.length; i++) { int table = (key & 0x0fff) + ((i - 6) % length); if (table >= Tables.MEDIA.length) throw Protocol.error("Invalid media scramble range."); payload[i] ^= Tables.MEDIA[table]; } }

    static byte[] decode(byte[] value, int limit, int opcode, int minimum) throws Exception {
        // The limit may be shorter than the received array; bytes past the limit are ignored.
        if (value.length < minimum || limit < minimum || limit > 1400 || value.length < limit) throw Protocol.error("Invalid media response size.");
        int id = value[2] & 0x3f;
        if ((value[0] & 0xff) != opcode || (value[1] & 0x55) != 0x55 || id < 6 || id >= limit - 4 || (value[5] & 0xff) < 16) throw Protocol.error("Invalid media response header.");
        // Drop the four checksum bytes at the rotation offset, then unscramble.
        byte[] out = new byte[limit - 4];
        // The key and cycle length are read from the clear header bytes 3–5 of the received
        // datagram.
        System.arraycopy(value, 0, out, 0, id); System.arraycopy(value, id + 4, out, id, limit - id - 4); scramble(out, Protocol.u16(value, 3), value[5] & 0xff);
        // In responses the length check field sits at bytes 6–7 of the unscrambled data.
        if (Protocol.u16(out, 6) != value.length) throw Protocol.error("Media datagram length mismatch."); return out;
    }

    /**
     * Byte 13 takes 0xaa bits when updates is set. Bytes 54 onward hold a 2-byte resolution
     * (88-byte buffer) or a 4-byte start (90 bytes). This method's clocks argument becomes
     * encode's time offset, key becomes the clock, and count becomes keyCount.
     */
    static byte[] vodMetadata(byte[] id, String account, long auth, long code, long start, int resolution, boolean updates, int clocks, Integer key, int count) throws Exception { byte[] p = new byte[updates ? 88 : 90]; identity(p, id, account); p[13] = (byte)(Protocol.RANDOM.nextInt(127) | (updates ? 0xaa : 0)); Protocol.put(p, 14, code, 4); Protocol.put(p, 50, auth, 4); Protocol.put(p, 54, updates ? resolution : start, updates ? 2 : 4); return encode(p, updates ? 0x31 : 0x32, clocks, key, count); }

    /**
     * For two ranges the buffer is 87 bytes, with the account at 39–54 and 32 zero bytes after it.
     */
    static byte[] vodData(byte[] id, String account, List<Long> ranges, int clocks, Integer key, int count) throws Exception { if (ranges.isEmpty() || ranges.size() > 3) throw Protocol.error("VOD data requests require one to three blocks."); byte[] p = new byte[31 + ranges.size() * 4 + 48]; System.arraycopy(id, 0, p, 13, 16); Protocol.put(p, 29, ranges.size(), 2); for (int i = 0; i < ranges.size(); i++) Protocol.put(p, 31 + i * 4, ranges.get(i), 4); System.arraycopy(account(account), 0, p, 31 + ranges.size() * 4, 16); return encode(p, 0x33, clocks, key, count); }

    static byte[] liveMetadata(byte[] id, String account, long auth, long code, long center, long span, boolean epg, int clocks, Integer key, int count) throws Exception { byte[] p = new byte[94]; identity(p, id, account); p[13] = (byte)(Protocol.RANDOM.nextInt(127) | (epg ? 0xaa : 0)); Protocol.put(p, 14, code, 4); Protocol.put(p, 50, auth, 4); Protocol.put(p, 54, center, 4); Protocol.put(p, 58, span, 4); return encode(p, epg ? 0x21 : 0x22, clocks, key, count); }

    /**
     * There is no explicit clip limit, but encode's 1400-byte cap allows at most 164 clips, since
     * 79 + 8·164 + 4 = 1395.
     */
    static byte[] liveData(byte[] id, String account, List<Clip> clips, int clocks, Integer key, int count) throws Exception { byte[] p = new byte[31 + clips.size() * 8 + 48]; System.arraycopy(id, 0, p, 13, 16); Protocol.put(p, 29, clips.size(), 2); for (int i = 0; i < clips.size(); i++) { Protocol.put(p, 31 + i * 8, clips.get(i).time(), 4); Protocol.put(p, 35 + i * 8, clips.get(i).offset(), 4); } System.arraycopy(account(account), 0, p, 31 + clips.size() * 8, 16); return encode(p, 0x23, clocks, key, count); }

    /**
     * For 0x21 the segment count sits at 48, after a 2-byte initial value at 46; other opcodes put
     * the count at 46. Each segment is 8 bytes of time and count. The list is capped at 160
     * entries and 100,000 summed counts.
     */
    static Metadata liveResponse(byte[] value) throws Exception { int opcode = value[0] & 0xff, offset = opcode == 0x21 ? 48 : 46; byte[] data = decode(value, value.length, opcode, offset + 6); if (data[25] != 0) throw Protocol.error("Unsupported metadata exchange."); int count = Protocol.u16(data, offset); offset += 2; if (count > 160 || offset + count * 8 > data.length) throw Protocol.error("Invalid media segment list."); List<Segment> segments = new ArrayList<>(); long total = 0; for (int i = 0; i < count; i++) { Segment segment = new Segment(Protocol.u32(data, offset + i*8), Protocol.u32(data, offset + i*8 + 4)); total += segment.count(); segments.add(segment); } if (total > 100_000) throw Protocol.error("Media descriptor limit exceeded."); return new Metadata(Arrays.copyOfRange(data, 8, 24), data[24] & 0xff, (data[30] & 0x55) == 0x55, data[31] & 0xff, Protocol.u16(data, 32), Protocol.u32(data, 34), Protocol.u32(data, 38), Protocol.u32(data, 42), opcode == 0x21 ? Protocol.u16(data, 46) : 0, segments); }

    // A non-zero exchange byte names two 188-byte transport packets to swap back.
    static byte[] payload(byte[] value, byte[] schema, int offset, int field) throws Exception { int length = Protocol.u16(schema, field); if (length > value.length - offset) throw Protocol.error("Truncated media payload."); byte[] out = Arrays.copyOfRange(value, offset, offset + length); int exchange = schema[25] & 0xff; if (exchange == 0) return out; int a = (exchange >>> 4) - 1, b = (exchange & 15) - 1; if (a < 0 || a >= 7 || b < 0 || b >= 7 || a == b || out.length < 1316) throw Protocol.error("Unsupported media packet exchange."); byte[] temporary = Arrays.copyOfRange(out, a*188, a*188+188); System.arraycopy(out, b*188, out, a*188, 188); System.arraycopy(temporary, 0, out, b*188, 188); return out; }

    /**
     * Codes 0 and 1 pass; every other code raises ServerError carrying it.
     */
    static void check(int code) throws ServerError { if (code != 0 && code != 1) throw new ServerError(code); }

    record Segment(long time, long count) {}
    /**
     * Orders clips by time and breaks ties by offset.
     */
    record Clip(long time, long offset) implements Comparable<Clip> { public int compareTo(Clip other) { int cmp = Long.compare(time, other.time); return cmp == 0 ? Long.compare(offset, other.offset) : cmp; } }
    record Metadata(byte[] identity, int error, boolean timing, int keySpan, int keyBase, long serverTime, long start, long end, int initial, List<Segment> segments) {}
    /**
     * Keeps the numeric code so callers can branch on it.
     */
    static final class ServerError extends IOException { final int code; ServerError(int code) { super("Media server response " + code + "."); this.code = code; } }
}
