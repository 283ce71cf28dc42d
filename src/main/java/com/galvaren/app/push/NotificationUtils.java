/*
 * Builds and posts the app's local notifications on three channels: news, private messages and
 * everything else. Each show method first makes sure the channels exist, then builds an intent for
 * the matching screen, wraps it in an immutable PendingIntent and posts the notification. A
 * notification tied to a post or user reuses a stable id, so a newer one for the same target
 * replaces the old one. The others get a time-based id and stack separately.
 */
package com.galvaren.app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galvaren.app.R;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.messages.ChatActivity;
import com.galvaren.app.ui.post.PostDetailActivity;

public final class NotificationUtils {
    private NotificationUtils() {}

    public static final String CHANNEL_ID_NEWS = "news";
    public static final String CHANNEL_ID_MESSAGES = "messages";
    public static final String CHANNEL_ID_GENERIC = "generic";

    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26; below that the method returns early, and the channel id
        // given to the builders is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Each channel is created only when it is missing, so calling this before every
        // notification can be repeated at little cost.
        if (nm.getNotificationChannel(CHANNEL_ID_NEWS) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_NEWS,
                    "Новости",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            ch.setDescription("Уведомления о новостях");
            nm.createNotificationChannel(ch);
        }
        // Messages use high importance, which matches the PRIORITY_HIGH that
        // showMessageNotification sets for devices below API 26.
        if (nm.getNotificationChannel(CHANNEL_ID_MESSAGES) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_MESSAGES,
                    "Сообщения",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("Уведомления о личных сообщениях");
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CHANNEL_ID_GENERIC) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_GENERIC,
                    "Прочее",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            ch.setDescription("Другие уведомления");
            nm.createNotificationChannel(ch);
        }
    }

    public static void showNewsNotification(Context ctx, String title, String body, int postId) {
        ensureChannels(ctx);

        Intent open;
        // A positive postId opens that post directly; zero or less falls back to the main screen
        // with push_target "news".
        if (postId > 0) {
            open = new Intent(ctx, PostDetailActivity.class);
            open.putExtra("id", postId);
        } else {
            open = new Intent(ctx, MainActivity.class);
            open.putExtra("push_target", "news");
        }
        // NEW_TASK is required to start an activity from a non-activity context such as a service;
        // CLEAR_TOP reuses an existing instance of the target by closing the activities above it.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code keys the PendingIntent. For post 42 it is 42, so a second push for that
        // post reuses the slot and FLAG_UPDATE_CURRENT refreshes its extras. Otherwise the clock
        // modulo Integer.MAX_VALUE gives a non-negative value that fits the int cast. A mutability
        // flag is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(
                ctx,
                postId > 0 ? postId : (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID_NEWS)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Using postId as the notification id means a repeat push for the same post replaces the
        // earlier notification instead of adding another.
        NotificationManagerCompat.from(ctx).notify(postId > 0 ? postId : (int) (System.currentTimeMillis() % Integer.MAX_VALUE), b.build());
    }

    public static void showMessageNotification(Context ctx, String title, String body, int userId, String userName) {
        ensureChannels(ctx);

        Intent open;
        if (userId > 0) {
            open = new Intent(ctx, ChatActivity.class);
            open.putExtra("user_id", userId);
            if (userName != null) open.putExtra("user_name", userName);
        } else {
            open = new Intent(ctx, MainActivity.class);
            open.putExtra("push_target", "messages");
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Chat request codes are offset by 1000000, so user 42 maps to 1000042 and stays apart
        // from post 42, which uses 42. The notification id below uses the same offset, so each
        // conversation shows one notification.
        PendingIntent pi = PendingIntent.getActivity(
                ctx,
                userId > 0 ? userId + 1000000 : (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID_MESSAGES)
                .setSmallIcon(R.drawable.ic_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat.from(ctx).notify(userId > 0 ? 1000000 + userId : (int) (System.currentTimeMillis() % Integer.MAX_VALUE), b.build());
    }

    public static void showGenericNotification(Context ctx, String title, String body) {
        ensureChannels(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Generic notifications always take a time-based request code and id, so each one stands
        // alone rather than replacing the last one.
        PendingIntent pi = PendingIntent.getActivity(
                ctx,
                (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID_GENERIC)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat.from(ctx).notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), b.build());
    }
}
