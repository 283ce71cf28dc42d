package com.galvaren.app.data.net;

import static org.junit.Assert.assertEquals;

import com.galvaren.app.AppTest;

import org.junit.Test;

/** ApiClient's base URL: trimmed, given a trailing slash, blank gives the default; the client follows it. */
public class ApiClientTest extends AppTest {
    @Test
    public void baseUrlIsNormalised() {
        ApiClient.setBaseUrl("  http://127.0.0.1:9/api ");
        assertEquals("http://127.0.0.1:9/api/", ApiClient.getBaseUrl());
        assertEquals("http://127.0.0.1:9/api/", ApiClient.get().baseUrl().toString());
        ApiClient.setBaseUrl("   ");
        assertEquals(ApiClient.DEFAULT_BASE_URL, ApiClient.get().baseUrl().toString());
        ApiClient.setBaseUrl("http://127.0.0.1:9/x/");
        ApiClient.setBaseUrl(null);
        assertEquals(ApiClient.DEFAULT_BASE_URL, ApiClient.getBaseUrl());
    }
}
