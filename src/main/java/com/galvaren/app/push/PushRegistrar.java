package com.galvaren.app.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.SessionManager;
import com.galvaren.app.data.repo.NewsRepository;

/**
 * Keeps FCM token in sync and (optionally) subscribes to topics.
 * Best-effort: if token changed or the sync interval elapsed — sync with backend.
 */
public final class PushRegistrar {

    private static final String PREFS = "push_registrar";
    private static final String KEY_LAST_TOKEN = "last_token";
    private static final String KEY_LAST_SYNC_MS = "last_sync_ms";
    private static final String KEY_USER_TOPIC = "user_topic";

    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms.
     */
    private static final long MIN_SYNC_INTERVAL_MS = 6 * 60 * 60 * 1000L; // 6h

    private PushRegistrar() {}

    public static void syncNow(Context context) {
        final Context app = context.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With no stored time, lastSync is 0, so the first run always allows a sync.
        long lastSync = sp.getLong(KEY_LAST_SYNC_MS, 0);
        long now = System.currentTimeMillis();
        // now is taken before the async token fetch and later stored as the sync time.
        boolean allowSync = (now - lastSync) > MIN_SYNC_INTERVAL_MS;

        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // A blank token ends the callback early and skips topic subscription too. A
                    // failed fetch has no listener, so nothing happens.
                    if (token == null || token.trim().isEmpty()) return;

                    String prev = sp.getString(KEY_LAST_TOKEN, null);
                    boolean tokenChanged = (prev == null || !prev.equals(token));

                    if (tokenChanged || allowSync) {
                        // The token and time are saved before the request goes out. A failed
                        // request is not retried until the token changes or 6h pass.
                        sp.edit()
                                .putString(KEY_LAST_TOKEN, token)
                                .putLong(KEY_LAST_SYNC_MS, now)
                                .apply();

                        try {
                            new NewsRepository().syncPushToken(token);
                        } catch (Throwable ignored) {
                        }

                        // Optional topic subscribe
                        applyTopics(app);
                    } else {
                        // At least keep topic subscription in sync.
                        applyTopics(app);
                    }
                });
    }

    /**
     * Both subscriptions run on every sync. The global topic is only subscribed here (the config
     * sync drops an old one); the personal topic of a user who logged out, or was replaced by
     * another login, is unsubscribed.
     */
    private static void applyTopics(Context app) {
        // Global topic (configured in app config, optional)
        try {
            AppConfigManager cfg = AppConfigManager.get(app);
            boolean enabled = cfg.fcmEnabled(true);
            String topic = cfg.fcmTopic();
            // The topic is trimmed before use; a blank topic is skipped.
            if (enabled && topic != null && !topic.trim().isEmpty()) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic.trim());
            }
        } catch (Throwable ignored) {
        }

        // Personal topic for messages (only logged-in)
        try {
            SessionManager sm = new SessionManager(app);
            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String userTopic = sm.isLoggedIn() && sm.userId() > 0 ? "user_" + sm.userId() : null;
            String prevTopic = sp.getString(KEY_USER_TOPIC, null);
            if (prevTopic != null && !prevTopic.equals(userTopic)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(prevTopic);
            }
            sp.edit().putString(KEY_USER_TOPIC, userTopic).apply();
            if (sm.isLoggedIn()) {
                int uid = sm.userId();
                if (uid > 0) {
                    // The per-user topic name is "user_" plus the id, e.g. "user_42".
                    FirebaseMessaging.getInstance().subscribeToTopic("user_" + uid);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
