/*
 * Checks searching: a query typed in the search tab opens SearchActivity with the trimmed text,
 * and that activity runs the query through SearchViewModel. Results are read from the view model
 * after the main looper passes the debounce and loading ends. Recent queries and viewed posts show
 * when the field is empty. Voice input is asked for the microphone permission, and its recognised
 * text is normalised into a query. A stopped server turns into a network error toast.
 */
package com.galvaren.app.ui.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.*;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Search from the tab through SearchActivity, recent queries, viewed posts, voice search. */
public class SearchTest extends AppTest {
    /**
     * Set by open and read by results and view, so open must run before either.
     */
    private SearchActivity activity;
    private SearchViewModel vm;

    private SearchActivity open(Intent intent) {
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The provider returns the view model instance the activity already uses, so its LiveData
        // reflects what the screen shows.
        vm = new ViewModelProvider(activity).get(SearchViewModel.class);
        return activity;
    }

    /** Waits past the debounce for the search to end; gives the result ids. */
    private String results() {
        // Runs the main looper 400 ms ahead so the delayed search starts; loading must then turn
        // false before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        await(() -> !vm.loading().getValue());
        StringBuilder ids = new StringBuilder();
        // Ids are joined with commas in result order; no results give "".
        for (PostDto p : vm.results().getValue()) ids.append(ids.length() == 0 ? "" : ",").append(p.id);
        return ids.toString();
    }

    private <T extends View> T view(int id) { return activity.findViewById(id); }

    @Test
    public void searchFromTabOpensResultsAndPost() {
        // The extra makes MainActivity open on the search tab, checked through the fragment in the
        // main container.
        Intent start = new Intent(DemoNewsApp.get(), MainActivity.class).putExtra(MainActivity.EXTRA_NAV_DESTINATION, R.id.nav_search);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SearchFragment);
        EditText tab = main.findViewById(R.id.et_search);
        // The padded query arrives as "рассвет" in the "q" extra, so trimming happens before the
        // launch.
        tab.setText("  рассвет ");
        tab.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("рассвет", next.getStringExtra("q"));

        open(next);
        assertEquals("8,7", results());
        RecyclerView rv = view(R.id.rv_results);
        assertEquals(View.VISIBLE, rv.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(7, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));

        ((EditText) view(R.id.et_search)).setText("нет такого");
        ((EditText) view(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The progress bar is visible straight after the submit, before the delayed search has
        // run.
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals("", results());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_empty).getVisibility());
        // With the server stopped the same query is submitted again, and the failure surfaces only
        // as a toast.
        server().stop();
        ((EditText) view(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        results();
        assertEquals("Сеть недоступна", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentQueriesAndViewedPosts() {
        DemoNewsApp.get().history().add(9);
        DemoNewsApp.get().history().add(3);
        open(new Intent(DemoNewsApp.get(), SearchActivity.class));
        EditText et = view(R.id.et_search);
        // Ten submissions of "юю1" to "юю9" then "юю3": the eight shown are newest first, "юю3"
        // moves to the front instead of repeating, "юю1" falls off and trailing spaces are
        // dropped.
        for (String q : "1 2 3 4 5 6 7 8 9 3".split(" ")) {
            et.setText("юю" + q + " ");
            et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        assertEquals("", results());
        // Emptying the field switches back to the home view, which holds the recent queries and
        // the two viewed posts 9 and 3.
        et.setText("");
        assertEquals(View.VISIBLE, view(R.id.search_home_scroll).getVisibility());
        LinearLayout recent = view(R.id.recent_queries_container);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < recent.getChildCount(); i++) shown.append(((TextView) recent.getChildAt(i)).getText());
        assertEquals("юю3юю9юю8юю7юю6юю5юю4юю2", shown.toString());
        RecyclerView history = view(R.id.rv_history);
        await(() -> history.getAdapter().getItemCount() == 2);

        // Tapping a recent query puts its text in the field and searches it; it matches nothing,
        // so the empty message shows.
        recent.getChildAt(0).performClick();
        assertEquals("юю3", et.getText().toString());
        results();
        assertEquals(View.VISIBLE, view(R.id.tv_empty).getVisibility());
    }

    @Test
    public void voiceSearch() {
        // A denied microphone permission only shows a toast; after the grant the same button
        // starts the speech recogniser for a result.
        open(new Intent(DemoNewsApp.get(), SearchActivity.class));
        view(R.id.btn_voice_search).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Для голосового поиска нужен доступ к микрофону", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        view(R.id.btn_voice_search).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("Найди фильм «Тихая гавань».");
        // The recognised phrase loses its command words, guillemets and final dot, and the search
        // then finds post 9.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Тихая гавань", ((EditText) view(R.id.et_search)).getText().toString());
        assertEquals("9", results());
    }

    @Test
    public void viewModelAndVoiceText() {
        // Used without an activity: the search starts loading at once and trims its query, and a
        // blank query clears the results synchronously without loading.
        SearchViewModel m = new SearchViewModel();
        m.search(" Гавань ");
        assertTrue(m.loading().getValue());
        await(() -> !m.loading().getValue());
        assertEquals(9, m.results().getValue()[0].id);
        m.search("   ");
        assertEquals(0, m.results().getValue().length);
        assertFalse(m.loading().getValue());
        // With the server stopped the error LiveData carries the network message.
        server().stop();
        m.search("гавань");
        await(() -> !m.loading().getValue());
        assertEquals("Сеть недоступна", m.error().getValue());

        // Null and a lone command word give ""; leading command words, guillemets, commas,
        // ellipsis and end punctuation are removed, while "фильм найди" is kept because its
        // command word is not at the start.
        assertEquals("", VoiceSearchText.normalize(null));
        assertEquals("", VoiceSearchText.normalize(" Найди! "));
        assertEquals("Матрица", VoiceSearchText.normalize("Найди фильм «Матрица»."));
        assertEquals("сериал Клинок рассвета", VoiceSearchText.normalize("покажи сериал, сериал Клинок рассвета"));
        assertEquals("Стальной рассвет 2", VoiceSearchText.normalize("Стальной, рассвет… 2?"));
        assertEquals("фильм найди", VoiceSearchText.normalize("фильм найди"));
    }
}
