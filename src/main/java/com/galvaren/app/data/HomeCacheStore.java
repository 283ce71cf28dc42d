/*
 * Caches the home page sections as one JSON array string in SharedPreferences, with the time it
 * was saved. save turns each section's fields into a JSON object. load rebuilds HomeSection
 * objects from that array and skips entries without a key. savedAt returns the stored time so
 * callers can judge how fresh the cache is. Failures give null or 0 instead of throwing.
 */
package com.galvaren.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.main.HomeSection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Локальный кэш секций главной страницы.
 */
public final class HomeCacheStore {
    /**
     * Only static methods; not meant to be instantiated.
     */
    private HomeCacheStore() {}

    private static final String PREFS = "home_cache_v3";
    private static final String KEY_JSON = "sections_json";
    private static final String KEY_TS = "sections_ts";

    private static final Gson GSON = new Gson();

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context c, List<HomeSection> sections) {
        // A null or empty list leaves the earlier cache and its timestamp untouched.
        if (sections == null || sections.isEmpty()) return;
        try {
            JsonArray arr = new JsonArray();
            for (HomeSection s : sections) {
                JsonObject o = new JsonObject();
                o.addProperty("key", s.key);
                o.addProperty("title", s.title);
                o.addProperty("sort", s.sort);
                o.addProperty("loading", s.loading);
                // Filter and posts go through Gson reflection, so their field names become the
                // stored keys; renaming those fields stops old caches from reading back.
                o.add("filter", GSON.toJsonTree(s.filter));
                o.add("posts", GSON.toJsonTree(s.posts));
                arr.add(o);
            }
            // The JSON and timestamp are written in one apply(), so they stay matched.
            sp(c).edit().putString(KEY_JSON, arr.toString())
                    .putLong(KEY_TS, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    public static List<HomeSection> load(Context c) {
        try {
            String raw = sp(c).getString(KEY_JSON, null);
            if (raw == null || raw.trim().isEmpty()) return null;
            JsonElement root = new JsonParser().parse(raw);
            // Any root other than an array, such as a single object, counts as no cache.
            if (!root.isJsonArray()) return null;
            List<HomeSection> out = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                String key = optString(o, "key");
                String title = optString(o, "title");
                String sort = optString(o, "sort");
                // A missing "loading" reads as false; a value that is not a boolean throws and the
                // outer catch returns null for the whole load.
                boolean loading = o.has("loading") && o.get("loading").getAsBoolean();

                NewsRepository.PostFilter filter = GSON.fromJson(o.get("filter"), NewsRepository.PostFilter.class);
                Type postsT = new TypeToken<List<PostDto>>() {}.getType();
                List<PostDto> posts = GSON.fromJson(o.get("posts"), postsT);

                // The key check comes after filter and posts are parsed, so a keyless entry is
                // fully parsed and then dropped.
                if (key == null || key.trim().isEmpty()) continue;
                // A missing title becomes "" and a missing sort becomes "date".
                HomeSection hs = new HomeSection(key, title == null ? "" : title, sort == null ? "date" : sort, filter, posts, loading);
                out.add(hs);
            }
            // An empty result is reported as null, the same as no cache at all.
            return out.isEmpty() ? null : out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static long savedAt(Context c) {
        try {
            // 0 means nothing has been saved yet.
            return sp(c).getLong(KEY_TS, 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static String optString(JsonObject o, String k) {
        try {
            // Absent keys and JSON null both give null; non-primitive values throw inside
            // getAsString and also give null.
            if (!o.has(k) || o.get(k).isJsonNull()) return null;
            return o.get(k).getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
