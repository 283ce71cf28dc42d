package com.galvaren.app;

import android.content.Context;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.StubServer;

/**
 * The app as the tests start it: a fresh stub server, and the config that an earlier sync leaves
 * on a device (its api_base_url pointing at the stub), stored before DemoNewsApp starts.
 */
public class TestApp extends DemoNewsApp {
    public static StubServer server;

    @Override
    public void onCreate() {
        try {
            // Retrofit hands its callbacks to the main thread only on Android's VM; OkHttp's
            // platform is fixed first, as the JVM's.
            okhttp3.internal.platform.Platform.Companion.get();
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform");
            System.setProperty("java.vm.name", vm);

            if (server != null) server.stop();
            server = StubServer.start(0);
            setStatic(Class.forName("com.galvaren.app.data.AppConfigManager"), "instance", null);
            setStatic(Class.forName("com.galvaren.app.data.net.ApiClient"), "retrofit", null);
            setStatic(Class.forName("com.galvaren.app.data.net.ApiClient"), "cache", null);
            setStatic(Class.forName("androidx.work.impl.WorkManagerImpl"), "sDefaultInstance", null);
            setStatic(Class.forName("androidx.work.impl.WorkManagerImpl"), "sDelegatedInstance", null);
            com.bumptech.glide.Glide.tearDown();
            com.google.firebase.FirebaseApp.clearInstancesForTest();
            String config;
            try (InputStream in = new URL(server.baseUrl() + "app/config").openStream()) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            getSharedPreferences("demo_news_remote_config", Context.MODE_PRIVATE).edit()
                    .putString("json", config).putLong("fetched_at", System.currentTimeMillis()).commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
