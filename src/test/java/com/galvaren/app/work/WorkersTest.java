package com.galvaren.app.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.SettingsManager;
import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.ui.SplashActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Config sync and the update check, run by the app's own WorkManager. */
public class WorkersTest extends SettledWork {
    private final AppConfigManager cfg = AppConfigManager.get(DemoNewsApp.get());
    private final SettingsManager st = DemoNewsApp.get().settings();
    private final NotificationManager nm = DemoNewsApp.get().getSystemService(NotificationManager.class);

    /** Runs the worker once; the config answer is kept 2 minutes in the HTTP cache, dropped first. */
    private static void run(Class<? extends androidx.work.ListenableWorker> worker, boolean force) throws Exception {
        ((okhttp3.OkHttpClient) ApiClient.get().callFactory()).cache().evictAll();
        OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(worker).setInputData(new Data.Builder().putBoolean("force", force).build()).build();
        wm().enqueue(r);
        await(() -> infos(worker).stream().anyMatch(w -> w.getId().equals(r.getId()) && w.getState().isFinished()));
        assertEquals(WorkInfo.State.SUCCEEDED, wm().getWorkInfoById(r.getId()).get().getState());
    }

    /** Sets keys of the stub's config (or of its fcm block): key, value, ... */
    private static void config(boolean fcm, Object... kv) {
        synchronized (server()) {
            JsonObject o = server().data().getAsJsonObject("config");
            for (int i = 0; i < kv.length; i += 2) (fcm ? o.getAsJsonObject("fcm") : o).addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        }
    }

    private static void stale() {
        DemoNewsApp.get().getSharedPreferences("demo_news_remote_config", 0).edit().putLong("fetched_at", 1).commit();
    }

    @Test
    public void splashSyncStoresStaleConfigAndSubscribesTopic() {
        settle();
        config(false, "app_name", "Next");
        config(true, "enabled", true);
        stale();
        ApiClient.setBaseUrl(server().baseUrl().replace("127.0.0.1", "localhost"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> "news".equals(cfg.lastSubscribedTopic()));
        assertEquals("Next " + server().baseUrl() + " false", cfg.appName("") + " " + ApiClient.getBaseUrl() + " " + cfg.isCacheStale());
    }

    @Test
    public void configSyncForceStaleAndTopicBranches() throws Exception {
        settle();
        config(false, "app_name", "A");
        run(ConfigSyncWorker.class, false); // fresh cache: no call
        assertEquals("Galvaren", cfg.appName(""));
        run(ConfigSyncWorker.class, true);
        assertEquals("A null", cfg.appName("") + " " + cfg.lastSubscribedTopic()); // fcm.enabled is false in the seed
        config(false, "app_name", "B");
        stale();
        run(ConfigSyncWorker.class, false);
        assertEquals("B", cfg.appName(""));
        String[][] steps = {{"true", "news", "news"}, {"true", "films", "films"}, {"false", "films", null}};
        for (String[] s : steps) {
            config(true, "enabled", s[0], "topic", s[1]);
            run(ConfigSyncWorker.class, true);
            assertEquals(s[2], cfg.lastSubscribedTopic());
        }
    }

    private static void addPost(int id) { // newer than the seed's posts
        synchronized (server()) {
            JsonObject p = server().data().getAsJsonArray("posts").get(0).getAsJsonObject().deepCopy();
            p.addProperty("id", id);
            p.addProperty("date", "2026-12-0" + (id - 60));
            server().data().getAsJsonArray("posts").add(p);
        }
    }

    private String shown(int id) {
        android.os.Bundle e = shadowOf(nm).getNotification(id).extras;
        return shadowOf(nm).getNotification(id).getChannelId() + " " + e.get("android.title") + ": " + e.get("android.text");
    }

    @Test
    public void updatesWorkerNotifiesNewPostsAndUnreadMessages() throws Exception {
        settle(); // the periodic job's first run only records the newest post
        assertEquals("60 0", st.lastNewsId() + " " + shadowOf(nm).size());
        addPost(61);
        run(UpdatesWorker.class, false);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("news Galvaren: Свежая порция новинок", shown(1001));
        logIn("demo", "demo123"); // two unread messages from alice
        run(UpdatesWorker.class, false);
        assertEquals("messages Новые сообщения: У вас 2 непрочитанных сообщений", shown(1002));

        nm.cancelAll();
        st.setNotifNewsEnabled(false);
        st.setNotifMessagesEnabled(false);
        addPost(62);
        run(UpdatesWorker.class, false);
        assertEquals("61 0", st.lastNewsId() + " " + shadowOf(nm).size());
    }

    @Test
    public void updatesWorkerAnchorRule() throws Exception {
        settle();
        int[][] cases = {{0, 60, 0}, {60, 60, 0}, {70, 70, 0}, {59, 60, 1}}; // stored anchor, anchor after, notifications
        for (int[] c : cases) {
            nm.cancelAll();
            st.setLastNewsId(c[0]);
            run(UpdatesWorker.class, false);
            assertEquals("anchor " + c[0], c[1] + " " + c[2], st.lastNewsId() + " " + shadowOf(nm).size());
        }
    }
}
