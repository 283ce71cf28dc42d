/*
 * Checks the notifications list, which is built from posts newer than the stored last seen news id
 * and from dialogs with unread messages. Each of these two sources can be switched off in
 * settings. The tests drive the stored id and the session directly, open the activity and read the
 * laid-out rows. Opening the list moves the stored id to the newest post only while news is
 * enabled. Rows open a post or a chat, and a refresh rebuilds the list.
 */
package com.galvaren.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvaren.app.*;
import com.galvaren.app.data.SettingsManager;
import com.galvaren.app.data.repo.MessagesRepository;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.messages.ChatActivity;
import com.galvaren.app.ui.post.PostDetailActivity;
import com.galvaren.app.work.SettledWork;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.*;

/** NotificationsActivity: new posts since the last seen id and dialogs with unread messages. */
public class NotificationsActivityTest extends SettledWork {

    static NotificationsActivity open() { return Robolectric.buildActivity(NotificationsActivity.class).setup().get(); }

    /**
     * Waits until exactly count rows are laid out and the refresh spinner has stopped, then reads
     * each row's title and subtitle joined by " | "; it reads child views, so only rows actually
     * on screen count.
     */
    static List<String> rows(NotificationsActivity a, int count) {
        RecyclerView rv = a.findViewById(R.id.rv);
        await(() -> rv.getChildCount() == count && !((SwipeRefreshLayout) a.findViewById(R.id.swipe)).isRefreshing());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(((TextView) rv.getChildAt(i).findViewById(R.id.nt_title)).getText() + " | "
                + ((TextView) rv.getChildAt(i).findViewById(R.id.nt_sub)).getText());
        return out;
    }

    @Test
    public void listsNewPostsAndUnreadDialogsOpensThemAndRefreshes() throws Exception {
        settle(); // the update worker queued at start moves lastNewsId
        // With 58 as last seen, posts 60 and 59 are new and appear newest first, above the unread
        // dialog.
        DemoNewsApp.get().settings().setLastNewsId(58);
        logIn("demo", "demo123");
        NotificationsActivity a = open();
        assertEquals(List.of("Новая новость | Северный полюс", "Новая новость | Последний самурай Киото",
                "Новое сообщение | Алиса Иванова • 2"), rows(a, 3));
        assertEquals(60, DemoNewsApp.get().settings().lastNewsId());

        RecyclerView rv = a.findViewById(R.id.rv);
        // Row 1 is post 59 because row 0 is the newer post 60; row 2 is the dialog, which opens
        // the chat with user 3.
        rv.getChildAt(1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName() + " 59", i.getComponent().getClassName() + " " + i.getIntExtra("id", 0));
        rv.getChildAt(2).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName() + " 3", i.getComponent().getClassName() + " " + i.getIntExtra("user_id", 0));

        // As bob, a message is sent to user 2, so demo gets a second unread dialog; demo is logged
        // in again before the refresh reads it.
        logIn("bob", "bob123");
        new MessagesRepository().send(2, "Демо, ты где?").execute();
        logIn("demo", "demo123");
        // pull to refresh: the widget calls its listener after an animation Robolectric does not draw
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The listener is a private field, so reflection is the only way to call it directly;
        // after the refresh no news rows return because the stored id is already 60.
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipe))).onRefresh();
        assertEquals(List.of("Новое сообщение | Борис Смирнов • 1", "Новое сообщение | Алиса Иванова • 2"), rows(a, 2));
    }

    @Test
    public void newItemsFollowSettingsAndSession() {
        settle();
        SettingsManager s = DemoNewsApp.get().settings();
        // Post 60 is the only one past 59, and no dialogs are listed without a session.
        s.setLastNewsId(59); // a guest: news only
        assertEquals(List.of("Новая новость | Северный полюс"), rows(open(), 1));

        s.setNotifNewsEnabled(false); // dialogs only, by login without a full name
        s.setLastNewsId(0);
        // Emptying the full name of the user at index 2 makes the dialog row fall back to the
        // login name, alice.
        synchronized (server()) { server().data().getAsJsonArray("users").get(2).getAsJsonObject().addProperty("fullname", ""); }
        logIn("demo", "demo123");
        assertEquals(List.of("Новое сообщение | alice • 2"), rows(open(), 1));
        // With news disabled the stored id is not advanced, so it stays 0 even though every post
        // is newer.
        assertEquals(0, s.lastNewsId());

        // With both sources off the list is empty, which rows checks as zero children.
        s.setNotifMessagesEnabled(false);
        assertEquals(List.of(), rows(open(), 0));
    }

    @Test
    public void profileButtonOpensTheListWithAPostAddedAfterTheLastSeen() {
        settle();
        DemoNewsApp.get().settings().setLastNewsId(60);
        synchronized (server()) {
            // A copy of an existing post with id 61 becomes the only post past the last seen 60.
            JsonObject p = server().data().getAsJsonArray("posts").get(0).getAsJsonObject().deepCopy();
            p.addProperty("id", 61);
            p.addProperty("title", "Свежий выпуск");
            p.addProperty("date", "2026-12-18 10:00:00");
            server().data().getAsJsonArray("posts").add(p);
        }
        MainActivity m = AccountScreens.main(R.id.nav_profile).get();
        m.findViewById(R.id.btn_notifications).performClick(); // a guest: news only
        Intent i = AccountScreens.started(m, NotificationsActivity.class);
        assertEquals(List.of("Новая новость | Свежий выпуск"), rows(Robolectric.buildActivity(NotificationsActivity.class, i).setup().get(), 1));
    }
}
