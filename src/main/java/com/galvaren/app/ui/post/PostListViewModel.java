/*
 * Keeps a paged, growing list of posts for one category and tag, fetched through NewsRepository
 * and published as LiveData together with loading and error state. resetAndLoad, prepareForReload
 * and ensureLoaded reset paging to page 1, and each either starts that fetch or leaves it to the
 * caller. loadNext fetches the current page, appends the accepted items and advances the page
 * counter. With a client filter active, pages are requested at a larger size, filtered locally and
 * chained past pages with no match. An empty or failed first page is retried with growing delays,
 * and a generation counter bumped on each reset makes callbacks and retries from superseded
 * requests do nothing.
 */
package com.galvaren.app.ui.post;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.util.PostFilterUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostListViewModel extends ViewModel {
    /**
     * Base step for first-page retries; the n-th retry waits n times this, so 300, 600, 900 and
     * 1200 ms for the four allowed.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 300L;
    // Несколько быстрых повторов делаем только для пустой первой страницы ленты.
    private static final int MAX_INITIAL_RETRIES = 4;
    /**
     * Caps automatic chaining over filtered pages with no match: chaining goes on only while the
     * next page number is at most 6.
     */
    private static final int MAX_EMPTY_FILTER_PAGES = 6;
    /**
     * Minimum page size requested while a client filter is active; a caller limit of 10 becomes
     * 50.
     */
    private static final int FILTER_SOURCE_LIMIT = 50;

    private final NewsRepository repo = new NewsRepository();
    private final MutableLiveData<List<PostDto>> posts = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();

    /**
     * 1-based page sent to the server next; it advances only after a full page arrives.
     */
    private int currentPage = 1;
    /**
     * Cleared once the server returns fewer items than requested, and set again only by the reset
     * paths.
     */
    private boolean canLoadMore = true;
    private Integer currentCategory = null;
    private String currentTag = null;
    private String currentSort = "date";
    private NewsRepository.PostFilter currentFilter = null;

    // Поколение загрузки: ответы и повторы от устаревших запросов игнорируются,
    // чтобы они не вернули в список чужие статьи.
    private int generation = 0;
    /**
     * The request in flight, kept so a reset or onCleared can cancel it.
     */
    private Call<ApiResponse<PostDto[]>> activeCall;

    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private int initialRetries = 0;
    /**
     * Last positive limit passed to loadNext; ensureLoaded falls back to it when called with a
     * non-positive limit.
     */
    private int lastRequestedLimit = 10;

    public LiveData<List<PostDto>> posts() { return posts; }
    public LiveData<Boolean> loading() { return loading; }
    public LiveData<String> error() { return error; }

    /**
     * Sort and filter setters change no data by themselves; they take effect from the next
     * loadNext, so a reset is needed to refetch page 1 under the new values.
     */
    public void setSort(String sortKey) { currentSort = (sortKey == null || sortKey.trim().isEmpty()) ? "date" : sortKey; }
    public void setFilter(NewsRepository.PostFilter filter) { currentFilter = filter; }

    public NewsRepository.PostFilter getFilter() { return currentFilter; }

    /**
     * Cancels pending retries and the active call, bumps the generation, clears the list and
     * error, then fetches page 1; a blank tag is stored as null. loading is forced to false first
     * so loadNext is not blocked by the cancelled request.
     */
    public void resetAndLoad(Integer categoryId, String tag, int limit) {
        currentCategory = categoryId;
        currentTag = (tag == null || tag.trim().isEmpty()) ? null : tag.trim();
        currentPage = 1;
        canLoadMore = true;
        initialRetries = 0;
        lastRequestedLimit = Math.max(1, limit);

        retryHandler.removeCallbacksAndMessages(null);
        generation++;
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }

        loading.setValue(false);
        error.setValue(null);
        posts.setValue(new ArrayList<>());
        loadNext(limit);
    }

    /**
     * Same reset as resetAndLoad but starts no request; loadNext must be called afterwards to
     * fetch page 1.
     */
    public void prepareForReload(Integer categoryId, String tag, int limit) {
        currentCategory = categoryId;
        currentTag = (tag == null || tag.trim().isEmpty()) ? null : tag.trim();
        currentPage = 1;
        canLoadMore = true;
        initialRetries = 0;
        lastRequestedLimit = Math.max(1, limit);

        retryHandler.removeCallbacksAndMessages(null);
        generation++;
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }

        loading.setValue(false);
        error.setValue(null);
        posts.setValue(new ArrayList<>());
    }

    /**
     * Does nothing once any post is shown; otherwise abandons the first-page load and its retries
     * while keeping category, tag and filter, so a later ensureLoaded can start over.
     */
    public void cancelInitialLoadIfEmpty() {
        List<PostDto> current = posts.getValue();
        if (current != null && !current.isEmpty()) return;
        retryHandler.removeCallbacksAndMessages(null);
        generation++;
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
        currentPage = 1;
        canLoadMore = true;
        initialRetries = 0;
        loading.setValue(false);
        error.setValue(null);
    }

    /**
     * Starts a load only when the list is empty and nothing is loading. For the same category and
     * tag it restarts page 1 in place, otherwise it runs a full resetAndLoad; tags are compared
     * after trimming, with blank treated as null.
     */
    public void ensureLoaded(Integer categoryId, String tag, int limit) {
        List<PostDto> current = posts.getValue();
        if (current != null && !current.isEmpty()) return;
        if (Boolean.TRUE.equals(loading.getValue())) return;

        String normalizedTag = (tag == null || tag.trim().isEmpty()) ? null : tag.trim();
        boolean sameCategory = currentCategory == null ? categoryId == null : currentCategory.equals(categoryId);
        boolean sameTag = currentTag == null ? normalizedTag == null : currentTag.equals(normalizedTag);

        if (sameCategory && sameTag) {
            currentPage = 1;
            canLoadMore = true;
            initialRetries = 0;
            retryHandler.removeCallbacksAndMessages(null);
            generation++;
            error.setValue(null);
            posts.setValue(new ArrayList<>());
            // A limit of 0 or less falls back to lastRequestedLimit: limit 0 after an earlier
            // request of 20 fetches 20.
            loadNext(Math.max(1, limit > 0 ? limit : lastRequestedLimit));
            return;
        }

        resetAndLoad(categoryId, tag, limit);
    }

    public void loadNext(int limit) {
        if (limit <= 0) return;
        // Recorded before the loading and end-of-feed checks, so even a skipped call updates the
        // fallback limit.
        lastRequestedLimit = limit;
        if (Boolean.TRUE.equals(loading.getValue())) return;
        if (!canLoadMore) return;

        loading.setValue(true);
        // Captured so both callbacks can tell whether a reset happened after this request was
        // sent.
        final int myGen = generation;

        // Локальный фильтр применяется на клиенте, поэтому при активном фильтре
        // запрашиваем страницу побольше.
        final boolean filterOnClient = currentFilter != null && !currentFilter.isEmpty();
        final int requestLimit = filterOnClient ? Math.max(FILTER_SOURCE_LIMIT, limit) : limit;

        NewsRepository.PostFilter serverFilter = null;
        // На сервер уходит только копия категорий фильтра.
        NewsRepository.PostFilter source = currentFilter;
        if (source != null && source.categoryIds != null && source.categoryIds.length > 0) {
            serverFilter = new NewsRepository.PostFilter();
            serverFilter.categoryIds = Arrays.copyOf(source.categoryIds, source.categoryIds.length);
        }

        activeCall = repo.posts(currentCategory, currentPage, requestLimit, currentSort, currentTag, serverFilter);
        activeCall.enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                // Stale response: all state is left alone, since a newer request may own
                // activeCall and loading.
                if (myGen != generation) return;
                activeCall = null;
                loading.setValue(false);
                if (!isSuccessful(response)) {
                    // A null response is reported as code 0, which shouldRetryInitial treats as
                    // retryable.
                    int code = response == null ? 0 : response.code();
                    if (shouldRetryInitial(code) && scheduleInitialRetry(limit, myGen)) return;
                    error.setValue("Не удалось загрузить новости (HTTP " + code + ")");
                    return;
                }

                // body() is non-null here because isSuccessful already checked it.
                PostDto[] items = response.body().data;
                int sourceCount = items == null ? 0 : items.length;
                // An empty but successful first page is retried like HTTP 200 before being
                // accepted as empty.
                if (sourceCount == 0 && shouldRetryInitial(HttpURLConnection.HTTP_OK)
                        && scheduleInitialRetry(limit, myGen)) return;

                List<PostDto> source = items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
                List<PostDto> accepted = filterOnClient ? PostFilterUtils.filter(source, currentFilter) : source;
                List<PostDto> accumulated = posts.getValue();
                // Works on a copy so the list observers already hold is never mutated; the merged
                // list then passes through PostFilterUtils.unique before being published.
                accumulated = accumulated == null ? new ArrayList<>() : new ArrayList<>(accumulated);
                accumulated.addAll(accepted);
                accumulated = PostFilterUtils.unique(accumulated);
                posts.setValue(accumulated);

                // Counts raw server items, not filtered ones. Otherwise filtering would falsely
                // mark the feed as finished.
                // The end-of-feed check uses the enlarged filter size, not the caller's limit.
                if (sourceCount < requestLimit) {
                    // Неполная страница — больше новостей нет.
                    canLoadMore = false;
                    return;
                }
                // Example: limit 10 with a filter, the server returns 50 and none match; the page
                // becomes 2 and, since 2 is at most 6, loadNext runs again right away.
                currentPage++;
                if (filterOnClient && accepted.isEmpty() && currentPage <= MAX_EMPTY_FILTER_PAGES) {
                    // На полной странице нет подходящих статей — подгружаем следующую.
                    loadNext(limit);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                if (myGen != generation) return;
                activeCall = null;
                loading.setValue(false);
                // A cancel from a reset is already caught by the generation check; this covers the
                // cancel in onCleared, which leaves the generation unchanged.
                if (call.isCanceled()) return;
                // Transport failures count as code 0 and are retried while the first page is still
                // empty.
                if (shouldRetryInitial(0) && scheduleInitialRetry(limit, myGen)) return;
                String details = t == null ? null : t.getMessage();
                error.setValue((details == null || details.trim().isEmpty())
                        ? "Сеть недоступна"
                        : "Сеть недоступна: Нет подключения к интернету.");
            }
        });
    }

    /**
     * Retries apply only to page 1 with nothing shown and fewer than four retries made; retryable
     * codes are 0 (no response), 200 (empty data), 408, 425, 429 and any 5xx.
     */
    private boolean shouldRetryInitial(int httpCode) {
        if (currentPage != 1 || initialRetries >= MAX_INITIAL_RETRIES) return false;
        List<PostDto> current = posts.getValue();
        if (current != null && !current.isEmpty()) return false;
        return httpCode == 0
                || httpCode == HttpURLConnection.HTTP_OK
                || httpCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                || httpCode == 425
                || httpCode == 429
                || httpCode >= 500;
    }

    /**
     * The counter is incremented before posting, so delays grow linearly. The posted task resets
     * loading before calling loadNext and is dropped if the generation changed in the meantime.
     */
    private boolean scheduleInitialRetry(int limit, int expectedGeneration) {
        if (initialRetries >= MAX_INITIAL_RETRIES) return false;
        initialRetries++;
        retryHandler.postDelayed(() -> {
            if (expectedGeneration != generation) return;
            loading.setValue(false);
            loadNext(Math.max(1, limit));
        }, INITIAL_RETRY_DELAY_MS * initialRetries);
        return true;
    }

    @Override
    protected void onCleared() {
        // Removes pending retries so none can run loadNext after the ViewModel is cleared.
        retryHandler.removeCallbacksAndMessages(null);
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
        super.onCleared();
    }

    /**
     * Success needs a non-null response, a 2xx status, a body and its ok flag set.
     */
    private boolean isSuccessful(Response<ApiResponse<PostDto[]>> response) { return response != null && response.isSuccessful() && response.body() != null && response.body().ok; }
}
