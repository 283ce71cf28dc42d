/*
 * Checks the bookmarks screen and the My tab against the stub server, using the AccountScreens
 * helpers to start activities, log in and wait on the main looper. Bookmarks are read in pages:
 * the first ten load on open, and a scroll fetches the rest. Guests are sent to login. The My tab
 * shows viewed history at once, but shows bookmarks only after login and a resume.
 */
package com.galvaren.app.ui.profile;

import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.login.LoginActivity;
import com.galvaren.app.ui.post.PostDetailActivity;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The bookmarks screen and the My tab. */
public class MyBookmarksTest extends AccountScreens {
    /**
     * Reads each row's adapter item id in adapter order, so a list compares directly with expected
     * post ids; the int cast expects the ids to be post ids.
     */
    private static List<Integer> ids(RecyclerView rv) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add((int) rv.getAdapter().getItemId(i));
        return out;
    }

    @Test
    public void bookmarksArePagedAndOpenThePostAndGuestsGoToLogin() {
        BookmarksActivity guest = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        started(guest, LoginActivity.class);
        assertTrue(guest.isFinishing());

        logIn("demo", "demo123");
        // The lock keeps the stub from serving the bookmarks array while it changes; i runs 1..11,
        // so post 20 gets day 01 and post 30 gets day 11.
        synchronized (server()) { // 13 bookmarks, newest first: 12 and 5 (seeded), then 30 to 20
            for (int i = 1; i <= 11; i++) server().data().getAsJsonArray("bookmarks").add(JsonParser.parseString(
                    String.format("{user_id: 2, post_id: %d, created_at: '2026-11-%02d 10:00:00'}", 19 + i, i)));
        }
        List<Integer> expected = List.of(12, 5, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20);
        MainActivity a = main(R.id.nav_profile).get();
        a.findViewById(R.id.btn_bookmarks).performClick();
        // The intent the profile button launched is reused, so the bookmarks activity starts with
        // the same extras it would get in the app.
        BookmarksActivity b = Robolectric.buildActivity(BookmarksActivity.class, started(a, BookmarksActivity.class)).setup().get();
        RecyclerView rv = b.findViewById(R.id.rv);
        // Ten is the first page; only the scroll below brings the last three of the 13.
        await(() -> rv.getAdapter().getItemCount() == 10);
        assertEquals(expected.subList(0, 10), ids(rv));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(12, started(b, PostDetailActivity.class).getIntExtra("id", 0));
        rv.scrollBy(0, 10_000);
        await(() -> rv.getAdapter().getItemCount() == 13);
        assertEquals(expected, ids(rv));
    }

    @Test
    public void myShowsFavouritesAndHistoryNewestFirst() {
        // Twelve adds with 17 twice leave eleven entries: the repeated 17 moves to the front
        // instead of adding a second row, and the rest follow newest first.
        for (int id : new int[]{3, 17, 8, 40, 25, 11, 60, 1, 33, 9, 52, 17}) DemoNewsApp.get().history().add(id);
        List<Integer> history = List.of(17, 52, 9, 33, 1, 60, 11, 25, 40, 8, 3);
        ActivityController<MainActivity> c = main(R.id.nav_my);
        MainActivity a = c.get();
        assertEquals("Войдите, чтобы видеть избранное", text(a, R.id.tv_empty_bookmarks));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_bookmarks).getVisibility());
        RecyclerView rvHistory = a.findViewById(R.id.rv_history), rvBookmarks = a.findViewById(R.id.rv_bookmarks);
        await(() -> rvHistory.getAdapter().getItemCount() == history.size());
        assertEquals(history, ids(rvHistory));

        logIn("demo", "demo123");
        // Pausing and resuming makes the tab reload, which is when it notices the new session and
        // fetches the seeded bookmarks 12 and 5.
        c.pause().resume();
        await(() -> rvBookmarks.getAdapter().getItemCount() == 2);
        assertEquals(List.of(12, 5), ids(rvBookmarks));
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_bookmarks).getVisibility());
    }
}
