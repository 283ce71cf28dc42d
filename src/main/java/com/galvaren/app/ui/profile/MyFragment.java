/*
 * Shows two grids of posts for the current user: bookmarks fetched from the server and viewed
 * posts whose ids come from a local history store. Both grids are reloaded on every resume. Each
 * is filled by firing one detail request per post and counting the replies down, so its adapter
 * receives the list once every request has answered. The fragment is also the adapter listener: it
 * opens a post's detail screen, sends like changes and toggles bookmarks, reloading the bookmark
 * grid after a toggle.
 */
package com.galvaren.app.ui.profile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.LikeStateDto;
import com.galvaren.app.data.net.dto.PostDetailDto;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.post.PostDetailActivity;
import com.galvaren.app.ui.post.adapter.PostAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFragment extends Fragment implements PostAdapter.Listener {
    private final NewsRepository repo = new NewsRepository();
    /**
     * Both adapters and both labels are set in onViewCreated; the load methods use them from
     * onResume, which runs after the view exists.
     */
    private PostAdapter bookmarksAdapter;
    private PostAdapter historyAdapter;
    private TextView emptyBookmarks;
    private TextView emptyHistory;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rvBookmarks = view.findViewById(R.id.rv_bookmarks);
        RecyclerView rvHistory = view.findViewById(R.id.rv_history);
        emptyBookmarks = view.findViewById(R.id.tv_empty_bookmarks);
        emptyHistory = view.findViewById(R.id.tv_empty_history);
        // On a leanback (TV) device both grids use 6 columns instead of 3.
        boolean isTv = requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        rvBookmarks.setLayoutManager(new GridLayoutManager(requireContext(), isTv ? 6 : 3));
        rvHistory.setLayoutManager(new GridLayoutManager(requireContext(), isTv ? 6 : 3));
        bookmarksAdapter = new PostAdapter(this);
        historyAdapter = new PostAdapter(this);
        rvBookmarks.setAdapter(bookmarksAdapter);
        rvHistory.setAdapter(historyAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up bookmark and history changes made while another
        // screen was in front.
        loadBookmarks();
        loadHistory();
    }

    private void loadBookmarks() {
        // Bookmarks need a session; without one the grid is cleared and the empty label shows a
        // login prompt, and no request is sent.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            bookmarksAdapter.submit(new ArrayList<>());
            emptyBookmarks.setVisibility(View.VISIBLE);
            emptyBookmarks.setText("Войдите, чтобы видеть избранное");
            return;
        }
        repo.bookmarks(1, 20).enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<PostDto[]>> call, @NonNull Response<ApiResponse<PostDto[]>> response) {
                List<PostDto> list = new ArrayList<>();
                // An unsuccessful or malformed reply leaves the list empty, which still passes
                // through enrichBookmarks and ends with the empty label shown.
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    for (PostDto p : response.body().data) list.add(p);
                }
                enrichBookmarks(list, enriched -> {
                    bookmarksAdapter.submit(enriched);
                    emptyBookmarks.setVisibility(enriched.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }
            @Override
            public void onFailure(@NonNull Call<ApiResponse<PostDto[]>> call, @NonNull Throwable t) {
                // On a network failure the adapter keeps whatever it showed before; only the label
                // changes.
                emptyBookmarks.setVisibility(View.VISIBLE);
                emptyBookmarks.setText("Не удалось загрузить избранное");
            }
        });
    }

    // Replaces each bookmark with its detailed version, keeping the original one when the request fails
    private void enrichBookmarks(List<PostDto> source, Consumer<List<PostDto>> callback) {
        // An empty source calls back at once, because with no requests the countdown below would
        // never reach zero.
        if (source == null || source.isEmpty()) {
            callback.accept(new ArrayList<>());
            return;
        }
        // Starting from a copy keeps every slot filled and the bookmark order intact, whatever
        // order the detail replies arrive in.
        List<PostDto> enriched = new ArrayList<>(source);
        // A one-element array lets the anonymous callbacks share a counter; on Android Retrofit
        // delivers them on the main thread, so the last reply, success or failure, hands over the
        // list. For 3 bookmarks the count goes 3, 2, 1, 0 and the third reply delivers.
        int[] left = new int[]{source.size()};
        for (int i = 0; i < source.size(); i++) {
            final int index = i;
            final PostDto fallback = source.get(i);
            repo.post(fallback.id).enqueue(new Callback<ApiResponse<PostDetailDto>>() {
                @Override
                public void onResponse(@NonNull Call<ApiResponse<PostDetailDto>> call, @NonNull Response<ApiResponse<PostDetailDto>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                        // A PostDetailDto is stored in a PostDto list, so it must be a subtype of
                        // PostDto.
                        enriched.set(index, response.body().data);
                    } else {
                        enriched.set(index, fallback);
                    }
                    if (--left[0] <= 0) callback.accept(enriched);
                }
                @Override
                public void onFailure(@NonNull Call<ApiResponse<PostDetailDto>> call, @NonNull Throwable t) {
                    enriched.set(index, fallback);
                    if (--left[0] <= 0) callback.accept(enriched);
                }
            });
        }
    }

    private void loadHistory() {
        // The ids come newest first from the history store, and the grid keeps that order.
        List<Integer> ids = DemoNewsApp.get().history().getIds();
        if (ids.isEmpty()) {
            historyAdapter.submit(new ArrayList<>());
            emptyHistory.setVisibility(View.VISIBLE);
            return;
        }
        List<PostDto> out = new ArrayList<>();
        // Fetch up to 20 history posts one by one
        int[] left = new int[]{Math.min(ids.size(), 20)};
        // The loop bound reads left[0], which callbacks decrement, yet it holds the request count
        // for the whole loop because callbacks run on the main thread after this method returns.
        // With 25 ids, left[0] is 20, ids 0 to 19 are requested and the twentieth reply calls
        // finishHistory.
        for (int i = 0; i < left[0]; i++) {
            int id = ids.get(i);
            repo.post(id).enqueue(new Callback<ApiResponse<PostDetailDto>>() {
                @Override
                public void onResponse(@NonNull Call<ApiResponse<PostDetailDto>> call, @NonNull Response<ApiResponse<PostDetailDto>> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                        // Posts arrive in reply order and failed ones are dropped, so the grid
                        // may hold fewer than 20; finishHistory puts them back in history order.
                        out.add(response.body().data);
                    }
                    if (--left[0] <= 0) finishHistory(out, ids);
                }
                @Override
                public void onFailure(@NonNull Call<ApiResponse<PostDetailDto>> call, @NonNull Throwable t) {
                    if (--left[0] <= 0) finishHistory(out, ids);
                }
            });
        }
    }

    private void finishHistory(List<PostDto> out, List<Integer> ids) {
        out.sort(java.util.Comparator.comparingInt(p -> ids.indexOf(p.id)));
        historyAdapter.submit(out);
        emptyHistory.setVisibility(out.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override public void onOpen(int postId) {
        Intent i = new Intent(requireContext(), PostDetailActivity.class);
        i.putExtra("id", postId);
        startActivity(i);
    }

    @Override public void onLike(int postId, boolean newValue, int prevCount, boolean prevLiked) {
        // The new like state is sent as given; both callbacks are empty, so neither the result nor
        // a failure changes anything on this screen.
        repo.likePost(postId, newValue).enqueue(new Callback<ApiResponse<LikeStateDto>>() {
            @Override public void onResponse(@NonNull Call<ApiResponse<LikeStateDto>> call, @NonNull Response<ApiResponse<LikeStateDto>> response) {}
            @Override public void onFailure(@NonNull Call<ApiResponse<LikeStateDto>> call, @NonNull Throwable t) {}
        });
    }

    @Override public void onBookmark(int postId, boolean newValue, boolean prevValue) {
        repo.toggleBookmark(postId).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override public void onResponse(@NonNull Call<ApiResponse<Map<String, Object>>> call, @NonNull Response<ApiResponse<Map<String, Object>>> response) {
                // Any reply that arrives, whatever its body, reloads the bookmark grid from the
                // server.
                loadBookmarks();
            }
            @Override public void onFailure(@NonNull Call<ApiResponse<Map<String, Object>>> call, @NonNull Throwable t) {
                // Nothing is reverted on failure; only a toast is shown, while the screen is there.
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
