/*
 * Builds the app-wide managers once per process, exposes them through a static accessor, and holds
 * the LiveData streams for auth state, news sort and badge changes that screens observe. onCreate
 * creates the session, settings and history managers first, because every later step reads from
 * them. It then points the API client at the cached config's base URL, queues a forced config
 * sync, forces the dark theme, publishes the first sort and auth values, syncs push registration
 * and schedules the periodic update and config jobs. Each background step catches every Throwable,
 * so one failing step never stops startup.
 */
package com.galvaren.app;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.MutableLiveData;

import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.HistoryManager;
import com.galvaren.app.data.SessionManager;
import com.galvaren.app.data.SettingsManager;
import com.galvaren.app.data.model.AuthState;
import com.galvaren.app.data.net.ApiClient;

import java.util.concurrent.TimeUnit;

public class DemoNewsApp extends Application implements androidx.work.Configuration.Provider {
    /**
     * Assigned in onCreate, so get() returns null before the Application is created.
     */
    private static DemoNewsApp instance;

    private SessionManager sessionManager;
    private SettingsManager settingsManager;
    private HistoryManager historyManager;
    private final MutableLiveData<AuthState> auth = new MutableLiveData<>();
    private final MutableLiveData<String> sort = new MutableLiveData<>();
    // Tick to notify UI when badges change
    private final MutableLiveData<Long> badgesTick = new MutableLiveData<>();
    /**
     * Both flags are only ever set to true and never cleared, so they last for the life of the
     * process.
     */
    private volatile boolean updateManualTriggered = false;
    private volatile boolean updateDialogShown = false;

    public static DemoNewsApp get() { return instance; }

    public SessionManager session() { return sessionManager; }
    public SettingsManager settings() { return settingsManager; }
    public HistoryManager history() { return historyManager; }

    public MutableLiveData<AuthState> auth() { return auth; }
    public MutableLiveData<String> sort() { return sort; }
    public MutableLiveData<Long> badgesTick() { return badgesTick; }
    /**
     * The timestamp only signals a change. postValue works from any thread, but several posts made
     * before the main thread runs may collapse into the last one.
     */
    public void notifyBadgesChanged() { badgesTick.postValue(System.currentTimeMillis()); }

    public void markUpdateManualTriggered() { updateManualTriggered = true; }
    public boolean isUpdateManualTriggered() { return updateManualTriggered; }
    public void markUpdateDialogShown() { updateDialogShown = true; }
    public boolean isUpdateDialogShown() { return updateDialogShown; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers exist, so code reaching get() during this method sees null
        // managers.
        instance = this;

        sessionManager = new SessionManager(this);
        settingsManager = new SettingsManager(this);
        historyManager = new HistoryManager(this);
        // Initialize the app config
        AppConfigManager.get(this);
        // Apply API base URL from the cached config
        try {
            // The literal URL is the default argument given to apiBaseUrl.
            String base = AppConfigManager.get(this).apiBaseUrl("https://api.example/api/");
            ApiClient.setBaseUrl(base);
        } catch (Throwable ignored) {}

        // Enqueue a forced one-time config sync in background
        try {
            // The "force" input flag marks this run apart from the periodic config job scheduled
            // below.
            androidx.work.OneTimeWorkRequest req = new androidx.work.OneTimeWorkRequest.Builder(com.galvaren.app.work.ConfigSyncWorker.class)
                    .setInputData(new androidx.work.Data.Builder().putBoolean("force", true).build())
                    .build();
            androidx.work.WorkManager.getInstance(this).enqueue(req);
        } catch (Throwable ignored) {}

        applyThemeFromSettings();

        sort.postValue(settingsManager.newsSort());
        // A logged-out user is shown as id 0 with an empty name.
        auth.postValue(sessionManager.isLoggedIn()
                ? new AuthState(true, sessionManager.userId(), sessionManager.userName())
                : new AuthState(false, 0, ""));

        // Sync push registration; nothing else starts Firebase before it is needed here
        try { com.google.firebase.FirebaseApp.initializeApp(this); } catch (Throwable ignored) {}
        try { com.galvaren.app.push.PushRegistrar.syncNow(this); } catch (Throwable ignored) {}

        // Schedule periodic update checks (every 15 minutes)
        try {
            androidx.work.PeriodicWorkRequest request = new androidx.work.PeriodicWorkRequest.Builder(com.galvaren.app.work.UpdatesWorker.class, 15, TimeUnit.MINUTES)
                    .build();
            // KEEP leaves an existing schedule in place, so each launch does not restart the
            // 15-minute interval, which is the WorkManager minimum.
            androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork("demo_news_updates", androidx.work.ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Throwable ignored) {}
        // Дополнительно: периодический фоновый синк конфигурации
        try {
            androidx.work.PeriodicWorkRequest configReq = new androidx.work.PeriodicWorkRequest.Builder(com.galvaren.app.work.ConfigSyncWorker.class, 6, TimeUnit.HOURS)
                    .build();
            // Uses its own unique name, so it does not replace the update job.
            androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork("demo_news_config", androidx.work.ExistingPeriodicWorkPolicy.KEEP, configReq);
        } catch (Throwable ignored) {}
    }

    /**
     * WorkManager starts on demand with this configuration the first time getInstance is called.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    public void setNewsSort(String sortKey) {
        // The setting is saved before it is posted, so observers that read settings see the new
        // key.
        settingsManager.setNewsSort(sortKey);
        sort.postValue(sortKey);
    }

    public void applyThemeFromSettings() {
        // Всегда темная тема
        settingsManager.setThemeMode("dark");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    public void notifyAuthChanged() {
        // Uses the same mapping as onCreate. Call this after any change to the session so
        // observers and push registration follow the new login state.
        auth.postValue(sessionManager.isLoggedIn()
                ? new AuthState(true, sessionManager.userId(), sessionManager.userName())
                : new AuthState(false, 0, ""));
        // При любом изменении авторизации обновим push-регистрацию (логин/логаут)
        try { com.galvaren.app.push.PushRegistrar.syncNow(this); } catch (Throwable ignored) {}
    }
}
