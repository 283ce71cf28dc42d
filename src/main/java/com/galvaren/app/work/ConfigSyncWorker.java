/*
 * Refreshes the cached app configuration in the background, but only when the cache is stale or
 * the "force" input flag is true. After a successful download it saves the config and applies two
 * settings from it: the API base URL for later requests, and which push topic the device is
 * subscribed to. The last subscribed topic is kept in the config manager so the next run can tell
 * whether the topic changed.
 */
package com.galvaren.app.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.repo.AppConfigRepository;

import retrofit2.Response;

public final class ConfigSyncWorker extends Worker {
    public ConfigSyncWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            AppConfigManager mgr = AppConfigManager.get(getApplicationContext());
            boolean force = getInputData().getBoolean("force", false);
            // Without force, a fresh cache skips the network call entirely and still reports
            // success.
            if (!force && !mgr.isCacheStale()) return Result.success();
            AppConfigRepository repo = new AppConfigRepository();
            // A blocking execute is acceptable here because WorkManager runs doWork on a
            // background thread.
            Response<JsonObject> resp = repo.config().execute();
            if (resp.isSuccessful() && resp.body() != null) {
                mgr.save(resp.body());
                // Apply dynamic API base URL immediately
                try {
                    String base = mgr.apiBaseUrl("https://q.moviehub.example/api/");
                    // Each apply step has its own try, so a failure after save cannot turn an
                    // already stored config into a retry.
                    ApiClient.setBaseUrl(base);
                } catch (Throwable ignored) {}
                // Subscribe/unsubscribe FCM based on config
                try {
                    boolean fcmEnabled = mgr.fcmEnabled(true);
                    String topic = mgr.fcmTopic();
                    String prev = mgr.lastSubscribedTopic();
                    if (fcmEnabled && topic != null) {
                        // Example: stored "a", config "b" gives unsubscribe "a", subscribe "b",
                        // store "b"; the same topic again only re-subscribes.
                        if (prev != null && !prev.equals(topic)) {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(prev);
                        }
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        mgr.setLastSubscribedTopic(topic);
                    } else if (prev != null) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(prev);
                        mgr.setLastSubscribedTopic(null);
                    }
                } catch (Throwable ignored) {}
                return Result.success();
            }
            // A non-2xx status or an empty body asks WorkManager to retry later.
            return Result.retry();
        } catch (Throwable t) {
            return Result.retry();
        }
    }
}
