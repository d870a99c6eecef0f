/*
 * Sends GET and POST requests through one shared AsyncHttpClient, building each URL as BASE_URL, a
 * slash and the API name; "login" becomes BASE_URL + "/login". Responses go to the given handler.
 */
package com.pelderex.imdt.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The one client through which every screen calls the consultation server.
 */
public class AsyncHttpClientUtil {
    // 服务器地址，运行时可由 consult.server 设置
    public static String BASE_URL = System.getProperty("consult.server", "http://consult-server.example:8080");
    /**
     * One static client serves every request, so its settings apply to all calls.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String apiName, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(BASE_URL + "/" + apiName, params, handler);
    }

    public static void post(String apiName, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(BASE_URL + "/" + apiName, params, handler);
    }
}
