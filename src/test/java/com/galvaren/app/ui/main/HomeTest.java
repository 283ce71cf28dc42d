/*
 * Tests the Home screen in two ways. Full MainActivity runs use the shared stub server, and bare
 * MainViewModel runs use a throwaway local HttpServer whose answer for each path and query comes
 * from a lambda. Both end in sections(), which waits for loading to finish, checks the seven
 * section keys in order and flattens the post ids per section into one string. The tests cover
 * opening a post and a section list, D-pad focus on a TV after a card moves between rows,
 * client-built sections with pull-to-refresh, cache fallback when the server stops, and the view
 * model's chain from server sections to popular posts to categories.
 */
package com.galvaren.app.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvaren.app.*;
import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.post.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

/** Home (MainFragment in MainActivity) and its section lists on the stub server; MainViewModel's chain on canned answers. */
public class HomeTest extends AppTest {
    /**
     * The section keys in display order, separated by spaces, as sections() expects to find them.
     */
    private static final String KEYS = "watching_now popular_movies_2026 popular_series_2026 new_movies new_series new_russian_movies new_russian_series";
    /**
     * Minimal post JSON written with single quotes, which load turns into double quotes before
     * sending. FILM has video_type 1 and 5 views; SERIES has video_type 2 and 9 views.
     */
    private static final String FILM = "{'id':1,'video_type':'1','views':5}", SERIES = "{'id':2,'video_type':'2','views':9}";
    private MainActivity main;
    private MainViewModel vm;

    /** Waits for the load to end and gives the post ids per section ("-" for none). */
    private String sections() {
        // Waits for both the overall loading flag and the first section's own flag.
        await(() -> !vm.homeLoading().getValue() && !vm.homeSections().getValue().get(0).loading);
        StringBuilder keys = new StringBuilder(), ids = new StringBuilder();
        for (HomeSection h : vm.homeSections().getValue()) {
            keys.append(keys.length() == 0 ? "" : " ").append(h.key);
            // An empty section adds "-", and each post id is followed by a comma. Sections holding
            // ids 1 and 2, then none, give "1,2, -".
            ids.append(ids.length() == 0 ? "" : " ").append(h.posts.isEmpty() ? "-" : "");
            for (PostDto p : h.posts) ids.append(p.id).append(',');
        }
        assertEquals(KEYS, keys.toString());
        return ids.toString();
    }

    private String openHome() {
        // An unknown nav_destination falls back to Home.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(DemoNewsApp.get(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAV_DESTINATION, R.id.tv_app_name)).setup().get();
        // The view model comes from the Home fragment's scope, so it is the same instance the
        // fragment observes.
        vm = new ViewModelProvider(main.getSupportFragmentManager().findFragmentById(R.id.main_container)).get(MainViewModel.class);
        return sections();
    }

    /** Home from a server whose data for "path?query" is given (null: HTTP 500). */
    private String load(Function<String, String> data) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // substring(5) drops the leading "/api/" that matches the base URL set below, so the
            // lambda sees keys like "app/home?..." or "posts?...". A request without a query gives
            // "?null".
            String d = data.apply(ex.getRequestURI().getPath().substring(5) + "?" + ex.getRequestURI().getQuery());
            // A null answer becomes {"ok":false} with HTTP 500, and anything else is wrapped as
            // {"ok":true,"data":...}. Every single quote becomes a double quote.
            byte[] b = (d == null ? "{'ok':false}" : "{'ok':true,'data':" + d + "}").replace('\'', '"').getBytes("UTF-8");
            ex.sendResponseHeaders(d == null ? 500 : 200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        s.start();
        // Port 0 above lets the system choose a free port, and ApiClient is pointed at it here.
        ApiClient.setBaseUrl("http://127.0.0.1:" + s.getAddress().getPort() + "/api/");
        // A fresh view model outside any screen starts its own load, and the server is stopped
        // even when sections() fails.
        vm = new MainViewModel();
        vm.forceRefreshHomeSections();
        try { return sections(); } finally { s.stop(0); }
    }

    private Intent click(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        // Gives the scrolled-to holder up to 50 idles of 20 ms to be laid out. If it is still
        // missing, the next line throws NullPointerException.
        for (int i = 0; i < 50 && rv.findViewHolderForAdapterPosition(position) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        // Stores the started activity's short class name as the "class" extra, so callers can
        // compare it with other extras in one string.
        return i.putExtra("class", i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }

    @Test
    public void homeOpensPostAndSectionList() {
        assertFalse(openHome().contains("-"));
        RecyclerView row = ((RecyclerView) main.findViewById(R.id.rv_home_sections)).getChildAt(0).findViewById(R.id.rv_section_posts);
        Intent post = click(row, 0);
        assertEquals("PostDetailActivity " + vm.homeSections().getValue().get(0).posts.get(0).id,
                post.getStringExtra("class") + " " + post.getIntExtra("id", 0));
        // The row's last item is the "all" entry, which opens SectionPostsActivity with the
        // section's title.
        Intent all = click(row, row.getAdapter().getItemCount() - 1);
        assertEquals("SectionPostsActivity Сейчас смотрят", all.getStringExtra("class") + " " + all.getStringExtra("title"));

        // The section's posts by its own sort (popular), which the app-wide sort does not change.
        SectionPostsActivity list = Robolectric.buildActivity(SectionPostsActivity.class, all).setup().get();
        PostListViewModel posts = new ViewModelProvider(list.getSupportFragmentManager().findFragmentById(R.id.container)).get(PostListViewModel.class);
        await(() -> posts.posts().getValue().size() == 10 && !posts.loading().getValue());
        Object shown = posts.posts().getValue();
        // Views never increase across the ten posts, which is the popular order.
        for (int i = 1; i < 10; i++) assertTrue(posts.posts().getValue().get(i - 1).views >= posts.posts().getValue().get(i).views);
        DemoNewsApp.get().setNewsSort("rating");
        shadowOf(Looper.getMainLooper()).idle();
        // After the app-wide sort changes and the looper idles, the very same list object is still
        // shown, so nothing reloaded it.
        assertSame(shown, posts.posts().getValue());
    }

    @Test
    public void tvDpadMovesFromTheRowThatHoldsACardTakenFromAnotherRow() {
        // Reports the leanback (TV) feature before Home opens.
        shadowOf(DemoNewsApp.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        openHome();
        RecyclerView outer = main.findViewById(R.id.rv_home_sections);
        HomeSectionAdapter adapter = (HomeSectionAdapter) outer.getAdapter();
        List<HomeSection> s = vm.homeSections().getValue();
        RecyclerView row0 = outer.getChildAt(0).findViewById(R.id.rv_section_posts), row = outer.getChildAt(1).findViewById(R.id.rv_section_posts);
        View second = row0.getChildAt(1);
        // Submits only three sections, with the second one empty, so that the next submit refills
        // its row.
        adapter.submit(List.of(s.get(0), s.get(1).withPosts(List.of()), s.get(2)));
        shadowOf(Looper.getMainLooper()).idle();
        adapter.submit(List.of(s.get(0).withPosts(s.get(0).posts.subList(0, 1)), s.get(1), s.get(2))); // the first row's second card moves to the second row
        shadowOf(Looper.getMainLooper()).idle();
        // The view that was the first row's second card is reused as the second row's first child.
        assertSame(second, row.getChildAt(0));
        for (int i = 0; i < row.getChildCount(); i++) { // up from the second section goes to the first
            assertTrue(row.getChildAt(i).requestFocus());
            // dispatchKeyEvent must return true, meaning the up key is handled from every card in
            // the row, including the reused one.
            assertTrue(row.getChildAt(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        }
    }

    @Test
    public void clientBuiltSectionsAndPullToRefresh() throws Exception {
        // Even with home_feed turned off in the stub server's settings, Home fills all seven
        // sections.
        synchronized (server()) { server().data().getAsJsonObject("settings").addProperty("home_feed", false); }
        assertFalse(openHome().contains("-"));
        int top = vm.homeSections().getValue().get(0).posts.get(0).id;
        // The edit uses index top - 1, so it expects post id n to sit at index n - 1 of the stub's
        // posts array.
        synchronized (server()) { server().data().getAsJsonArray("posts").get(top - 1).getAsJsonObject().addProperty("title", "Новое"); }
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_home);
        // The private mListener field is read by reflection so the refresh can be started the way
        // a swipe would start it, with no touch gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        sections();
        assertEquals("Новое", vm.homeSections().getValue().get(0).posts.get(0).title);
        // After the reload the top post carries the new title and the refresh spinner is off.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void serverDownShowsCacheElseError() throws Exception {
        String first = openHome();
        server().stop();
        // With the server stopped, a second Home shows the same ids as the first.
        assertEquals(first, openHome());
        // Clearing home_cache_v3 and evicting the OkHttp response cache removes both fallbacks.
        // All seven sections then come back empty and the no-network toast is shown.
        DemoNewsApp.get().getSharedPreferences("home_cache_v3", 0).edit().clear().commit();
        ((okhttp3.OkHttpClient) ApiClient.get().callFactory()).cache().evictAll();
        assertEquals("- - - - - - -", openHome());
        assertTrue(ShadowToast.showedToast("Сеть недоступна: Нет подключения к интернету."));
    }

    @Test
    public void viewModelFallbackChain() throws Exception {
        // Server sections by key: unknown keys dropped, missing ones empty, blank title and sort from the app.
        assertEquals("2, - - 1,2, - - -", load(q -> q.startsWith("app/home") ? "{'sections':["
                + "{'key':'new_movies','title':' ','category_ids':[11],'posts':[" + FILM + "," + FILM + "," + SERIES + "]},"
                + "{'key':'other','posts':[" + FILM + "]},"
                + "{'key':'watching_now','title':'Хиты','sort':'rating','posts':[" + SERIES + "]}]}" : null));
        // Index 0 is watching_now and index 3 is new_movies.
        HomeSection now = vm.homeSections().getValue().get(0), movies = vm.homeSections().getValue().get(3);
        // watching_now keeps the server's title and sort. new_movies, whose title is blank, takes
        // the app's own title and the date sort, its category_ids carry into the filter, and
        // videoType stays null.
        assertEquals("Хиты rating Новинки фильмов date 11 null", now.title + " " + now.sort + " " + movies.title + " "
                + movies.sort + " " + movies.filter.categoryIds[0] + " " + movies.filter.videoType);
        // No server sections and no date posts: the popular ones stand in for them.
        assertEquals("2,1, - - 1, 2, - -", load(q -> q.startsWith("app/home") ? "{'sections':[]}"
                : q.contains("sort=popular") ? "[" + FILM + "," + SERIES + "]" : q.startsWith("posts") ? "[]" : null));
        // No posts at all: the categories one by one (ids of 0 or less skipped).
        assertEquals("1, - - 1, - - -", load(q -> q.startsWith("categories") ? "[{'id':0},{'id':3}]"
                : q.contains("category_id=3") ? "[" + FILM + "]" : q.contains("category_id") ? null : q.startsWith("posts") ? "[]" : "{}"));
        // The last chain still found posts, so no error was set.
        assertNull(vm.error().getValue());
        load(q -> q.startsWith("categories") ? "[{'id':3}]" : q.startsWith("posts") ? "[]" : "{}");
        // Categories that exist but hold no posts give one error message, and an empty category
        // list with no posts gives another.
        assertEquals("Категории загружены, но в них нет доступных кинокартин", vm.error().getValue());
        load(q -> q.startsWith("categories") ? "[]" : q.startsWith("posts") ? "[]" : "{}");
        assertEquals("API доступно, но список новостей пуст", vm.error().getValue());
    }
}
