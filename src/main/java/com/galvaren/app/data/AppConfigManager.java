/*
 * Keeps one JSON config from the server both in a private SharedPreferences file and in memory,
 * and reads app settings out of it with lenient lookups. The constructor loads the stored JSON
 * into `current` and posts it to LiveData. save() writes the JSON with a fetch time, replaces
 * `current`, and posts only when the content differs. Each getter copies `current` to a local
 * once, tries a fixed list of top-level keys or dot paths in order, and takes the first match. The
 * private helpers walk nested objects and turn any type mismatch or parse error into null, so a
 * missing or malformed config gives the fallback instead of an exception.
 */
package com.galvaren.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Хранит и нормализует конфиг приложения, полученный с сервера.
 * Сохраняет JSON в SharedPreferences и публикует в LiveData.
 */
public final class AppConfigManager {
    /** TTL кэша конфигурации. */
    private static final long DEFAULT_CACHE_TTL_MS = 6L * 60L * 60L * 1000L; // 6 часов

    /**
     * Own preferences file, separate from the session and settings files, so clearing those leaves
     * the config in place.
     */
    private static final String PREFS = "demo_news_remote_config";
    private static final String KEY_JSON = "json";
    private static final String KEY_FETCHED_AT = "fetched_at";
    /**
     * Stored in the config file but written only by setLastSubscribedTopic, not by save().
     */
    private static final String KEY_LAST_TOPIC = "fcm_last_topic";

    /**
     * Created on the first get() and reused after that.
     */
    private static AppConfigManager instance;

    private final SharedPreferences sp;
    private final Gson gson = new Gson();
    private final MutableLiveData<JsonObject> configLive = new MutableLiveData<>();
    /** The last stored config, set at once by the constructor and save() (any thread). */
    private volatile JsonObject current;

    public static AppConfigManager get(Context ctx) {
        // Only the application context is kept, so the instance does not hold on to the caller's
        // activity.
        if (instance == null) instance = new AppConfigManager(ctx.getApplicationContext());
        return instance;
    }

    private AppConfigManager(Context appCtx) {
        sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // эмитим кэш при старте, чтобы UI мог сразу использоваться
        try {
            // A missing or blank stored string leaves `current` null and posts nothing.
            String raw = sp.getString(KEY_JSON, null);
            if (raw != null && !raw.trim().isEmpty()) {
                // Anything that throws here, such as corrupt stored text, is swallowed and the
                // manager starts with no config.
                JsonObject o = gson.fromJson(raw, JsonObject.class);
                // The getters read current at once; observers get the value later on the main
                // thread through postValue. Every getter below must handle a null object.
                current = o;
                // Gson returns null for the literal text null, so the post is guarded.
                if (o != null) configLive.postValue(o);
            }
        } catch (Throwable ignored) {
        }
    }

    public LiveData<JsonObject> live() {
        return configLive;
    }

    public void save(JsonObject json) {
        try {
            // apply() writes in the background; the fetch time is written with the JSON, so
            // isCacheStale restarts its six-hour window from this save.
            sp.edit()
                    .putString(KEY_JSON, gson.toJson(json))
                    .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                    .apply();
            // The getters see the new config at once. Observers are told only of a change, so
            // saving the config they already hold starts nothing again.
            boolean changed = current == null || !current.equals(json);
            // Assigned only after `changed` is computed, because that comparison needs the old
            // value.
            current = json;
            if (changed) configLive.postValue(json);
        } catch (Throwable ignored) {
        }
    }

    public boolean isCacheStale() {
        long at = sp.getLong(KEY_FETCHED_AT, 0L);
        // A time of 0 means nothing was ever saved, so a first run always counts as stale.
        if (at <= 0L) return true;
        // Strictly greater than: a save made exactly 6 h ago is still fresh, while one made 7 h
        // ago (25,200,000 ms > 21,600,000 ms) is stale.
        return (System.currentTimeMillis() - at) > DEFAULT_CACHE_TTL_MS;
    }

    // -------------------------- Нормализация основных полей --------------------------

    public String appName(String fallback) {
        JsonObject o = current;
        // Keys are tried in order. For {"app":{"name":"X"}} both flat keys miss and the result is
        // "X". A blank value gives the fallback, but a non-blank one is returned untrimmed.
        String v = getString(o, "app_name");
        if (v == null) v = getString(o, "name");
        if (v == null) v = getStringPath(o, "app.name");
        if (v == null) v = getStringPath(o, "application.name");
        return (v == null || v.trim().isEmpty()) ? fallback : v;
    }

    public String aboutText() {
        JsonObject o = current;
        // Unlike appName, there is no fallback and no blank check: null when no key matches, and
        // an empty string is returned as it is.
        String v = getString(o, "about_text");
        if (v == null) v = getString(o, "about");
        if (v == null) v = getString(o, "description");
        if (v == null) v = getStringPath(o, "app.about");
        if (v == null) v = getStringPath(o, "app.description");
        return v;
    }

    public String apiBaseUrl(String fallback) {
        JsonObject o = current;
        String v = getString(o, "api_base_url");
        if (v == null) v = getString(o, "base_url");
        if (v == null) v = getStringPath(o, "api.base_url");
        if (v == null) v = getStringPath(o, "app.api_base_url");
        if (v == null || v.trim().isEmpty()) return fallback;
        return v.trim();
    }

    /** FCM: включена ли подписка с устройства. */
    public boolean fcmEnabled(boolean fallback) {
        JsonObject o = current;
        // Only the nested path is checked; a non-object "fcm" or a non-primitive value gives the
        // fallback.
        Boolean b = getBooleanPath(o, "fcm.enabled");
        return b != null ? b : fallback;
    }

    /** FCM: тема, на которую подписываемся. */
    public String fcmTopic() {
        JsonObject o = current;
        // The nested "fcm.topic" wins over the flat "fcm_topic". Both are trimmed, and blank
        // becomes null.
        String v = getStringPath(o, "fcm.topic");
        if (v == null) v = getString(o, "fcm_topic");
        if (v == null) return null;
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    /** FCM: префикс заголовка push (опционально). */
    public String fcmTitlePrefix() {
        JsonObject o = current;
        // The nested key wins over the flat "title_prefix".
        String v = getStringPath(o, "fcm.title_prefix");
        if (v == null) v = getString(o, "title_prefix");
        // Kept as given: the trailing space of "Name: " separates it from the title.
        return (v == null || v.trim().isEmpty()) ? null : v;
    }

    /** Последняя тема, на которую подписались в FCM. */
    public void setLastSubscribedTopic(String topic) {
        try {
            // Passing null to putString removes the key, so a null topic makes lastSubscribedTopic
            // return null.
            sp.edit().putString(KEY_LAST_TOPIC, topic).apply();
        } catch (Throwable ignored) {
        }
    }

    public String lastSubscribedTopic() {
        try {
            String t = sp.getString(KEY_LAST_TOPIC, null);
            // Blank stored text reads as null, and other values are returned trimmed.
            return (t == null || t.trim().isEmpty()) ? null : t.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Домашняя страница: ID категорий для секции. */
    public int[] homeSectionCategoryIds(String sectionKey) {
        JsonObject o = current;
        // With sectionKey "top" the first path is "home.section_categories.top". A sectionKey
        // containing dots splits into extra path levels. Because the helper returns null for
        // arrays with no positive ids, an existing but useless array falls through to the next
        // form.
        int[] ids = getIntArrayPath(o, "home.section_categories." + sectionKey);
        if (ids == null) ids = getIntArrayPath(o, "home.sections." + sectionKey + ".categories");
        if (ids == null) ids = getIntArrayPath(o, "section_categories." + sectionKey);
        return ids;
    }

    /** Домашняя страница: TTL кэша, сек. */
    public int homeCacheTtlSeconds(int fallbackSeconds) {
        JsonObject o = current;
        // The helper also accepts digit strings, so "3600" counts. Zero or negative values give
        // the fallback.
        Integer v = getIntPath(o, "home.cache_ttl_seconds");
        if (v == null) v = getIntPath(o, "cache.home_ttl_seconds");
        return (v != null && v > 0) ? v : fallbackSeconds;
    }

    // -------------------------- Цвета / темы --------------------------

    public int themeColor(boolean darkMode, String key, int fallbackColor) {
        JsonObject o = current;
        String v = null;

        // For darkMode true and key "md_theme_primary" the paths tried are
        // "theme.dark.md_theme_primary" and then "colors.dark.md_theme_primary".
        String mode = darkMode ? "dark" : "light";
        v = getStringPath(o, "theme." + mode + "." + key);
        if (v == null) v = getStringPath(o, "colors." + mode + "." + key);

        // A missing value or one that will not parse gives fallbackColor.
        Integer c = parseColorSafe(v);
        return c != null ? c : fallbackColor;
    }

    /**
     * Each of these wrappers passes a fixed key to themeColor, so the JSON must spell the color
     * name exactly like this under theme.<mode> or colors.<mode>.
     */
    public int primaryColor(boolean darkMode, int fallbackColor) {
        return themeColor(darkMode, "md_theme_primary", fallbackColor);
    }

    public int onPrimaryColor(boolean darkMode, int fallbackColor) {
        return themeColor(darkMode, "md_theme_onPrimary", fallbackColor);
    }

    public int primaryBgColor(boolean darkMode, int fallbackColor) {
        return themeColor(darkMode, "md_theme_primary_bg", fallbackColor);
    }

    public int backgroundColor(boolean darkMode, int fallbackColor) {
        return themeColor(darkMode, "md_theme_background", fallbackColor);
    }

    public int surfaceColor(boolean darkMode, int fallbackColor) {
        return themeColor(darkMode, "md_theme_surface", fallbackColor);
    }

    public int cardBgColor(boolean darkMode, int fallbackColor) {
        return themeColor(darkMode, "bg_card_color", fallbackColor);
    }

    // -------------------------- Автообновление --------------------------

    /** Код версии из настроек сервера, если он передан (update.version_code). Иначе fallbackCode. */
    public int updateVersionCode(int fallbackCode) {
        JsonObject o = current;
        // Four paths in order, with digit strings accepted. Unlike homeCacheTtlSeconds there is no
        // range check, so 0 or a negative number is returned as it is.
        Integer v = getIntPath(o, "update.version_code");
        if (v == null) v = getIntPath(o, "app.update.version_code");
        if (v == null) v = getIntPath(o, "app_update.version_code");
        if (v == null) v = getIntPath(o, "update.code");
        return v != null ? v : fallbackCode;
    }

    public String updateVersionName() {
        JsonObject o = current;
        // Same four-path pattern as updateVersionCode. Blank gives null, and other values are
        // trimmed.
        String v = getStringPath(o, "update.version_name");
        if (v == null) v = getStringPath(o, "app.update.version_name");
        if (v == null) v = getStringPath(o, "app_update.version_name");
        if (v == null) v = getStringPath(o, "update.name");
        return (v == null || v.trim().isEmpty()) ? null : v.trim();
    }

    public String updateApkUrl() {
        JsonObject o = current;
        // Five paths, ending with the "update.url" and "update.download_url" aliases. Blank gives
        // null.
        String v = getStringPath(o, "update.apk_url");
        if (v == null) v = getStringPath(o, "app.update.apk_url");
        if (v == null) v = getStringPath(o, "app_update.apk_url");
        if (v == null) v = getStringPath(o, "update.url");
        if (v == null) v = getStringPath(o, "update.download_url");
        return (v == null || v.trim().isEmpty()) ? null : v.trim();
    }

    public String updateChangelog() {
        JsonObject o = current;
        // Trimming also removes leading and trailing blank lines of a multi-line changelog.
        String v = getStringPath(o, "update.changelog");
        if (v == null) v = getStringPath(o, "app.update.changelog");
        if (v == null) v = getStringPath(o, "app_update.changelog");
        if (v == null) v = getStringPath(o, "update.notes");
        return (v == null || v.trim().isEmpty()) ? null : v.trim();
    }

    // -------------------------- JSON helpers --------------------------

    private static String getString(JsonObject o, String key) {
        try {
            // Only primitives count. A number or boolean comes back as its string form, while
            // objects, arrays and JSON null give null.
            if (o == null) return null;
            JsonElement e = o.get(key);
            if (e == null || !e.isJsonPrimitive()) return null;
            return e.getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Boolean getBooleanPath(JsonObject o, String dotPath) {
        try {
            if (o == null) return null;
            // split takes a regex, so the dot is escaped; "a.b.c" gives three levels.
            String[] parts = dotPath.split("\\.");
            JsonElement cur = o;
            for (String p : parts) {
                // Every step must stand on an object; a missing key makes cur null, and the next
                // step or the final check returns null.
                if (cur == null || !cur.isJsonObject()) return null;
                cur = cur.getAsJsonObject().get(p);
            }
            if (cur == null || !cur.isJsonPrimitive()) return null;
            return cur.getAsBoolean();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same walk as getBooleanPath, ending in the primitive's string form.
     */
    private static String getStringPath(JsonObject o, String dotPath) {
        try {
            if (o == null) return null;
            String[] parts = dotPath.split("\\.");
            JsonElement cur = o;
            for (String p : parts) {
                if (cur == null || !cur.isJsonObject()) return null;
                cur = cur.getAsJsonObject().get(p);
            }
            if (cur == null || !cur.isJsonPrimitive()) return null;
            return cur.getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer getIntPath(JsonObject o, String dotPath) {
        try {
            if (o == null) return null;
            String[] parts = dotPath.split("\\.");
            JsonElement cur = o;
            for (String p : parts) {
                if (cur == null || !cur.isJsonObject()) return null;
                cur = cur.getAsJsonObject().get(p);
            }
            if (cur == null) return null;
            if (cur.isJsonPrimitive()) {
                try {
                    return cur.getAsInt();
                } catch (Throwable ignored) {
                    // строка "123"
                    String s = cur.getAsString();
                    if (s != null && s.trim().matches("^\\d+$")) return Integer.parseInt(s.trim());
                    return null;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int[] getIntArrayPath(JsonObject o, String dotPath) {
        try {
            if (o == null) return null;
            String[] parts = dotPath.split("\\.");
            JsonElement cur = o;
            for (String p : parts) {
                if (cur == null || !cur.isJsonObject()) return null;
                cur = cur.getAsJsonObject().get(p);
            }
            if (cur == null || !cur.isJsonArray()) return null;
            JsonArray a = cur.getAsJsonArray();
            ArrayList<Integer> out = new ArrayList<>();
            for (JsonElement e : a) {
                // JSON nulls are skipped. Elements that cannot be read as an int are dropped by
                // the inner catch, and non-positive values are dropped too, so [3, 0, "x", 7]
                // gives {3, 7}.
                if (e == null || e.isJsonNull()) continue;
                try {
                    int v = e.getAsInt();
                    if (v > 0) out.add(v);
                } catch (Throwable ignored) {
                }
            }
            // An empty result becomes null so that callers move on to their next path.
            if (out.isEmpty()) return null;
            int[] arr = new int[out.size()];
            for (int i = 0; i < out.size(); i++) arr[i] = out.get(i);
            return arr;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer parseColorSafe(String s) {
        if (s == null) return null;
        String v = s.trim();
        if (v.isEmpty()) return null;
        try {
            // допускаем #RRGGBB/#AARRGGBB и RRGGBB
            if (!v.startsWith("#") && (v.length() == 6 || v.length() == 8)) v = "#" + v;
            return Color.parseColor(v);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
