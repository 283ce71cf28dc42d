/*
 * Keeps one app-wide Retrofit for the HTTP API. get builds it lazily with double-checked locking
 * on LOCK, and setBaseUrl rebuilds it when the normalized URL changes. Both build calls run under
 * LOCK, which also guards the shared disk cache. Each client adds the session bearer token and a
 * hashed device id, retries a GET once on a short HTTP 429 wait, and logs headers. A network
 * interceptor lets only app/home and app/config GETs into the 30 MiB cache, for 120 seconds.
 */
package com.galvaren.app.data.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.galvaren.app.DemoNewsApp;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {
    public static final String DEFAULT_BASE_URL = "https://films.example/api/";

    private static final Object LOCK = new Object();
    /**
     * Volatile so get can return it without taking the lock once it is set.
     */
    private static volatile Retrofit retrofit;
    /**
     * Stored normalized, so it is never null and always ends with a slash.
     */
    private static volatile String currentBaseUrl = DEFAULT_BASE_URL;
    // One disk cache for every client built, so a base URL change never opens its folder twice.
    private static Cache cache;

    private ApiClient() {}

    public static Retrofit get() {
        String desired = normalizeBaseUrl(currentBaseUrl);
        Retrofit r = retrofit;
        if (r == null) {
            synchronized (LOCK) {
                // The second check under the lock stops two threads that both saw null from
                // building twice.
                if (retrofit == null) retrofit = build(desired);
                return retrofit;
            }
        }
        return r;
    }

    public static void setBaseUrl(String baseUrl) {
        String normalized = normalizeBaseUrl(baseUrl);
        if (normalized == null) normalized = DEFAULT_BASE_URL;
        boolean changed = !normalized.equals(normalizeBaseUrl(currentBaseUrl));
        currentBaseUrl = normalized;
        if (changed) {
            synchronized (LOCK) {
                // Callers still holding the previous Retrofit keep using the old URL; only later
                // get calls see this one.
                retrofit = build(normalized);
            }
        }
    }

    public static String getBaseUrl() {
        String n = normalizeBaseUrl(currentBaseUrl);
        return n != null ? n : DEFAULT_BASE_URL;
    }

    /**
     * Builds a fresh client for one base URL, over the shared cache; called once lazily and again
     * on every base URL change.
     */
    private static Retrofit build(String baseUrl) {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        // The logger runs after auth, so it sees the bearer token; redacting keeps the token out
        // of the log.
        logger.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        logger.redactHeader("Authorization");

        // Retries a GET once after HTTP 429 when the server asks to wait no more than 2 seconds.
        Interceptor rateLimitRetry = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);
                if (response.code() != 429 || !"GET".equalsIgnoreCase(request.method())) return response;
                long retryAfterSeconds = 0;
                String retryAfter = response.header("Retry-After");
                if (retryAfter != null) {
                    try {
                        retryAfterSeconds = Long.parseLong(retryAfter.trim());
                    } catch (Throwable ignored) {}
                }
                // With Retry-After "1" it waits 1000 ms, and with "5" the 429 is returned as is.
                // With no header, or a value that does not parse as whole seconds, it waits the
                // 350 ms floor.
                if (retryAfterSeconds > 2) return response;
                // Releases the first response before the chain is asked again.
                response.close();
                try {
                    Thread.sleep(Math.max(350L, retryAfterSeconds * 1000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while retrying request", e);
                }
                // The second response is returned whatever its code; there is no further retry.
                return chain.proceed(request);
            }
        };

        Interceptor auth = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder b = original.newBuilder();
                String token = null;
                try {
                    token = DemoNewsApp.get().session().token();
                } catch (Throwable ignored) {}
                if (token != null && !token.isEmpty()) {
                    b.header("Authorization", "Bearer " + token);
                }
                String deviceId = deviceId();
                if (deviceId != null && !deviceId.isEmpty()) {
                    b.header("X-Device-ID", deviceId);
                }
                if ("GET".equalsIgnoreCase(original.method())) {
                    String path = original.url().encodedPath();
                    // Other GETs ask the cache to revalidate rather than serve a stored copy.
                    if (!path.endsWith("/app/home") && !path.endsWith("/app/config")) {
                        b.header("Cache-Control", "no-cache");
                    }
                }
                return chain.proceed(b.build());
            }
        };

        // Auth runs first so the later interceptors see its headers, and the retry wraps the
        // logger so both attempts are logged. The cache is created on the first build and reused
        // after.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(auth)
                .addInterceptor(rateLimitRetry)
                .addInterceptor(logger)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .cache(cache != null ? cache : (cache = new Cache(new File(DemoNewsApp.get().getCacheDir(), "http_api"), 30L * 1024 * 1024)));
        // Only the home feed and config responses may be cached, for two minutes.
        clientBuilder.addNetworkInterceptor(chain -> {
            // Overrides whatever Cache-Control the server sent on network GET responses; other
            // methods keep theirs.
            Response response = chain.proceed(chain.request());
            if (!"GET".equalsIgnoreCase(chain.request().method())) return response;

            String path = chain.request().url().encodedPath();
            if (path.endsWith("/app/home") || path.endsWith("/app/config")) {
                return response.newBuilder()
                        .header("Cache-Control", "public, max-age=120")
                        .build();
            }
            // Any other GET path gets no-store and is never written to disk.
            return response.newBuilder()
                    .header("Cache-Control", "no-store")
                    .build();
        });
        TlsCompatibility.applyToApi(clientBuilder, baseUrl);
        OkHttpClient client = clientBuilder.build();

        // Retrofit rejects a base URL without a trailing slash, which normalizeBaseUrl adds.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Prefers ANDROID_ID; if it is blank, a random UUID is made once and kept in preferences. Only
     * the SHA-256 digest is sent, as 64 hex characters, and any exception returns a fixed fallback
     * string.
     */
    private static String deviceId() {
        try {
            Context context = DemoNewsApp.get();
            SharedPreferences sp = context.getSharedPreferences("api_device_identity", Context.MODE_PRIVATE);
            String raw = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (raw == null || raw.trim().isEmpty()) {
                raw = sp.getString("device_id", "");
                if (raw == null || raw.trim().isEmpty()) {
                    raw = UUID.randomUUID().toString();
                    sp.edit().putString("device_id", raw).apply();
                }
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(raw.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so -1 prints as ff.
                out.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (Throwable ignored) {
            return "galvaren-device-fallback";
        }
    }

    private static String normalizeBaseUrl(String url) {
        if (url == null) return null;
        String v = url.trim();
        if (v.isEmpty()) return null;
        if (!v.endsWith("/")) v += "/";
        return v;
    }
}
