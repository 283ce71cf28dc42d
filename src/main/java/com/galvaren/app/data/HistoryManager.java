package com.galvaren.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recently opened post ids, newest first and without repeats, kept in their own prefs file as one
 * comma-joined string.
 */
public class HistoryManager {
    private static final String PREFS = "demo_news_history";
    private static final String KEY_IDS = "post_ids";

    private final SharedPreferences sp;

    public HistoryManager(Context ctx) {
        sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Moves the id to the front, e.g. [5, 3] plus 3 gives [3, 5]. Ids of 0 or less are ignored.
     */
    public synchronized void add(int postId) {
        if (postId <= 0) return;
        List<Integer> ids = getIds();
        ids.remove(Integer.valueOf(postId));
        ids.add(0, postId);
        sp.edit().putString(KEY_IDS, TextUtils.join(",", ids)).apply();
    }

    /**
     * Never null; a fresh, mutable list. Broken or non-positive entries are skipped.
     */
    public synchronized List<Integer> getIds() {
        List<Integer> out = new ArrayList<>();
        String raw = sp.getString(KEY_IDS, "");
        if (raw == null || raw.trim().isEmpty()) return out;
        for (String part : raw.split(",")) {
            try {
                int id = Integer.parseInt(part.trim());
                if (id > 0 && !out.contains(id)) out.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }
}
