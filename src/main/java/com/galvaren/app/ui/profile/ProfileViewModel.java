/*
 * Keeps the profile and an error text as LiveData for the profile screen. loadMe clears the error,
 * enqueues the me call, and its callback sets either the user or an error.
 */
package com.galvaren.app.ui.profile;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.UserDto;
import com.galvaren.app.data.repo.AuthRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the signed-in user's profile for ProfileFragment.
 */
public class ProfileViewModel extends ViewModel {
    /**
     * Each view model creates its own repository and so its own API service.
     */
    private final AuthRepository repo = new AuthRepository();
    private final MutableLiveData<UserDto> user = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();

    public LiveData<UserDto> user() { return user; }
    public LiveData<String> error() { return error; }

    /**
     * A failed load keeps the last user and only reports the error.
     */
    public void loadMe() {
        // Reset before the request, so observers get null first and an old message is not shown
        // for the new attempt.
        error.setValue(null);
        repo.me().enqueue(new Callback<ApiResponse<UserDto>>() {
            @Override
            public void onResponse(Call<ApiResponse<UserDto>> call, Response<ApiResponse<UserDto>> response) {
                // Needs HTTP success, a parsed body, ok and data; a 401 and a 200 with ok false
                // both land in the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().ok
                        && response.body().data != null) {
                    user.setValue(response.body().data);
                } else {
                    error.setValue("Не удалось загрузить профиль");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<UserDto>> call, Throwable t) {
                // Reached when the call does not complete, for example with no network or a reply
                // that cannot be parsed.
                error.setValue("Сеть недоступна");
            }
        });
    }
}
