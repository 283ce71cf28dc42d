/*
 * Stores the login token and the user's id, name and avatar in a private SharedPreferences file.
 * saveAuth and clear also tell the app object that auth changed. The getters turn missing values
 * into "" or 0.
 */
package com.galvaren.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvaren.app.DemoNewsApp;

public class SessionManager {
    private static final String PREFS = "demo_news_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_AVATAR = "user_avatar";

    private final SharedPreferences sp;

    public SessionManager(Context ctx) {
        sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveAuth(String token, int userId, String userName, String userAvatar) {
        sp.edit()
                .putString(KEY_TOKEN, token)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_USER_AVATAR, userAvatar)
                .apply();
        try {
            // apply() has already updated the in-memory preferences, so listeners that read the
            // session here see the new values. A failure in the notification does not undo the
            // save.
            DemoNewsApp.get().notifyAuthChanged();
        } catch (Throwable ignored) {
        }
    }

    public void saveAuth(String token, int userId, String userName) {
        // putString with null removes the avatar key, so userAvatar() then returns "".
        saveAuth(token, userId, userName, null);
    }

    public void clear() {
        // Removes every key in this file, not just the token.
        sp.edit().clear().apply();
        try {
            DemoNewsApp.get().notifyAuthChanged();
        } catch (Throwable ignored) {
        }
    }

    public boolean isLoggedIn() {
        // Logged in means only that a non-empty token is stored; the user id is not checked.
        String t = sp.getString(KEY_TOKEN, "");
        return t != null && !t.isEmpty();
    }

    public String token() {
        String t = sp.getString(KEY_TOKEN, "");
        return t != null ? t : "";
    }

    public int userId() {
        // 0 when no user was saved.
        return sp.getInt(KEY_USER_ID, 0);
    }

    public String userName() {
        String n = sp.getString(KEY_USER_NAME, "");
        return n != null ? n : "";
    }

    public String userAvatar() {
        String a = sp.getString(KEY_USER_AVATAR, "");
        return a != null ? a : "";
    }
}
