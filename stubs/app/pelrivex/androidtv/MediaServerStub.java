package app.pelrivex.androidtv;

// Stand-in for the subscription service's media servers: a UDP server on loopback that speaks the
// MediaWire datagrams MediaStream.Vod and MediaStream.Live send. It serves stubs/data/media.ts (6 s of
// H.264 + MPEG audio layer II) looped, with its clocks and counters carried on across loops, as movie
// blocks (by block index, from a resume percentage) and as channel clips (one group per second of
// wall-clock time, from a start time for replay). Only nonces the service stand-in issued are served.

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;

final class MediaServerStub implements AutoCloseable {
    /** Movie identity to running time in seconds (a whole number of loops of the file). */
    static final Map<String, Integer> MOVIES = Map.of(
            "d6befda4d81f37fb81debb8dd7dabb83", 600, "c5993e2d9a065be45ef3a33697b6294c", 60,
            "0b5b8f94275040195255ad0fce52b015", 60, "9344172a02f08a875eeefa10d93656e5", 60);
    static final Set<String> CHANNELS = Set.of("31a2826df772300d8ad25f0268b06c9c",
            "6cc530036444e42710716de00a444d3a", "e8d9d84a597bb906613db1cec704cf69", "605ac1f7278a3ed07a2b72b4ae6b19a3");
    static final int AHEAD = 256, LAG = 6, LEAD = 2, LISTED = 100;
    static final long ARCHIVE = 7 * 86400L;

    final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    final BiPredicate<Long, String> issued;
    final byte[] ts;
    final int packets, seconds;
    final long period;
    final int[] group; // first packet of each second of the file, plus the packet count
    final double[] time;
    final Map<Integer, Integer> steps = new HashMap<>();
    final Set<Long> accepted = ConcurrentHashMap.newKeySet();
    final Map<String, long[]> sessions = new ConcurrentHashMap<>(); // address+identity -> {movie window}
    /** What each stream opened with: "movie <identity> <percent>" or "channel <identity> <start second>". */
    final List<String> opened = new CopyOnWriteArrayList<>();
    /** Whether a movie's window moves on ahead of the block requests; when false, only progress reports move it. */
    volatile boolean ahead = true;

    MediaServerStub(BiPredicate<Long, String> issued) throws IOException {
        this.issued = issued;
        ts = Files.readAllBytes(Paths.get("stubs/data/media.ts"));
        packets = ts.length / 188;
        time = new double[packets];
        Map<Integer, long[]> stamps = new HashMap<>(); // pid -> {first, second, last, count} PTS
        long firstClock = -1, clock = -1;
        for (int i = 0; i < packets; i++) {
            int at = i * 188, pid = pid(ts, at), start = payload(ts, at);
            if ((ts[at + 3] & 0x10) != 0) steps.merge(pid, 1, Integer::sum);
            if ((ts[at + 3] & 0x20) != 0 && (ts[at + 4] & 0xff) > 0 && (ts[at + 5] & 0x10) != 0) {
                clock = stamp(ts, at + 6, 0, true);
                if (firstClock < 0) firstClock = clock;
            }
            time[i] = clock < 0 ? 0 : (clock - firstClock) / 90000.0;
            if (pes(ts, at, start)) {
                long pts = stamp(ts, start + 9, 0, false);
                long[] s = stamps.computeIfAbsent(pid, k -> new long[] { pts, -1, pts, 0 });
                if (s[3]++ == 1) s[1] = pts;
                s[2] = pts;
            }
        }
        // One loop lasts from a stream's first timestamp to one frame past its last; the stream with
        // one frame a PES (video) measures it exactly, others (audio packs several) come out longer.
        period = stamps.values().stream().mapToLong(s -> s[2] - s[0] + s[1] - s[0]).min().orElseThrow();
        seconds = (int) Math.round(period / 90000.0);
        group = new int[seconds + 1];
        for (int g = 0, i = 0; g <= seconds; g++) {
            while (i < packets && time[i] < g) i++;
            group[g] = g == seconds ? packets : i;
        }
        Thread thread = new Thread(this::serve, "media-server-stub");
        thread.setDaemon(true);
        thread.start();
    }

    int port() { return socket.getLocalPort(); }

    @Override public void close() { socket.close(); }

    void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(in);
                byte[] request = open(Arrays.copyOf(in.getData(), in.getLength()));
                if (request == null) continue;
                for (byte[] reply : answer(request, in.getSocketAddress()))
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (Exception error) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** Takes out the checksum, unscrambles, and drops requests whose checksum or length is wrong. */
    static byte[] open(byte[] value) throws Exception {
        int at = value[2] & 0x3f;
        if (value.length < 17 || at < 6 || at + 4 > value.length || (value[5] & 0xff) < 16) return null;
        byte[] out = new byte[value.length - 4];
        System.arraycopy(value, 0, out, 0, at);
        System.arraycopy(value, at + 4, out, at, value.length - at - 4);
        MediaWire.scramble(out, Protocol.u16(value, 3), value[5] & 0xff);
        long hash = 0;
        for (int i = 0; i < out.length; i++) hash ^= (long) (out[i] & 0xff) << (i % 4 * 8);
        return hash == Protocol.u32(value, at) && Protocol.u16(out, 10) == value.length ? out : null;
    }

    List<byte[]> answer(byte[] p, SocketAddress from) throws Exception {
        int opcode = p[0] & 0xff;
        List<byte[]> out = new ArrayList<>();
        if (opcode < 0x21 || opcode > 0x23 && opcode < 0x31 || opcode > 0x33) return out;
        boolean metadata = opcode == 0x31 || opcode == 0x32 || opcode == 0x21 || opcode == 0x22;
        String id = hex(Arrays.copyOfRange(p, metadata ? 18 : 13, metadata ? 34 : 29));
        String key = from + "/" + id;
        long now = System.currentTimeMillis() / 1000;
        boolean movie = MOVIES.containsKey(id), channel = CHANNELS.contains(id);
        int reply = opcode == 0x31 ? 49 : opcode == 0x32 ? 50 : opcode == 0x33 ? 51 : opcode == 0x21 ? 33 : opcode == 0x22 ? 34 : 35;
        if (!(opcode >= 0x31 ? movie : channel)) { out.add(failure(reply, id, 2)); return out; }
        long[] session = sessions.get(key);
        if (metadata) {
            long nonce = Protocol.u32(p, 50);
            if (!issued.test(nonce, account(p, 34))) {
                sessions.remove(key);
                out.add(failure(reply, id, accepted.contains(nonce) ? 165 : 13));
                return out;
            }
            accepted.add(nonce);
            boolean fresh = session == null;
            if (fresh) sessions.put(key, session = new long[1]);
            if (movie) out.add(movieRange(opcode, id, session, opcode == 0x31 ? Protocol.u16(p, 54) : Protocol.u32(p, 54), fresh, now));
            else out.add(channelList(p, opcode, id, fresh, now));
            return out;
        }
        int count = Protocol.u16(p, 29), size = opcode == 0x33 ? 4 : 8;
        if (session == null) { out.add(failure(reply, id, 15)); return out; }
        long last = 0;
        for (int i = 0; i < count && 31 + i * size + size <= p.length; i++) {
            long a = Protocol.u32(p, 31 + i * size);
            if (opcode == 0x33) {
                if (a < Math.min(session[0], blocks(id))) out.add(chunk(51, id, (int) a, 0, block(id, a)));
                last = Math.max(last, a);
            } else {
                long b = Protocol.u32(p, 35 + i * 8);
                byte[] clip = clip(a, b, now);
                if (clip != null) out.add(chunk(35, id, (int) a, (int) b, clip));
            }
        }
        // The window moves on ahead of the requests, announced without being asked.
        if (opcode == 0x33 && ahead && last + AHEAD / 2 >= session[0] && session[0] < blocks(id))
            out.add(movieRange(0x32, id, session, last, false, now));
        return out;
    }

    /** Range (49) from a resume percentage, or window (50) ahead of a position. */
    byte[] movieRange(int opcode, String id, long[] session, long value, boolean fresh, long now) throws Exception {
        long total = blocks(id);
        byte[] d = new byte[opcode == 0x31 ? 56 : 50];
        long from;
        if (opcode == 0x31) {
            int percent = (int) Math.min(99, value);
            // The resume point is the first packet at that share of the running time.
            double at = MOVIES.get(id) * percent / 100.0;
            long loop = (long) Math.floor(at / seconds);
            int i = 0;
            while (i < packets - 1 && time[i] < at - loop * seconds) i++;
            from = (loop * packets + i) / 7;
            if (fresh) opened.add("movie " + id + " " + percent);
            Protocol.put(d, 42, total, 4); // blocks run from 0 (at 38) to total
            Protocol.put(d, 46, from, 2);
            Protocol.put(d, 52, total * 1316, 4);
        } else from = value;
        session[0] = Math.min(total, Math.max(session[0], from + AHEAD));
        Protocol.put(d, opcode == 0x31 ? 48 : 46, session[0], 4);
        if (fresh) timing(d, now);
        return seal(opcode == 0x31 ? 49 : 50, id, 0, d, null);
    }

    /** Segment lists: 33 answers the first probe from its start time, 34 the progress reports. */
    byte[] channelList(byte[] p, int opcode, String id, boolean fresh, long now) throws Exception {
        long center = Protocol.u32(p, 54), first, start;
        int initial = 0;
        if (opcode == 0x21) {
            // A start in the future (or the last few seconds) means live, a few seconds behind.
            start = Math.max(now - ARCHIVE, Math.min(center, now - LAG));
            first = start - LEAD;
            if (fresh) opened.add("channel " + id + " " + start);
            for (long t = first; t < start; t++) initial += clips(t);
        } else first = start = Math.max(now - ARCHIVE, Math.min(center, now - 1));
        long last = Math.min(now - 1, first + LISTED - 1);
        int at = opcode == 0x21 ? 48 : 46, count = (int) Math.max(0, last - first + 1);
        byte[] d = new byte[at + 2 + count * 8];
        Protocol.put(d, 38, start, 4);
        Protocol.put(d, 42, last, 4);
        if (opcode == 0x21) Protocol.put(d, 46, initial, 2);
        Protocol.put(d, at, count, 2);
        for (int i = 0; i < count; i++) {
            Protocol.put(d, at + 2 + i * 8, first + i, 4);
            Protocol.put(d, at + 6 + i * 8, clips(first + i), 4);
        }
        if (fresh) timing(d, now);
        return seal(opcode == 0x21 ? 33 : 34, id, 0, d, null);
    }

    /** Announces the server clock and the key range the client may scramble its requests with. */
    static void timing(byte[] d, long now) {
        d[30] = 0x55;
        d[31] = (byte) (16 + ThreadLocalRandom.current().nextInt(200));
        Protocol.put(d, 32, ThreadLocalRandom.current().nextInt(0x0e00), 2);
        Protocol.put(d, 34, now, 4);
    }

    static byte[] failure(int kind, String id, int code) throws Exception {
        byte[] d = new byte[kind == 49 ? 56 : kind == 50 ? 50 : kind == 51 ? 32 : kind == 35 ? 36 : kind == 33 ? 50 : 48];
        d[24] = (byte) code;
        return seal(kind, id, 0, d, null);
    }

    /** A block or clip reply: 32 or 36 header bytes, then the transport packets, two of them maybe exchanged. */
    static byte[] chunk(int kind, String id, int a, int b, byte[] payload) throws Exception {
        byte[] d = new byte[kind == 51 ? 32 : 36];
        Protocol.put(d, 26, a, 4);
        int exchange = 0;
        if (kind == 35) Protocol.put(d, 30, b, 4);
        if (payload.length == 1316 && ThreadLocalRandom.current().nextBoolean()) {
            int x = ThreadLocalRandom.current().nextInt(7), y = (x + 1 + ThreadLocalRandom.current().nextInt(6)) % 7;
            byte[] temporary = Arrays.copyOfRange(payload, x * 188, x * 188 + 188);
            System.arraycopy(payload, y * 188, payload, x * 188, 188);
            System.arraycopy(temporary, 0, payload, y * 188, 188);
            exchange = (x + 1) << 4 | (y + 1);
        }
        Protocol.put(d, kind == 51 ? 30 : 34, payload.length, 2);
        return seal(kind, id, exchange, d, payload);
    }

    /** Builds the clear header, inserts the checksum and scrambles it as MediaWire.decode expects. */
    static byte[] seal(int kind, String id, int exchange, byte[] d, byte[] payload) throws Exception {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int total = d.length + 4 + (payload == null ? 0 : payload.length), at = 6 + random.nextInt(Math.min(64, d.length) - 6);
        int key = random.nextInt(65536), length = 16 + random.nextInt(240);
        d[0] = (byte) kind;
        d[1] = (byte) (0x55 | random.nextInt(256) & 0xaa);
        d[2] = (byte) at;
        Protocol.put(d, 3, key, 2);
        d[5] = (byte) length;
        Protocol.put(d, 6, total, 2);
        System.arraycopy(Protocol.hex(id), 0, d, 8, 16);
        d[25] = (byte) exchange;
        long hash = 0;
        for (int i = 0; i < d.length; i++) hash ^= (long) (d[i] & 0xff) << (i % 4 * 8);
        MediaWire.scramble(d, key, length);
        byte[] out = new byte[total];
        System.arraycopy(d, 0, out, 0, at);
        Protocol.put(out, at, hash, 4);
        System.arraycopy(d, at, out, at + 4, d.length - at);
        if (payload != null) System.arraycopy(payload, 0, out, d.length + 4, payload.length);
        return out;
    }

    /** All transport packets of a movie: its loops of the file. */
    long all(String id) { return (long) MOVIES.get(id) / seconds * packets; }

    long blocks(String id) { return (all(id) + 6) / 7; }

    /** Movie block n: transport packets 7n..7n+6 of the looped file. */
    byte[] block(String id, long n) {
        byte[] out = new byte[(int) (Math.min(all(id), n * 7 + 7) - n * 7) * 188];
        for (int k = 0; k < out.length / 188; k++) {
            long g = n * 7 + k;
            System.arraycopy(packet((int) (g % packets), g / packets), 0, out, k * 188, 188);
        }
        return out;
    }

    /** Clips in wall-clock second t: seven transport packets each, of that second of the looped file. */
    int clips(long t) {
        int g = (int) Math.floorMod(t, (long) seconds);
        return (group[g + 1] - group[g] + 6) / 7;
    }

    byte[] clip(long t, long index, long now) {
        if (t >= now || t < now - ARCHIVE - 1 || index >= clips(t)) return null;
        int g = (int) Math.floorMod(t, (long) seconds), from = group[g] + (int) index * 7, to = Math.min(group[g + 1], from + 7);
        byte[] out = new byte[(to - from) * 188];
        for (int i = from; i < to; i++) System.arraycopy(packet(i, Math.floorDiv(t, (long) seconds)), 0, out, (i - from) * 188, 188);
        return out;
    }

    /** Packet i of the file as it appears in loop n: clocks moved on by n periods, counters by n loops. */
    byte[] packet(int i, long loop) {
        byte[] p = Arrays.copyOfRange(ts, i * 188, i * 188 + 188);
        int pid = pid(p, 0), start = payload(p, 0);
        long shift = loop % (1L << 33) * period;
        if ((p[3] & 0x10) != 0) p[3] = (byte) (p[3] & 0xf0 | (int) ((p[3] + loop % 16 * steps.getOrDefault(pid, 0)) & 15));
        if ((p[3] & 0x20) != 0 && (p[4] & 0xff) > 0 && (p[5] & 0x10) != 0) stamp(p, 6, shift, true);
        if (pes(p, 0, start)) {
            int flags = p[start + 7] & 0xc0;
            if (flags >= 0x80) stamp(p, start + 9, shift, false);
            if (flags == 0xc0) stamp(p, start + 14, shift, false);
        }
        return p;
    }

    static int pid(byte[] p, int at) { return (p[at + 1] & 0x1f) << 8 | p[at + 2] & 0xff; }

    static int payload(byte[] p, int at) { return at + ((p[at + 3] & 0x20) != 0 ? 5 + (p[at + 4] & 0xff) : 4); }

    static boolean pes(byte[] p, int at, int start) {
        return (p[at + 1] & 0x40) != 0 && (p[at + 3] & 0x10) != 0 && start + 14 <= at + 188
                && p[start] == 0 && p[start + 1] == 0 && p[start + 2] == 1 && (p[start + 7] & 0x80) != 0;
    }

    /** Reads a 33-bit PCR base or PTS/DTS at i, adds shift (mod 2^33) and writes it back; returns the old value. */
    static long stamp(byte[] p, int i, long shift, boolean pcr) {
        long value = pcr
                ? (long) (p[i] & 0xff) << 25 | (p[i + 1] & 0xff) << 17 | (p[i + 2] & 0xff) << 9 | (p[i + 3] & 0xff) << 1 | (p[i + 4] & 0xff) >> 7
                : (long) (p[i] & 0x0e) << 29 | (p[i + 1] & 0xff) << 22 | (p[i + 2] & 0xfe) << 14 | (p[i + 3] & 0xff) << 7 | (p[i + 4] & 0xff) >> 1;
        if (shift == 0) return value;
        long v = (value + shift) & ((1L << 33) - 1);
        if (pcr) {
            p[i] = (byte) (v >> 25); p[i + 1] = (byte) (v >> 17); p[i + 2] = (byte) (v >> 9); p[i + 3] = (byte) (v >> 1);
            p[i + 4] = (byte) (p[i + 4] & 0x7f | (v & 1) << 7);
        } else {
            p[i] = (byte) (p[i] & 0xf1 | (v >> 29) & 0x0e); p[i + 1] = (byte) (v >> 22);
            p[i + 2] = (byte) (p[i + 2] & 0x01 | (v >> 14) & 0xfe); p[i + 3] = (byte) (v >> 7);
            p[i + 4] = (byte) (p[i + 4] & 0x01 | (v << 1) & 0xfe);
        }
        return value;
    }

    static String account(byte[] p, int at) {
        int end = at;
        while (end < at + 16 && p[end] != 0) end++;
        return new String(p, at, end - at, StandardCharsets.UTF_8);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
