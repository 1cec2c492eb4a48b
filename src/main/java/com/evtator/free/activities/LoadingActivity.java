/*
 * Startup screen that keeps the local knot and tutorial-step tables in step with the server and
 * decides when to open OverviewActivity. onCreate settles the content language, clearing both
 * providers when it changed, and then posts that language to /knots/index. onSuccess upserts each
 * knot and inserts its steps, and onFinish acts on the outcome. mFirstTime and mSuccesFull are
 * shared between onCreate and the response callbacks: on later launches the overview opens at once
 * and the sync runs in the background, while on the first launch the overview opens only after a
 * full sync.
 */
package com.evtator.free.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evtator.free.R;
import com.evtator.free.knot.KnotProvider;
import com.evtator.free.knot.KnotTutorialProvider;
import com.evtator.free.network.EvtatorRestClient;
import com.evtator.free.utils.storage.LanguageHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {

    /**
     * Read from the first_time preference, which stays true until a first sync succeeds.
     */
    private boolean mFirstTime;
    private SharedPreferences mPreferences;

    /**
     * Set only in onSuccess, after every knot was written. A JSONException or a failed request
     * leaves it false.
     */
    private boolean mSuccesFull = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_loading);

        mPreferences = getSharedPreferences("com.evtator.evtator", MODE_PRIVATE);

        // let us check whether it is the first time launching the application
        mFirstTime = mPreferences.getBoolean("first_time", true);

        // does the user have the same language stored?
        String userLanguage = Locale.getDefault().getLanguage();
        String storedLanguage = LanguageHelper.getLanguage(this);

        final String defLanguage;

        // There are three cases. A stored "en" with device "de" clears both tables, then stores
        // and sends "de". With nothing stored yet, the device language is stored and sent without
        // clearing. A matching stored value is sent as it is. Clearing keeps rows in the old
        // language from surviving, since knots are otherwise matched only by _id.
        if(storedLanguage != null && !storedLanguage.equals(userLanguage)){
            // language is changed, clear the database
            getContentResolver().delete(KnotProvider.CONTENT_URI, null, null);
            getContentResolver().delete(KnotTutorialProvider.CONTENT_URI, null, null);

            defLanguage = userLanguage;
            LanguageHelper.setLanguage(this, defLanguage);
        }else if(storedLanguage == null){
            defLanguage = userLanguage;
            LanguageHelper.setLanguage(this, defLanguage);
        }else{
            defLanguage = storedLanguage;
        }


        // On later launches the overview opens before the request is even sent, and the sync below
        // still runs and refreshes the tables.
        if(!mFirstTime){
            // is not the first time, move to the next activity instantly and not set the response
            moveToNextActivity();
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("language", defLanguage);
        requestParams.put("paid", "0");

        EvtatorRestClient.post(
                "/knots/index",
                requestParams,
                new AsyncHttpResponseHandler(){

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);

                        try {
                            JSONArray data = new JSONArray(content);

                            for(int i = 0; i < data.length(); i++){
                                JSONObject knot = data.getJSONObject(i);

                                if(knot == null) continue;

                                ContentValues knotValues = new ContentValues();

                                knotValues.put("_id", knot.getInt("id"));
                                knotValues.put("title", knot.optString("title"));
                                knotValues.put("description", knot.optString("description"));
                                knotValues.put("image_url", knot.optString("image"));
                                knotValues.put("votes", knot.optInt("votes"));
                                knotValues.put("rating", knot.optInt("rating"));

                                // average rating per vote
                                if(knot.optInt("votes") > 0){
                                    knotValues.put(
                                            "votes_rating_combined",
                                            knot.optInt("rating") / knot.optInt("votes")
                                    );
                                }else{
                                    knotValues.put("votes_rating_combined", 0);
                                }

                                knotValues.put("paid", knot.optInt("paid"));
                                knotValues.put("difficulty", knot.optInt("difficulty"));
                                knotValues.put("parts", knot.optInt("parts"));

                                // Row URI for this knot's id, used both to read its vote flag and
                                // as the update target.
                                Uri knotUpdateUri = ContentUris.withAppendedId(KnotProvider.CONTENT_URI, knot.getInt("id"));

                                // check if the user has voted already
                                Cursor c = getContentResolver().query(knotUpdateUri, new String[]{"user_voted"}, null, null, null);

                                // Carries the row's existing user_voted into the new values, or 0
                                // when the knot is not stored yet, so the flag set on this device
                                // is kept across syncs.
                                int userHasVoted = 0;

                                if(c != null && c.moveToFirst()){
                                    userHasVoted = c.getInt(c.getColumnIndex("user_voted"));
                                }
                                if(c != null){
                                    c.close();
                                }

                                knotValues.put("user_voted", userHasVoted);


                                // update entry in the database
                                // if the update returns 0, there was no entry found and we will create a new entry
                                if(getContentResolver().update(knotUpdateUri, knotValues, null, null) == 0){
                                    getContentResolver().insert(KnotProvider.CONTENT_URI, knotValues);
                                }

                                JSONArray steps = knot.optJSONArray("steps");

                                // Steps are inserted without an update path. Any existing row with
                                // the same _id is handled by KnotTutorialProvider. A knot may come
                                // without steps.
                                for(int x = 0; steps != null && x < steps.length(); x++){
                                    ContentValues stepValues = new ContentValues();

                                    JSONObject step = steps.optJSONObject(x);

                                    stepValues.put("_id", step.optInt("id"));
                                    // knot_id links each step to the parent knot row written
                                    // above.
                                    stepValues.put("knot_id", knot.getInt("id"));
                                    stepValues.put("image", step.optString("image"));
                                    stepValues.put("image_small", step.optString("image_small"));
                                    stepValues.put("description", step.optString("description"));

                                    getContentResolver().insert(KnotTutorialProvider.CONTENT_URI, stepValues);
                                }
                            }

                            // Only a response that was read in full counts as a sync.
                            mSuccesFull = true;
                        } catch (JSONException e) {
                            // A parse failure stops the loop midway. Knots already written stay,
                            // but mSuccesFull remains false.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        // Runs after both success and failure. On a first launch, the preference
                        // flips and the overview opens only after a full sync; otherwise a toast
                        // is shown and the app closes, so the next launch tries again. On later
                        // launches the overview already started in onCreate, so only this screen
                        // is closed.
                        if(mFirstTime){
                            if(mSuccesFull){
                                // only set preference if this is the first time
                                mPreferences.edit().putBoolean("first_time", false).commit();
                                moveToNextActivity();
                            }else{
                                Toast.makeText(LoadingActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                            }
                        }

                        // Closing in every case keeps this screen off the back stack.
                        finish();
                    }
                });
    }

    /**
     * Does not finish this activity itself. On later launches onFinish does that once the request
     * completes.
     */
    public void moveToNextActivity(){
        Intent intent = new Intent(this, OverviewActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
