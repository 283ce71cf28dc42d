package com.galvaren.app.data.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * Connection specs for the API client, so it can also reach servers that only speak older TLS
 * versions or cipher suites.
 */
public final class TlsCompatibility {
    private TlsCompatibility() {}

    /**
     * https gets MODERN_TLS with COMPATIBLE_TLS as the fallback; plain http (a local development
     * server) gets CLEARTEXT. A null or blank URL, or any other scheme, leaves the builder as it
     * is.
     */
    public static void applyToApi(OkHttpClient.Builder builder, String baseUrl) {
        if (builder == null || baseUrl == null || baseUrl.trim().isEmpty()) return;
        String url = baseUrl.trim().toLowerCase(Locale.ROOT);
        if (url.startsWith("https://")) {
            builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
        } else if (url.startsWith("http://")) {
            builder.connectionSpecs(Collections.singletonList(ConnectionSpec.CLEARTEXT));
        }
    }
}
