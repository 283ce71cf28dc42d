/*
 * Robolectric tests of the notifications screen. start opens MainActivity with push_target "news",
 * and root waits for the fragment tagged "news". The tests then read its RecyclerView rows through
 * row, click them and check the intent fetched by started, or drag them with swipe and poll the
 * stub's notifications array through stored. A guest first sees tv_need_login. The rows load for a
 * session created with logIn, and pausing then resuming the controller imitates coming back from
 * the login screen.
 */
package com.galvaren.app.ui.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.*;
import com.galvaren.app.data.repo.MessagesRepository;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.login.LoginActivity;
import com.galvaren.app.ui.messages.ChatActivity;
import com.galvaren.app.ui.post.PostDetailActivity;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The notifications MainActivity shows for push_target "news"; rows by type and the hide keys. */
public class NotificationsFragmentTest extends AppTest {

    static ActivityController<MainActivity> start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push_target", "news");
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static View root(MainActivity main) {
        // setup can return before the fragment is attached; the await keeps the second lookup from
        // yielding null and requireView from throwing.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("news") != null);
        return main.getSupportFragmentManager().findFragmentByTag("news").requireView();
    }

    static String row(RecyclerView rv, int i) {
        // An empty subtitle leaves a trailing " | ", as in the "Уведомление | " row of the second
        // test.
        return ((TextView) rv.getChildAt(i).findViewById(R.id.nt_title)).getText() + " | " + ((TextView) rv.getChildAt(i).findViewById(R.id.nt_sub)).getText();
    }

    /** A finger dragging the row to the right, as ItemTouchHelper reads it. */
    static void swipe(RecyclerView rv, int i) {
        // getTop is relative to the RecyclerView, so y is the row's vertical middle in the
        // coordinates the RecyclerView receives.
        float y = rv.getChildAt(i).getTop() + rv.getChildAt(i).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k <= 11; k++) {
            // Twelve events 10 ms apart: k = 0 presses, 1 to 10 move and 11 lifts. x runs from 5
            // to 305 in steps of 30, and the lift stays at 305 because min caps k at 10, so the
            // row travels 300 px to the right.
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, action, 5 + Math.min(k, 10) * 30, y, 0));
        }
        // Two seconds of main-looper time let the swipe animation, the removal and its toast run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static String started(MainActivity main, String extra) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so consecutive calls
        // see consecutive starts. A missing extra reads as 0, and a match looks like
        // "…PostDetailActivity 60".
        Intent i = shadowOf(main).getNextStartedActivity();
        return i.getComponent().getClassName() + " " + i.getIntExtra(extra, 0);
    }

    static String stored() {
        // Reads under the lock the tests also take to change the stub, and serializes to text for
        // substring checks.
        synchronized (server()) { return server().data().getAsJsonArray("notifications").toString(); }
    }

    @Test
    public void guestLogsInSeesSwipesAndOpensNotifications() throws Exception {
        logIn("alice", "alice123");
        // The message to user 2 is sent before the session is cleared, so the screen opens as a
        // guest with a message notification already on the stub.
        new MessagesRepository().send(2, "Как тебе сериал?").execute();
        DemoNewsApp.get().session().clear();

        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        View root = root(main);
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_need_login).getVisibility());
        root.findViewById(R.id.tv_need_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        logIn("demo", "demo123");
        c.pause().resume(); // back from the login screen
        RecyclerView rv = root.findViewById(R.id.rv_notifications);
        // With a session the fragment fills three rows, and the login prompt hides.
        await(() -> rv.getChildCount() == 3);
        assertEquals(View.GONE, root.findViewById(R.id.tv_need_login).getVisibility());
        assertEquals("Новое сообщение от: Алиса Иванова | Непрочитано: 3", row(rv, 0));
        assertEquals("Новая новость: Северный полюс | 2026-11-01 16:00:00", row(rv, 1));

        rv.getChildAt(1).performClick();
        // The news row passes its post as the id extra; the message row passes the sender, user 3,
        // as user_id.
        assertEquals(PostDetailActivity.class.getName() + " 60", started(main, "id"));
        rv.getChildAt(0).performClick();
        assertEquals(ChatActivity.class.getName() + " 3", started(main, "user_id"));

        swipe(rv, 0);
        assertEquals("Уведомление удалено", ShadowToast.getTextOfLatestToast());
        // Polls until the stub has dropped the message entry; the adapter is then down from three
        // items to two.
        await(() -> !stored().contains("\"user_id\":2,\"type\":\"message\""));
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void rowsFollowTypeAndHideSendsTheTypesKey() {
        synchronized (server()) {
            // An entry of type "other" with no subtitle, added under the stub's lock before the
            // screen starts, so the first load includes it.
            server().data().getAsJsonArray("notifications").add(JsonParser.parseString("{\"user_id\":2,\"type\":\"other\",\"id\":7,\"date\":\"2026-12-17\"}"));
        }
        logIn("demo", "demo123");
        RecyclerView rv = root(start().get()).findViewById(R.id.rv_notifications);
        await(() -> rv.getChildCount() == 4);
        assertEquals("Уведомление | ", row(rv, 0));
        // The "other" row has no click listener, so tapping it opens nothing.
        assertFalse(rv.getChildAt(0).hasOnClickListeners());

        swipe(rv, 0); // other: nothing to send
        // After the first swipe the rows are message, news 60 and news 59, so index 2 is news 59.
        swipe(rv, 2); // news 59: hidden by its post id
        await(() -> !stored().contains("\"type\":\"news\",\"id\":59"));
        assertEquals(2, rv.getAdapter().getItemCount());
        // The "other" entry stays on the stub because its swipe sent no request, and news 60 is
        // untouched.
        assertTrue(stored().contains("\"type\":\"other\",\"id\":7") && stored().contains("\"user_id\":2,\"type\":\"news\",\"id\":60"));
    }
}
