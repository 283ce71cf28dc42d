/*
 * Shows a paged grid of posts for a category, a tag or a fixed section filter, leaving fetching
 * and paging to PostListViewModel and drawing through PostAdapter. The factory methods pack
 * arguments into a Bundle. onViewCreated unpacks them, gives sort and filter to the view model,
 * subscribes to its posts, loading and error streams and to the app-wide sort, then starts the
 * first load. On TV inside CatalogFragment, loading moves to onResume and is retried on timers
 * while the list stays empty. Like and bookmark taps go to the server, and the adapter then takes
 * the response or rolls back to the previous values the tap supplied.
 */
package com.galvaren.app.ui.post;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.LikeStateDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.login.LoginActivity;
import com.galvaren.app.ui.main.CatalogFragment;
import com.galvaren.app.ui.post.adapter.PostAdapter;
import com.galvaren.app.util.InAppNotifier;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostListFragment extends Fragment implements PostAdapter.Listener {

    private static final String ARG_CATEGORY = "category_id";
    private static final String ARG_TAG = "tag";
    private static final String ARG_SORT = "sort";
    private static final String ARG_LOCK_SORT = "lock_sort";
    private static final String ARG_YEAR_FROM = "year_from";
    private static final String ARG_YEAR_TO = "year_to";
    private static final String ARG_VIDEO_TYPE = "video_type";
    private static final String ARG_COUNTRY = "country";
    private static final String ARG_CATEGORY_IDS = "category_ids";
    /**
     * Posts requested per page, both for the first load and for each page a scroll triggers.
     */
    private static final int PAGE_LIMIT = 10;

    private final NewsRepository repo = new NewsRepository();

    private PostListViewModel vm;
    private PostAdapter adapter;
    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    /**
     * Set when a scroll asks for the next page and cleared by the posts or error observer, so a
     * fast scroll sends a single request.
     */
    private boolean loadingMore = false;

    private String tag;
    private String initialSort;
    private boolean lockSort;
    private NewsRepository.PostFilter initialFilter;
    /**
     * Sort currently given to the view model; compared with the app-wide value so an unchanged
     * sort does not reload.
     */
    private String appliedSort;

    /**
     * Null means no category; readArguments maps 0 or a negative value to null.
     */
    private Integer categoryId;
    /**
     * True only on a TV device when the parent fragment is CatalogFragment; moves loading from
     * view creation to the resume-time checks.
     */
    private boolean tvCatalogList = false;

    public static PostListFragment newInstance(int categoryId) {
        PostListFragment f = new PostListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_CATEGORY, categoryId);
        f.setArguments(b);
        return f;
    }

    /**
     * Category is stored as 0 so readArguments leaves categoryId null and only the tag selects
     * posts.
     */
    public static PostListFragment newInstanceTag(@NonNull String tag) {
        PostListFragment f = new PostListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_CATEGORY, 0);
        b.putString(ARG_TAG, tag);
        f.setArguments(b);
        return f;
    }

    /**
     * Section lists lock the sort, so the app-wide sort is not observed. Null or blank values stay
     * out of the bundle, so readArguments puts only the given fields into the filter.
     */
    public static PostListFragment newInstanceSection(
            @Nullable String sort,
            @Nullable Integer yearFrom,
            @Nullable Integer yearTo,
            @Nullable Integer videoType,
            @Nullable String country,
            @Nullable int[] categoryIds) {
        PostListFragment f = new PostListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_CATEGORY, 0);
        b.putBoolean(ARG_LOCK_SORT, true);
        if (sort != null && !sort.trim().isEmpty()) b.putString(ARG_SORT, sort);
        if (yearFrom != null) b.putInt(ARG_YEAR_FROM, yearFrom);
        if (yearTo != null) b.putInt(ARG_YEAR_TO, yearTo);
        if (videoType != null) b.putInt(ARG_VIDEO_TYPE, videoType);
        if (country != null && !country.trim().isEmpty()) b.putString(ARG_COUNTRY, country);
        if (categoryIds != null && categoryIds.length > 0) b.putIntArray(ARG_CATEGORY_IDS, categoryIds);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_post_list, container, false);
        swipe = v.findViewById(R.id.swipe);
        recycler = v.findViewById(R.id.rv_posts);

        boolean isTv = isTelevisionDevice();

        int span = isTv ? 6 : 3;
        // Decided once per view from the current parent, so a fragment hosted anywhere else never
        // takes the deferred TV path.
        tvCatalogList = isTv && getParentFragment() instanceof CatalogFragment;
        GridLayoutManager lm = new GridLayoutManager(requireContext(), span);
        recycler.setLayoutManager(lm);
        recycler.setItemViewCacheSize(10);

        adapter = new PostAdapter(this);
        recycler.setAdapter(adapter);
        swipe.setOnRefreshListener(this::reload);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                if (dy <= 0) return;
                int total = lm.getItemCount();
                int last = lm.findLastVisibleItemPosition();
                // Requests the next page once the last visible item is within three of the end;
                // with 10 items, position 7 triggers it. The total > 0 check keeps an empty list
                // from paging before the first load.
                if (!loadingMore && total > 0 && last >= total - 3) {
                    loadingMore = true;
                    vm.loadNext(PAGE_LIMIT);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        readArguments();
        // Only plain category lists use the adapter's single-rating mode: a positive category, no
        // tag and an unlocked sort. Tag and section lists keep the default.
        adapter.setOnlyKinopoiskRating(categoryId != null && categoryId > 0 && tag == null && !lockSort);
        vm = new ViewModelProvider(this).get(PostListViewModel.class);
        // A sort from the arguments wins; otherwise the saved news sort setting is used, and a
        // blank value becomes "date".
        appliedSort = normalizeSort(initialSort != null ? initialSort : DemoNewsApp.get().settings().newsSort());
        vm.setSort(appliedSort);
        vm.setFilter(initialFilter);

        if (!lockSort) {
            // LiveData delivers its current value on subscription; when it equals appliedSort the
            // check below returns without reloading.
            DemoNewsApp.get().sort().observe(getViewLifecycleOwner(), sort -> {
                String nextSort = normalizeSort(sort);
                if (nextSort.equals(appliedSort)) return;
                appliedSort = nextSort;
                vm.setSort(nextSort);
                // A TV catalog tab that is not resumed is only prepared; its actual load waits for
                // the resume-time checks.
                if (tvCatalogList && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    vm.prepareForReload(categoryId, tag, PAGE_LIMIT);
                } else {
                    reload();
                }
            });
        }

        vm.posts().observe(getViewLifecycleOwner(), posts -> {
            // Each delivery of posts ends both the refresh spinner and the pending page flag.
            swipe.setRefreshing(false);
            loadingMore = false;
            adapter.submit(posts);
            if (tvCatalogList && recycler != null && posts != null && !posts.isEmpty()) {
                // For TV catalog lists, forces one more layout pass and redraw on the next frame
                // once a non-empty list arrives.
                recycler.post(() -> {
                    if (recycler == null) return;
                    recycler.requestLayout();
                    recycler.invalidate();
                });
            }
        });

        vm.loading().observe(getViewLifecycleOwner(),
                isLoading -> swipe.setRefreshing(Boolean.TRUE.equals(isLoading)));

        vm.error().observe(getViewLifecycleOwner(), err -> {
            // Null or empty messages are ignored, so a cleared error shows no toast.
            if (err == null || err.isEmpty()) return;
            swipe.setRefreshing(false);
            loadingMore = false;
            Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show();
        });

        // TV catalog tabs load on resume instead of here
        if (!tvCatalogList) {
            reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing to do before onViewCreated has run or after the view is gone.
        if (vm == null || getView() == null) return;
        // Re-check a few times after resume in case the list is still empty
        if (tvCatalogList) {
            View v = getView();
            // Four checks at 70 ms, 0.9 s, 2.4 s and 5.2 s; any check whose conditions no longer
            // hold returns without calling the view model.
            scheduleEnsureLoaded(v, 70L);
            scheduleEnsureLoaded(v, 900L);
            scheduleEnsureLoaded(v, 2400L);
            scheduleEnsureLoaded(v, 5200L);
        }
    }

    private void scheduleEnsureLoaded(@NonNull View v, long delayMs) {
        v.postDelayed(() -> {
            // The runnable may fire after the fragment is detached or its view replaced, so it
            // checks state again before acting.
            if (!isAdded() || vm == null || getView() == null) return;
            if (tvCatalogList && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
            // Any item in the adapter means a load already succeeded, so ensureLoaded is skipped.
            if (adapter != null && adapter.getItemCount() > 0) return;
            vm.ensureLoaded(categoryId, tag, PAGE_LIMIT);
        }, delayMs);
    }

    @Override
    public void onPause() {
        // Only TV catalog tabs call this, which pairs it with the load checks that onResume
        // schedules.
        if (tvCatalogList && vm != null) vm.cancelInitialLoadIfEmpty();
        super.onPause();
    }

    /**
     * Lets a host start loading; does nothing before onViewCreated and, for a TV catalog tab,
     * while it is not resumed.
     */
    public void ensureContentLoaded() {
        if (vm == null) return;
        if (tvCatalogList && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        vm.ensureLoaded(categoryId, tag, PAGE_LIMIT);
    }

    private boolean isTelevisionDevice() {
        PackageManager pm = requireContext().getPackageManager();
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        // A TV UI mode, a leanback or television feature, or a landscape screen without
        // touchscreen each counts as TV; any one is enough.
        boolean uiModeTv = uiModeManager != null
                && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        boolean leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean tvFeature = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        boolean noTouchscreen = !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                && getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        return uiModeTv || leanback || tvFeature || noTouchscreen;
    }

    private void readArguments() {
        Bundle b = getArguments();
        // A missing bundle or category gives 0, which becomes null below, the no-category state.
        int c = b == null ? 0 : b.getInt(ARG_CATEGORY, 0);
        categoryId = c > 0 ? c : null;
        tag = b == null ? null : b.getString(ARG_TAG, null);
        initialSort = b == null ? null : b.getString(ARG_SORT, null);
        lockSort = b != null && b.getBoolean(ARG_LOCK_SORT, false);

        NewsRepository.PostFilter filter = new NewsRepository.PostFilter();
        if (b != null && b.containsKey(ARG_YEAR_FROM)) filter.yearFrom = b.getInt(ARG_YEAR_FROM);
        if (b != null && b.containsKey(ARG_YEAR_TO)) filter.yearTo = b.getInt(ARG_YEAR_TO);
        if (b != null && b.containsKey(ARG_VIDEO_TYPE)) filter.videoType = b.getInt(ARG_VIDEO_TYPE);
        if (b != null && b.containsKey(ARG_COUNTRY)) filter.country = b.getString(ARG_COUNTRY);
        if (b != null && b.containsKey(ARG_CATEGORY_IDS)) filter.categoryIds = b.getIntArray(ARG_CATEGORY_IDS);
        // When no filter field was set, null is passed instead of an empty filter.
        initialFilter = filter.isEmpty() ? null : filter;
    }

    @NonNull
    private String normalizeSort(@Nullable String sort) {
        // Example: null or "  " gives "date", and " date " is trimmed to "date".
        return sort == null || sort.trim().isEmpty() ? "date" : sort.trim();
    }

    private void reload() {
        if (vm == null) return;
        // Pull-to-refresh and sort changes come here; it returns if vm has not been created yet.
        vm.resetAndLoad(categoryId, tag, PAGE_LIMIT);
    }

    public void applyFilter(@Nullable NewsRepository.PostFilter filter) {
        if (vm == null) return;
        vm.setFilter(filter);
        // Same deferral as for sort changes: a TV catalog tab that is not resumed is only
        // prepared, and a visible list reloads at once.
        if (tvCatalogList && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            vm.prepareForReload(categoryId, tag, PAGE_LIMIT);
        } else {
            vm.resetAndLoad(categoryId, tag, PAGE_LIMIT);
        }
    }

    @Override
    public void onOpen(int postId) {
        Intent i = new Intent(requireContext(), PostDetailActivity.class);
        i.putExtra("id", postId);
        startActivity(i);
    }

    @Override
    public void onLike(int postId, boolean newValue, int prevCount, boolean prevLiked) {
        // Logged-out users are sent to login, and the tapped item goes back to prevCount and
        // prevLiked.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(requireContext(), LoginActivity.class));
            adapter.rollbackLike(postId, prevCount, prevLiked);
            return;
        }
        repo.likePost(postId, newValue).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<LikeStateDto>> call,
                                   @NonNull Response<ApiResponse<LikeStateDto>> resp) {
                // A screen the user has left is not updated.
                if (!isAdded()) return;
                if (resp.isSuccessful() && resp.body() != null
                        && resp.body().ok && resp.body().data != null) {
                    // The server's count and liked flag replace the adapter's state for this post.
                    adapter.updateLikeState(postId, resp.body().data.like_count, resp.body().data.liked);
                } else {
                    Toast.makeText(requireContext(), "Не удалось поставить лайк",
                            Toast.LENGTH_SHORT).show();
                    // Any response that is not a success restores the state from before the tap.
                    adapter.rollbackLike(postId, prevCount, prevLiked);
                }
            }
            @Override
            public void onFailure(@NonNull Call<ApiResponse<LikeStateDto>> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Сеть недоступна: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
                adapter.rollbackLike(postId, prevCount, prevLiked);
            }
        });
    }

    @Override
    public void onBookmark(int postId, boolean newValue, boolean prevValue) {
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            startActivity(new Intent(requireContext(), LoginActivity.class));
            adapter.rollbackBookmark(postId, prevValue);
            return;
        }
        repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<Map<String, Object>>> call,
                                   @NonNull Response<ApiResponse<Map<String, Object>>> resp) {
                if (!isAdded()) return;
                if (resp.isSuccessful() && resp.body() != null
                        && resp.body().ok && resp.body().data != null) {
                    Object bm = resp.body().data.get("bookmarked");
                    // If the map holds no Boolean under "bookmarked", the requested newValue is
                    // assumed.
                    boolean serverValue = (bm instanceof Boolean) ? (Boolean) bm : newValue;
                    adapter.updateBookmarkState(postId, serverValue);
                    // The message is chosen from the final value, so its text matches what the
                    // adapter now shows.
                    InAppNotifier.show(requireActivity(), serverValue
                            ? "Добавлено в закладки"
                            : "Удалено из закладок");
                } else {
                    Toast.makeText(requireContext(), "Не удалось изменить закладку",
                            Toast.LENGTH_SHORT).show();
                    adapter.rollbackBookmark(postId, prevValue);
                }
            }
            @Override
            public void onFailure(@NonNull Call<ApiResponse<Map<String, Object>>> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Сеть недоступна: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
                // A network failure restores the previous bookmark flag and shows the exception
                // message.
                adapter.rollbackBookmark(postId, prevValue);
            }
        });
    }
}
