/*
 * Shows one post's details on phone or TV layouts, chosen by an int extra, and lets the user
 * bookmark, vote, report, share and open the player or trailer. onCreate binds views and listeners
 * first. Then a PostDetailViewModel loads the post, and every delivery goes through renderPost,
 * which fills text, ratings, images and actors and starts a recommendation request. currentPost
 * and bookmarked are the shared state: renderPost sets them, and the bookmark and vote callbacks
 * change them in place and redraw only the affected views. Retrofit enqueue callbacks arrive on
 * the main thread, so they touch views directly, and login-gated actions send anonymous users to
 * LoginActivity instead.
 */
package com.galvaren.app.ui.post;

import android.content.Intent;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.PostDetailDto;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.net.dto.RatingVoteDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.login.LoginActivity;
import com.galvaren.app.ui.post.adapter.ActorAdapter;
import com.galvaren.app.ui.post.adapter.PostAdapter;
import com.galvaren.app.util.HtmlUtils;
import com.galvaren.app.util.InAppNotifier;
import com.galvaren.app.util.PostMetaUtils;
import com.galvaren.app.util.RatingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostDetailActivity extends AppCompatActivity {
    /**
     * Intent extra key for the post id; a missing or non-positive value closes the activity at
     * once.
     */
    public static final String EXTRA_ID = "id";

    /**
     * Used for bookmark, report and vote requests; recommendations go through ApiClient directly
     * instead.
     */
    private final NewsRepository repo = new NewsRepository();
    private int postId;
    /**
     * Last post delivered by the view model; it is null until the first render, which is why the
     * click handlers return early on null. rateDle mutates it in place.
     */
    private PostDetailDto currentPost;
    /**
     * Bookmark state kept apart from currentPost.bookmarked. renderPost seeds it and
     * toggleBookmark overwrites it, and both the toolbar icon and btnFavorite read from here.
     */
    private boolean bookmarked;

    private ImageView ivPoster, ivBackdrop;
    private TextView tvTitle, tvSubtitle, tvMeta, tvDescription, tvGenres, tvCountries, tvPremiere, tvDirector, tvFactLine;
    private TextView tvRatingKp, tvRatingDle, tvRatingDleLabel, tvRatingImdb, tvRatingLikes, tvRatingDislikes;
    private LinearLayout btnRatingUp, btnRatingDown;
    private TextView btnTrailer, btnWatch, blockReport, blockShareBottom;
    private ImageButton btnFavorite, blockShare;
    private RecyclerView rvActors, rvRecommended;
    private ActorAdapter actorAdapter;
    private PostAdapter recommendedAdapter;
    private View blockActors;
    private PostDetailViewModel vm;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The layout must be chosen first, since every findViewById below depends on it.
        // blockShareBottom, bottomNav and navRail are null-checked later, so a layout without them
        // is tolerated.
        setContentView(isTelevisionDevice()
                ? R.layout.activity_post_detail_tv
                : R.layout.activity_post_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
        setupDetailNavigation();

        postId = getIntent().getIntExtra(EXTRA_ID, 0);
        // Bails out before any view lookup or load, so all later code can assume postId > 0.
        if (postId <= 0) { finish(); return; }

        ivPoster = findViewById(R.id.iv_poster);
        ivBackdrop = findViewById(R.id.iv_backdrop);
        rvRecommended = findViewById(R.id.rv_recommended);
        rvRecommended.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL,
                false));
        // Tapping a recommendation stacks another instance of this activity on top of the current
        // one; like and bookmark events from the cards are ignored here.
        recommendedAdapter = new PostAdapter(new PostAdapter.Listener() {
            @Override public void onOpen(int id2) {
                Intent i2 = new Intent(PostDetailActivity.this, PostDetailActivity.class);
                i2.putExtra(EXTRA_ID, id2);
                startActivity(i2);
            }
            @Override public void onLike(int id2, boolean liked, int likesNow, boolean anonymous) {}
            @Override public void onBookmark(int id2, boolean bookmarked, boolean anonymous) {}
        });
        rvRecommended.setAdapter(recommendedAdapter);
        rvActors = findViewById(R.id.rv_actors);
        blockActors = findViewById(R.id.block_actors);
        rvActors.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Actors that are null or have no positive id do nothing; otherwise their id and name are
        // passed to PersonPostsActivity.
        actorAdapter = new ActorAdapter(actor -> {
            if (actor == null || actor.id <= 0) return;
            Intent i = new Intent(this, PersonPostsActivity.class);
            i.putExtra("person_id", actor.id);
            i.putExtra("person_name", actor.name);
            startActivity(i);
        });
        rvActors.setAdapter(actorAdapter);
        rvActors.setItemViewCacheSize(12);
        // Gives every recommendation card a 12dp right gap and only the first card a 12dp left
        // gap, so spacing is even and the row edges match. Example: at density 2.0 the margin is
        // 24px, so position 0 gets left 24 and right 24, and every later card gets left 0 and
        // right 24.
        rvRecommended.addItemDecoration(new HorizontalSpaceItemDecoration((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics())));

        tvTitle = findViewById(R.id.tv_title);
        tvSubtitle = findViewById(R.id.tv_subtitle);
        tvMeta = findViewById(R.id.tv_meta);
        tvDescription = findViewById(R.id.tv_description);
        tvGenres = findViewById(R.id.tv_genres);
        tvCountries = findViewById(R.id.tv_countries);
        tvPremiere = findViewById(R.id.tv_premiere);
        tvDirector = findViewById(R.id.tv_director);
        tvRatingKp = findViewById(R.id.tv_rating_kp);
        tvRatingDle = findViewById(R.id.tv_rating_dle);
        tvRatingDleLabel = findViewById(R.id.tv_rating_dle_label);
        tvRatingImdb = findViewById(R.id.tv_rating_imdb);
        tvRatingLikes = findViewById(R.id.tv_rating_likes);
        tvRatingDislikes = findViewById(R.id.tv_rating_dislikes);
        tvFactLine = findViewById(R.id.tv_fact_line);
        btnTrailer = findViewById(R.id.btn_trailer);
        btnWatch = findViewById(R.id.btn_watch);
        btnFavorite = findViewById(R.id.btn_favorite);
        btnRatingUp = findViewById(R.id.btn_rating_up);
        btnRatingDown = findViewById(R.id.btn_rating_down);
        blockShare = findViewById(R.id.block_share);
        blockShareBottom = findViewById(R.id.block_share_bottom);
        blockReport = findViewById(R.id.block_report);

        // Listeners are attached before any post exists. Handlers that need post data guard on
        // currentPost being null, while bookmark and report only need postId.
        btnFavorite.setOnClickListener(v -> toggleBookmark());
        setupTvActionFocus();
        blockReport.setOnClickListener(v -> openReport());
        blockShare.setOnClickListener(v -> sharePost());
        if (blockShareBottom != null) {
            blockShareBottom.setOnClickListener(v -> sharePost());
        }
        // Up sends vote 1 and down sends vote -1; rateDle applies the vote optimistically.
        btnRatingUp.setOnClickListener(v -> rateDle(1));
        btnRatingDown.setOnClickListener(v -> rateDle(-1));
        btnWatch.setOnClickListener(v -> openWebPlayer(false));
        btnTrailer.setOnClickListener(v -> openWebPlayer(true));

        // The observer is registered only after all views are bound, because renderPost writes to
        // nearly every field above. Errors are toasted only when non-empty.
        vm = new ViewModelProvider(this).get(PostDetailViewModel.class);
        vm.post().observe(this, this::renderPost);
        vm.error().observe(this, err -> {
            if (err != null && !err.isEmpty()) {
                Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
            }
        });
        vm.loadPost(postId);
    }

    /**
     * Runs only on TV. It dims each action slightly while unfocused and restores full opacity on
     * focus, and the share button gets a white tint on every focus change.
     */
    private void setupTvActionFocus() {
        if (!isTelevisionDevice()) return;

        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            v.setAlpha(hasFocus ? 1f : 0.96f);
            if (v == blockShare && v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(ContextCompat.getColor(this,
                        android.R.color.white));
            }
            // The shared listener has just set the vote button to 0.96. updateDleRatingUi
            // reapplies the vote-based alpha, so a chosen vote returns to 1 and the other button
            // to 0.94.
            if ((v == btnRatingUp || v == btnRatingDown) && !hasFocus) {
                updateDleRatingUi(currentPost);
            }
        };
        btnTrailer.setOnFocusChangeListener(listener);
        btnFavorite.setOnFocusChangeListener(listener);
        btnWatch.setOnFocusChangeListener(listener);
        blockShare.setOnFocusChangeListener(listener);
        if (blockShareBottom != null) {
            blockShareBottom.setOnFocusChangeListener(listener);
        }
        blockReport.setOnFocusChangeListener(listener);
        btnRatingUp.setOnFocusChangeListener(listener);
        btnRatingDown.setOnFocusChangeListener(listener);
    }

    /**
     * Shows and enables the trailer and watch buttons only when a URL resolves, and hides them
     * otherwise, so openWebPlayer is normally reached only with a URL. The bookmark button's
     * LinearLayout parent is re-centered so the remaining buttons stay centered when one is GONE.
     */
    private void updatePlayerButtons(PostDetailDto post) {
        boolean hasTrailer = !TextUtils.isEmpty(resolveTrailerUrl(post));
        boolean hasWatch = !TextUtils.isEmpty(resolveWatchUrl(post))
                || !TextUtils.isEmpty(post.video_url);
        btnTrailer.setVisibility(hasTrailer ? View.VISIBLE : View.GONE);
        btnWatch.setVisibility(hasWatch ? View.VISIBLE : View.GONE);
        btnTrailer.setEnabled(hasTrailer);
        btnWatch.setEnabled(hasWatch);
        View top = (View) btnFavorite.getParent();
        if (top instanceof LinearLayout) {
            ((LinearLayout) top).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        if (isTelevisionDevice()) {
            updateTvPlayerFocus(hasTrailer, hasWatch);
        }
    }

    /**
     * Wires the D-pad neighbors for the player row, the share button and the vote buttons. Where a
     * neighbor is hidden, the target is btnFavorite or the button itself, so focus never lands on
     * a GONE view. Example: with no trailer, pressing left on btnFavorite keeps focus there.
     */
    private void updateTvPlayerFocus(boolean hasTrailer, boolean hasWatch) {
        btnTrailer.setNextFocusLeftId(hasTrailer ? R.id.btn_trailer : R.id.btn_favorite);
        btnTrailer.setNextFocusRightId(R.id.btn_favorite);
        btnTrailer.setNextFocusDownId(R.id.block_share);

        btnFavorite.setNextFocusLeftId(hasTrailer ? R.id.btn_trailer : R.id.btn_favorite);
        btnFavorite.setNextFocusRightId(hasWatch ? R.id.btn_watch : R.id.btn_favorite);
        btnFavorite.setNextFocusDownId(R.id.block_share);

        btnWatch.setNextFocusLeftId(R.id.btn_favorite);
        btnWatch.setNextFocusRightId(hasWatch ? R.id.btn_watch : R.id.btn_favorite);
        btnWatch.setNextFocusDownId(R.id.block_share);

        // This is where Up from the share and vote row returns: watch if present, else trailer,
        // else bookmark.
        int firstSecondaryId = hasWatch ? R.id.btn_watch : hasTrailer ? R.id.btn_trailer
                : R.id.btn_favorite;
        blockShare.setNextFocusUpId(firstSecondaryId);
        blockShare.setNextFocusRightId(R.id.btn_rating_up);

        btnRatingUp.setNextFocusLeftId(R.id.block_share);
        btnRatingUp.setNextFocusRightId(R.id.btn_rating_down);
        btnRatingUp.setNextFocusUpId(firstSecondaryId);

        btnRatingDown.setNextFocusLeftId(R.id.btn_rating_up);
        btnRatingDown.setNextFocusUpId(firstSecondaryId);

        // Initial focus prefers the watch button, then the trailer, then the bookmark button
        View initialFocus = hasWatch ? btnWatch : hasTrailer ? btnTrailer : btnFavorite;
        // Posted so the request runs after the current layout pass. It is skipped if the activity
        // is finishing or the chosen button was hidden in the meantime.
        initialFocus.post(() -> {
            if (!isFinishing() && initialFocus.getVisibility() == View.VISIBLE) {
                initialFocus.requestFocus();
            }
        });
    }

    /**
     * Handles every post delivery from the view model and ignores null. It caches the post, seeds
     * the bookmark state, records the id in history and redraws everything, including a fresh
     * recommendation request on each delivery.
     */
    private void renderPost(PostDetailDto post) {
        if (post == null) return;
        currentPost = post;
        bookmarked = post.bookmarked;
        DemoNewsApp.get().history().add(post.id);
        // Makes onPrepareOptionsMenu run again so the toolbar bookmark icon matches the new state.
        invalidateOptionsMenu();

        tvTitle.setText(post.title == null ? "" : post.title);
        // The subtitle falls back from title_en to title_alt to empty.
        tvSubtitle.setText(!TextUtils.isEmpty(post.title_en) ? post.title_en
                : (!TextUtils.isEmpty(post.title_alt) ? post.title_alt : ""));

        String year = PostMetaUtils.resolveYear(post);
        String countries = empty(post.countries);
        String genres = empty(post.genres);
        String duration = empty(post.time);
        String age = PostMetaUtils.resolveAge(post);

        // join skips empty parts, so missing fields leave no doubled separators, and age gets a
        // "+" only when present. Example: year "2020", no countries, genres "Drama", empty
        // duration and age "16" give "2020 • Drama • 16+".
        tvFactLine.setText(join(" • ",
                year,
                countries,
                genres,
                duration,
                age.isEmpty() ? "" : age + "+"));

        // video_type is matched first against two words and against the codes "3", "4" and "5".
        // Any other value, including empty, gets the series label only for "2" and the film label
        // otherwise.
        String videoType = empty(post.video_type);
        String typeLabel;
        if (videoType.equals("сериал")) {
            typeLabel = "Сериал дорама";
        } else if (videoType.equals("фильм")) {
            typeLabel = "Фильм дорама";
        } else if (videoType.equals("3")) {
            typeLabel = "Аниме-фильм";
        } else if (videoType.equals("4")) {
            typeLabel = "Аниме-сериал";
        } else if (videoType.equals("5")) {
            typeLabel = "ТВ-шоу";
        } else {
            typeLabel = text(videoType, "2") ? "Сериал" : "Фильм";
        }
        tvMeta.setText(join(" • ",
                typeLabel,
                empty(post.quality),
                empty(post.date)));

        // Each bound field hides itself and its label when empty, "—" or "0". The premiere field
        // prefers the world date over premiere_ru.
        bindMetaField(tvGenres, genres);
        bindMetaField(tvCountries, countries);
        bindMetaField(tvPremiere,
                !TextUtils.isEmpty(post.premiere_world)
                        ? post.premiere_world : empty(post.premiere_ru));
        bindMetaField(tvDirector, empty(post.directors));
        // Must run after the four bindMetaField calls, since it reads the visibility they just
        // set.
        updateMetaPanelVisibility();

        tvRatingKp.setText(formatExternalRating(post.rating_kp));
        tvRatingDle.setText(formatDleRating(post));
        tvRatingDleLabel.setText("Screenly");
        tvRatingImdb.setText(formatExternalRating(post.rating_imdb));
        // Applies the vote counts and button alphas; the rating text itself was set on the lines
        // above.
        updateDleRatingUi(post);
        updateBookmarkButtons();

        // Uses description as given; otherwise it falls back to short_story with HTML stripped.
        tvDescription.setText(!TextUtils.isEmpty(post.description)
                ? post.description : strip(empty(post.short_story)));

        // Both images load the same URL, and the backdrop copy is blurred below. no_poster shows
        // while loading and on failure.
        Glide.with(this).load(post.image_url).placeholder(R.drawable.no_poster).error(R.drawable.no_poster).into(ivPoster);
        Glide.with(this).load(post.image_url).placeholder(R.drawable.no_poster).error(R.drawable.no_poster).into(ivBackdrop);
        // RenderEffect exists only from API 31. On older versions the backdrop stays sharp, and
        // any error from the effect is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                ivBackdrop.setRenderEffect(RenderEffect.createBlurEffect(28f, 28f,
                        Shader.TileMode.CLAMP));
            } catch (Throwable ignored) {}
        }

        loadRecommended(post);

        // A null or empty actor array hides the whole block; the adapter receives the array either
        // way.
        boolean hasActors = post.actors != null && post.actors.length > 0;
        blockActors.setVisibility(hasActors ? View.VISIBLE : View.GONE);
        actorAdapter.submit(post.actors);
        updatePlayerButtons(post);

    }

    /**
     * Opens WebViewActivity with the resolved URL. The trailer gets a fixed title and the full
     * player uses the post title. Without a web player URL, watch plays the post's own video_url
     * in VideoPlayerActivity. The empty-URL toast covers a tap that arrives before the buttons
     * are hidden.
     */
    private void openWebPlayer(boolean trailer) {
        if (currentPost == null) return;
        String url = trailer ? resolveTrailerUrl(currentPost) : resolveWatchUrl(currentPost);
        if (!trailer && TextUtils.isEmpty(url) && !TextUtils.isEmpty(currentPost.video_url)) {
            startActivity(new Intent(this, VideoPlayerActivity.class).putExtra(
                    VideoPlayerActivity.EXTRA_URL, HtmlUtils.normalizeUrl(currentPost.video_url)));
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "Плеер не найден", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", trailer ? "Трейлер" : currentPost.title);
        startActivity(i);
    }

    /**
     * Anonymous users go to login instead. On success the server's bookmarked flag wins; if the
     * response carries no Boolean under that key, the local flag is inverted, e.g. false becomes
     * true. Failures leave the flag unchanged.
     */
    private void toggleBookmark() {
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class)); return;
        }
        repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override public void onResponse(Call<ApiResponse<Map<String, Object>>> call,
                    Response<ApiResponse<Map<String, Object>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    Object b = response.body().data.get("bookmarked");
                    bookmarked = b instanceof Boolean ? (Boolean) b : !bookmarked;
                    updateBookmarkButtons();
                    InAppNotifier.show(PostDetailActivity.this,
                            bookmarked ? "Добавлено в закладки" : "Удалено из закладок");
                } else {
                    Toast.makeText(PostDetailActivity.this, "Не удалось обновить избранное",
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                Toast.makeText(PostDetailActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks a logged-in user for a message in a dialog with a multi-line input, then sends it
     * together with postId.
     */
    private void openReport() {
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        com.google.android.material.textfield.TextInputLayout til =
                new com.google.android.material.textfield.TextInputLayout(this);
        til.setHint("Укажите текст Вашей жалобы.");
        til.setPadding(24, 12, 24, 0);
        com.google.android.material.textfield.TextInputEditText et =
                new com.google.android.material.textfield.TextInputEditText(til.getContext());
        et.setMinLines(3);
        et.setMaxLines(6);
        til.addView(et);

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Отправка жалобы:")
                .setView(til)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Отправить", (dialog, which) -> {
                    String message = et.getText() == null ? "" : et.getText().toString().trim();
                    // An empty or whitespace-only message is rejected with a toast. The dialog has
                    // already closed when the positive button fires, so the user must reopen it.
                    if (message.isEmpty()) {
                        Toast.makeText(this, "Опишите причину жалобы", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    repo.reportPost(postId, message).enqueue(new Callback<ApiResponse<Object>>() {
                        @Override public void onResponse(Call<ApiResponse<Object>> call,
                                Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().ok) {
                                Toast.makeText(PostDetailActivity.this, "Жалоба отправлена",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(PostDetailActivity.this,
                                        "Не удалось отправить жалобу", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            Toast.makeText(PostDetailActivity.this, "Ошибка сети",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .show();
    }

    /**
     * Shares the title as the subject, and the title plus the post's own link (resolveShareUrl) as
     * the text, through the system chooser. Does nothing before the first render.
     */
    private void sharePost() {
        if (currentPost == null) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, currentPost.title);
        send.putExtra(Intent.EXTRA_TEXT, currentPost.title + "\n" + resolveShareUrl(currentPost));
        startActivity(Intent.createChooser(send, "Поделиться"));
    }

    /**
     * Returns "0.0" when there are no votes, whatever dle_rating holds. It also returns "0.0" when
     * RatingUtils.format yields an empty string.
     */
    private String formatDleRating(PostDetailDto post) {
        if (post == null || post.dle_vote_num <= 0) return "0.0";
        String value = RatingUtils.format(String.valueOf(post.dle_rating));
        return TextUtils.isEmpty(value) ? "0.0" : value;
    }

    /**
     * Sets the text even when the field is hidden, and toggles the preceding sibling as its label.
     * This relies on each label sitting immediately before its value in the same parent. A null
     * view is ignored.
     */
    private void bindMetaField(@Nullable TextView valueView, String rawValue) {
        if (valueView == null) return;
        String value = empty(rawValue);
        boolean visible = !TextUtils.isEmpty(value) && !"—".equals(value) && !"0".equals(value);
        valueView.setText(value);
        valueView.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The label view sits directly before its value view
        View label = findPreviousSibling(valueView);
        if (label != null) {
            label.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the child just before view in its parent. Returns null when view is null, is the
     * first child, or its parent is not a ViewGroup.
     */
    @Nullable
    private View findPreviousSibling(@Nullable View view) {
        if (view == null) return null;
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(view);
        return index > 0 ? group.getChildAt(index - 1) : null;
    }

    /**
     * Hides the container of tvGenres when none of the four meta value views is visible, so an
     * empty panel takes no space. Labels never count, because only the four value ids match.
     */
    private void updateMetaPanelVisibility() {
        ViewParent parent = tvGenres != null ? tvGenres.getParent() : null;
        if (!(parent instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) parent;
        boolean hasVisibleField = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || !(child instanceof TextView)) continue;
            int id = child.getId();
            if (id == R.id.tv_genres || id == R.id.tv_countries
                    || id == R.id.tv_premiere || id == R.id.tv_director) {
                hasVisibleField = true;
                break;
            }
        }
        group.setVisibility(hasVisibleField ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns an em dash when RatingUtils.format yields an empty string.
     */
    private String formatExternalRating(String raw) {
        String value = RatingUtils.format(raw);
        return TextUtils.isEmpty(value) ? "—" : value;
    }

    /**
     * Clamps negative counts to 0 for display only and marks the chosen vote. The voted button
     * gets alpha 1 and the other 0.94; a vote of 0 leaves both at 0.94.
     */
    private void updateDleRatingUi(PostDetailDto post) {
        if (post == null) return;
        tvRatingLikes.setText(String.valueOf(Math.max(0, post.dle_likes)));
        tvRatingDislikes.setText(String.valueOf(Math.max(0, post.dle_dislikes)));
        btnRatingUp.setAlpha(post.user_rating_vote > 0 ? 1f : 0.94f);
        btnRatingDown.setAlpha(post.user_rating_vote < 0 ? 1f : 0.94f);
    }

    /**
     * Applies the vote locally first, then sends it. The three previous values are captured before
     * any change so both failure paths can restore them exactly.
     */
    private void rateDle(int vote) {
        if (currentPost == null) return;
        int prevVote = currentPost.user_rating_vote;
        int prevLikes = currentPost.dle_likes;
        int prevDislikes = currentPost.dle_dislikes;
        // Optimistic update, rolled back if the server rejects the vote
        if (prevVote != vote) {
            if (prevVote > 0) currentPost.dle_likes = Math.max(0, currentPost.dle_likes - 1);
            if (prevVote < 0) currentPost.dle_dislikes = Math.max(0, currentPost.dle_dislikes - 1);
            if (vote > 0) currentPost.dle_likes++;
            if (vote < 0) currentPost.dle_dislikes++;
            currentPost.user_rating_vote = vote;
            updateDleRatingUi(currentPost);
        }

        // Both buttons stay disabled until a callback runs, so a second vote cannot start while
        // the captured previous values may still be needed for a rollback.
        btnRatingUp.setEnabled(false);
        btnRatingDown.setEnabled(false);
        repo.ratePost(postId, vote).enqueue(new Callback<ApiResponse<RatingVoteDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<RatingVoteDto>> call,
                    Response<ApiResponse<RatingVoteDto>> response) {
                btnRatingUp.setEnabled(true);
                btnRatingDown.setEnabled(true);
                if (response.isSuccessful() && response.body() != null && response.body().ok
                        && response.body().data != null) {
                    RatingVoteDto data = response.body().data;
                    currentPost.dle_rating = data.dle_rating;
                    // The generic rating field is kept equal to dle_rating after a vote.
                    currentPost.rating = data.dle_rating;
                    currentPost.dle_rating_scale = data.dle_rating_scale;
                    currentPost.dle_rating_type = data.dle_rating_type;
                    currentPost.dle_rating_raw = data.dle_rating_raw;
                    currentPost.dle_vote_num = data.dle_vote_num;
                    int likes = Math.max(0, data.dle_likes);
                    int dislikes = Math.max(0, data.dle_dislikes);
                    // Server counts replace the local ones unless the server reports 0/0 while the
                    // local counts are non-zero; then the optimistic local counts stay. Example:
                    // local 5/2 with server 0/0 keeps 5/2, while server 6/2 replaces them.
                    if (likes > 0 || dislikes > 0 || (currentPost.dle_likes == 0
                            && currentPost.dle_dislikes == 0)) {
                        currentPost.dle_likes = likes;
                        currentPost.dle_dislikes = dislikes;
                    }
                    // The server's user_vote becomes the stored vote and drives the button alphas,
                    // even if it differs from the vote sent.
                    currentPost.user_rating_vote = data.user_vote;
                    tvRatingDle.setText(formatDleRating(currentPost));
                    tvRatingDleLabel.setText("Screenly");
                    updateDleRatingUi(currentPost);
                    InAppNotifier.show(PostDetailActivity.this, "Спасибо за голос");
                } else {
                    // A rejected vote restores the snapshot taken before the optimistic update.
                    currentPost.user_rating_vote = prevVote;
                    currentPost.dle_likes = prevLikes;
                    currentPost.dle_dislikes = prevDislikes;
                    updateDleRatingUi(currentPost);
                    Toast.makeText(PostDetailActivity.this, "Не удалось сохранить оценку",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<RatingVoteDto>> call, Throwable t) {
                btnRatingUp.setEnabled(true);
                btnRatingDown.setEnabled(true);
                currentPost.user_rating_vote = prevVote;
                currentPost.dle_likes = prevLikes;
                currentPost.dle_dislikes = prevDislikes;
                updateDleRatingUi(currentPost);
                Toast.makeText(PostDetailActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps the toolbar icon and btnFavorite in step; the toolbar icon is updated indirectly
     * through onPrepareOptionsMenu.
     */
    private void updateBookmarkButtons() {
        invalidateOptionsMenu();
        if (btnFavorite != null) {
            btnFavorite.setImageResource(bookmarked
                    ? R.drawable.ic_bookmark_filled
                    : R.drawable.ic_bookmark);
        }
    }

    private String resolveShareUrl(PostDetailDto post) {
        String base = com.galvaren.app.data.net.ApiClient.getBaseUrl();
        if (base.endsWith("/api/")) base = base.substring(0, base.length() - 5);
        else if (base.endsWith("/api")) base = base.substring(0, base.length() - 4);
        if (!base.endsWith("/")) base += "/";
        return base + "index.php?newsid=" + post.id;
    }

    /**
     * The direct field wins; otherwise the iframe_url key is read from the parsed xfields. An
     * empty result hides the watch button.
     */
    private String resolveWatchUrl(PostDetailDto post) {
        if (!TextUtils.isEmpty(post.iframe_url)) return post.iframe_url;
        return com.galvaren.app.util.XFieldUtils.get(
                com.galvaren.app.util.XFieldUtils.parse(post.xfields), "iframe_url");
    }

    /**
     * Same lookup order for the trailer, using the trailer key in xfields.
     */
    private String resolveTrailerUrl(PostDetailDto post) {
        if (!TextUtils.isEmpty(post.trailer_url)) return post.trailer_url;
        return com.galvaren.app.util.XFieldUtils.get(
                com.galvaren.app.util.XFieldUtils.parse(post.xfields), "trailer");
    }

    /**
     * Null becomes ""; any other value has its HTML decoded and is trimmed. Most displayed fields
     * pass through this helper.
     */
    private String empty(String v) {
        return v == null ? "" : Html.fromHtml(v, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    private String strip(String v) {
        return Html.fromHtml(v == null ? "" : v, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * Compares the trimmed value with expected, treating null as "".
     */
    private boolean text(String value, String expected) {
        return expected.equals(value == null ? "" : value.trim());
    }

    /**
     * Joins only non-empty values, with sep between them. Example: join(" • ", "a", "", null, "b")
     * gives "a • b", and all-empty input gives "".
     */
    private String join(String sep, String... values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (!TextUtils.isEmpty(v)) {
                if (sb.length() > 0) sb.append(sep);
                sb.append(v);
            }
        }
        return sb.toString();
    }

    /**
     * Filters recommendations by the first comma-separated genre and by a numeric video_type.
     * Example: genres "Drama, Crime" gives "Drama". A non-numeric video_type fails parseInt, so
     * that filter stays null.
     */
    private void loadRecommended(PostDetailDto post) {
        if (post == null || recommendedAdapter == null) return;
        String genres = empty(post.genres);
        String firstGenre = genres.isEmpty() ? "" : genres.contains(",") ? genres.split(",")[0].trim() : genres;
        Integer videoType = null;
        try {
            String raw = empty(post.video_type);
            if (!raw.isEmpty()) videoType = Integer.parseInt(raw);
        } catch (Throwable ignored) {}
        fetchRecommended(post.id, firstGenre.isEmpty() ? null : firstGenre, videoType, true);
    }

    /**
     * Requests page 1 with 14 posts sorted by date, drops null entries and the current post, and
     * keeps at most 10. An empty result or a failure retries once without the genre; the retry
     * passes false, which stops further retries.
     */
    private void fetchRecommended(int excludeId, @Nullable String genre,
            @Nullable Integer videoType, boolean fallbackWithoutGenre) {
        com.galvaren.app.data.net.ApiClient.get().create(com.galvaren.app.data.net.ApiService.class)
                .posts(null, null, 1, 14, "date", null, genre, null, null, null, null, videoType)
                .enqueue(new Callback<ApiResponse<PostDto[]>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<PostDto[]>> call,
                            Response<ApiResponse<PostDto[]>> response) {
                        List<PostDto> rec = new ArrayList<>();
                        if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                            for (PostDto p : response.body().data) {
                                if (p == null || p.id == excludeId) continue;
                                rec.add(p);
                                if (rec.size() >= 10) break;
                            }
                        }
                        if (rec.isEmpty() && fallbackWithoutGenre) {
                            fetchRecommended(excludeId, null, videoType, false);
                            return;
                        }
                        // The row is hidden when even the retry returns nothing.
                        recommendedAdapter.submit(rec);
                        if (rvRecommended != null) {
                            rvRecommended.setVisibility(rec.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                        // When the retry also fails, nothing is submitted, so the row keeps
                        // whatever it showed before.
                        if (fallbackWithoutGenre) {
                            fetchRecommended(excludeId, null, videoType, false);
                        }
                    }
                });
    }

    /**
     * On TV the navigation rail is shown with home preselected; other devices show the bottom bar.
     * Only the visible view gets the listener, and either view may be absent.
     */
    private void setupDetailNavigation() {
        BottomNavigationView bottomNav = findViewById(R.id.detail_bottom_nav);
        NavigationRailView navRail = findViewById(R.id.detail_nav_rail);
        NavigationBarView.OnItemSelectedListener listener = item -> {
            openMainSection(item.getItemId());
            return true;
        };
        boolean tv = isTelevisionDevice();
        if (bottomNav != null) {
            bottomNav.setVisibility(tv ? View.GONE : View.VISIBLE);
            if (!tv) bottomNav.setOnItemSelectedListener(listener);
        }
        if (navRail != null) {
            navRail.setVisibility(tv ? View.VISIBLE : View.GONE);
            if (tv) {
                navRail.setSelectedItemId(R.id.nav_home);
                navRail.setOnItemSelectedListener(listener);
            }
        }
    }

    /**
     * Returns to MainActivity with the chosen item id. CLEAR_TOP with SINGLE_TOP reuses an
     * existing MainActivity in the task and finishes the activities above it, including this one.
     */
    private void openMainSection(int itemId) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("nav_destination", itemId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * Counts as TV if any signal holds: television UI mode, the leanback feature, the television
     * hardware feature, or no touchscreen while in landscape. The result decides the layout, the
     * focus wiring and the navigation style.
     */
    private boolean isTelevisionDevice() {
        android.content.pm.PackageManager pm = getPackageManager();
        android.app.UiModeManager uiModeManager = (android.app.UiModeManager)
                getSystemService(android.content.Context.UI_MODE_SERVICE);
        boolean uiTv = uiModeManager != null
                && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        boolean leanback = pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
        boolean tvHardware = pm.hasSystemFeature("android.hardware.type.television");
        boolean noTouch = !pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)
                && getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        return uiTv || leanback || tvHardware || noTouch;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The bookmark item may be absent; then only the superclass runs.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem fav = menu.findItem(R.id.action_bookmark);
        if (fav != null) fav.setIcon(bookmarked ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The toolbar bookmark action shares toggleBookmark with btnFavorite, so both paths update the
     * same flag.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_bookmark) {
            toggleBookmark();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
