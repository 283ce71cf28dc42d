/*
 * Runs a post search screen. Text typed into the field is debounced and passed to SearchViewModel,
 * whose loading, results and error LiveData drive the progress bar, the results grid and toasts.
 * When the query is empty, a home area is shown instead, built from recent query strings kept in
 * SharedPreferences and from posts fetched for recently opened ids. Voice input tries an
 * in-process SpeechRecognizer first, falls back to the system recognition activity, and sends the
 * top match through the same immediate search path as the keyboard action. The activity is the
 * PostAdapter listener for both grids: it opens details, sends like and bookmark requests, and
 * re-runs the current search when those fail.
 */
package com.galvaren.app.ui.search;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.LikeStateDto;
import com.galvaren.app.data.net.dto.PostDetailDto;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.post.adapter.PostAdapter;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity implements PostAdapter.Listener {
    /**
     * Recent queries live in this private prefs file as one newline-joined string under
     * KEY_RECENT.
     */
    private static final String PREFS = "search_ui";
    private static final String KEY_RECENT = "recent_queries";
    /**
     * Each keystroke cancels and reposts the pending search, so typing "abc" with 100 ms between
     * keys fires a single search 350 ms after the "c".
     */
    private static final long DEBOUNCE_MS = 350L;

    /**
     * Used directly for recently opened posts and for like and bookmark calls, without going
     * through the view model.
     */
    private final NewsRepository repo = new NewsRepository();
    /**
     * Bound to the main looper so the debounced runnable runs on the UI thread, where vm.search
     * and the prefs write are called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchViewModel vm;
    private EditText et;
    /**
     * The one outstanding debounced search. It is replaced on every text change and cancelled by
     * performSearchNow and whenever the field becomes blank.
     */
    private Runnable pending;
    private ProgressBar pb;
    private TextView empty;
    private View searchHome;
    private androidx.recyclerview.widget.RecyclerView rv;
    private androidx.recyclerview.widget.RecyclerView rvHistory;
    private PostAdapter historyAdapter;
    private android.widget.LinearLayout recentQueriesContainer;
    /**
     * Two distinct request codes keep the microphone permission reply apart from the recognizer
     * activity's result.
     */
    private static final int REQ_RECORD_AUDIO = 4105;
    private static final int REQ_VOICE_SEARCH = 4103;
    /**
     * At most one live recognizer. A new one is created for each voice session, and any previous
     * one is destroyed first.
     */
    private android.speech.SpeechRecognizer speechRecognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        et = findViewById(R.id.et_search);
        rv = findViewById(R.id.rv_results);
        rvHistory = findViewById(R.id.rv_history);
        pb = findViewById(R.id.progress);
        empty = findViewById(R.id.tv_empty);
        searchHome = findViewById(R.id.search_home_scroll);
        recentQueriesContainer = findViewById(R.id.recent_queries_container);
        final ImageButton btnClear = findViewById(R.id.btn_search_clear);
        final ImageButton btnVoice = findViewById(R.id.btn_voice_search);

        // Either feature flag counts as TV. It doubles the grid columns from 3 to 6 and turns on
        // the D-pad focus wiring and explicit focusing below.
        final boolean tvMode = getPackageManager().hasSystemFeature("android.software.leanback")
                || getPackageManager().hasSystemFeature("android.hardware.type.television");
        rv.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, tvMode ? 6 : 3));
        PostAdapter adapter = new PostAdapter(this);
        rv.setAdapter(adapter);

        // The history grid uses the same listener, so opening, liking and bookmarking behave the
        // same there as in the results.
        rvHistory.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, tvMode ? 6 : 3));
        historyAdapter = new PostAdapter(this);
        rvHistory.setAdapter(historyAdapter);

        vm = new ViewModelProvider(this).get(SearchViewModel.class);
        vm.loading().observe(this, l -> pb.setVisibility(Boolean.TRUE.equals(l) ? View.VISIBLE : View.GONE));
        // Visibility is decided from the field's text when the results arrive, not from the query
        // that produced them. If the user blanked the field in the meantime, the home area stays
        // visible even though results were submitted.
        vm.results().observe(this, posts -> {
            java.util.List<PostDto> list = new java.util.ArrayList<>();
            if (posts != null) list.addAll(java.util.Arrays.asList(posts));
            adapter.submit(list);
            boolean hasQuery = et.getText() != null && et.getText().toString().trim().length() > 0;
            searchHome.setVisibility(hasQuery ? View.GONE : View.VISIBLE);
            rv.setVisibility(hasQuery ? View.VISIBLE : View.GONE);
            empty.setVisibility(hasQuery && list.isEmpty() ? View.VISIBLE : View.GONE);
        });
        vm.error().observe(this, err -> {
            if (err != null && !err.isEmpty()) Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        });

        // Debounced auto-search
        et.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // The clear button follows the raw text, so whitespace-only input shows the button but
            // starts no search.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String q = s == null ? "" : s.toString();
                final boolean hasText = !q.isEmpty();
                btnClear.setVisibility(hasText ? View.VISIBLE : View.GONE);
                updateTvSearchFocus(btnClear, btnVoice, tvMode, hasText);
                if (pending != null) handler.removeCallbacks(pending);
                // Blank input returns to the home area and reloads the recents. The earlier
                // pending search was already cancelled above, so a stale query cannot fire later.
                if (q.trim().isEmpty()) {
                    searchHome.setVisibility(View.VISIBLE);
                    rv.setVisibility(View.GONE);
                    empty.setVisibility(View.GONE);
                    refreshRecentUi();
                    return;
                }
                // The runnable records the query (rememberQuery trims it) and searches with the
                // untrimmed text.
                pending = () -> {
                    rememberQuery(q);
                    vm.search(q);
                };
                handler.postDelayed(pending, DEBOUNCE_MS);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // On keyboard search action (immediate)
        et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearchNow();
                return true;
            }
            return false;
        });

        // setText("") goes through the text watcher, which cancels any pending search and shows
        // the home area. The keyboard is hidden only in TV mode.
        btnClear.setOnClickListener(v -> {
            et.setText("");
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && tvMode) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        });
        btnVoice.setOnClickListener(v -> startVoiceSearch());
        // The initial wiring assumes an empty field: on TV, D-pad right from the input goes
        // straight to the voice button.
        updateTvSearchFocus(btnClear, btnVoice, tvMode, false);

        // On Android TV focus the input explicitly for D-Pad input.
        if (tvMode) {
            // Posted so that focus is requested after the view is attached and laid out.
            et.post(et::requestFocus);
        }

        // A "q" extra searches immediately. The setText call also fires the watcher, which
        // schedules the debounced search, and that search is what records the query in recents.
        String preset = getIntent().getStringExtra("q");
        if (preset != null && !preset.trim().isEmpty()) {
            et.setText(preset);
            et.setSelection(et.getText().length());
            vm.search(preset);
        } else {
            refreshRecentUi();
        }
    }

    /**
     * Chains D-pad focus as input, then clear (only when there is text), then voice. Voice points
     * right to itself, so focus cannot leave to the right. With hasText false: input right goes to
     * voice, and voice left goes back to input, skipping the hidden clear button.
     */
    private void updateTvSearchFocus(ImageButton btnClear, ImageButton btnVoice, boolean tvMode, boolean hasText) {
        if (!tvMode || et == null) return;
        et.setNextFocusRightId(hasText ? R.id.btn_search_clear : R.id.btn_voice_search);
        btnClear.setNextFocusLeftId(R.id.et_search);
        btnClear.setNextFocusRightId(R.id.btn_voice_search);
        btnVoice.setNextFocusLeftId(hasText ? R.id.btn_search_clear : R.id.et_search);
        btnVoice.setNextFocusRightId(R.id.btn_voice_search);
    }

    /**
     * Cancels any debounced search and trims the text. Only non-empty text is recorded, but an
     * empty query is still passed to vm.search. The keyboard is hidden afterwards on every device.
     */
    private void performSearchNow() {
        if (pending != null) handler.removeCallbacks(pending);
        String q = et.getText() == null ? "" : et.getText().toString().trim();
        if (!q.isEmpty()) rememberQuery(q);
        vm.search(q);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Without the microphone permission it asks for it and stops; the flow resumes in
     * onRequestPermissionsResult if access is granted.
     */
    private void startVoiceSearch() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
            return;
        }
        startSystemSpeechRecognizer();
    }

    /**
     * Both voice paths share this intent: free-form model, Russian locale, up to 3 final results
     * and no partial results.
     */
    private android.content.Intent createVoiceIntent() {
        android.content.Intent intent = new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru-RU");
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Скажите название фильма или сериала");
        return intent;
    }

    /**
     * Falls back to the recognition activity when no recognizer service is available, when setup
     * throws, or on any recognizer error other than missing permission.
     */
    private void startSystemSpeechRecognizer() {
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(this)) {
            startVoiceIntentFallback();
            return;
        }
        try {
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
            }
            speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new android.speech.RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    Toast.makeText(SearchActivity.this, "Говорите…", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onBeginningOfSpeech() {}

                @Override
                public void onRmsChanged(float rmsdB) {}

                @Override
                public void onBufferReceived(byte[] buffer) {}

                @Override
                public void onEndOfSpeech() {}

                @Override
                public void onError(int error) {
                    // A permission error only shows a toast, because launching the fallback
                    // activity would not get past the denied microphone.
                    if (error == android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        Toast.makeText(SearchActivity.this,
                                "Нет доступа к микрофону", Toast.LENGTH_SHORT).show();
                    } else {
                        startVoiceIntentFallback();
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    // The match list may be null; applyVoiceResult ignores null and empty lists.
                    java.util.ArrayList<String> matches = results.getStringArrayList(
                            android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                    applyVoiceResult(matches);
                }

                @Override
                public void onPartialResults(Bundle partialResults) {}

                @Override
                public void onEvent(int eventType, Bundle params) {}
            });
            speechRecognizer.startListening(createVoiceIntent());
        } catch (Throwable t) {
            startVoiceIntentFallback();
        }
    }

    /**
     * The result of this activity comes back in onActivityResult under REQ_VOICE_SEARCH. If no
     * activity can handle the intent, the user gets a toast instead of a crash.
     */
    private void startVoiceIntentFallback() {
        try {
            startActivityForResult(createVoiceIntent(), REQ_VOICE_SEARCH);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "На устройстве нет доступного сервиса распознавания речи", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first match is used, and it is dropped if normalization leaves it empty. setText
     * makes the watcher post a debounced search, which performSearchNow cancels right away, so
     * exactly one search runs.
     */
    private void applyVoiceResult(java.util.ArrayList<String> results) {
        if (results == null || results.isEmpty() || results.get(0) == null) return;
        String q = VoiceSearchText.normalize(results.get(0));
        if (TextUtils.isEmpty(q)) return;
        et.setText(q);
        et.setSelection(et.length());
        performSearchNow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_RECORD_AUDIO) {
            // One permission was requested, so only the first grant result is checked. An empty
            // array means the request was interrupted and is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSystemSpeechRecognizer();
            } else {
                Toast.makeText(this, "Для голосового поиска нужен доступ к микрофону",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled recognition and missing data.
        if (requestCode != REQ_VOICE_SEARCH || resultCode != RESULT_OK || data == null) return;
        applyVoiceResult(data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS));
    }

    @Override protected void onDestroy() {
        // Releases the recognizer before the activity is torn down, so its listener no longer
        // points at a destroyed activity.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroy();
    }

    /**
     * Clearing the container first keeps repeated refreshes from duplicating rows. Tapping a row
     * only fills the field; the watcher then runs the debounced search.
     */
    private void refreshRecentUi() {
        recentQueriesContainer.removeAllViews();
        for (String q : getRecentQueries()) {
            TextView tv = new TextView(this);
            tv.setText(q);
            tv.setTextSize(17f);
            tv.setTextColor(getColor(R.color.text_secondary));
            // Padding values are raw pixels, not dp.
            tv.setPadding(0, 16, 0, 16);
            tv.setOnClickListener(v -> {
                et.setText(q);
                et.setSelection(q.length());
            });
            recentQueriesContainer.addView(tv, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        loadRecentOpened();
    }

    /**
     * Empties the history grid, then sends one request for each of the first twelve ids returned
     * by history(). Each successful post is appended and resubmitted, so posts appear in the order
     * responses arrive, not in id order. Failed or non-ok responses are dropped silently.
     */
    private void loadRecentOpened() {
        java.util.List<Integer> ids = com.galvaren.app.DemoNewsApp.get().history().getIds();
        java.util.List<PostDto> items = new java.util.ArrayList<>();
        historyAdapter.submit(items);
        for (int i = 0; i < ids.size() && i < 12; i++) {
            int id = ids.get(i);
            repo.post(id).enqueue(new Callback<ApiResponse<PostDetailDto>>() {
                @Override public void onResponse(Call<ApiResponse<PostDetailDto>> call, Response<ApiResponse<PostDetailDto>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                        items.add(response.body().data);
                        // A fresh copy is submitted each time, so the adapter never holds the list
                        // that later callbacks keep appending to.
                        historyAdapter.submit(new java.util.ArrayList<>(items));
                    }
                }
                @Override public void onFailure(Call<ApiResponse<PostDetailDto>> call, Throwable t) {}
            });
        }
    }

    private android.content.SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Splits the stored string on newlines, trims each entry and drops blanks. A missing or blank
     * value gives an empty, mutable list.
     */
    private java.util.List<String> getRecentQueries() {
        String raw = prefs().getString(KEY_RECENT, "");
        java.util.List<String> out = new java.util.ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return out;
        for (String s : raw.split("\n")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /**
     * Keeps a most-recent-first list with no duplicates, capped at 8. Stored ["b","a"] plus "a"
     * becomes ["a","b"]; a ninth distinct query pushes out the oldest.
     */
    private void rememberQuery(String q) {
        String s = q == null ? "" : q.trim();
        if (s.isEmpty()) return;
        java.util.List<String> items = getRecentQueries();
        items.remove(s);
        items.add(0, s);
        while (items.size() > 8) items.remove(items.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(items.get(i));
        }
        // apply() writes asynchronously, but a following getRecentQueries already sees the new
        // value through the in-memory prefs.
        prefs().edit().putString(KEY_RECENT, sb.toString()).apply();
    }

    /**
     * The post id is passed to PostDetailActivity under the "id" extra.
     */
    @Override
    public void onOpen(int postId) {
        android.content.Intent i = new android.content.Intent(this,
                com.galvaren.app.ui.post.PostDetailActivity.class);
        i.putExtra("id", postId);
        startActivity(i);
    }

    @Override
    public void onLike(int postId, boolean newValue, int prevCount, boolean prevLiked) {
        // Guests are sent to the login screen and no request is made.
        if (!com.galvaren.app.DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new android.content.Intent(this,
                    com.galvaren.app.ui.login.LoginActivity.class));
            return;
        }
        // A refused reply or a transport failure reloads the grid by re-running the search with
        // the field's current text; the failure also shows a toast.
        repo.likePost(postId, newValue).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
            @Override public void onResponse(Call<ApiResponse<LikeStateDto>> call,
                                             Response<ApiResponse<LikeStateDto>> response) {
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) vm.search(et.getText().toString());
            }
            @Override public void onFailure(Call<ApiResponse<LikeStateDto>> call, Throwable t) {
                Toast.makeText(SearchActivity.this,
                        "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                vm.search(et.getText().toString());
            }
        });
    }

    @Override
    public void onBookmark(int postId, boolean newValue, boolean prevBookmarked) {
        // Guests are sent to the login screen and no request is made.
        if (!com.galvaren.app.DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new android.content.Intent(this,
                    com.galvaren.app.ui.login.LoginActivity.class));
            return;
        }
        // The request carries only the id; newValue only chooses the confirmation message. A
        // non-ok reply or a failure reloads the grid by re-running the current search.
        repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call,
                                   Response<ApiResponse<Map<String, Object>>> response) {
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    vm.search(et.getText().toString());
                    return;
                }
                com.galvaren.app.util.InAppNotifier.show(SearchActivity.this,
                        newValue ? "Добавлено в закладки" : "Удалено из закладок");
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                vm.search(et.getText().toString());
            }
        });
    }
}
