/*
 * Keeps process-wide app state and per-device settings, and stores a per-account library in
 * SharedPreferences as JSON strings: saved titles, viewing progress, recent and favorite channels,
 * and channel watch time. Every library call goes through scope(), which reads the static demo and
 * session fields, so those must be set before library data is read or written. Titles are keyed by
 * key(), and channels by their id. List methods sort by the stored "watched" millisecond
 * timestamp. A remembered password is encrypted with an AES-GCM key held in the Android Keystore.
 */
package app.pelrivex.androidtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.net.URI;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

final class AppState {
    /**
     * Shared across activities and threads; volatile makes each write visible to other threads but
     * does not make read-modify-write sequences atomic.
     */
    static volatile boolean demo = false;
    static volatile String fixture = null;
    static volatile Catalog.Session session = null;
    static volatile MediaStream.Route route = null;
    static volatile PlayerActivity activePlayer = null;

    /**
     * The default comes from the system locale: zh with country TW or HK gives "tw", any other zh
     * gives "cn", and everything else gives "en". A stored "language" setting overrides this, so
     * zh-HK without a setting yields "tw".
     */
    static String language(Context context) {
        String list = Locale.getDefault().getLanguage().equals("zh")
            ? Arrays.asList("TW", "HK").contains(Locale.getDefault().getCountry()) ? "tw" : "cn" : "en";
        return prefs(context).getString("language", list);
    }
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("pelrivex.settings", Context.MODE_PRIVATE); }
    /**
     * Only "en" picks the English string; "tw" and "cn" both get the same Chinese text.
     */
    static String text(Context context, String english, String chinese) { return language(context).equals("en") ? english : chinese; }

    /**
     * "androidtv" is nine characters, so substring(9) keeps the 32 hex digits and the result is
     * "tv" plus those digits. Null and any other form pass through unchanged.
     */
    static String normalizeDevice(String id) {
        return id != null && id.matches("androidtv[0-9a-f]{32}") ? "tv" + id.substring(9) : id;
    }

    /**
     * A legacy id is rewritten once in normalized form, and a missing id is generated and
     * persisted. The write happens only when the value changed, so later calls return the same id
     * without writing.
     */
    static String device(Context context) {
        SharedPreferences preferences = prefs(context);
        String saved = preferences.getString("device", null);
        String id = normalizeDevice(saved);
        if (id == null) id = "tv" + Protocol.id();
        if (!id.equals(saved)) preferences.edit().putString("device", id).apply();
        return id;
    }

    /**
     * Demo mode or no session maps to the shared "demo" scope. Otherwise the result is the
     * 64-character lowercase hex SHA-256 of the account; value & 255 gives 0..255 so each byte
     * yields exactly two digits.
     */
    static String scope() {
        if (demo || session == null) return "demo";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Protocol.bytes(session.account));
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
            return builder.toString();
        } catch (Exception reason) { throw new IllegalStateException(reason); }
    }

    /**
     * The file name depends on the current scope, so changing the session switches which library
     * file is read.
     */
    static SharedPreferences library(Context context) {
        return context.getSharedPreferences("pelrivex.library." + scope(), Context.MODE_PRIVATE);
    }

    /**
     * A missing key parses "{}", and a corrupt stored value also yields an empty object. Callers
     * never get null, and their next write replaces the unreadable value.
     */
    static JSONObject data(Context context, String key) {
        try { return new JSONObject(library(context).getString(key, "{}")); }
        catch (Exception reason) { return new JSONObject(); }
    }

    // Strips credential-like query parameters and the fragment before an address is stored.
    static String clean(String address) {
        try {
            URI uri = new URI(address);
            List<String> parts = new ArrayList<>();
            if (uri.getRawQuery() != null) for (String part : uri.getRawQuery().split("&")) {
                // The name is lowercased before comparison, so "Token=x" is also dropped. A part
                // without "=" is matched on its whole text.
                String name = part.split("=", 2)[0].toLowerCase(Locale.ROOT);
                if (!Arrays.asList("name", "pass", "password", "androidid", "token", "auth", "account", "signature", "key", "api_key", "session", "deviceid").contains(name)) parts.add(part);
            }
            // User info is also dropped because null is passed for it; if parsing fails the result
            // is an empty string. The kept query is already encoded, so it is appended as it is.
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null) + (parts.isEmpty() ? "" : "?" + String.join("&", parts));
        } catch (Exception reason) { return ""; }
    }

    // When the id cannot be parsed as an address, clean returns an empty string and the raw id
    // is kept, so non-URL ids still work as keys. Saved and progress rows are keyed by it, so a
    // restored title finds its own row.
    static String key(Catalog.Item item) { return clean(item.id()).isEmpty() ? item.id() : clean(item.id()); }

    /**
     * The extra map of the item is not stored, and poster and url are cleaned like the id.
     */
    static JSONObject snapshot(Catalog.Item item) throws Exception {
        return new JSONObject().put("id", key(item)).put("title", item.title())
            .put("poster", clean(item.poster())).put("url", clean(item.url())).put("remark", item.remark()).put("kind", item.kind());
    }

    /**
     * Missing fields come back as "" through optString, and the map is always a new empty one.
     */
    static Catalog.Item restore(JSONObject data) { return new Catalog.Item(data.optString("id"), data.optString("title"), data.optString("poster"), data.optString("url"), data.optString("remark"), data.optString("kind"), new HashMap<>()); }
    static boolean saved(Context context, Catalog.Item item) { return data(context, "saved").has(key(item)); }

    static void toggle(Context context, Catalog.Item item) {
        // The whole "saved" object is read, the key's presence is flipped, and the full string is
        // written back. apply updates memory at once and writes to disk later; any exception
        // leaves the stored value as it was.
        try { JSONObject saved = data(context, "saved"); if (saved.has(key(item))) saved.remove(key(item)); else saved.put(key(item), snapshot(item)); library(context).edit().putString("saved", saved.toString()).apply(); }
        catch (Exception ignored) {}
    }

    /**
     * With progress true, the "progress" rows are read and completed ones skipped; otherwise the
     * "saved" rows. Saved rows carry no "watched" field, so they all compare as 0 and keep their
     * iteration order.
     */
    static List<Catalog.Item> titles(Context context, boolean progress) {
        JSONObject data = data(context, progress ? "progress" : "saved"); List<JSONObject> rows = new ArrayList<>(); Iterator<String> ids = data.keys();
        while (ids.hasNext()) { JSONObject row = data.optJSONObject(ids.next()); if (row != null && (!progress || !row.optBoolean("completed", false))) rows.add(row); }
        rows.sort((left, right) -> Long.compare(right.optLong("watched", 0), left.optLong("watched", 0)));
        List<Catalog.Item> result = new ArrayList<>(); for (JSONObject row : rows) result.add(restore(row)); return result;
    }

    /**
     * Demo mode and a null route record nothing. A detail route replaces its row with a fresh
     * snapshot plus episode, position, completed and watched.
     */
    static void progress(Context context, MediaStream.Route route, double seconds, boolean complete) {
        if (demo || route == null) return;
        try {
            if (route.detail() != null) {
                JSONObject values = data(context, "progress"); JSONObject row = snapshot(route.detail().item());
                values.put(key(route.detail().item()), row.put("episode", route.episode()).put("position", seconds).put("completed", complete).put("watched", System.currentTimeMillis()));
                library(context).edit().putString("progress", values.toString()).apply();
            } else if (route.channel() != null) {
                // A channel row is updated in place, so day, time and position from an earlier
                // programme survive when the current route has no programme.
                String key = route.live() ? "liveRecent" : "replayRecent"; JSONObject values = data(context, key);
                JSONObject row = values.optJSONObject(route.channel().id()); if (row == null) row = new JSONObject(); row.put("watched", System.currentTimeMillis());
                if (route.programme() != null) row.put("day", route.programme().day()).put("time", route.programme().time()).put("position", seconds);
                values.put(route.channel().id(), row); library(context).edit().putString(key, values.toString()).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The stored episode is clamped into range: 7 with five episodes gives 4, and any value with
     * zero episodes gives 0. A completed record restarts at position 0 but keeps its episode.
     */
    static MediaStream.Route resume(Context context, Catalog.Detail detail) {
        JSONObject record = data(context, "progress").optJSONObject(key(detail.item()));
        int episode = record == null ? 0 : Math.max(0, Math.min(detail.episodes().size() - 1, record.optInt("episode", 0)));
        double position = record == null || record.optBoolean("completed", false) ? 0 : record.optDouble("position", 0);
        return new MediaStream.Route("movie", detail, episode, null, null, position);
    }

    static boolean favorite(Context context, Catalog.Channel channel) { return data(context, "channelFavorites").optBoolean(channel.id(), false); }

    static void favoriteToggle(Context context, Catalog.Channel channel) {
        // Toggling stores false instead of removing the key. The row stays present, and favorite
        // reads the boolean, which defaults to false.
        try { JSONObject favorites = data(context, "channelFavorites"); favorites.put(channel.id(), !favorites.optBoolean(channel.id())); library(context).edit().putString("channelFavorites", favorites.toString()).apply(); } catch (Exception ignored) {}
    }

    // Accumulates viewing time per channel; only short increments are counted.
    static void watched(Context context, Catalog.Channel channel, double seconds) {
        // Each call must add more than 0 and at most 2 seconds: 1.5 is added, while 3 or 0 is
        // ignored.
        if (demo || seconds <= 0 || seconds > 2) return;
        try { JSONObject values = data(context, "channelTimes"); values.put(channel.id(), values.optDouble(channel.id(), 0) + seconds); library(context).edit().putString("channelTimes", values.toString()).apply(); } catch (Exception ignored) {}
    }

    /**
     * Playback ranking reads the live or replay recents, orders them by newest "watched" and keeps
     * 12. Otherwise accumulated seconds in "channelTimes" decide the order and 5 are kept. Only
     * channels from the given list that have a row are included, and a copy is returned instead of
     * a subList view.
     */
    static List<Catalog.Channel> ranked(Context context, List<Catalog.Channel> channels, boolean playback, boolean replay) {
        JSONObject values = data(context, playback ? (replay ? "replayRecent" : "liveRecent") : "channelTimes"); List<Catalog.Channel> result = new ArrayList<>();
        for (Catalog.Channel channel : channels) if (values.has(channel.id())) result.add(channel);
        result.sort((left, right) -> playback ? Long.compare(values.optJSONObject(right.id()).optLong("watched"), values.optJSONObject(left.id()).optLong("watched")) : Double.compare(values.optDouble(right.id()), values.optDouble(left.id())));
        return new ArrayList<>(result.subList(0, Math.min(result.size(), playback ? 12 : 5)));
    }

    static List<Catalog.Channel> recentChannels(Context context, List<Catalog.Channel> channels) {
        return recentChannels(channels, data(context, "liveRecent"), data(context, "replayRecent"));
    }

    /**
     * The same id in both maps keeps the later timestamp: live 100 and replay 200 give 200. The
     * shown set stops a channel listed twice in the input from appearing twice, and the newest
     * five are returned.
     */
    static List<Catalog.Channel> recentChannels(List<Catalog.Channel> channels, JSONObject live, JSONObject replay) {
        Map<String, Long> recent = new HashMap<>();
        for (JSONObject values : Arrays.asList(live, replay)) {
            Iterator<String> ids = values.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject row = values.optJSONObject(id);
                if (row != null) recent.merge(id, row.optLong("watched", 0), Math::max);
            }
        }
        List<Catalog.Channel> recents = new ArrayList<>();
        Set<String> shown = new HashSet<>();
        for (Catalog.Channel channel : channels) if (recent.containsKey(channel.id()) && shown.add(channel.id())) recents.add(channel);
        recents.sort((left, right) -> Long.compare(recent.get(right.id()), recent.get(left.id())));
        return new ArrayList<>(recents.subList(0, Math.min(5, recents.size())));
    }

    /**
     * The same alias serves encryption and decryption. The key is generated only on first use,
     * then reused from the keystore, and is restricted to GCM with no padding.
     */
    static SecretKey passwordKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); String alias = "pelrivex.androidtv.password";
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
        return generator.generateKey();
    }

    /**
     * The cipher is initialised without an IV, so a fresh one is created for each save. The stored
     * form is base64(iv):base64(ciphertext with tag). Only one account is remembered; saving
     * replaces the previous one.
     */
    static void savePassword(Context context, String account, String password) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, passwordKey());
        String value = Base64.getEncoder().encodeToString(cipher.getIV()) + ":" + Base64.getEncoder().encodeToString(cipher.doFinal(Protocol.bytes(password)));
        prefs(context).edit().putString("savedAccount", account).putString("savedPassword", value).apply();
    }

    /**
     * An empty string means another account or a malformed value. Base64 never contains ':', so a
     * valid value splits into exactly two parts. A 128-bit tag is expected, and altered data makes
     * doFinal throw to the caller.
     */
    static String loadPassword(Context context, String account) throws Exception {
        if (!account.equals(prefs(context).getString("savedAccount", ""))) return "";
        String[] value = prefs(context).getString("savedPassword", "").split(":"); if (value.length != 2) return "";
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, passwordKey(), new javax.crypto.spec.GCMParameterSpec(128, Base64.getDecoder().decode(value[0])));
        return Protocol.text(cipher.doFinal(Base64.getDecoder().decode(value[1])));
    }

    /**
     * Only the stored values are removed; the keystore key remains and is reused by the next save.
     */
    static void clearPassword(Context context) { prefs(context).edit().remove("savedAccount").remove("savedPassword").apply(); }
}
