/*
 * Posts local notifications on two channels, news and messages. Each show method first makes sure
 * both channels exist, then builds a NotificationCompat notification with the launcher icon that
 * clears itself when tapped. Each kind uses one fixed id, 1001 for news and 1002 for messages. A
 * new notification of a kind therefore replaces the previous one instead of stacking.
 */
package com.galvaren.app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galvaren.app.R;

public class Notifications {
    private static final String CH_NEWS = "news";
    private static final String CH_MSG = "messages";

    /**
     * Channels exist only from Android 8 (O). Calling this on every show is harmless, because
     * re-creating an existing channel id keeps a single channel.
     */
    private static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel news = new NotificationChannel(CH_NEWS, "Новости", NotificationManager.IMPORTANCE_DEFAULT);
        // Messages get high importance and news default. On Android 8 and later the channel
        // importance applies, while setPriority below covers older versions.
        NotificationChannel msg = new NotificationChannel(CH_MSG, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(news);
        nm.createNotificationChannel(msg);
    }

    public static void showNews(Context ctx, String title, String text) {
        ensureChannels(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_NEWS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat.from(ctx).notify(1001, b.build());
    }

    public static void showMessages(Context ctx, String title, String text) {
        ensureChannels(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSG)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManagerCompat.from(ctx).notify(1002, b.build());
    }
}
