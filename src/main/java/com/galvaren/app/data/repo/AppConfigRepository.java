/*
 * Fetches the remote app configuration as a raw Gson JsonObject; the caller executes or enqueues
 * the returned Call.
 */
package com.galvaren.app.data.repo;

import com.google.gson.JsonObject;
import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.ApiService;

import retrofit2.Call;

public final class AppConfigRepository {
    private final ApiService api = ApiClient.get().create(ApiService.class);

    public Call<JsonObject> config() {
        return api.appConfig();
    }
}
