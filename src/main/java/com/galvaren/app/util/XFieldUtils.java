package com.galvaren.app.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a post's extra fields. The server sends them as "key|value||key|value", while posts made
 * in AddPostActivity carry a JSON object string such as {"iframe_url":"https://…"}.
 */
public final class XFieldUtils {
    private XFieldUtils() {}

    /**
     * Never null; null or blank input, or unreadable JSON, gives an empty map. Only primitive JSON
     * values are kept, as strings.
     */
    public static Map<String, String> parse(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        String s = raw.trim();
        if (s.isEmpty()) return out;
        if (s.startsWith("{")) {
            try {
                JsonElement root = JsonParser.parseString(s);
                if (!root.isJsonObject()) return out;
                JsonObject o = root.getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    if (v != null && v.isJsonPrimitive()) out.put(e.getKey(), v.getAsString());
                }
            } catch (Throwable ignored) {
                // Broken JSON counts as no fields.
            }
            return out;
        }
        // Each "||"-separated pair splits at its first "|", so a value keeps any further bars.
        for (String pair : s.split("\\|\\|")) {
            int bar = pair.indexOf('|');
            if (bar <= 0) continue;
            String key = pair.substring(0, bar).trim();
            if (key.isEmpty()) continue;
            out.put(key, pair.substring(bar + 1));
        }
        return out;
    }

    /**
     * The trimmed value, or "" when the map is null or the key is missing or blank.
     */
    public static String get(Map<String, String> parsed, String key) {
        if (parsed == null || key == null) return "";
        String v = parsed.get(key);
        return v == null ? "" : v.trim();
    }
}
