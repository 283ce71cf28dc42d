/*
 * Holds one post and an error text as LiveData. loadPost clears the error, enqueues the repository
 * call, and its callback sets either the post or one of two error texts.
 */
package com.galvaren.app.ui.post;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.PostDetailDto;
import com.galvaren.app.data.repo.NewsRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads one post for PostDetailActivity; the post survives rotation with the view model.
 */
public class PostDetailViewModel extends ViewModel {
    private final NewsRepository repo = new NewsRepository();
    private final MutableLiveData<PostDetailDto> post = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();

    public LiveData<PostDetailDto> post() { return post; }
    public LiveData<String> error() { return error; }

    /**
     * A failed load keeps the last delivered post and only reports the error.
     */
    public void loadPost(int id) {
        // Reset before the request, so an old message is not shown again for the new attempt;
        // observers see null first.
        error.setValue(null);
        repo.post(id).enqueue(new Callback<ApiResponse<PostDetailDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<PostDetailDto>> call, Response<ApiResponse<PostDetailDto>> response) {
                // Success needs all four: HTTP 2xx, a parsed body, ok set and non-null data; a 200
                // with ok false goes to the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().ok
                        && response.body().data != null) {
                    post.setValue(response.body().data);
                } else {
                    error.setValue("Не удалось загрузить новость");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PostDetailDto>> call, Throwable t) {
                // Reached when the call does not complete at all, for example with no connection
                // or a reply that cannot be parsed.
                error.setValue("Сеть недоступна");
            }
        });
    }
}
