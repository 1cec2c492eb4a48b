/*
 * Posts form parameters to a server whose base URL is read from a system property on every call,
 * so a value set before a request takes effect at once. Each caller's handler is wrapped in a
 * relay. The static sInFlight set holds that relay from just before the post until the relay's
 * onFinish, and the relay forwards every callback unchanged.
 */
package com.evtator.free.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.util.HashSet;
import java.util.Set;

/**
 * Sends the app's form posts to the server. Its base URL is the system property
 * "evtator.server", by default this machine's loopback.
 */
public class EvtatorRestClient {

    /**
     * One client is shared by every call.
     */
    private static final AsyncHttpClient sClient = new AsyncHttpClient();

    /** The relays of the requests in flight, held until they finish. */
    private static final Set<AsyncHttpResponseHandler> sInFlight = new HashSet<AsyncHttpResponseHandler>();

    public static void post(String path, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
        // The client reaches its handler through a weak reference only, so an anonymous handler can
        // be collected before its callbacks run, and they are lost. The relay, held until it
        // finishes, hands each callback on to the caller's handler.
        AsyncHttpResponseHandler relay = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                responseHandler.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                responseHandler.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                responseHandler.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onFinish() {
                // The relay is removed before the caller's onFinish runs, so it is released even
                // if that callback throws.
                sInFlight.remove(this);
                responseHandler.onFinish();
            }
        };
        // Added before the post so the relay is already held when the first callback arrives.
        sInFlight.add(relay);
        // The path is appended unchanged, so it must start with its own slash.
        sClient.post(System.getProperty("evtator.server", "http://localhost:8080") + path, params, relay);
    }
}
