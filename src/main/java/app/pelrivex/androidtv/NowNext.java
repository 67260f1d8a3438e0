/*
 * Reads a programme XML feed into a map from channel key to title. It then finds a channel's title
 * by trying several of its keys in turn.
 */
package app.pelrivex.androidtv;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class NowNext {
    static Map<String, String> parse(byte[] value) throws Exception {
        if (value.length > 4 * 1024 * 1024) throw Protocol.error("Programme feed exceeds its limit.");
        Element root = Catalog.xml(value); Map<String, String> out = new HashMap<>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) if (children.item(i) instanceof Element child && child.getTagName().equals("channel")) {
            String id = child.getAttribute("id"), title = Catalog.fields(child).getOrDefault("title1", "");
            // The size check runs before insertion. Oversized ids or titles reject the whole feed,
            // not just the one entry.
            if (id.length() > 256 || title.length() > 8192 || out.size() > 10_000) throw Protocol.error("Invalid programme feed.");
            // When an id repeats, the first channel's title is kept.
            if (!id.isEmpty() && !title.isEmpty()) out.putIfAbsent(id, title);
        }
        if (out.isEmpty()) throw Protocol.error("Programme feed is empty.");
        return out;
    }

    static String title(Map<String, String> values, Catalog.Channel channel) {
        // Keys are tried in the order link, videoid, then channel id. A missing field gives a null
        // key, which finds nothing in a map built by parse.
        for (String key : Arrays.asList(channel.fields().get("link"), channel.fields().get("videoid"), channel.id())) { String title = values.get(key); if (title != null) return title; }
        return "";
    }
}
