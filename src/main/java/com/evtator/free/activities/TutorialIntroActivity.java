/*
 * Shows the summary of one knot, given by the "id" extra: its image, title, description, vote
 * count and average rating, all read once from its provider row. A start button opens
 * TutorialDetailActivity for the same knot. If the row is missing, the layout stays unfilled and
 * the button gets no listener.
 */
package com.evtator.free.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evtator.free.R;
import com.evtator.free.knot.KnotProvider;
import com.squareup.picasso.Picasso;

public class TutorialIntroActivity extends EvtatorActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tutorial_intro);
        buildLayout();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.overview));
        // Defaults to 0 when the extra is missing. The same id is passed on to the detail screen.
        final long id = getIntent().getLongExtra("id", 0);
        final String[] projection = {
                "_id",
                "title",
                "description",
                "difficulty",
                "image_url",
                "rating",
                "votes",
                "votes_rating_combined"
        };
        Uri uriWithId = ContentUris.withAppendedId(KnotProvider.CONTENT_URI, id);
        if (uriWithId != null){
            Cursor cursor = getContentResolver().query(uriWithId, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int votes = cursor.getInt(cursor.getColumnIndex("votes"));
                // Integer average kept by the rating page when a vote is stored.
                int votesRatingCombined = cursor.getInt(cursor.getColumnIndex("votes_rating_combined"));
                final String title = cursor.getString(cursor.getColumnIndex("title"));

                ImageView image = (ImageView)findViewById(R.id.knot_image);
                Picasso.with(this).load(cursor.getString(cursor.getColumnIndex("image_url"))).into(image);
                TextView titleView = (TextView) findViewById(R.id.knot_title);
                titleView.setText(title);

                TextView desc = (TextView) findViewById(R.id.knot_text);
                desc.setText(cursor.getString(cursor.getColumnIndex("description")));

                TextView votesView = (TextView) findViewById(R.id.knot_votes);
                votesView.setText(getString(R.string.amount_votes, votes));
                RatingBar ratingView = (RatingBar) findViewById(R.id.knot_rating);
                // The stored average is whole, so the bar shows only full stars.
                ratingView.setRating(votesRatingCombined);
                Button startTutorial = (Button)findViewById(R.id.start_tutorial);
                startTutorial.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf"));
                startTutorial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(TutorialIntroActivity.this, TutorialDetailActivity.class);
                        // The detail activity reads this "id" to load the steps and the rating
                        // page.
                        intent.putExtra("id", id);
                        intent.putExtra("title", title);
                        startActivity(intent);
                    }
                });
            }
            // Closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
