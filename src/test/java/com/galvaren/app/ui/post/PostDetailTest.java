/*
 * Robolectric tests of PostDetailActivity and the screens it starts, against the stub server. open
 * starts the page with an id extra and waits until the title is filled, and t joins view texts
 * with "|". banner reads the notice view tagged "top_notice_banner". post returns the stub's own
 * JsonObject, so a test that edits it under the server lock changes what the stub serves next.
 * opened clicks a button and describes the next started activity by short class name, url and
 * title. The tests cover fields and history, bookmarks, votes, reports, sharing, players and an
 * actor's paged post list.
 */
package com.galvaren.app.ui.post;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.request.Request;
import com.galvaren.app.AppTest;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

/** The post page and what it opens, against the stub. */
public class PostDetailTest extends AppTest {
    static PostDetailActivity open(int id) {
        PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("id", id)).setup().get();
        // The post loads asynchronously, so an empty title means the page is not filled yet.
        await(() -> t(a, R.id.tv_title).length() > 0);
        return a;
    }

    static String t(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between texts, giving "5.7|6.3|7.0|16|7" for the five rating
        // views.
        for (int id : ids) sb.append(sb.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
        return sb.toString();
    }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static String banner(Activity a) {
        View b = a.findViewById(android.R.id.content).findViewWithTag("top_notice_banner");
        // Returns null while no banner is attached, so awaits on it keep polling until one
        // appears.
        return b == null ? null : ((TextView) b.findViewById(R.id.tv_notice_text)).getText().toString();
    }

    static JsonObject post(int id) {
        // A linear search that returns null when no post has the id.
        for (var e : server().data().getAsJsonArray("posts")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    static long[] ids(RecyclerView rv) {
        long[] ids = new long[rv.getAdapter().getItemCount()];
        // The asserts compare these adapter item ids with post ids.
        for (int i = 0; i < ids.length; i++) ids[i] = rv.getAdapter().getItemId(i);
        return ids;
    }

    static String opened(Activity a, int button) {
        a.findViewById(button).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when the click started nothing. getShortClassName gives the name relative
        // to the app package, such as ".ui.post.WebViewActivity".
        return i == null ? null : i.getComponent().getShortClassName() + " " + i.getStringExtra("url") + " " + i.getStringExtra("title");
    }

    @Test
    public void j8PostPageShowsThePostAndRecordsHistory() {
        // An id of 0 makes the screen finish at once.
        assertTrue(Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("id", 0)).setup().get().isFinishing());
        PostDetailActivity a = open(1);
        // The fact line joins year, country, genres, length and age rating with " • ", and the
        // meta line joins type, quality and date.
        assertEquals("Северный ветер|North Wind|2016 • Южная Корея • Драма, Криминал • 88 мин. • 6+|Фильм • FullHD • 2026-01-10 11:07:00|Драма, Криминал|"
                + "Южная Корея|2016-02-02|Кристофер Нолан", t(a, R.id.tv_title, R.id.tv_subtitle, R.id.tv_fact_line, R.id.tv_meta, R.id.tv_genres,
                R.id.tv_countries, R.id.tv_premiere, R.id.tv_director));
        assertTrue(shown(a, R.id.tv_genres) && shown(a, R.id.tv_director));
        assertEquals("5.7|6.3|7.0|16|7", t(a, R.id.tv_rating_kp, R.id.tv_rating_imdb, R.id.tv_rating_dle, R.id.tv_rating_likes, R.id.tv_rating_dislikes));
        assertTrue(t(a, R.id.tv_description).startsWith("Описание: Северный ветер"));
        View poster = a.findViewById(R.id.iv_poster); // Glide's request for image_url completes
        // Glide keeps its request in this view tag, so polling isComplete waits for the poster
        // load without a listener.
        await(() -> ((Request) poster.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).isComplete());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rv_actors)).getAdapter().getItemCount());
        RecyclerView rec = a.findViewById(R.id.rv_recommended); // the other films of the first genre, newest first
        // Nine ids, newest first, and post 1 itself is not among them.
        await(() -> Arrays.toString(ids(rec)).equals("[55, 49, 43, 37, 31, 25, 19, 13, 7]"));
        synchronized (server()) { // empty rows hide; a genre with no other film gives the newest films of any genre
            // Blanks these fields and empties the cast under the lock, before post 3 is opened.
            for (String k : new String[]{"directors", "premiere_world", "premiere_ru", "age"}) post(3).addProperty(k, "");
            post(3).addProperty("genres", "Вестерн");
            post(3).add("actors", new JsonArray());
        }
        PostDetailActivity b = open(3);
        // With the age blank, the fact line ends after the length with no empty segment.
        assertEquals("2026 • Россия • Вестерн • 94 мин.", t(b, R.id.tv_fact_line));
        assertFalse(shown(b, R.id.tv_director) || shown(b, R.id.tv_premiere) || shown(b, R.id.block_actors));
        RecyclerView rec2 = b.findViewById(R.id.rv_recommended);
        // Ten ids starting with 59 show the fallback to the newest posts of any genre.
        await(() -> ids(rec2).length == 10 && ids(rec2)[0] == 59);
        // History lists the latest visit first: post 3, then post 1.
        assertEquals(Arrays.asList(3, 1), DemoNewsApp.get().history().getIds());
    }

    @Test
    public void j9BookmarkSendsGuestsToLoginThenTogglesOnTheServer() {
        PostDetailActivity a = open(1);
        // As a guest the click starts the login screen, which carries no url or title, hence "null
        // null".
        assertEquals(".ui.login.LoginActivity null null", opened(a, R.id.btn_favorite));
        logIn("demo", "demo123");
        a.findViewById(R.id.btn_favorite).performClick();
        // Each answer shows a banner, and marked reads the stub's bookmarks to confirm the toggle
        // on the server.
        await(() -> "Добавлено в закладки".equals(banner(a)));
        assertTrue(marked());
        a.findViewById(R.id.btn_favorite).performClick();
        await(() -> "Удалено из закладок".equals(banner(a)));
        assertFalse(marked());
    }

    static boolean marked() {
        // Matches the start of a bookmark object for user 2 and post 1 in the serialized array.
        synchronized (server()) { return server().data().get("bookmarks").toString().contains("{\"user_id\":2,\"post_id\":1,"); }
    }

    @Test
    public void j10RatingShowsTheVoteAtOnceThenTheServerCountsOrRollsBack() {
        logIn("alice", "alice123");
        PostDetailActivity a = open(1);
        // The stub's count jumps to 40 while the page still shows 16, so the shown numbers tell
        // the local value from the server's.
        synchronized (server()) { post(1).addProperty("dle_likes", 40); }
        a.findViewById(R.id.btn_rating_up).performClick();
        // 17 appears before any answer: the vote is added to the local count at once.
        assertEquals("17", t(a, R.id.tv_rating_likes));
        await(() -> "Спасибо за голос".equals(banner(a)));
        // After the answer the counts come from the server, 40 plus this vote.
        assertEquals("41|7", t(a, R.id.tv_rating_likes, R.id.tv_rating_dislikes));
        // An empty tokens object leaves the stub no token to accept.
        synchronized (server()) { server().data().add("tokens", new JsonObject()); } // the session is refused now
        a.findViewById(R.id.btn_rating_down).performClick();
        // The down vote first moves one from likes to dislikes locally, turning 41|7 into 40|8.
        assertEquals("40|8", t(a, R.id.tv_rating_likes, R.id.tv_rating_dislikes));
        await(() -> "Не удалось сохранить оценку".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the counts return to the last server values, and the vote buttons are enabled
        // again.
        assertEquals("41|7", t(a, R.id.tv_rating_likes, R.id.tv_rating_dislikes));
        assertTrue(a.findViewById(R.id.btn_rating_up).isEnabled());
    }

    @Test
    public void j11ReportNeedsATextThenReachesTheServer() {
        logIn("demo", "demo123");
        PostDetailActivity a = open(1);
        a.findViewById(R.id.block_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending with an empty text shows a toast instead of a request.
        await(() -> "Опишите причину жалобы".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.block_report).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getEditText().setText("Спойлеры");
        // The text went into the TextInputLayout that is first in the dialog's custom area; the
        // positive button sends it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Жалоба отправлена".equals(ShadowToast.getTextOfLatestToast()));
        // The stub numbers the report 1 and stores the post, user 2 and the text.
        synchronized (server()) { assertTrue(server().data().get("reports").toString().startsWith("[{\"id\":1,\"post_id\":1,\"user_id\":2,\"text\":\"Спойлеры\"")); }
    }

    @Test
    public void j12ShareOpensAChooserWithTheTitleAndThePostsLink() {
        PostDetailActivity a = open(1);
        a.findViewById(R.id.block_share).performClick();
        // The chooser carries the ACTION_SEND intent as its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + "Северный ветер", chooser.getAction() + send.getAction() + send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link is the base URL with "api/" replaced by "index.php?newsid=1".
        assertEquals("Северный ветер\n" + server().baseUrl().replace("api/", "index.php?newsid=1"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j13WatchAndTrailerOpenTheirUrlsFromFieldsOrXFields() {
        PostDetailActivity direct = open(3);
        direct.findViewById(R.id.btn_watch).performClick();
        // The WebViewActivity is built from the intent the post page started, so it loads that
        // intent's url and shows its title.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(direct).getNextStartedActivity()).setup().get();
        assertEquals("https://player.example/embed/3", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Последний рейс", web.getSupportActionBar().getTitle());

        PostDetailActivity x = open(7); // URLs only in xfields
        // Both buttons open WebViewActivity; the trailer carries the title "Трейлер" instead of
        // the post's title.
        assertEquals(".ui.post.WebViewActivity https://player.example/embed/x7 Стальной рассвет", opened(x, R.id.btn_watch));
        assertEquals(".ui.post.WebViewActivity https://trailers.example/watch/x7 Трейлер", opened(x, R.id.btn_trailer));

        PostDetailActivity none = open(4); // no player URL and no video: its buttons are hidden
        // The click starts nothing, and a toast says no player was found.
        assertNull(opened(none, R.id.btn_watch));
        assertEquals("Плеер не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j14ActorOpensTheirPostsPagedAndRefreshed() {
        PostDetailActivity post = open(1);
        RecyclerView actors = post.findViewById(R.id.rv_actors);
        // Waits until the first actor row is bound before clicking it.
        await(() -> actors.findViewHolderForAdapterPosition(0) != null);
        actors.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent i = shadowOf(post).getNextStartedActivity();
        assertEquals("1 Иван Петров", i.getIntExtra("person_id", 0) + " " + i.getStringExtra("person_name"));
        PersonPostsActivity a;
        synchronized (server()) { // pulled while the first page is on its way
            a = Robolectric.buildActivity(PersonPostsActivity.class, i).setup().get();
            // mListener is SwipeRefreshLayout's private listener field; calling it directly
            // refreshes without a gesture.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.findViewById(R.id.swipe), "mListener").onRefresh();
        }
        RecyclerView rv = a.findViewById(R.id.rv_posts);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe);
        // Once the lock is released, the list settles at a single first page of 30, with no extra
        // items from the overlapping loads.
        await(() -> rv.getAdapter().getItemCount() == 30);
        assertEquals(36, ids(rv)[0]); // person 1 plays in 35 posts, newest first
        // Scrolling far past the end loads the next page, the remaining 5 posts.
        rv.scrollBy(0, 100_000);
        await(() -> rv.getAdapter().getItemCount() == 35);
        synchronized (server()) { server().data().getAsJsonArray("posts").remove(35); } // post 36
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The refresh reloads only the first page: 30 items again, and the spinner stops.
        await(() -> rv.getAdapter().getItemCount() == 30 && !swipe.isRefreshing());
        // The newest post is now 35, because 36 is gone.
        assertEquals(35, ids(rv)[0]);
    }

    @Test
    public void j15PlayerPlaysTheUrlFromThePositionAndReturnsItOnBack() {
        String url = server().baseUrl().replace("api/", "files/sample.mp4");
        // position is read as a long in milliseconds; 2000L keeps the extra's type right.
        VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("url", url).putExtra("position", 2000L)).setup().get();
        Player p = ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
        assertEquals(url + " true", p.getCurrentMediaItem().localConfiguration.uri + " " + p.getPlayWhenReady());
        // Playback starts at or after 2000 ms.
        assertTrue(p.getCurrentPosition() >= 2000); // from the start position on
        p.pause();
        long at = p.getCurrentPosition();
        // Back as a key press, down then up, ends the player.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        Intent r = shadowOf(a).getResultIntent(); // finished with RESULT_OK (-1), position and play
        // The result carries the paused position and play false, because the player was paused
        // before back.
        assertEquals("true -1 " + at + " false", a.isFinishing() + " " + shadowOf(a).getResultCode() + " " + r.getLongExtra("position", -1) + " " + r.getBooleanExtra("play", true));
    }

    @Test
    public void j15WatchPlaysThePostsOwnVideoWithoutAWebPlayer() {
        PostDetailActivity post = open(1); // video_url /files/sample.mp4, no iframe_url
        assertTrue(shown(post, R.id.btn_watch));
        post.findViewById(R.id.btn_watch).performClick();
        Intent i = shadowOf(post).getNextStartedActivity();
        // The post's video_url path is made absolute against the base URL.
        assertEquals(".ui.post.VideoPlayerActivity " + server().baseUrl().replace("api/", "files/sample.mp4"),
                i.getComponent().getShortClassName() + " " + i.getStringExtra(VideoPlayerActivity.EXTRA_URL));
        VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
        Player p = ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
        // Waits until the file is prepared before reading its length.
        await(() -> p.getPlaybackState() == Player.STATE_READY);
        // 3000 ms is the length of the stub's sample.mp4.
        assertEquals(3000, p.getDuration());
    }
}
