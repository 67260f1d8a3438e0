package app.pelrivex.androidtv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class Catalog {
    static boolean authorizationRequired(Throwable error) {
        // Walks the cause chain, stopping on cycles.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = error; cause != null && seen.add(cause); cause = cause.getCause()) {
            if (cause instanceof AuthorizationRequired
                || cause instanceof MediaWire.ServerError
                    && Arrays.asList(13, 15, 165)
                        .contains(((MediaWire.ServerError) cause).code)) return true;
        }
        return false;
    }

    static Map<String, String> map(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static String query(String input, Map<String, String> values) throws Exception {
        URI u = new URI(input);
        if (u.getHost() == null
            || u.getUserInfo() != null
            || !Arrays.asList("http", "https").contains(u.getScheme())) {
            throw Protocol.error("Invalid service URL.");
        }
        List<String> q = new ArrayList<>();
        // Existing parameters are kept unless they are overridden by the new values.
        if (u.getRawQuery() != null)
            for (String part : u.getRawQuery().split("&")) {
                String k = URLDecoder.decode(part.split("=", 2)[0], "UTF-8");
                if (!values.containsKey(k)) q.add(part);
            }
        for (Map.Entry<String, String> e : values.entrySet()) {
            q.add(Protocol.encoded(e.getKey()) + "=" + Protocol.encoded(e.getValue()));
        }
        return u.getScheme()
                + "://"
                + u.getRawAuthority()
                + (u.getRawPath().isEmpty() ? "/" : u.getRawPath())
                + "?"
                + String.join("&", q);
    }

    static byte[] http(String target, int maximum) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(6_000);
        c.setReadTimeout(10_000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw Protocol.error("The catalogue server did not return this resource.");
            try (InputStream in = c.getInputStream()) {
                return Protocol.bounded(in, maximum);
            }
        } finally {
            c.disconnect();
        }
    }

    static String fileTarget(Session s, String target) throws Exception {
        return query(target, map("name",s.account,"androidid",s.device,"lang",
        s.language.equals("tw") ? "bg" : s.language));
    }

    static byte[] directResource(Session s, String target) throws Exception {
        return directResource(s, target, "catalogue", false);
    }

    static byte[] directResource(
            Session s, String target, String kind, boolean preferUDP)
            throws Exception {
        String authenticated = fileTarget(s, target);
        URI u = new URI(authenticated);
        int port = u.getPort() < 0 ? 8888 : u.getPort();
        String path = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        String http = u.getPort() < 0 ? "http://" + u.getHost() + ":" + port + path : authenticated;
        return s.routes.fetch(
                authenticated, kind, preferUDP, () -> http(http, 16 * 1024 * 1024),
                () -> Protocol.fetch(path, "file", u.getHost(), u.getHost(), port),
                Catalog::xml);
    }

    static byte[] resource(Session s, String target, boolean direct) throws Exception {
        if (direct || target.equals(rootURL(s))) return directResource(s, target);
        String authenticated = s.common(target, true);
        URI u = new URI(authenticated);
        int port = u.getPort() < 0 ? 8888 : u.getPort();
        return s.routes.fetch(
                authenticated, "catalogue-relay", false,
                () -> http(authenticated, 16 * 1024 * 1024),
                () -> {
                    try {
                        return Protocol.fetch(
                                authenticated, "file", s.uri, s.air, port);
                    } catch (Exception relayError) {
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException();
                        return directResource(s, target);
                    }
                },
                Catalog::xml);
    }

    static byte[] artwork(Session s, String target) throws Exception {
        String authenticated = s.common(target, true);
        URI u = new URI(authenticated);
        return s.routes.fetch(
                authenticated, "artwork", true,
                () -> http(authenticated, 4 * 1024 * 1024),
                () -> {
                    try (Protocol.Exchange x =
                            new Protocol.Exchange(
                                    authenticated, "file", s.uri, s.air,
                                    u.getPort() < 0 ? 80 : u.getPort(), true)) {
                        return x.download(true);
                    }
                },
                ArtworkStore::validate);
    }

    static Session login(
            String account, String password, String device, String language)
            throws Exception {
        List<String> failures = new ArrayList<>();
        int attempt = 0;
        for (String suffix : Protocol.SUFFIXES) {
            ++attempt;
            Diagnostics.event("bootstrap", "UNKNOWN", 0L, attempt);
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            String stage = "Sign-in / DNS";
            try {
                String uri = Protocol.resolve("uri." + suffix);
                String air = Protocol.resolve("air." + suffix);
                Diagnostics.event(
                        "bootstrap", "SUCCESS", 0L, attempt);
                stage = "Sign-in / channel list";
                return loginAt(account, password, device, language, uri, air, 8888);
            } catch (Exception e) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException();
                String s =
                        e instanceof UnknownHostException
                                ? "DNS_FAILED"
                                : "FAILED";
                Diagnostics.event("bootstrap", s, 0L, attempt);
                failures.add(suffix + " · " + stage + ": " + Protocol.safeReason(e));
            }
        }
        throw Protocol.error(String.join("\n", failures));
    }

    static Session loginAt(
            String account, String password, String device, String language,
            String uri, String air, int port) throws Exception {
        Session temp = new Session(
                account, password, device, language, uri, air,
                new HashMap<>(), new ArrayList<>());
        byte[] bytes;
        try {
            bytes = Protocol.fetch(
                    temp.common("http://" + uri + ":" + port + "/chlist", true),
                    "chlist", uri, air, port);
        } catch (Exception e) {
            throw Protocol.at("Channel-list transfer", e);
        }
        try {
            return parseLogin(bytes, temp);
        } catch (Exception e) {
            throw Protocol.at("Channel-list decoding", e);
        }
    }

    static Session parseLogin(byte[] bytes, Session temp)
            throws Exception {
        Element root = xml(bytes);
        if (root.getTagName().equals("return")) {
            String category =
                    loginRejection(root.getTextContent());
            Map<String, String> returned = fields(root);
            long code = -1L;
            for (String key : Arrays.asList(
                    "code", "error_code", "errno")) {
                String value = returned.getOrDefault(
                        key, "").trim();
                if (value.matches("[0-9]{1,6}")) {
                    code = Long.parseLong(value);
                    break;
                }
            }
            Diagnostics.event(
                    "signin_result", category,
                    23L,
                    code);
            throw Protocol.error(rejectionMessage(category)
                    + (code >= 0
                    ? " (server code " + code + ")."
                    : "."));
        }
        if (!root.getTagName().equals("videolist"))
            throw Protocol.error("The server did not return a channel list.");
        Map<String, String> metadata = fields(root);
        List<Channel> channels = new ArrayList<>();
        for (Element node : descendants(root))
            if (node.getTagName().equals("video")) {
                Map<String, String> f = fields(node);
                for (String k : Arrays.asList("url", "link", "bitrate", "playbackurl", "sort"))
                    if (f.containsKey(k)) f.put(k, Protocol.des(f.get(k), "CHANNEL_DES_KEY"));
                channels.add(
                    new Channel(f.getOrDefault("videoid", ""), f.getOrDefault("videoname", "Channel"), f));
            }
        if (metadata.isEmpty() && channels.isEmpty())
            throw Protocol.error("The subscription returned an empty library.");
        return new Session(
                temp.account,
                temp.password,
                temp.device,
                temp.language,
                temp.uri,
                temp.air,
                metadata,
                channels);
    }

    static String loginRejection(String message) {
        String s = message.toLowerCase(Locale.ROOT);
        if (s.matches(
                "(?s).*(already.{0,30}(login|logged|online)|another.{0,30}"
                        + "(device|session)|one device|simultaneous|"
                        + "其他.{0,15}(登录|登入)|多设备|多設備|已.{0,10}"
                        + "(登录|登入)).*")) {
            return "SESSION_CONFLICT";
        }
        if (s.matches("(?s).*(expir|到期|过期|過期).*"))
            return "SUBSCRIPTION_EXPIRED";
        if (s.matches(
                "(?s).*(\\b(?:disabled|locked)\\b|"
                        + "(?:account|user).{0,10}blocked|禁用|停用|"
                        + "锁定|鎖定).*")) {
            return "ACCOUNT_DISABLED";
        }
        if (s.matches(
                "(?s).*(version|upgrade|update required|版本).*")) {
            return "CLIENT_VERSION";
        }
        if (s.matches(
                "(?s).*(password|credential|密碼|密码|用户名|用戶名|"
                        + "username|user name|invalid.{0,20}(account|user)|"
                        + "account.{0,20}(invalid|not found|not exist)).*")) {
            return "CREDENTIALS_REJECTED";
        }
        if (s.matches(
                "(?s).*(androidid|device|\\bmac\\b|mac地址|"
                        + "设备|設備|设备码|機器).*")) {
            return "DEVICE_REJECTED";
        }
        if (s.matches("(?s).*(\\bip\\b|region|country|地区|地區).*"))
            return "NETWORK_RESTRICTED";
        return "SERVER_DECLINED";
    }

    static String rejectionMessage(String category) {
        switch (category) {
            case "CREDENTIALS_REJECTED":
                return "The server rejected the account or password. Check the characters entered on this TV";
            case "SESSION_CONFLICT":
                return "The server reports another active device or session. Close the other clients and retry";
            case "SUBSCRIPTION_EXPIRED":
                return "The server reports that this subscription has expired";
            case "ACCOUNT_DISABLED":
                return "The server reports that this account is disabled or locked";
            case "CLIENT_VERSION":
                return "The server rejected this client version";
            case "DEVICE_REJECTED":
                return "The server rejected the client device identity";
            case "NETWORK_RESTRICTED":
                return "The server reports a network or region restriction";
            default:
                return "The subscription server declined sign-in for an unrecognized reason. Send an error report";
        }
    }

    static Element xml(byte[] data) throws Exception {
        if (data.length > 16 * 1024 * 1024)
            throw Protocol.error("XML exceeds its size limit.");
        String text = Protocol.UTF8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString();
        boolean bom = text.startsWith("\uFEFF");
        if (bom) text = text.substring(1);
        Diagnostics.xml(text, data.length, bom);
        String upper = text.toUpperCase(Locale.ROOT);
        if (text.indexOf('\u0000') >= 0 || upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY"))
            throw Protocol.error("Catalogue XML cannot contain a DTD or entity declaration.");

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        for (String feature : Arrays.asList(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"))
            try {
                f.setFeature(feature, false);
            } catch (ParserConfigurationException ignored) {
            }

        DocumentBuilder builder = f.newDocumentBuilder();
        builder.setEntityResolver(
                (publicId, systemId) -> {
                    throw new SAXException("External XML entities are disabled.");
                });
        builder.setErrorHandler(
                new DefaultHandler() {
                    @Override
                    public void error(SAXParseException e) throws SAXException {
                        throw e;
                    }

                    @Override
                    public void fatalError(SAXParseException e) throws SAXException {
                        throw e;
                    }
                });
        try {
            return builder.parse(new InputSource(new StringReader(text)))
                    .getDocumentElement();
        } catch (SAXParseException e) {
            Diagnostics.event(
                    "xml_failure",
                    Diagnostics.parserCategory(e.getMessage()),
                    14L,
                    e.getLineNumber(),
                    15L,
                    e.getColumnNumber());
            String start = text.trim();
            String kind =
                    start.startsWith("<?xml")
                            ? "XML declaration"
                            : start.startsWith("<videolist")
                                    ? "channel list"
                                    : start.startsWith("<return")
                                            ? "server return"
                                            : start.startsWith("<")
                                                    ? "XML-like"
                                                    : "non-XML";
            throw Protocol.error(
                    "The server resource was not valid catalogue XML (line "
                            + e.getLineNumber()
                            + ", column "
                            + e.getColumnNumber()
                            + "; "
                            + kind
                            + "; UTF-8 BOM "
                            + (bom ? "present" : "absent")
                            + ").");
        }
    }

    static List<Element> descendants(Element root) {
        List<Element> a = new ArrayList<>();
        a.add(root);
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); ++i) a.add((Element) all.item(i));
        return a;
    }

    static Map<String, String> fields(Element e) {
        Map<String, String> f = new LinkedHashMap<>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); ++i)
            f.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i)
            if (children.item(i) instanceof Element) {
                Element c = (Element) children.item(i);
                f.put(c.getTagName(), c.getTextContent().trim());
            }
        return f;
    }

    static String resolve(String base, String path) {
        try {
            URI u = new URI(base).resolve(path);
            if (Arrays.asList("http", "https").contains(u.getScheme())
                    && u.getHost() != null
                    && u.getUserInfo() == null)
                return u.toString();
        } catch (Exception ignored) {
        }
        return "";
    }

    static Item item(Map<String, String> f, String base) {
        String url =
                resolve(base, f.getOrDefault("playxml", f.getOrDefault("playid", "")));
        if (url.isEmpty()) url = base;
        return new Item(
                f.getOrDefault("filmid", url),
                f.getOrDefault("title", f.getOrDefault("name", "Untitled")),
                resolve(base, f.getOrDefault("pic", "")),
                url,
                f.getOrDefault("remark", ""),
                f.getOrDefault("type", ""),
                f);
    }

    static String pageURL(String url, int page) throws Exception {
        URI u = new URI(url);
        String path = u.getPath();
        path =
                (path.matches(".*/[0-9]+\\.xml")
                                ? path.substring(0, path.lastIndexOf('/') + 1)
                                : path.replaceAll("/+$", "") + "/")
                        + page
                        + ".xml";
        return new URI(u.getScheme(), u.getAuthority(), path, u.getQuery(), null)
                .toString();
    }

    static String rootURL(Session s) throws Exception {
        String raw =
                Protocol.address(s.metadata.getOrDefault("vodroot_addr", ""));
        return raw.replaceAll(
                "root_(cn|en|bg)\\.xml", "root_" + (s.language.equals("tw") ? "bg" : s.language) + ".xml");
    }

    static Page page(Session s, String url) throws Exception {
        return parsePage(resource(s, url, false), url);
    }

    static Page parsePage(byte[] data, String base)
            throws Exception {
        Element root = xml(data);
        List<Category> categories = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        for (Element e : descendants(root)) {
            Map<String, String> f = fields(e);
            String link = f.get("link");
            if (link == null && e.getTagName().equals("file") && !f.containsKey("img"))
                link = f.get("url");
            if (link != null && !f.containsKey("playxml") && !f.containsKey("filmid")) {
                String u = resolve(base, link);
                if (!u.isEmpty())
                    categories.add(new Category(
                        f.getOrDefault("name", f.getOrDefault("title", "Collection")), u));
            }
            if (e.getTagName().equals("file") && f.containsKey("img") && f.containsKey("url")) try {
                    String path = Protocol.des(f.get("url"), "CATALOG_DES_KEY");
                    String picture = Protocol.des(f.get("img"), "CATALOG_DES_KEY");
                    f.put("title", Protocol.maybeDES(f.getOrDefault("name", ""), "CATALOG_DES_KEY"));
                    f.put("playxml", "/vod/xml2/" + path);
                    f.put("pic", "/vod/pic/" + picture);
                } catch (Exception ignored) {
                    continue;
                }
            if (f.containsKey("title") && (f.containsKey("playxml") || f.containsKey("playid")))
                items.add(item(f, base));
        }
        Map<String, String> f = fields(root);
        int page = 1, total = 1;
        try {
            String p = new URI(base).getPath();
            page = Integer.parseInt(p.substring(p.lastIndexOf('/') + 1).replace(".xml", ""));
        } catch (Exception ignored) {
        }
        try {
            total = Integer.parseInt(f.getOrDefault("total", f.getOrDefault("page", "1")));
        } catch (Exception ignored) {
        }
        return new Page(categories, items, Math.max(1, page), Math.max(1, total));
    }

    static Detail detail(Session s, Item selected) throws Exception {
        return parseDetail(resource(s, selected.url(), false), selected);
    }

    static Detail parseDetail(byte[] data, Item selected)
            throws Exception {
        Element root = xml(data);
        Element film = null;
        List<Episode> episodes = new ArrayList<>();
        for (Element e : descendants(root)) {
            Map<String, String> f = fields(e);
            if (e.getTagName().equals("film")) film = e;
            if (e.getTagName().equals("file") && f.containsKey("links")) film = e;
            if (e.getTagName().equals("link") && f.containsKey("filmid")) {
                for (String k : Arrays.asList("filmid", "server1", "server2", "server3"))
                    if (f.containsKey(k)) f.put(k, Protocol.maybeDES(f.get(k), "CATALOG_DES_KEY"));
                f.put("playname", f.getOrDefault("filmname", "Episode"));
                f.put("playtag", "classic");
            }
            if (f.containsKey("playname") || f.containsKey("playtag") || f.containsKey("udp"))
                episodes.add(new Episode(
                    f.getOrDefault("playname", f.getOrDefault("name", "Episode")), f));
        }
        if (film == null) throw Protocol.error("This title did not provide playable details.");
        Map<String, String> f = fields(film);
        return new Detail(
            selected, f.getOrDefault("content", f.getOrDefault("description", "")), episodes);
    }

    static List<Item> search(Session s, String keywords)
            throws Exception {
        String target =
                query(
                        s.common(Protocol.address(s.metadata.getOrDefault("vodsearch_addr", "")), true),
                        map(
                                "keywords",keywords,
                                "im",s.language.equals("en") ? "english" : "pinyin"));
        URI u = new URI(target);
        JSONObject root = Protocol.object(Protocol.fetch(target, "search", s.uri, s.air, u.getPort()));
        boolean classic = root.has("items");
        JSONArray rows = root.optJSONArray(
            !classic ? "filmlist" : "items");
        List<Item> result = new ArrayList<>();
        if (rows == null) return result;
        for (int i = 0; i < rows.length(); ++i) {
            JSONObject row = rows.getJSONObject(i);
            Map<String, String> f = new LinkedHashMap<>();
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                f.put(k, row.optString(k, ""));
            }
            if (classic) {
                String prefix =
                        f.getOrDefault("category", "")
                                + "/"
                                + f.getOrDefault("folder", "")
                                + "/";
                f.put("title", f.getOrDefault("name", ""));
                f.put("playxml", "/vod/xml2/" + prefix
                    + f.getOrDefault("url", ""));
                f.put("pic", "/vod/pic/" + prefix
                    + f.getOrDefault("img", ""));
                f.put("type", f.getOrDefault("v_type", ""));
            }
            f.put("search", "1");
            if (f.containsKey("title")
                    && f.containsKey("playxml")) result.add(item(f, rootURL(s)));
        }
        return result;
    }

    static List<Programme> timetable(Session s, Channel channel)
            throws Exception {
        String raw = channel.fields().getOrDefault("playbackurl", "");
        if (raw.isEmpty()) throw Protocol.error("This channel does not provide replay.");
        URI ch = new URI(raw);
        String target =
                Protocol.address(s.metadata.getOrDefault("playback_addr", ""))
                        + ch.getRawPath()
                        + (ch.getRawQuery() == null ? "" : "?" + ch.getRawQuery());
        Element root = xml(directResource(s, target, "schedule", true));
        List<Programme> rows = new ArrayList<>();
        for (Element day : descendants(root))
            if (day.getTagName().equals("item")) {
                String date = day.getAttribute("name");
                for (Element e : descendants(day))
                    if (e.getTagName().equals("prgItem")) {
                        Map<String, String> f = fields(e);
                        String time = f.getOrDefault("time", "");
                        try {
                            long t =
                                    LocalDateTime.parse(date + "T" + time)
                                            .toEpochSecond(ZoneOffset.ofHours(8));
                            rows.add(new Programme(
                                date, time, f.getOrDefault("name", "Programme"), t, t + 3_600));
                        } catch (Exception ignored) {
                        }
                    }
            }
        rows.sort(Comparator.comparingLong(Programme::start));
        // Each programme ends where the next one starts; the last one ends at midnight.
        List<Programme> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); ++i) {
            Programme p = rows.get(i);
            long end =
                    i + 1 < rows.size()
                            ? rows.get(i + 1).start()
                            : LocalDate.parse(p.day())
                                    .plusDays(1)
                                    .atStartOfDay()
                                    .toEpochSecond(ZoneOffset.ofHours(8));
            out.add(new Programme(p.day(), p.time(), p.title(), p.start(), end));
        }
        return out;
    }

    static final class AuthorizationRequired extends IOException {
        AuthorizationRequired() {
            super("Subscription authorization needs to be renewed.");
        }
    }

    static final class Session {
        private static final ExecutorService preparationWork =
                Executors.newFixedThreadPool(2);
        final String account, password, device, language, uri, air;
        final Map<String, String> metadata;
        final List<Channel> channels;
        final ResourceRoutes routes = new ResourceRoutes();
        private final Object preparationLock = new Object();
        private volatile Future<?> preparation;
        private Long nonce;
        private volatile boolean authorizationBlocked;
        private JSONObject arguments;
        private long argsTime;
        private JSONObject providers;
        private long chartTime;
        volatile boolean closed;
        Session(
                String account,
                String password,
                String device,
                String language,
                String uri,
                String air,
                Map<String, String> metadata,
                List<Channel> channels) {
            this.account = account;
            this.password = password;
            this.device = device;
            this.language = language;
            this.uri = uri;
            this.air = air;
            this.metadata = metadata;
            this.channels = channels;
        }

        void prepare() {
            synchronized (preparationLock) {
                if (closed
                        || preparation != null
                                && !preparation.isDone()) return;
                preparation =
                        preparationWork.submit(
                                () -> {
                                    try {
                                        chart();
                                        if (!Thread.currentThread().isInterrupted()
                                                && !closed) arguments();
                                    } catch (Exception ignored) {
                                    }
                                });
            }
        }

        void close() {
            closed = true;
            Future<?> task = preparation;
            if (task != null) task.cancel(true);
        }

        void checkOpen() throws InterruptedIOException {
            if (closed || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
        }

        String common(String url, boolean full) throws Exception {
            Map<String, String> q = new LinkedHashMap<>();
            q.put("name", account);
            if (full) q.put("pass", password);
            q.put("androidid", device);
            q.put("lang", language.equals("tw") ? "bg" : language);
            q.put("ver", "404");
            return query(url, q);
        }

        synchronized long authorize(String mode, boolean force)
                throws Exception {
            checkOpen();
            if (authorizationBlocked && !force)
                throw new AuthorizationRequired();
            if (nonce != null && !force) return nonce;
            String target =
                    common(
                            Protocol.address(metadata.getOrDefault("auth_addr", "")), true);
            URI url = new URI(target);
            try (Protocol.Exchange x =
                    new Protocol.Exchange(
                            target,
                            "auth",
                            uri,
                            air,
                            url.getPort() < 0 ? 8881 : url.getPort(),
                            false)) {
                nonce = x.authorize();
                authorizationBlocked = false;
                return nonce;
            }
        }

        void requireAuthorizationConsent() {
            authorizationBlocked = true;
        }

        synchronized JSONObject chart() throws Exception {
            checkOpen();
            if (providers == null
                    || System.nanoTime() - chartTime > 600L * 1_000_000_000L) {
                JSONObject value = chartResource("chart");
                value.getJSONArray("chart_list");
                checkOpen();
                providers = value;
                chartTime = System.nanoTime();
            }
            return providers;
        }

        synchronized JSONObject arguments() throws Exception {
            checkOpen();
            if (arguments == null
                    || System.nanoTime() - argsTime > 600L * 1_000_000_000L) {
                JSONObject value = chartResource("arg");
                value.getJSONArray("arg_list");
                checkOpen();
                arguments = value;
                argsTime = System.nanoTime();
            }
            return arguments;
        }

        private JSONObject chartResource(String type) throws Exception {
            URI master =
                    new URI(
                            Protocol.address(metadata.getOrDefault("master", "")));
            String target =
                    query(
                            new URI("http", null, master.getHost(), master.getPort(),
                                    "/chart", null, null).toString(),
                            map(
                                    "name", account,
                                    "product", "gotv",
                                    "charttype", type,
                                    "keyid", "key1",
                                    "ver", "20231212",
                                    "cm", "gz"));
            return Protocol.object(
                    Protocol.fetch(
                            target, "chart", uri, air, master.getPort()));
        }
    }

    record Channel(String id, String title, Map<String, String> fields) {
        String routing() {
            return fields.getOrDefault("ChannelID", id);
        }
    }

    record Page(
            List<Category> categories, List<Item> items, int number, int total) {}

    record Category(String title, String url) {}

    record Item(
            String id,
            String title,
            String poster,
            String url,
            String remark,
            String kind,
            Map<String, String> fields) {}

    record Detail(Item item, String description, List<Episode> episodes) {}

    record Episode(String title, Map<String, String> fields) {
        double duration() {
            try {
                return Double.parseDouble(fields.getOrDefault("duration", "0")) / 1_000;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    record Programme(String day, String time, String title, long start, long end) {
        double duration() {
            return Math.max(0, end - start);
        }
    }
}
