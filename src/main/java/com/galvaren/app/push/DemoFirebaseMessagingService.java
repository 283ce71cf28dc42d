/*
 * Turns incoming push messages into device notifications and forwards refreshed tokens to the
 * backend. The title and body come first from the data payload and then from the notification
 * payload. A default title and an optional configured prefix are applied, then a routing type
 * selects a post, chat or generic notification from NotificationUtils. Failures while parsing
 * payload fields are swallowed, so a malformed message still produces a notification.
 */
package com.galvaren.app.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.repo.NewsRepository;

import java.util.Map;

/**
 * Firebase Messaging service.
 * Supports:
 * - Notification payload (tray)
 * - Data payload (custom routing)
 *
 * Expected data keys (optional):
 * - type: news | post | message | messages | msg
 * - post_id / news_id: int
 * - user_id: int (for messages)
 * - user_name: string (for messages)
 */
public class DemoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New token received");
        // Token sync is best effort; any failure is swallowed, so this callback never throws.
        try {
            new NewsRepository().syncPushToken(token);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        super.onMessageReceived(msg);

        Map<String, String> data = msg.getData();
        String title = null;
        String body = null;

        if (data != null) {
            title = data.get("title");
            body = data.get("body");
            // Only a missing body falls back to "text". An empty "body" stays as it is and is then
            // replaced from the notification payload below.
            if (body == null) body = data.get("text");
        }

        if (msg.getNotification() != null) {
            if (title == null || title.isEmpty()) title = msg.getNotification().getTitle();
            if (body == null || body.isEmpty()) body = msg.getNotification().getBody();
        }

        AppConfigManager cfg = AppConfigManager.get(this);

        // Safe defaults
        if (title == null || title.isEmpty()) title = cfg.appName("Demo News");
        if (body == null) body = "";

        // Optional branding prefix
        try {
            String pref = cfg.fcmTitlePrefix();
            // The startsWith check stops the prefix from being added twice when the sender has
            // already included it.
            if (pref != null && !pref.isEmpty() && !title.startsWith(pref)) {
                title = pref + title;
            }
        } catch (Throwable ignored) {
        }

        String type = null;
        if (data != null) {
            type = data.get("type");
            if (type == null) type = data.get("push_type");
            if (type == null) type = data.get("target");
        }
        // Keys are tried in the order type, push_type, target; trimming and lowercasing let " News
        // " match "news".
        if (type != null) type = type.trim().toLowerCase();

        // Route by type
        if ("news".equals(type) || "post".equals(type)) {
            int postId = 0;
            try {
                // A non-numeric post_id throws before news_id is read, so postId stays 0 and the
                // notification opens the main screen. news_id is used only when post_id is absent
                // or not positive.
                if (data != null && data.get("post_id") != null) postId = Integer.parseInt(data.get("post_id"));
                if (postId <= 0 && data != null && data.get("news_id") != null) postId = Integer.parseInt(data.get("news_id"));
            } catch (Throwable ignored) {
            }
            NotificationUtils.showNewsNotification(this, title, body, postId);
            return;
        }

        if ("message".equals(type) || "messages".equals(type) || "msg".equals(type)) {
            int userId = 0;
            String userName = null;
            try {
                // If user_id fails to parse, user_name is never read, which leaves userId at 0 and
                // userName null.
                if (data != null && data.get("user_id") != null) userId = Integer.parseInt(data.get("user_id"));
                if (data != null) userName = data.get("user_name");
            } catch (Throwable ignored) {
            }
            NotificationUtils.showMessageNotification(this, title, body, userId, userName);
            return;
        }

        // Missing or unknown type: show generic
        NotificationUtils.showGenericNotification(this, title, body);
    }
}
