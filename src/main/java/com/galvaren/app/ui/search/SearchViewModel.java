/*
 * Exposes loading, results and error LiveData for the search screen. search bumps the generation,
 * cancels the previous call, then either publishes an empty array for blank text or starts a call
 * whose callback checks its captured generation before touching any state. onCleared bumps the
 * generation once more so nothing is published after the view model is gone.
 */
package com.galvaren.app.ui.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs one search at a time. Each new query bumps the generation and cancels the call in flight,
 * so a late reply to an older query can never replace newer results.
 */
public class SearchViewModel extends ViewModel {
    private static final int PAGE = 1;
    private static final int LIMIT = 40;

    private final NewsRepository repo = new NewsRepository();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<PostDto[]> results = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();

    /**
     * A reply is dropped when its captured value differs: search A gets 1, search B raises it to
     * 2, and A's late reply sees 1 != 2 and returns.
     */
    private int generation = 0;
    /**
     * Only the newest call; set back to null once it finishes, so cancelActive skips a finished
     * call.
     */
    private Call<ApiResponse<PostDto[]>> activeCall;

    public LiveData<Boolean> loading() { return loading; }
    public LiveData<PostDto[]> results() { return results; }
    public LiveData<String> error() { return error; }

    /**
     * Blank text clears the results without a request. Otherwise the trimmed text is sent as page
     * 1 with up to 40 posts.
     */
    public void search(String q) {
        // Bumped before cancelling, so a reply from the older call that is already queued still
        // sees a mismatch.
        final int myGen = ++generation;
        cancelActive();
        error.setValue(null);

        String query = q == null ? "" : q.trim();
        // A blank query still takes a generation, so an earlier call that finishes later cannot
        // overwrite the empty results.
        if (query.isEmpty()) {
            loading.setValue(false);
            results.setValue(new PostDto[0]);
            return;
        }

        loading.setValue(true);
        activeCall = repo.search(query, PAGE, LIMIT);
        activeCall.enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                // A stale reply leaves loading, results and activeCall exactly as the newer search
                // set them.
                if (myGen != generation) return;
                activeCall = null;
                loading.setValue(false);
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    PostDto[] data = response.body().data;
                    // Null data becomes an empty array, so after any successful search observers
                    // get no null results.
                    results.setValue(data != null ? data : new PostDto[0]);
                } else {
                    // A refused search keeps the previous results and only reports the error.
                    error.setValue("Не удалось выполнить поиск");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                // Cancelling an older call ends in its onFailure; this check keeps that from
                // showing a network error.
                if (myGen != generation) return;
                activeCall = null;
                loading.setValue(false);
                error.setValue("Сеть недоступна");
            }
        });
    }

    private void cancelActive() {
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
    }

    @Override
    protected void onCleared() {
        // Bumped as well as cancelled, so a reply that arrives despite the cancel is also dropped.
        generation++;
        cancelActive();
        super.onCleared();
    }
}
