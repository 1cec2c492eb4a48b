package com.evtator.free.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the app's form posts to the server. Its base URL is the system property
 * "evtator.server", by default this machine's loopback.
 */
public class EvtatorRestClient {

    private static final AsyncHttpClient sClient = new AsyncHttpClient();

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sClient.post(System.getProperty("evtator.server", "http://localhost:8080") + path, params, responseHandler);
    }
}
