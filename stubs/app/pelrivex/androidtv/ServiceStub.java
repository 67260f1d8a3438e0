package app.pelrivex.androidtv;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the subscription service, which can't be had here: channel list, catalogue files,
 * search, schedules, now/next, routing chart and arguments, authorization nonces and artwork. It
 * answers over loopback by HTTP (port 8888) and by the UDP exchange Protocol's header describes
 * (ports 8888 and 8881), computing every answer from stubs/data/service.json, the current time
 * and the request. The host names in its addresses reach it through stubs/hosts.
 */
final class ServiceStub implements AutoCloseable {
    static final String VOD = "http://vod.pelrivex-one.example:8888";
    static final String EPG = "epg.pelrivex-one.example:8888";
    /** The service's own copy of the placeholder keys the app's Protocol decrypts with. */
    static final Map<String, String> KEYS = Map.of("CHANNEL_DES_KEY", "px-chan1", "CATALOG_DES_KEY", "px-catl2");
    static final ZoneOffset ZONE = ZoneOffset.ofHours(8);

    record Reply(int status, byte[] body, boolean gzip) { }

    final JSONObject data;
    HttpServer http;
    DatagramSocket files, auth;
    final Map<String, Set<Long>> nonces = new HashMap<>();
    /** host:port of the media servers, put into the routing chart. */
    volatile String media = "";

    ServiceStub(File source) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(source.toPath()), Protocol.UTF8));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            files = new DatagramSocket(new InetSocketAddress(loopback, 8888));
            auth = new DatagramSocket(new InetSocketAddress(loopback, 8881));
            http = HttpServer.create(new InetSocketAddress(loopback, 8888), 16);
        } catch (Exception busy) {
            close();
            throw busy;
        }
        http.createContext("/", exchange -> {
            Reply reply;
            try { reply = serve(exchange.getRequestURI().toString()); } catch (Exception e) { reply = new Reply(2, new byte[0], false); }
            exchange.sendResponseHeaders(reply.status() == 0 ? 200 : reply.status() == 1 ? 403 : 404, reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body()); }
        });
        http.start();
        for (DatagramSocket socket : Arrays.asList(files, auth)) {
            Thread thread = new Thread(() -> udp(socket), "service-stub-udp");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void close() {
        if (http != null) http.stop(0);
        if (files != null) files.close();
        if (auth != null) auth.close();
    }

    /** True while this nonce was issued to the account and not withdrawn (for the media stand-in). */
    synchronized boolean authorized(long nonce, String account) {
        return nonces.getOrDefault(account, Set.of()).contains(nonce);
    }

    /** Withdraws every nonce of the account, as when another device takes the subscription. */
    synchronized void withdraw(String account) {
        nonces.remove(account);
    }

    synchronized long authorize(String target) throws Exception {
        Map<String, String> q = query(new URI(target));
        if (!signedIn(q, true)) return -1;
        long nonce = 1 + Protocol.RANDOM.nextInt(Integer.MAX_VALUE);
        nonces.computeIfAbsent(q.get("name"), k -> new HashSet<>()).add(nonce);
        return nonce;
    }

    void udp(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                socket.receive(p);
                byte[] r = Arrays.copyOf(p.getData(), p.getLength());
                int k = Protocol.u16(r, 11);
                String target = new String(r, 13 + k, r.length - 13 - k, Protocol.UTF8);
                if (r[0] == 2) {
                    long nonce = authorize(target);
                    socket.send(new DatagramPacket(block(r, nonce < 0 ? 1 : 0, false, Math.max(0, nonce), 0, new byte[0], 0, 0), 15, p.getSocketAddress()));
                    continue;
                }
                Reply reply = serve(target);
                byte[] body = reply.gzip() ? gzip(reply.body()) : reply.body();
                long total = Math.max(1, (body.length + 1023) / 1024), first = Protocol.u32(r, 5);
                if (reply.status() != 0) socket.send(new DatagramPacket(block(r, reply.status(), false, 0, 0, body, 0, 0), 15, p.getSocketAddress()));
                else for (long i = first; i < Math.min(total, first + Protocol.u16(r, 9)); i++) {
                    int from = (int) i * 1024, to = Math.min(body.length, from + 1024);
                    byte[] out = block(r, 0, reply.gzip(), i, total, body, from, to);
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (Exception ignored) {
                // A malformed request gets no answer; a closed socket ends the loop.
            }
        }
    }

    static byte[] block(byte[] request, int status, boolean gzip, long index, long total, byte[] body, int from, int to) {
        byte[] out = new byte[15 + to - from];
        System.arraycopy(request, 0, out, 0, 5);
        out[5] = (byte) status;
        out[6] = (byte) (gzip ? 1 : 0);
        Protocol.put(out, 7, index, 4);
        Protocol.put(out, 11, total, 4);
        System.arraycopy(body, from, out, 15, to - from);
        return out;
    }

    static Map<String, String> query(URI u) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        if (u.getRawQuery() != null) for (String part : u.getRawQuery().split("&")) {
            String[] pair = part.split("=", 2);
            q.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return q;
    }

    boolean signedIn(Map<String, String> q, boolean password) throws Exception {
        return data.getString("account").equals(q.get("name"))
                && (!password && !q.containsKey("pass") || data.getString("password").equals(q.get("pass")));
    }

    /** The resource for a target ("/path?query" or a whole URL); status 1 = refused, 2 = none. */
    Reply serve(String target) throws Exception {
        URI u = new URI(target);
        String path = u.getPath();
        Map<String, String> q = query(u);
        boolean chlist = path.equals("/chlist");
        if (!signedIn(q, chlist))
            return chlist ? new Reply(0, Protocol.bytes("<return code=\"101\">Invalid account or password</return>"), false) : new Reply(1, new byte[0], false);
        String lang = q.getOrDefault("lang", "en").equals("en") ? "en" : "zh";
        String[] part = path.split("/");
        String xml = null;
        if (chlist) xml = channelList();
        else if (path.matches("/vod/root_(en|cn|bg)\\.xml")) xml = root(lang);
        else if (path.matches("/vod/list/[a-z]+/[0-9]+\\.xml")) xml = collection(part[3], Integer.parseInt(part[4].replace(".xml", "")), lang);
        else if (path.matches("/vod/xml2/[a-z]+\\.xml")) xml = detail(part[3].replace(".xml", ""), lang);
        else if (path.equals("/epg/all.xml")) xml = nowNext();
        else if (path.matches("/epg/[0-9]+\\.xml")) xml = schedule(part[2].replace(".xml", ""));
        else if (path.matches("/vod/pic/[a-z]+\\.png")) return found(poster(part[3].replace(".png", "")), false);
        else if (path.equals("/vod/search")) return found(search(q.getOrDefault("keywords", ""), lang), false);
        else if (path.equals("/chart")) return found(chart(q.getOrDefault("charttype", "")), q.getOrDefault("cm", "").equals("gz"));
        return xml == null ? new Reply(2, new byte[0], false) : found(Protocol.bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml), false);
    }

    static Reply found(byte[] body, boolean gzip) {
        return body == null ? new Reply(2, new byte[0], false) : new Reply(0, body, gzip);
    }

    static String encrypt(String value, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Protocol.bytes(KEYS.get(key)), "DES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(Protocol.bytes(value)));
    }

    static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] gzip(byte[] value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) { zip.write(value); }
        return out.toByteArray();
    }

    String channelList() throws Exception {
        StringBuilder b = new StringBuilder("<videolist>\n")
                .append("<vodroot_addr>").append(VOD).append("/vod/root_en.xml</vodroot_addr>\n")
                .append("<vodsearch_addr>").append(VOD).append("/vod/search</vodsearch_addr>\n")
                .append("<auth_addr>http://auth.pelrivex-one.example/auth</auth_addr>\n")
                .append("<master>http://master.pelrivex-one.example:8888/</master>\n")
                .append("<allepg_addr>").append(EPG).append("/epg/all.xml</allepg_addr>\n")
                .append("<playback_addr>http://").append(EPG).append("</playback_addr>\n")
                .append("<stoptime>").append(esc(data.getString("stoptime"))).append("</stoptime>\n");
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            String id = c.getString("id");
            b.append("<video videoid=\"").append(id).append("\" videoname=\"").append(esc(c.getString("name")))
                    .append("\" ChannelID=\"").append(id).append("\">");
            String[][] fields = { { "url", "pelrivex://live/" + id }, { "link", "ch" + id }, { "bitrate", c.getString("logo") },
                    { "playbackurl", "/epg/" + id + ".xml" }, { "sort", c.getString("sort") } };
            for (String[] f : fields)
                b.append('<').append(f[0]).append('>').append(encrypt(f[1], "CHANNEL_DES_KEY")).append("</").append(f[0]).append('>');
            b.append("</video>\n");
        }
        return b.append("</videolist>\n").toString();
    }

    String file(String id, String lang) throws Exception {
        JSONObject t = data.getJSONObject("titles").getJSONObject(id);
        return "<file name=\"" + encrypt(t.getString(lang), "CATALOG_DES_KEY") + "\" url=\"" + encrypt(id + ".xml", "CATALOG_DES_KEY")
                + "\" img=\"" + encrypt(id + ".png", "CATALOG_DES_KEY") + "\" remark=\"" + t.getString("year") + "\"/>\n";
    }

    /** Collections, and the first title of each as featured. */
    String root(String lang) throws Exception {
        StringBuilder b = new StringBuilder("<root total=\"1\">\n");
        JSONArray collections = data.getJSONArray("collections");
        for (int i = 0; i < collections.length(); i++) {
            JSONObject c = collections.getJSONObject(i);
            b.append("<category name=\"").append(esc(c.getString(lang))).append("\" link=\"/vod/list/").append(c.getString("id")).append("/1.xml\"/>\n");
        }
        for (int i = 0; i < collections.length(); i++) b.append(file(collections.getJSONObject(i).getJSONArray("titles").getString(0), lang));
        return b.append("</root>\n").toString();
    }

    /** Eight titles a page. */
    String collection(String id, int page, String lang) throws Exception {
        JSONArray collections = data.getJSONArray("collections");
        for (int i = 0; i < collections.length(); i++) {
            if (!collections.getJSONObject(i).getString("id").equals(id)) continue;
            JSONArray titles = collections.getJSONObject(i).getJSONArray("titles");
            int total = (titles.length() + 7) / 8;
            if (page < 1 || page > total) return null;
            StringBuilder b = new StringBuilder("<list total=\"" + total + "\">\n");
            for (int j = (page - 1) * 8; j < Math.min(titles.length(), page * 8); j++) b.append(file(titles.getString(j), lang));
            return b.append("</list>\n").toString();
        }
        return null;
    }

    String detail(String id, String lang) throws Exception {
        JSONObject t = data.getJSONObject("titles").optJSONObject(id);
        if (t == null) return null;
        StringBuilder b = new StringBuilder("<film><name>").append(esc(t.getString(lang))).append("</name><content>")
                .append(esc(t.getString("about"))).append("</content><links>\n");
        JSONArray episodes = t.getJSONArray("episodes");
        for (int i = 0; i < episodes.length(); i++) {
            String[] e = episodes.getString(i).split(":");
            b.append("<link filmid=\"").append(encrypt(e[0], "CATALOG_DES_KEY")).append("\" server1=\"").append(data.getString("movieSource"))
                    .append("\" filmname=\"").append(episodes.length() == 1 ? esc(t.getString(lang)) : "Episode " + (i + 1))
                    .append("\" duration=\"").append(e[1]).append("\"/>\n");
        }
        return b.append("</links></film>\n").toString();
    }

    /** Titles whose English or Chinese title holds the keyword, or whose initials start with it. */
    byte[] search(String keyword, String lang) throws Exception {
        String k = keyword.toLowerCase(Locale.ROOT);
        JSONArray rows = new JSONArray();
        JSONObject titles = data.getJSONObject("titles");
        for (Iterator<String> ids = titles.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject t = titles.getJSONObject(id);
            if (k.isEmpty() || !(t.getString("en").toLowerCase(Locale.ROOT).contains(k) || t.getString("zh").contains(k) || t.getString("initials").startsWith(k))) continue;
            rows.put(new JSONObject().put("title", t.getString(lang)).put("playxml", "/vod/xml2/" + id + ".xml")
                    .put("pic", "/vod/pic/" + id + ".png").put("remark", t.getString("year")));
        }
        return Protocol.bytes(new JSONObject().put("filmlist", rows).toString());
    }

    /** A poster drawn for the title: two bands in colours taken from its name. */
    byte[] poster(String id) throws Exception {
        JSONObject t = data.getJSONObject("titles").optJSONObject(id);
        if (t == null) return null;
        int colour = t.getString("en").hashCode();
        BufferedImage image = new BufferedImage(160, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, y < 160 ? colour & 0xffffff : ~colour & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    JSONObject channel(String id) throws Exception {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) if (channels.getJSONObject(i).getString("id").equals(id)) return channels.getJSONObject(i);
        return null;
    }

    /**
     * Yesterday, today and tomorrow at UTC+8 in two-hour slots cycling the channel's lineup; a
     * "flash" channel also has a ten-second "Headline Flash" that began 40 s ago.
     */
    List<Object[]> programmes(JSONObject channel, long now) throws Exception {
        JSONArray lineup = channel.getJSONArray("lineup");
        List<Object[]> rows = new ArrayList<>();
        LocalDate today = LocalDate.ofInstant(Instant.ofEpochSecond(now), ZONE);
        for (long day = today.toEpochDay() - 1; day <= today.toEpochDay() + 1; day++)
            for (int slot = 0; slot < 12; slot++) {
                long start = LocalDate.ofEpochDay(day).atStartOfDay().toEpochSecond(ZONE) + slot * 7_200L;
                rows.add(new Object[] { start, lineup.getString((int) ((day * 12 + slot) % lineup.length())) });
            }
        if (channel.optBoolean("flash")) {
            String current = "";
            for (Object[] row : rows) if ((long) row[0] <= now - 30) current = (String) row[1];
            rows.add(new Object[] { now - 40, "Headline Flash" });
            rows.add(new Object[] { now - 30, current });
        }
        rows.sort((a, b) -> Long.compare((long) a[0], (long) b[0]));
        return rows;
    }

    String schedule(String id) throws Exception {
        JSONObject channel = channel(id);
        if (channel == null) return null;
        Map<String, StringBuilder> days = new LinkedHashMap<>();
        for (Object[] row : programmes(channel, System.currentTimeMillis() / 1000)) {
            LocalDateTime start = LocalDateTime.ofEpochSecond((long) row[0], 0, ZONE);
            days.computeIfAbsent(start.toLocalDate().toString(), d -> new StringBuilder())
                    .append("<prgItem><time>").append(start.toLocalTime()).append(start.getSecond() == 0 ? ":00" : "")
                    .append("</time><name>").append(esc((String) row[1])).append("</name></prgItem>");
        }
        StringBuilder b = new StringBuilder("<schedule>\n");
        for (Map.Entry<String, StringBuilder> day : days.entrySet())
            b.append("<item name=\"").append(day.getKey()).append("\">").append(day.getValue()).append("</item>\n");
        return b.append("</schedule>\n").toString();
    }

    /** The programme on air now (title1) and the next one (title2) on every channel. */
    String nowNext() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder b = new StringBuilder("<epg>\n");
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            List<Object[]> rows = programmes(channels.getJSONObject(i), now);
            int current = 0;
            while (current + 1 < rows.size() && (long) rows.get(current + 1)[0] <= now) current++;
            b.append("<channel id=\"ch").append(channels.getJSONObject(i).getString("id")).append("\"><title1>")
                    .append(esc((String) rows.get(current)[1])).append("</title1><title2>")
                    .append(esc((String) rows.get(Math.min(current + 1, rows.size() - 1))[1])).append("</title2></channel>\n");
        }
        return b.append("</epg>\n").toString();
    }

    /** chart: media servers for each channel and for the movie source's port; arg: channel identities. */
    byte[] chart(String type) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray servers = new JSONArray();
        if (!media.isEmpty()) servers.put(new JSONObject().put("addr", media));
        if (type.equals("chart")) list.put(new JSONObject().put("proid", String.valueOf(new URI(data.getString("movieSource")).getPort())).put("ss_list", servers));
        else if (!type.equals("arg")) return null;
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            list.put(type.equals("chart") ? new JSONObject().put("proid", c.getString("id")).put("ss_list", servers)
                    : new JSONObject().put("proid", c.getString("id")).put("chid", c.getString("chid")));
        }
        return Protocol.bytes(new JSONObject().put(type + "_list", list).toString());
    }
}
