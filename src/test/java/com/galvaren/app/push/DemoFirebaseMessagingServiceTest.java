/*
 * Drives DemoFirebaseMessagingService under Robolectric by building RemoteMessages from key/value
 * pairs and reading back what the shadowed NotificationManager holds. push clears earlier
 * notifications, waits for a fresh millisecond and expects exactly one new notification. route,
 * title and screen then read its channel, its title, the activity its content intent opens with
 * the id, user_id or push_target extra, and the fragment MainActivity shows for that intent. The
 * tests cover routing by type keys and ids, the title prefix from config, notification ids and
 * channels, and a new token reaching the stub server.
 */
package com.galvaren.app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.work.SettledWork;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Pushes as the push service delivers them, and the new-token call. */
public class DemoFirebaseMessagingServiceTest extends SettledWork {
    /**
     * Both objects are created once per test instance and used by every helper, so notifications
     * from one push stay visible until push cancels them.
     */
    private final DemoFirebaseMessagingService service = Robolectric.setupService(DemoFirebaseMessagingService.class);
    private final NotificationManager nm = DemoNewsApp.get().getSystemService(NotificationManager.class);

    /**
     * Pairs are read two at a time, so kv needs an even length; an odd count ends in
     * ArrayIndexOutOfBoundsException. The message goes straight to onMessageReceived, and existing
     * notifications are left in place.
     */
    private void deliver(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        service.onMessageReceived(b.build());
    }

    /** Delivers a data push (key, value, ...) and returns the one notification it posts. */
    private Notification push(String... kv) {
        // Clearing first makes the size check below count only the notification this push posts.
        nm.cancelAll();
        // Pushes without an id take the time (ms) as id and request code: each comes in a new ms.
        for (long t = System.currentTimeMillis(); System.currentTimeMillis() == t; ) Thread.onSpinWait();
        deliver(kv);
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * The Intent that Robolectric recorded behind the notification's content PendingIntent.
     */
    private static Intent opens(Notification n) { return shadowOf(n.contentIntent).getSavedIntent(); }

    private static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

    /** Channel and target, e.g. "news PostDetailActivity 5", "messages ChatActivity 3", "generic MainActivity null". */
    private static String route(Notification n) {
        Intent i = opens(n);
        // The regex keeps only the last segment of the class name. The third field takes the int
        // extra id, then user_id, and otherwise the push_target string, which prints as "null"
        // when that extra is absent.
        return n.getChannelId() + " " + i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
                + (i.hasExtra("id") ? i.getIntExtra("id", 0) : i.hasExtra("user_id") ? i.getIntExtra("user_id", 0) : i.getStringExtra("push_target"));
    }

    private static String screen(Notification n) { // what MainActivity shows for it
        return Robolectric.buildActivity(MainActivity.class, opens(n)).setup().get().getSupportFragmentManager()
                .findFragmentById(R.id.main_container).getClass().getSimpleName();
    }

    @Test
    public void pushesOpenPostChatOrMainScreenAndNewTokenReachesServer() {
        // A news push with post_id 12 gets the app-name prefix on its title and opens
        // PostDetailActivity with id 12 on the news channel.
        Notification n = push("type", "news", "post_id", "12", "title", "Новинка", "body", "Смотрите");
        assertEquals("Galvaren: Новинка news PostDetailActivity 12", title(n) + " " + route(n));
        n = push("type", "message", "user_id", "3", "user_name", "alice", "body", "Привет");
        assertEquals("messages ChatActivity 3 alice", route(n) + " " + opens(n).getStringExtra("user_name"));
        // With no type and no title, the title falls back to the prefixed app name, and the push
        // goes to the generic channel and opens MainActivity with no target.
        n = push("body", "Просто так");
        assertEquals("Galvaren: Galvaren generic MainActivity null", title(n) + " " + route(n));
        // A type with no id opens MainActivity, which shows NotificationsFragment for "news" and
        // MessagesFragment for "messages".
        assertEquals("NotificationsFragment", screen(push("type", "news")));
        assertEquals("MessagesFragment", screen(push("type", "messages")));

        logIn("demo", "demo123");
        // The token must end up on the stub server's record for user 2 (index 1 of users). The
        // check polls under the server lock because the upload finishes later.
        service.onNewToken("token-from-fcm");
        JsonObject demo = server().data().getAsJsonArray("users").get(1).getAsJsonObject(); // user 2
        await(() -> { synchronized (server()) { return demo.get("push_token").getAsString().equals("token-from-fcm"); } });
    }

    @Test
    public void routingByTypeKeysAndIds() {
        // Each row holds the expected route followed by the data pairs. push_type and target also
        // act as type keys, and "  Post " and "MSG" are accepted as type values. A non-positive
        // post_id falls back to news_id, while a valid post_id wins over news_id. A non-numeric
        // post_id or user_id opens MainActivity with the section target. An unknown type stays
        // generic even when target and post_id are set.
        String[][] cases = {
                {"news PostDetailActivity 6", "push_type", "  Post ", "post_id", "6"},
                {"news PostDetailActivity 7", "target", "news", "news_id", "7"},
                {"news PostDetailActivity 8", "type", "news", "post_id", "0", "news_id", "8"},
                {"news PostDetailActivity 9", "type", "news", "post_id", "9", "news_id", "10"},
                {"news MainActivity news", "type", "news", "post_id", "x", "news_id", "11"},
                {"messages ChatActivity 4", "type", "MSG", "user_id", "4"},
                {"messages MainActivity messages", "push_type", "message", "user_id", "bob"},
                {"generic MainActivity null", "type", "promo", "target", "news", "post_id", "5"}};
        // Arrays.toString(c) names the failing row in the assertion message.
        for (String[] c : cases) assertEquals(Arrays.toString(c), c[0], route(push(Arrays.copyOfRange(c, 1, c.length))));
    }

    @Test
    public void titlePrefixAddedOnceAndNameFromConfig() {
        assertEquals("Galvaren: Hi", title(push("title", "Hi")));
        // The prefix is added only when the title does not already begin with it.
        assertEquals("Galvaren: Hi", title(push("title", "Galvaren: Hi")));
        settle(); // the sync queued at start saves the config too
        // deepCopy gives an edited config that is separate from the object the stub server keeps.
        JsonObject c = server().data().getAsJsonObject("config").deepCopy();
        c.addProperty("app_name", "Кино");
        c.getAsJsonObject("fcm").addProperty("title_prefix", "  ");
        AppConfigManager.get(DemoNewsApp.get()).save(c);
        // A blank title_prefix counts as no prefix, and a push without a title falls back to the
        // app_name just saved, so the title is the bare new name.
        assertEquals("Кино", title(push("type", "news", "post_id", "1")));
    }

    @Test
    public void notificationIdsAndChannels() {
        // deliver is used here without cancelAll, so earlier notifications stay. The message push
        // for user 42 is posted under id 1_000_042 and the news push for post 42 under id 42. The
        // "post" push for the same post reuses id 42, so only two notifications remain.
        deliver("type", "message", "user_id", "42");
        deliver("type", "news", "post_id", "42");
        deliver("type", "post", "post_id", "42"); // replaces the one before
        assertEquals(2, shadowOf(nm).size());
        assertEquals("news messages", shadowOf(nm).getNotification(42).getChannelId() + " " + shadowOf(nm).getNotification(1_000_042).getChannelId());
        assertEquals(3, shadowOf(nm).getNotificationChannels().size()); // news, messages, generic
    }
}
