/*
 * Lists the signed-in user's bookmarked posts in a grid, loading them ten per page as the user
 * scrolls. Each page reply is followed by one detail request per post, and only when all of them
 * finish are the results appended to items and handed to the adapter, with the loading flag held
 * until then. The class is also the adapter's listener: taps open the detail screen, and like or
 * bookmark replies either roll the adapter back or, when a bookmark is removed, drop the post from
 * the list.
 */
package com.galvaren.app.ui.profile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.LikeStateDto;
import com.galvaren.app.data.net.dto.PostDetailDto;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.login.LoginActivity;
import com.galvaren.app.ui.post.PostDetailActivity;
import com.galvaren.app.ui.post.adapter.PostAdapter;
import com.galvaren.app.util.InAppNotifier;
import com.galvaren.app.util.UiThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookmarksActivity extends AppCompatActivity implements PostAdapter.Listener {

    private final NewsRepository repo = new NewsRepository();
    private PostAdapter adapter;
    /**
     * Every loaded page accumulated in order; the adapter gets this whole list on each submit, and
     * updateEmpty reads it.
     */
    private final List<PostDto> items = new ArrayList<>();
    /**
     * Next page to request, starting at 1 and advanced only after a full page of 10 arrives.
     */
    private int page = 1;
    private boolean loading = false;
    /**
     * Turns false once a page returns fewer than 10 posts, after which loadNext does nothing.
     */
    private boolean canLoadMore = true;
    private View emptyContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setNavigationOnClickListener(v -> finish());

        // Returns before the list is set up, so adapter and emptyContainer stay null for a
        // signed-out visit.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        RecyclerView rv = findViewById(R.id.rv);
        emptyContainer = findViewById(R.id.empty_container);
        boolean isTv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        // Six columns on devices with the leanback feature, three otherwise.
        rv.setLayoutManager(new GridLayoutManager(this, isTv ? 6 : 3));
        adapter = new PostAdapter(this);
        rv.setAdapter(adapter);

        // Load the next page when scrolling down near the end of the list
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Upward or zero scrolls never trigger loading.
                if (dy <= 0) return;
                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int last = lm.findLastVisibleItemPosition();
                // Loads when the last visible position is within three of the end: with 20 items,
                // position 17 or later starts the next page; loadNext itself ignores calls while
                // busy.
                if (last >= items.size() - 3) loadNext();
            }
        });

        // Starts the first page; later pages come from the scroll listener.
        loadNext();
    }

    @Override protected void onResume() {
        super.onResume();
        UiThemeUtils.applySystemBars(this);
    }

    private void loadNext() {
        // Guards against overlapping requests and against asking past the last page.
        if (loading || !canLoadMore) return;
        loading = true;
        repo.bookmarks(page, 10).enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                // Cleared when the page list arrives; a page with items sets it again until its
                // detail requests finish, so pages are added in order.
                loading = false;
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    PostDto[] arr = response.body().data;
                    int got = arr == null ? 0 : arr.length;
                    // A non-null array of length 0 also goes this way; enrichBookmarks then calls
                    // back at once with an empty list and clears the flag.
                    if (arr != null) {
                        List<PostDto> pageItems = new ArrayList<>();
                        for (PostDto p : arr) pageItems.add(p);
                        loading = true;
                        enrichBookmarks(pageItems, enriched -> {
                            items.addAll(enriched);
                            adapter.submit(items);
                            updateEmpty();
                            loading = false;
                        });
                    } else {
                        adapter.submit(items);
                        updateEmpty();
                    }
                    // Runs right after the detail requests are started, not when they finish, so
                    // page already points past this one while it is still being filled in; a full
                    // page of 10 moves it on, anything shorter ends paging.
                    if (got < 10) canLoadMore = false; else page++;
                } else {
                    Toast.makeText(BookmarksActivity.this, "Не удалось загрузить закладки", Toast.LENGTH_SHORT).show();
                    // Paging state is left as is, so a later scroll retries the same page.
                    updateEmpty();
                }
            }

            @Override public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                loading = false;
                Toast.makeText(BookmarksActivity.this, "Сеть недоступна", Toast.LENGTH_SHORT).show();
                updateEmpty();
            }
        });
    }

    // Replaces each bookmark with its full post details, keeping the original item when the request fails
    private void enrichBookmarks(List<PostDto> source, Consumer<List<PostDto>> callback) {
        if (source == null || source.isEmpty()) {
            callback.accept(new ArrayList<>());
            return;
        }
        // Starts as a copy so every slot holds its bookmark until its reply arrives, and each
        // reply writes to its own index, keeping page order whatever order the replies come in.
        List<PostDto> enriched = new ArrayList<>(source);
        // Counts outstanding requests; only the reply that brings it to zero hands the list to the
        // callback, so it fires once per page.
        java.util.concurrent.atomic.AtomicInteger left = new java.util.concurrent.atomic.AtomicInteger(source.size());
        for (int i = 0; i < source.size(); i++) {
            int index = i;
            PostDto fallback = source.get(i);
            repo.post(fallback.id).enqueue(new Callback<ApiResponse<PostDetailDto>>() {
                @Override public void onResponse(Call<ApiResponse<PostDetailDto>> call, Response<ApiResponse<PostDetailDto>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                        enriched.set(index, response.body().data);
                    } else {
                        enriched.set(index, fallback);
                    }
                    if (left.decrementAndGet() <= 0) callback.accept(enriched);
                }

                @Override public void onFailure(Call<ApiResponse<PostDetailDto>> call, Throwable t) {
                    enriched.set(index, fallback);
                    if (left.decrementAndGet() <= 0) callback.accept(enriched);
                }
            });
        }
    }

    private void updateEmpty() {
        // Null when onCreate returned early for a signed-out user.
        if (emptyContainer == null) return;
        emptyContainer.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override public void onOpen(int postId) {
        Intent i = new Intent(this, PostDetailActivity.class);
        i.putExtra("id", postId);
        startActivity(i);
    }

    /**
     * The screen is updated first; a network failure or a refused reply restores the saved state.
     */
    @Override public void onLike(int postId, boolean newLiked, int prevCount, boolean prevLiked) {
        repo.likePost(postId, newLiked).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
            @Override public void onResponse(Call<ApiResponse<LikeStateDto>> call, Response<ApiResponse<LikeStateDto>> response) {
                // Rolls back on an unsuccessful status, an empty body or ok set to false, as well
                // as on network failure below.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) adapter.rollbackLike(postId, prevCount, prevLiked);
            }
            @Override public void onFailure(Call<ApiResponse<LikeStateDto>> call, Throwable t) {
                adapter.rollbackLike(postId, prevCount, prevLiked);
            }
        });
    }

    @Override public void onBookmark(int postId, boolean newBookmarked, boolean prevBookmarked) {
        // The request carries only the post id; the resulting state is read from the reply's
        // bookmarked field when it is a Boolean, otherwise newBookmarked is assumed.
        repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    boolean b = newBookmarked;
                    if (response.body().data != null && response.body().data.get("bookmarked") instanceof Boolean)
                        b = (Boolean) response.body().data.get("bookmarked");
                    InAppNotifier.show(BookmarksActivity.this,
                            b ? "Добавлено в закладки" : "Удалено из закладок");
                    // A post no longer bookmarked leaves this screen at once: the first item with
                    // its id is removed and the whole list resubmitted, showing the empty view if
                    // it was the last one.
                    if (!b) {
                        int idx = -1;
                        for (int i = 0; i < items.size(); i++) if (items.get(i).id == postId) { idx = i; break; }
                        if (idx >= 0) {
                            items.remove(idx);
                        }
                        adapter.submit(items);
                        updateEmpty();
                    }
                } else {
                    // A refused reply restores the previous flag on the card without removing it.
                    adapter.rollbackBookmark(postId, prevBookmarked);
                }
            }

            @Override public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                adapter.rollbackBookmark(postId, prevBookmarked);
            }
        });
    }
}
