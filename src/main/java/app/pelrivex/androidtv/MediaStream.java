/*
 * Opens a UDP media byte stream for either a movie or a live channel. open finds a 16-byte media
 * identity and a lookup id in the session's arg_list or episode fields. It then finds the provider
 * list for that id in chart_list, authorizes once, and tries each provider address until a Vod or
 * Live stream completes begin. Both stream types follow the same steps. begin probes with metadata
 * requests until a range is announced. loading refreshes the metadata. consume parses each packet
 * and keeps only requested blocks. next re-requests missing blocks in groups of up to three and
 * returns received blocks in index order.
 */
package app.pelrivex.androidtv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * next yields the next run of media bytes. close releases the UDP socket.
 */
interface MediaStream extends AutoCloseable {
    byte[] next() throws Exception;
    @Override
    void close();

    /**
     * renew is passed to session.authorize. Any route mode other than movie is handled as a
     * channel.
     */
    static MediaStream open(Catalog.Session session, Route route, boolean renew) throws Exception {
        JSONObject chart = session.chart();
        // Start time sent for channels when no programme is selected
        long offset = 2147397247L;
        String id;
        byte[] media;
        if (!route.mode().equals("movie")) {
            // The channel's routing string must parse as an integer. It becomes the id matched
            // against proid in arg_list and later in chart_list.
            id = String.valueOf(Integer.parseInt(route.channel().routing().trim()));
            JSONArray streams = session.arguments().getJSONArray("arg_list");
            JSONObject settings = null;
            for (int i = 0; i < streams.length(); i++)
                if (streams.getJSONObject(i).optString("proid").equals(id)) {
                    settings = streams.getJSONObject(i);
                    break;
                }
            if (settings == null) throw Protocol.error("This channel has no media routing settings.");
            media = Protocol.hex(settings.getString("chid"));
            // A selected programme replaces the default start with its own start plus the route
            // offset.
            if (route.programme() != null) offset = route.programme().start() + (long) route.offset();
        } else {
            var fields = route.detail().episodes().get(route.episode()).fields();
            URI uri;
            if (fields.getOrDefault("playtag", "").equalsIgnoreCase("udp")) {
                uri = new URI(fields.getOrDefault("udp", ""));
                id = uri.getPath().replace("/", "");
            } else {
                uri = new URI("udp://" + fields.getOrDefault("server1", "").replaceFirst("^.*://", ""));
                id = fields.getOrDefault("filmid", "");
            }
            media = Protocol.hex(id);
            id = String.valueOf(uri.getPort());
        }
        if (media.length != 16) throw Protocol.error("Media identity must be 16 bytes.");
        JSONArray servers = null;
        JSONArray charts = chart.getJSONArray("chart_list");
        for (int i = 0; i < charts.length(); i++)
            if (charts.getJSONObject(i).optString("proid").equals(id)) {
                servers = charts.getJSONObject(i).optJSONArray("ss_list");
                break;
            }
        if (servers == null || servers.length() == 0) throw Protocol.error("The routing chart has no providers for this source.");
        // Authorization happens once, before any connection attempt, so every attempt reuses the
        // same nonce.
        long nonce = session.authorize(route.mode(), renew);
        Exception fallback = null;
        // The code makes two full passes over the providers. Entries without a host or a positive
        // port are skipped without counting as failures.
        for (int round = 0; round < 2; round++)
            for (int i = 0; i < servers.length(); i++) {
                URI uri = new URI("udp://" + servers.getJSONObject(i).getString("addr"));
                if (uri.getHost() == null || uri.getPort() < 1) continue;
                MediaStream candidate = null;
                try {
                    if (route.mode().equals("movie")) {
                        // The start percent is offset divided by duration times 100, floored and
                        // capped at 99. For example, offset 1800 of duration 3600 gives 50, and a
                        // duration of zero gives 0.
                        Vod movieStream = new Vod(uri.getHost(), uri.getPort(), media, session.account, nonce,
                                (int) (route.duration() > 0 ? Math.min(99, Math.floor(route.offset() / route.duration() * 100)) : 0));
                        candidate = movieStream;
                        movieStream.begin();
                        return candidate;
                    }
                    Live liveStream = new Live(uri.getHost(), uri.getPort(), media, session.account, nonce,
                            offset, route.live());
                    candidate = liveStream;
                    liveStream.begin();
                    return candidate;
                } catch (Exception error) {
                    // candidate is assigned before begin, so a failed handshake is still diagnosed
                    // and its socket closed. The attempt number is round times provider count plus
                    // i, for example 1 * 4 + 2 = 6.
                    if (candidate instanceof Vod movie) movie.diagnose();
                    Diagnostics.event("failure", Diagnostics.mediaFailure(error));
                    Diagnostics.event("media_open", route.mode(), 0L, round * servers.length() + i, 23L,
                            error instanceof MediaWire.ServerError server ? server.code : 0L);
                    if (candidate != null) candidate.close();
                    fallback = error;
                    // These server codes need the user to confirm authorization again
                    if (error instanceof MediaWire.ServerError server && Arrays.asList(13, 15, 165).contains(server.code)) {
                        session.requireAuthorizationConsent();
                        throw error;
                    }
                }
            }
        // If every attempt fails, the last error is rethrown only when it is a server error. Any
        // other failure, or a run where no address was usable, gives the generic message.
        throw fallback instanceof MediaWire.ServerError error ? error : Protocol.error("The media providers did not establish a stream. Try another source or retry.");
    }

    /**
     * detail and episode describe movies, while channel and programme describe channels. offset is
     * the requested position within the media.
     */
    record Route(String mode, Catalog.Detail detail, int episode, Catalog.Channel channel,
                  Catalog.Programme programme, double offset) {
        boolean live() { return mode.equals("live"); }
        /**
         * Duration comes from the episode if there is a detail, otherwise from the programme,
         * otherwise it is 0.
         */
        double duration() { return detail != null ? detail.episodes().get(episode).duration() : programme != null ? programme.duration() : 0; }
        /**
         * With a known duration, seek clamps to the range 0 to duration - 1, so duration 100 and
         * value 150 give 99. Without one, it only clamps to non-negative.
         */
        Route seek(double value) { return new Route(mode, detail, episode, channel, programme, Math.max(0, duration() > 0 ? Math.min(duration() - 1, value) : value)); }
    }

    /**
     * Movie stream addressed by block index. next is the next block to return, end is the
     * exclusive last index, and window is the limit announced by the server, never above end.
     */
    final class Vod implements MediaStream {
        final Protocol.UDP udp;
        final byte[] id;
        final String account;
        final long nonce;
        final int percent;
        /**
         * seq numbers metadata requests, and received and invalid count packets for diagnose.
         */
        long seq = 0, next = 0, end = 0, received = 0, invalid = 0, window = 0, lastLoading = 0;
        int clock = 0, span = 0;
        Integer base = null;
        boolean ready = false;
        /**
         * buffered holds received blocks by index, pending lists indices requested for the current
         * batch, and sent records when each index was last requested.
         */
        final Map<Long, byte[]> buffered = new HashMap<>();
        final Set<Long> pending = new LinkedHashSet<>();
        final Map<Long, Long> sent = new HashMap<>();
        Vod(String host, int port, byte[] id, String account, long nonce, int percent) throws Exception {
            this.udp = new Protocol.UDP(host, port, false);
            this.id = id;
            this.account = account;
            this.nonce = nonce;
            this.percent = percent;
        }
        void begin() throws Exception {
            // The handshake lasts up to 7.5 s. Because attempts is incremented before the
            // comparison, the first three probes are 300 ms apart and later ones 1.5 s apart.
            long deadline = System.nanoTime() + 7_500_000_000L, nextProbe = 0;
            int attempts = 0;
            while (System.nanoTime() < deadline) {
                if (System.nanoTime() > nextProbe) {
                    udp.send(MediaWire.vodMetadata(id, account, nonce, seq++, 0, percent, true, clock, base, span));
                    nextProbe = System.nanoTime() + (++attempts < 4 ? 300_000_000L : 1_500_000_000L);
                }
                byte[] pkt = udp.receive(Math.min(deadline, nextProbe));
                if (pkt != null) consume(pkt, null);
                if (ready) {
                    // Once the range is known, a loading request for position next is sent
                    // straight away.
                    loading();
                    return;
                }
            }
            throw Protocol.error("The movie server did not answer the authenticated range request.");
        }
        void loading() throws Exception {
            // Unlike the probe, this request asks from next with percent 0 and the initial flag
            // off.
            udp.send(MediaWire.vodMetadata(id, account, nonce, seq++, next, 0, false, clock, base, span));
            lastLoading = System.nanoTime();
        }
        /**
         * wanted is null during begin, so data blocks that arrive then are discarded.
         */
        void consume(byte[] pkt, Set<Long> wanted) throws Exception {
            received++;
            // Short packets count as invalid, but kinds outside 49 to 51 are dropped without being
            // counted.
            if (pkt.length < 36) { invalid++; return; }
            int kind = pkt[0] & 255;
            if (kind < 49 || kind > 51) return;
            byte[] data;
            // Kind 51 decodes only its 36-byte header, while other kinds decode the whole packet.
            try { data = MediaWire.decode(pkt, kind == 51 ? 36 : pkt.length, kind, kind == 49 ? 60 : kind == 50 ? 54 : 36); }
            catch (Exception error) { invalid++; return; }
            if (!Arrays.equals(id, Arrays.copyOfRange(data, 8, 24))) { invalid++; return; }
            int error = data[24] & 255;
            // Error code 1 is ignored quietly. Any other code is handed to MediaWire.check.
            if (error == 1) return;
            MediaWire.check(error);
            if (kind == 51) {
                long index = Protocol.u32(data, 26);
                // The block index is read at byte 26, and the block is stored only if it was
                // requested.
                if (wanted != null && wanted.contains(index)) buffered.put(index, MediaWire.payload(pkt, data, 36, 30));
                return;
            }
            if (data[25] != 0) return;
            // Timing is refreshed only when byte 30 has every bit of 85 set. clock is the server's
            // time minus local epoch seconds.
            if ((data[30] & 85) == 85) {
                clock = (int) (Protocol.u32(data, 34) - System.currentTimeMillis() / 1000);
                base = Protocol.u16(data, 32);
                span = data[31] & 255;
            }
            // Only the first kind-49 reply sets the range. For example, start 100, skip 5 and stop
            // 900 give next 105 and end 900. Later kind-50 replies only ever raise window, and
            // never past end.
            if (kind == 49 && !ready) {
                long start = Protocol.u32(data, 38), stop = Protocol.u32(data, 42);
                long beginning = start + Protocol.u16(data, 46);
                if (beginning >= stop || Protocol.u32(data, 52) == 0) throw Protocol.error("The movie has no usable media range.");
                next = beginning;
                end = stop;
                window = Math.min(end, Protocol.u32(data, 48));
                ready = true;
            } else if (kind == 50) window = Math.min(end, Math.max(window, Protocol.u32(data, 46)));
        }
        /**
         * Removes up to 32 consecutive blocks starting at next and stops at the first gap. For
         * example, with buffered blocks 10, 11 and 13 and next at 10, it returns blocks 10 and 11
         * and leaves next at 12.
         */
        byte[] drain() throws IOException {
            ByteArrayOutputStream values = new ByteArrayOutputStream();
            for (int i = 0; i < 32; i++) {
                byte[] value = buffered.remove(next);
                if (value == null) break;
                values.write(value);
                pending.remove(next);
                sent.remove(next);
                next++;
            }
            return values.size() == 0 ? null : values.toByteArray();
        }
        public byte[] next() throws Exception {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Returns null once every block up to end has been returned.
            if (next >= end) return null;
            byte[] blocks = drain();
            if (blocks != null) return blocks;
            long timeout = System.nanoTime() + 12_000_000_000L;
            // Waits up to 12 s for window to move past next, re-sending loading every 500 ms.
            // Blocks already pending are still stored while waiting.
            while (next >= window) {
                if (System.nanoTime() > timeout) throw Protocol.error("The movie server did not announce more media.");
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (System.nanoTime() - lastLoading > 500_000_000L) loading();
                byte[] pkt = udp.receive(Math.min(timeout, lastLoading + 500_000_000L));
                if (pkt != null) consume(pkt, pending);
            }
            // The batch covers at most 32 indices from next, bounded by window and end.
            for (long index = next, stop = Math.min(window, Math.min(end, next + 32)); index < stop; index++) pending.add(index);
            long deadline = System.nanoTime() + 8_000_000_000L;
            while (System.nanoTime() < deadline) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                long now = System.nanoTime();
                if (now - lastLoading > 1_000_000_000L) loading();
                List<Long> due = new ArrayList<>();
                // A block is requested again if it is still missing 220 ms after its last request.
                // Requests go out three indices at a time.
                for (long index : pending) if (!buffered.containsKey(index) && now - sent.getOrDefault(index, 0L) >= 220_000_000L) due.add(index);
                for (int offset = 0; offset < due.size(); offset += 3) {
                    List<Long> chunk = due.subList(offset, Math.min(offset + 3, due.size()));
                    udp.send(MediaWire.vodData(id, account, chunk, clock, base, span));
                    for (long index : chunk) sent.put(index, now);
                }
                // Receive waits at most 30 ms, so the resend check runs often.
                byte[] pkt = udp.receive(Math.min(deadline, System.nanoTime() + 30_000_000L));
                if (pkt != null) consume(pkt, pending);
                blocks = drain();
                if (blocks != null) return blocks;
            }
            throw Protocol.error("Movie transfer timed out with missing blocks.");
        }
        /**
         * Logs the packet counters and range position, for example after a failed begin.
         */
        void diagnose() {
            Diagnostics.event("media_range", "movie", 2L, received, 3L, invalid, 29L, next, 30L, end,
                    31L, window, 5L, buffered.size());
        }
        public void close() { udp.close(); }
    }

    /**
     * Live stream addressed by clips, each a segment time plus an offset within the segment, kept
     * in order in queue. consumed is the last clip returned and skipped is the clip just before
     * the server's initial position. Clips at or before either of them are never queued.
     */
    final class Live implements MediaStream {
        final Protocol.UDP udp;
        final byte[] id;
        final String account;
        final long nonce, timestamp;
        final boolean live;
        long seq = 0, first = 0, lastLoading = 0, lastPump = 0;
        int clock = 0, span = 0;
        Integer base = null;
        boolean ready = false;
        MediaWire.Clip consumed = null, skipped = null;
        final TreeSet<MediaWire.Clip> queue = new TreeSet<>();
        final Map<MediaWire.Clip, byte[]> buffered = new HashMap<>();
        final Map<MediaWire.Clip, Long> sent = new HashMap<>();
        Live(String host, int port, byte[] id, String account, long nonce, long timestamp, boolean live) throws Exception {
            this.udp = new Protocol.UDP(host, port, false);
            this.id = id;
            this.account = account;
            this.nonce = nonce;
            this.timestamp = timestamp;
            this.live = live;
        }
        void begin() throws Exception {
            // The handshake lasts up to 3 s and probes every 500 ms at the requested timestamp.
            long deadline = System.nanoTime() + 3_000_000_000L, nextProbe = 0;
            while (System.nanoTime() < deadline) {
                if (System.nanoTime() > nextProbe) {
                    udp.send(MediaWire.liveMetadata(id, account, nonce, seq++, timestamp, 0, true, clock, base, span));
                    nextProbe = System.nanoTime() + 500_000_000L;
                }
                byte[] pkt = udp.receive(Math.min(deadline, nextProbe));
                if (pkt != null) consume(pkt);
                if (ready) {
                    loading();
                    return;
                }
            }
            throw Protocol.error("The channel server did not provide a usable media range.");
        }
        void loading() throws Exception {
            // Resumes from the last consumed clip's time, or from first if none. It also sends the
            // distance from first, which is never negative.
            long stream = consumed == null ? first : consumed.time();
            udp.send(MediaWire.liveMetadata(id, account, nonce, seq++, stream, Math.max(0, stream - first), false, clock, base, span));
            lastLoading = System.nanoTime();
        }
        void consume(byte[] pkt) throws Exception {
            // Kinds 33 and 34 carry metadata and kind 35 carries data. Anything shorter than 40
            // bytes or failing to parse is dropped silently.
            if (pkt.length < 40) return;
            int kind = pkt[0] & 255;
            byte[] data;
            if (kind == 33 || kind == 34) {
                MediaWire.Metadata metadata;
                try { metadata = MediaWire.liveResponse(pkt); } catch (Exception error) { return; }
                if (metadata.error() == 1) return;
                MediaWire.check(metadata.error());
                if (!Arrays.equals(id, metadata.identity())) return;
                if (metadata.timing()) {
                    clock = (int) (metadata.serverTime() - System.currentTimeMillis() / 1000);
                    base = metadata.keyBase();
                    span = metadata.keySpan();
                }
                // Each group expands into count clips, for example time T with count 3 gives
                // (T,0), (T,1) and (T,2).
                List<MediaWire.Clip> segment = new ArrayList<>();
                for (var group : metadata.segments())
                    for (long offset = 0; offset < group.count(); offset++) segment.add(new MediaWire.Clip(group.time(), offset));
                // On the first kind-33 reply, initial indexes into the expanded list. If it is
                // past the end, the reply is ignored and a later one is awaited. For example,
                // initial 2 on five clips makes clip 1 skipped and queues clips 2 to 4.
                if (kind == 33 && !ready) {
                    if (metadata.initial() >= segment.size()) return;
                    first = metadata.start();
                    if (metadata.initial() > 0) skipped = segment.get(metadata.initial() - 1);
                    segment = segment.subList(metadata.initial(), segment.size());
                    ready = true;
                }
                for (MediaWire.Clip clip : segment) {
                    if ((consumed != null && clip.compareTo(consumed) <= 0) || (skipped != null && clip.compareTo(skipped) <= 0)) continue;
                    queue.add(clip);
                }
                if (queue.size() > 200_000) throw Protocol.error("Channel descriptor queue exceeded its limit.");
                return;
            }
            if (kind != 35) return;
            try { data = MediaWire.decode(pkt, 40, kind, 40); } catch (Exception error) { return; }
            if (!Arrays.equals(id, Arrays.copyOfRange(data, 8, 24))) return;
            int error = data[24] & 255;
            if (error == 1) return;
            MediaWire.check(error);
            MediaWire.Clip clip = new MediaWire.Clip(Protocol.u32(data, 26), Protocol.u32(data, 30));
            // Only clips that were requested and not yet received are stored, so duplicates are
            // dropped.
            if (sent.containsKey(clip) && !buffered.containsKey(clip)) buffered.put(clip, MediaWire.payload(pkt, data, 40, 34));
        }
        /**
         * Runs at most once every 50 ms. It scans up to 600 queued clips from the earliest and
         * requests at most 30 of them, in batches of three. A clip is retried after 350 ms without
         * data.
         */
        void pump() throws Exception {
            long now = System.nanoTime();
            if (now - lastPump < 50_000_000L) return;
            lastPump = now;
            List<MediaWire.Clip> due = new ArrayList<>();
            int scanned = 0, budget = 30;
            for (MediaWire.Clip clip : queue) {
                if (scanned++ >= 600 || budget == 0) break;
                if (!buffered.containsKey(clip) && now - sent.getOrDefault(clip, 0L) >= 350_000_000L) {
                    due.add(clip);
                    sent.put(clip, now);
                    budget--;
                    if (due.size() == 3) {
                        udp.send(MediaWire.liveData(id, account, due, clock, base, span));
                        due.clear();
                    }
                }
            }
            if (!due.isEmpty()) udp.send(MediaWire.liveData(id, account, due, clock, base, span));
        }
        public byte[] next() throws Exception {
            // Allows 20 s when nothing is queued yet, otherwise 8 s.
            long timeout = System.nanoTime() + (queue.isEmpty() ? 20_000_000_000L : 8_000_000_000L);
            while (System.nanoTime() < timeout) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (System.nanoTime() - lastLoading > 500_000_000L) loading();
                pump();
                ByteArrayOutputStream values = new ByteArrayOutputStream();
                // Returns up to 64 received clips from the head of the queue and stops at the
                // first missing one, so bytes always come out in clip order.
                for (int count = 0; count < 64 && !queue.isEmpty(); count++) {
                    MediaWire.Clip clip = queue.first();
                    byte[] value = buffered.remove(clip);
                    if (value == null) break;
                    values.write(value);
                    queue.remove(clip);
                    sent.remove(clip);
                    consumed = clip;
                }
                if (values.size() > 0) return values.toByteArray();
                // Each receive waits at most 15 ms before the loop refreshes and pumps again.
                byte[] pkt = udp.receive(Math.min(timeout, System.nanoTime() + 15_000_000L));
                if (pkt != null) consume(pkt);
            }
            // Live's next never returns null, so the stream ends only by throwing or by being
            // closed.
            throw Protocol.error("The channel stream stopped providing media. Retry to reconnect.");
        }
        public void close() { udp.close(); }
    }
}
