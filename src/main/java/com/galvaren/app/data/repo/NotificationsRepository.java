/*
 * Wraps the notification counter, list and hide endpoints, returning each as an unexecuted
 * Retrofit Call for the caller to run.
 */
package com.galvaren.app.data.repo;

import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.ApiService;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.CountersDto;
import com.galvaren.app.data.net.dto.NotificationDto;

import retrofit2.Call;

public class NotificationsRepository {
    private final ApiService api = ApiClient.get().create(ApiService.class);

    public Call<ApiResponse<CountersDto>> counters() {
        return api.counters();
    }

    public Call<ApiResponse<NotificationDto[]>> notifications() {
        return api.notifications();
    }

    public Call<ApiResponse<Object>> hide(String kind, int id) {
        // kind and id are forwarded unchanged and together pick the notification to hide.
        return api.hideNotification(kind, id);
    }
}
