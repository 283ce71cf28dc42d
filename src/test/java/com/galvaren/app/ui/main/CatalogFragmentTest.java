/*
 * Opens MainActivity on the Catalog tab through the nav destination extra and walks the catalog
 * against the stub server. It covers the eleven category tabs, the first tab's paged
 * PostListFragment, the sort dialog and the filter dialog. The page's PostListViewModel comes from
 * the same ViewModelProvider scope the fragment uses, so its posts and filter match what the
 * screen shows. Each step awaits the list size the server's answer should produce before it checks
 * the contents.
 */
package com.galvaren.app.ui.main;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.*;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.post.*;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;

/** The Catalog tab (opened by the nav_destination extra): category tabs, paged grids, sort and filter dialogs. */
public class CatalogFragmentTest extends AppTest {
    /**
     * Walks the view tree depth first and collects every EditText in view order, which lets the
     * filter form's fields be addressed by index.
     */
    private static void fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Clicks a toolbar button and returns the latest dialog, so the click must have shown an
     * AlertDialog by the time it returns.
     */
    private static AlertDialog open(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tabsPagesSortAndFilter() {
        Intent start = new Intent(DemoNewsApp.get(), MainActivity.class).putExtra(MainActivity.EXTRA_NAV_DESTINATION, R.id.nav_catalog);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertEquals(R.id.nav_catalog, ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).getSelectedItemId());
        CatalogFragment catalog = (CatalogFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        TabLayout tabs = main.findViewById(R.id.tab_categories);
        // Waits for all eleven tabs and for the child fragment tagged "f0" that backs the first
        // tab.
        await(() -> tabs.getTabCount() == 11 && catalog.getChildFragmentManager().findFragmentByTag("f0") != null);
        assertEquals("Фильмы Мультфильмы", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(10).getText());

        PostListFragment page = (PostListFragment) catalog.getChildFragmentManager().findFragmentByTag("f0");
        PostListViewModel vm = new ViewModelProvider(page).get(PostListViewModel.class);
        await(() -> vm.posts().getValue().size() == 10);
        // Every post on the first tab lists category "1" among its categories.
        for (PostDto p : vm.posts().getValue()) assertTrue(Arrays.asList(p.categories).contains("1"));
        // Lets pending layout run before the large scroll, which should load a second page and
        // grow the list from 10 to 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((RecyclerView) page.requireView().findViewById(R.id.rv_posts)).scrollBy(0, 10_000);
        await(() -> vm.posts().getValue().size() == 20);

        // Picking item 1 stores "rating" in settings and relabels the button. The list then
        // reloads from the first page, so it drops back to 10 posts ordered by dle_rating, highest
        // first.
        open(main, R.id.btn_sort).getListView().performItemClick(null, 1, 1);
        assertEquals("rating", DemoNewsApp.get().settings().newsSort());
        assertEquals("По рейтингу", ((TextView) main.findViewById(R.id.btn_sort)).getText().toString());
        await(() -> vm.posts().getValue().size() == 10);
        List<PostDto> byRating = vm.posts().getValue();
        for (int i = 1; i < byRating.size(); i++) assertTrue(byRating.get(i - 1).dle_rating >= byRating.get(i).dle_rating);

        AlertDialog filter = open(main, R.id.btn_filter);
        List<EditText> form = new ArrayList<>();
        fields(filter.getWindow().getDecorView(), form);
        String[] input = {"драма", "Россия", "2020", "20x5", "6,5"}; // genre, country, years, KP rating
        for (int i = 0; i < 5; i++) form.get(i).setText(input[i]);
        // Also picks item 1 of the dialog's list before the filter is applied.
        filter.getListView().performItemClick(null, 1, 1);
        filter.getButton(BUTTON_POSITIVE).performClick();
        // Waits until loading has ended and exactly two posts remain, and they must be posts 7 and
        // 49.
        await(() -> !vm.loading().getValue() && vm.posts().getValue().size() == 2);
        Set<Integer> ids = new HashSet<>();
        for (PostDto p : vm.posts().getValue()) ids.add(p.id);
        assertEquals(Set.of(7, 49), ids);
        // yearFrom keeps 2020, while the unparsable "20x5" leaves yearTo null.
        assertEquals("2020 null", vm.getFilter().yearFrom + " " + vm.getFilter().yearTo);
        // The neutral button resets the filter, so the list returns to 10 posts and the filter
        // reports empty.
        open(main, R.id.btn_filter).getButton(BUTTON_NEUTRAL).performClick();
        await(() -> vm.posts().getValue().size() == 10);
        assertTrue(vm.getFilter().isEmpty());
        AlertDialog cancelled = open(main, R.id.btn_filter); // a type picked, then "Отмена": the pages' filter stays
        cancelled.getListView().performItemClick(null, 2, 2);
        cancelled.getButton(BUTTON_NEGATIVE).performClick();
        assertTrue(vm.getFilter().isEmpty());
    }
}
