/*
 * Shows a text page inside the shared drawer layout, with its title and body fetched from
 * /page/get for the nid extra. The request is sent only for a positive nid. On success the two
 * text views are filled, and on failure the activity closes.
 */
package com.evtator.free.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evtator.free.R;
import com.evtator.free.network.EvtatorRestClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PageActivity extends EvtatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_page);

        buildLayout();
        setupDrawerLayout();

        // get the nid from the intent
        int nid = getIntent().getIntExtra("nid", 0);

        if(nid > 0){
            RequestParams requestParams = new RequestParams();

            // Uses the device language directly, not the value stored by LanguageHelper.
            requestParams.put("language", Locale.getDefault().getLanguage());
            requestParams.put("nid", Integer.toString(nid));

            EvtatorRestClient.post(
                    "/page/get",
                    requestParams,
                    new AsyncHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, String content) {
                            super.onSuccess(statusCode, content);

                            TextView titleView = (TextView)findViewById(R.id.page_title);
                            TextView bodyView = (TextView) findViewById(R.id.page_body);

                            // Missing keys yield empty strings through optString. Only a body that
                            // is not a JSON object lands in the catch.
                            try {
                                JSONObject json = new JSONObject(content);

                                titleView.setText(json.optString("title"));
                                bodyView.setText(json.optString("body"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);

                            // request failed, finish the page
                            finish();
                        }
                    }
            );
        }

        // setupSidebar already ran inside setupDrawerLayout, and this call attaches the same
        // listeners again.
        setupSidebar();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
