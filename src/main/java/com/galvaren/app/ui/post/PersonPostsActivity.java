/*
 * Shows one person's posts in a grid, fetched page by page from the repository for the int ID
 * passed in the launching intent. onCreate checks the ID, builds the grid and calls reload, which
 * clears the shared item list and requests the first page. loadNext then appends later pages as
 * the scroll listener nears the end. The loading, page and canLoadMore fields gate requests so
 * only one call runs at a time, and activeCall keeps it so reload and onDestroy can cancel it. Of
 * the adapter callbacks, only opening a post does anything here.
 */
package com.galvaren.app.ui.post;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.post.adapter.PostAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonPostsActivity extends AppCompatActivity implements PostAdapter.Listener {
    public static final String EXTRA_PERSON_ID = "person_id";
    public static final String EXTRA_PERSON_NAME = "person_name";

    /**
     * Page size sent with each request; a page shorter than this ends paging.
     */
    private static final int LIMIT = 30;

    private final NewsRepository repo = new NewsRepository();
    /**
     * Posts gathered from every page since the last reload; this same list is passed to the
     * adapter again after each change.
     */
    private final List<PostDto> items = new ArrayList<>();

    private SwipeRefreshLayout swipe;
    private PostAdapter adapter;
    private int personId;
    /**
     * One-based number of the next page to request; it moves forward only after a full page
     * arrives.
     */
    private int page = 1;
    private boolean loading;
    private boolean canLoadMore = true;
    private Call<ApiResponse<PostDto[]>> activeCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_posts);

        personId = getIntent().getIntExtra(EXTRA_PERSON_ID, 0);
        String personName = getIntent().getStringExtra(EXTRA_PERSON_NAME);
        // A missing extra yields the default 0, so the activity closes before any view or request
        // is set up.
        if (personId <= 0) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(personName == null || personName.trim().isEmpty()
                    ? "Фильмы актёра" : personName);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        swipe = findViewById(R.id.swipe);
        RecyclerView recycler = findViewById(R.id.rv_posts);
        boolean isTv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        // Six columns when the device reports a leanback or television feature, three otherwise.
        GridLayoutManager lm = new GridLayoutManager(this, isTv ? 6 : 3);
        recycler.setLayoutManager(lm);
        recycler.setItemViewCacheSize(18);

        adapter = new PostAdapter(this);
        adapter.setOnlyKinopoiskRating(true);
        recycler.setAdapter(adapter);
        swipe.setOnRefreshListener(this::reload);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls trigger paging, and not while a request is running or
                // after the last page.
                if (dy <= 0 || loading || !canLoadMore) return;
                int last = lm.findLastVisibleItemPosition();
                // Prefetches once the last visible position is within six items of the end; with
                // 30 items loaded, reaching position 24 requests page 2.
                if (last >= adapter.getItemCount() - 6) loadNext();
            }
        });

        reload();
    }

    private void reload() {
        // Cancelling first keeps a stale response from appending old items after the list is
        // cleared; the cancelled request no longer counts as loading, so the first page goes out.
        if (activeCall != null) activeCall.cancel();
        loading = false;
        page = 1;
        canLoadMore = true;
        items.clear();
        adapter.submit(items);
        loadNext();
    }

    private void loadNext() {
        if (loading || !canLoadMore) return;
        loading = true;
        // The pull-to-refresh spinner shows only for the first page; later pages load without it.
        swipe.setRefreshing(page == 1);

        activeCall = repo.personPosts(personId, page, LIMIT);
        activeCall.enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<PostDto[]>> call,
                                   @NonNull Response<ApiResponse<PostDto[]>> response) {
                // Both callbacks clear loading first so the next scroll can request again, even
                // after an error.
                loading = false;
                swipe.setRefreshing(false);
                // An HTTP error, empty body or false ok flag shows a toast and leaves page and
                // canLoadMore unchanged, so a later scroll retries the same page.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    Toast.makeText(PersonPostsActivity.this,
                            "Не удалось загрузить фильмы актёра", Toast.LENGTH_SHORT).show();
                    return;
                }
                PostDto[] data = response.body().data;
                // A null data array counts as zero items, which stops paging below.
                int count = data == null ? 0 : data.length;
                if (data != null) items.addAll(Arrays.asList(data));
                adapter.submit(items);
                // A full page means there may be more to load
                canLoadMore = count >= LIMIT;
                // Example: 30 items on page 1 moves page to 2; 12 items leaves page at 1 with
                // canLoadMore false.
                if (canLoadMore) page++;
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<PostDto[]>> call, @NonNull Throwable t) {
                loading = false;
                swipe.setRefreshing(false);
                // A call cancelled by reload or onDestroy also arrives here, and no toast is shown
                // for it.
                if (!call.isCanceled()) {
                    Toast.makeText(PersonPostsActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onOpen(int postId) {
        Intent i = new Intent(this, PostDetailActivity.class);
        i.putExtra("id", postId);
        startActivity(i);
    }

    @Override
    public void onLike(int postId, boolean newValue, int prevCount, boolean prevLiked) { }

    @Override
    public void onBookmark(int postId, boolean newValue, boolean prevValue) { }

    @Override
    protected void onDestroy() {
        // Cancels any pending page request; its onFailure then sees isCanceled and shows no toast.
        if (activeCall != null) activeCall.cancel();
        super.onDestroy();
    }
}
