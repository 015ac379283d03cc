/*
 * Shares one lazily built OkHttpClient with 10-second connect, read and write timeouts, and builds
 * GET and POST requests with fixed headers. Callers take a builder or a finished request, then run
 * it on the shared client with newCall or execute. execute blocks, so it belongs off the main
 * thread, as DownloadAnalyticsRequest arranges.
 */
package com.bridetra.sdk.download.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpHelper {

    private static volatile OkHttpClient okHttpClient = null;
    private static final Object lock = new Object();
    private volatile static boolean initialized = false;

    private OkHttpHelper() {
    }

    private static void initOkHttpClient() {
        if (!initialized) {
            initialized = true;
        }
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * client, and the second check inside the lock stops two threads from each building one.
     */
    public static OkHttpClient getOkHttpClient() {
        if (null == okHttpClient) {
            synchronized (lock) {
                if (null == okHttpClient) {
                    okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .build();
                }
                initOkHttpClient();
            }
        }
        initOkHttpClient();
        return okHttpClient;
    }

    public static Call newCall(Request request) {
        return getOkHttpClient().newCall(request);
    }

    public static Call newHttpGetRequestCall(String uri) {
        return newCall(getHttpGetRequest(uri));
    }

    /**
     * Runs synchronously and throws IOException on network failure. Under OkHttp's rules, the
     * returned Response must be closed by whoever consumes it.
     */
    public static Response execute(Request request) throws IOException {
        return newCall(request).execute();
    }

    public static Request.Builder getHttpGetBuilder(String uri) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uri);
        requestBuilder.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
        return requestBuilder;
    }

    /**
     * Here User-Agent is set with header, which replaces any earlier value, while the other
     * headers use addHeader, which appends.
     */
    public static Request.Builder getHttpPostBuilder(String uri) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uri);
        requestBuilder.header("User-Agent", "OkHttp Headers.java");
        requestBuilder.addHeader("Accept", "*/*");
        requestBuilder.addHeader("Content-Type", "text/plain");
        requestBuilder.addHeader("Accept-Encoding", "\"\"");
        requestBuilder.addHeader("encrypttype", "1");
        return requestBuilder;
    }

    public static Request getHttpGetRequest(String uri) {
        return getHttpGetBuilder(uri).build();
    }

    /**
     * Shortcut for a POST that needs no headers beyond the fixed ones.
     */
    public static Request getHttpPostRequest(String uri, RequestBody requestBody) {
        return getHttpPostBuilder(uri).post(requestBody).build();
    }
}
