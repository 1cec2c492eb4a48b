/*
 * Posts a page request through EvtatorRestClient with a handler that only the client refers to. It
 * forces garbage collection and then waits until the handler has received the page, so the handler
 * must not be collected before its callback runs.
 */
package com.evtator.free.network;

import com.evtator.free.WithServer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.junit.Test;

public class EvtatorRestClientTest extends WithServer {

    @Test
    public void callbacksOfAnUnheldHandlerSurviveGarbageCollection() throws Exception {
        final String[] page = {null};
        RequestParams params = new RequestParams();
        params.put("nid", "183");
        EvtatorRestClient.post("/page/get", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                page[0] = content;
            }
        });

        // The response arrives while nothing but the client refers to the handler.
        Thread.sleep(1000);
        // System.gc() is only a request to the JVM, so calling it twice makes a collection more
        // likely.
        System.gc();
        System.gc();

        waitUntil(() -> page[0] != null && page[0].contains("About"));
    }
}
