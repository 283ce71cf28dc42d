/*
 * Background check that, depending on the user's notification settings, looks for newer posts and
 * for unread messages and shows a local notification for each. News uses a stored last-seen post
 * id as an anchor, so it notifies only when the newest id grows. Messages are checked only for a
 * logged-in session, and any failure makes WorkManager retry the whole run.
 */
package com.galvaren.app.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.data.SettingsManager;
import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.ApiService;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.net.dto.UnreadDto;
import com.galvaren.app.util.Notifications;

import retrofit2.Call;
import retrofit2.Response;

public class UpdatesWorker extends Worker {
    public UpdatesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SettingsManager st = DemoNewsApp.get().settings();
        try {
            ApiService api = ApiClient.get().create(ApiService.class);
            // News
            if (st.notifNewsEnabled()) {
                Call<ApiResponse<PostDto[]>> call = api.posts(null, null, 1, 1, "date", null, null, null,
                        null, null, null, null);
                Response<ApiResponse<PostDto[]>> resp = call.execute();
                // The first element of the returned array is taken as the newest post, which
                // relies on the "date" ordering in the request.
                if (resp.isSuccessful() && resp.body() != null && resp.body().ok && resp.body().data != null
                        && resp.body().data.length > 0) {
                    int latest = resp.body().data[0].id;
                    int seen = st.lastNewsId();
                    if (latest > 0) {
                        // Example: seen 0, latest 57 stores 57 silently; a later run with latest
                        // 60 stores 60 and notifies; latest 57 again does nothing.
                        if (seen == 0) {
                            // First time: set anchor without notifying
                            st.setLastNewsId(latest);
                        } else if (latest > seen) {
                            st.setLastNewsId(latest);
                            Notifications.showNews(ctx, "Galvaren", "Свежая порция новинок");
                        }
                    }
                }
            }
            // Messages (if logged in)
            if (st.notifMessagesEnabled() && DemoNewsApp.get().session().isLoggedIn()) {
                Call<ApiResponse<UnreadDto>> cu = api.unread();
                Response<ApiResponse<UnreadDto>> ru = cu.execute();
                if (ru.isSuccessful() && ru.body() != null && ru.body().ok && ru.body().data != null) {
                    int unread = ru.body().data.unread_messages;
                    // No unread count is stored, so every run notifies while the count stays above
                    // zero.
                    if (unread > 0) {
                        Notifications.showMessages(ctx, "Новые сообщения", "У вас " + unread + " непрочитанных сообщений");
                    }
                }
            }
            return Result.success();
        } catch (Throwable t) {
            // On a retry, a news anchor already saved in this run stays saved, so the same post
            // does not notify twice.
            return Result.retry();
        }
    }
}
