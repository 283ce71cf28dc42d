/*
 * Reads and writes user settings in a private SharedPreferences file: theme mode, two notification
 * switches, the last news id and the news sort key. Each getter has a built-in default, and
 * setters save with apply().
 */
package com.galvaren.app.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
    private static final String PREFS = "demo_news_settings";
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_NOTIF_NEWS = "notif_news";
    private static final String KEY_NOTIF_MSG = "notif_msg";
    private static final String KEY_LAST_NEWS_ID = "last_news_id";
    private static final String KEY_NEWS_SORT = "news_sort";

    private final SharedPreferences sp;

    public SettingsManager(Context ctx) {
        sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String themeMode() {
        // Defaults to "dark"; the stored text is not checked against any set of modes.
        return sp.getString(KEY_THEME_MODE, "dark");
    }

    public void setThemeMode(String mode) {
        sp.edit().putString(KEY_THEME_MODE, mode).apply();
    }

    public boolean notifNewsEnabled() {
        // Both notification switches are on until the user turns them off.
        return sp.getBoolean(KEY_NOTIF_NEWS, true);
    }

    public void setNotifNewsEnabled(boolean enabled) {
        sp.edit().putBoolean(KEY_NOTIF_NEWS, enabled).apply();
    }

    public boolean notifMessagesEnabled() {
        return sp.getBoolean(KEY_NOTIF_MSG, true);
    }

    public void setNotifMessagesEnabled(boolean enabled) {
        sp.edit().putBoolean(KEY_NOTIF_MSG, enabled).apply();
    }

    public int lastNewsId() {
        // 0 until an id has been saved.
        return sp.getInt(KEY_LAST_NEWS_ID, 0);
    }

    public void setLastNewsId(int id) {
        sp.edit().putInt(KEY_LAST_NEWS_ID, id).apply();
    }

    public String newsSort() {
        return sp.getString(KEY_NEWS_SORT, "date");
    }

    public void setNewsSort(String sortKey) {
        // пустой ключ сортировки заменяется на "date"
        String s = (sortKey == null || sortKey.trim().isEmpty()) ? "date" : sortKey;
        // A non-blank key is stored untrimmed, so " views " keeps its spaces.
        sp.edit().putString(KEY_NEWS_SORT, s).apply();
    }
}
