/*
 * Shows the step-by-step tutorial for one knot, given by the "id" extra. A loader queries that
 * knot's tutorial rows, and one cursor feeds both the swipeable slide pager and the thumbnail
 * overview grid, which the menu item slides open and closed. The pager adds one page after the
 * steps for rating and sharing. A rating is posted to the server and, on success, written back to
 * the local knot row. Sharing launches the camera into a file whose URI the activity keeps across
 * recreation, then sends that photo to a share chooser.
 */
package com.evtator.free.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evtator.free.R;
import com.evtator.free.knot.KnotProvider;
import com.evtator.free.knot.KnotTutorialProvider;
import com.evtator.free.network.EvtatorRestClient;
import com.evtator.free.utils.ui.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;

public class TutorialDetailActivity extends EvtatorActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Passed with the camera intent. onActivityResult never compares it, so it does not pick which
     * result triggers sharing.
     */
    private static final int CAMERA_REQUEST_CODE = 1;

    /**
     * Knot whose tutorial is shown. It comes from the "id" extra and is 0 when the extra is
     * missing; it filters the loader and feeds the last page.
     */
    private long mKnotId;
    private TutorialSlideAdapter mAdapter;
    private OverviewAdapter mOverviewAdapter;
    private ViewPager mPager;
    private LinearLayout mProgressWrapper;
    private LinearLayout mOverviewWrapper;
    private ProgressBar mProgressBar;
    private TextView mCurrentStep;
    /**
     * Set only when the overview menu item is first selected, so it stays null until then and the
     * grid click checks for that.
     */
    private MenuItem mOverviewItem;
    /**
     * Number of step rows from the last load. The pager page with this index is the extra rating
     * page.
     */
    private int mTotalSteps = 0;
    /**
     * Camera output URI set by ShareDialog. It is saved in onSaveInstanceState so it survives the
     * activity being recreated while the camera app is in front.
     */
    private Uri mPhotoUri;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tutorial_detail);
        buildLayout();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mKnotId = getIntent().getLongExtra("id", 0);
        if (savedInstanceState != null) {
            mPhotoUri = savedInstanceState.getParcelable("photo_uri");
        }
        setActionBarTitle(getString(R.string.overview));
        // Loader id 0 is the only loader. Its cursor reaches onLoadFinished, which fills both
        // adapters.
        getSupportLoaderManager().initLoader(0, null, this);

        mProgressWrapper = (LinearLayout) findViewById(R.id.progress_wrapper);

        // Starts without a cursor, so getCount is 0 and no pages exist until the load finishes.
        mAdapter = new TutorialSlideAdapter(getSupportFragmentManager(), null);
        mPager = (ViewPager) findViewById(R.id.tutorial_content);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pages 0 to mTotalSteps-1 are steps. With 5 steps, pages 0 to 4 show "1" to "5",
                // and page 5, the rating page, hides the progress row.
                if (position < mTotalSteps) {
                    mCurrentStep.setText(Integer.toString(position + 1));
                    mProgressBar.setProgress(position + 1);
                    mProgressWrapper.setVisibility(View.VISIBLE);
                } else if (position == mTotalSteps) {
                    mProgressWrapper.setVisibility(View.GONE);
                }
            }
        });

        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mCurrentStep = (TextView) findViewById(R.id.current_step);

        // onPageSelected is not called for the initial page, so step 1 is set here by hand.
        mCurrentStep.setText("1");
        mProgressBar.setProgress(1);

        mOverviewAdapter = new OverviewAdapter(this, null, 0);
        mOverviewWrapper = (LinearLayout) findViewById(R.id.overview_wrapper);
        GridView overviewGrid = (GridView)findViewById(R.id.overview_grid);
        overviewGrid.setAdapter(mOverviewAdapter);
        overviewGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Grid index i maps to pager page i because both adapters read the same cursor in
                // the same order.
                mPager.setCurrentItem(i);
                mOverviewWrapper.setVisibility(View.GONE);

                if (mOverviewItem != null) {
                    // The overview is hidden here without the slide animation, so the menu icon is
                    // reset directly.
                    mOverviewItem.setIcon(getResources().getDrawable(R.drawable.dots_steps_menu));
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", mPhotoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode is checked, not requestCode, so any successful result delivered here
        // sends the share intent. mPhotoUri is set by ShareDialog before the camera starts and kept
        // in the saved state while the camera is open.
        if (resultCode == RESULT_OK) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mPhotoUri);
            startActivity(Intent.createChooser(shareIntent,"Share"));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String projection[] = {
                "_id",
                "title",
                "description",
                "image",
                "image_small"
        };
        // Limits rows to this knot. There is no sort order, so step order is whatever the provider
        // returns.
        return new CursorLoader(this, KnotTutorialProvider.CONTENT_URI, projection, "knot_id = ?", new String[]{Long.toString(mKnotId)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        TextView totalSteps = (TextView)findViewById(R.id.total_steps);
        totalSteps.setText("  " + getString(R.string.from_total_steps, cursor.getCount()));

        // Stored before the swap so the page listener can tell step pages from the rating page.
        mTotalSteps = cursor.getCount();
        // Max equals the step count, so progress position+1 fills the bar exactly on the last
        // step.
        mProgressBar.setMax(cursor.getCount());

        // Both adapters share this cursor. The CursorLoader owns it and closes it, so neither
        // adapter closes it.
        mAdapter.swapCursor(cursor);
        mOverviewAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the references before the loader closes the old cursor.
        mAdapter.swapCursor(null);
        mOverviewAdapter.swapCursor(null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.overview:
                // Remembered so that a grid click can reset this item's icon.
                mOverviewItem = item;

                // If the overview is shown, it slides up and is hidden when the animation ends.
                // Otherwise it is made visible at once so the slide down is seen.
                if (mOverviewWrapper.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_up);
                    mOverviewWrapper.startAnimation(animation);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hidden only after the animation, so the slide plays on a visible
                            // view.
                            mOverviewWrapper.setVisibility(View.GONE);
                            item.setIcon(getResources().getDrawable(R.drawable.dots_steps_menu));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.close));
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_down);
                    mOverviewWrapper.startAnimation(animation);
                    mOverviewWrapper.setVisibility(View.VISIBLE);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds one rounded thumbnail per step row, labeled with the 1-based row number.
     */
    private class OverviewAdapter extends CursorAdapter {

        public OverviewAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.list_row_overview_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView item = (ImageView)view.findViewById(R.id.overview_item);
            String url = cursor.getString(cursor.getColumnIndex("image_small"));
            Picasso.with(context).load(url).transform(new RoundedTransformation()).into(item);
            TextView position = (TextView)view.findViewById(R.id.position);
            position.setText(Integer.toString(cursor.getPosition() + 1));
        }
    }

    /**
     * Has one page per step row plus a final rating page. Pages are rebuilt from the cursor
     * whenever the pager asks for them.
     */
    public class TutorialSlideAdapter extends FragmentStatePagerAdapter {
        /**
         * Not owned here. The activity swaps it in from the loader.
         */
        private Cursor mCursor;

        public TutorialSlideAdapter(FragmentManager fm, Cursor cursor) {
            super(fm);
            mCursor = cursor;
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null when there is no cursor. getCount is 0 then, so the pager has no pages to
            // request.
            Fragment fragment = null;

            if (mCursor != null) {
                // The last index equals the row count. With 3 rows, getCount is 4: positions 0 to
                // 2 are steps and position 3 is the rating page.
                if (position != getCount() - 1) {
                    // Moves the shared cursor. The grid adapter also moves it, so each reader
                    // positions it before reading.
                    mCursor.moveToPosition(position);
                    Bundle args = new Bundle();
                    args.putString("image", mCursor.getString(mCursor.getColumnIndex("image")));
                    args.putString("title", mCursor.getString(mCursor.getColumnIndex("title")));
                    args.putString("description", mCursor.getString(mCursor.getColumnIndex("description")));

                    fragment = TutorialSlideFragment.newInstance();
                    fragment.setArguments(args);
                } else {
                    fragment = TutorialLastSlideFragment.newInstance(mKnotId);
                    Uri knot = ContentUris.withAppendedId(KnotProvider.CONTENT_URI, mKnotId);
                    // The last page reads rating data from the knot row itself. If that row is
                    // missing, the fragment gets only the id and shows its bare layout.
                    Cursor cursor = getContentResolver().query(knot, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int rating = cursor.getInt(cursor.getColumnIndex("rating"));
                        int votes = cursor.getInt(cursor.getColumnIndex("votes"));
                        int userHasVoted = cursor.getInt(cursor.getColumnIndex("user_voted"));
                        String image = cursor.getString(cursor.getColumnIndex("image_url"));
                        // Reuses the bundle made by newInstance, which already holds "nid", and
                        // adds the rating fields.
                        Bundle args = fragment.getArguments();
                        args.putInt("rating", rating);
                        args.putInt("votes", votes);
                        args.putInt("user_has_voted", userHasVoted);
                        args.putString("image", image);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One extra page for rating, added only once a cursor exists.
            return mCursor == null ? 0 : mCursor.getCount() + 1;
        }

        public void swapCursor(Cursor cursor) {
            if (mCursor != cursor) {
                mCursor = cursor;
                // FragmentStatePagerAdapter's default getItemPosition keeps existing pages
                // unchanged, so this mainly adds the new pages.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The final page. It shows the knot image, the vote count, a share button and a rating bar
     * that posts the user's vote once.
     */
    public static class TutorialLastSlideFragment extends Fragment {
        /** The knot id goes into the arguments, which a restored page keeps for its rating request. */
        public static TutorialLastSlideFragment newInstance(long nid) {
            TutorialLastSlideFragment fragment = new TutorialLastSlideFragment();
            Bundle args = new Bundle();
            args.putLong("nid", nid);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_last_slide, null);
            Bundle args = getArguments();

            // "rating" is present only when getItem found the knot row. Without it, only the bare
            // layout is returned.
            if (args.containsKey("rating")) {
                final long knotId = args.getLong("nid");
                final int rating = args.getInt("rating", 0);
                final int votes = args.getInt("votes", 0);
                int userHasVoted = args.getInt("user_has_voted", 0);
                String imageUrl = args.getString("image");

                final RatingBar ratingView = (RatingBar) view.findViewById(R.id.knot_rating);
                final TextView votesView = (TextView) view.findViewById(R.id.knot_votes);
                ImageView image = (ImageView) view.findViewById(R.id.knot_image);
                ImageView share = (ImageView) view.findViewById(R.id.knot_share);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDialog dialog = new ShareDialog();
                        dialog.show(getActivity().getSupportFragmentManager(), "sharedialog");
                    }
                });

                if (imageUrl != null) {
                    Picasso.with(getActivity()).load(args.getString("image")).transform(new RoundedTransformation()).into(image);
                }

                votesView.setText(getString(R.string.amount_votes, votes));

                if (userHasVoted == 1) {
                    // rating holds the sum of stars and votes holds the count, so this is an
                    // integer average. For example, 17/5 gives 3.
                    ratingView.setRating(rating / votes);
                    ratingView.setIsIndicator(true);
                } else {
                    // For a user who has not voted, the bar starts empty and a user's change posts
                    // the vote.
                    ratingView.setRating(0);
                    ratingView.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, final float userRating, boolean fromUser) {
                            // Skips programmatic changes, such as the setRating in onSuccess.
                            if (fromUser) {
                                final ProgressDialog dialog = new ProgressDialog(getActivity());
                                dialog.show();
                                // The reply may come after this page has left its activity.
                                final Context context = getActivity().getApplicationContext();

                                RequestParams params = new RequestParams();
                                params.put("nid", Long.toString(knotId));
                                params.put("rating", Float.toString(userRating));
                                EvtatorRestClient.post("/knots/rate", params, new AsyncHttpResponseHandler(){
                                    @Override
                                    public void onSuccess(int statusCode, String content) {
                                        super.onSuccess(statusCode, content);
                                        Uri knot = ContentUris.withAppendedId(KnotProvider.CONTENT_URI, knotId);
                                        ContentValues values = new ContentValues();
                                        values.put("user_voted", 1);
                                        // Updates the local totals without reloading. With rating
                                        // 17, votes 5 and a user rating of 4.0, this stores rating
                                        // 21, votes 6 and combined 21/6 = 3.
                                        values.put("rating", rating + Math.round(userRating));
                                        values.put("votes", votes + 1);
                                        // Integer average that TutorialIntroActivity shows in its
                                        // rating bar.
                                        values.put("votes_rating_combined", (rating + Math.round(userRating)) / (votes + 1));
                                        context.getContentResolver().update(knot, values, null, null);
                                        votesView.setText(context.getString(R.string.amount_votes, votes + 1));
                                        ratingView.setIsIndicator(true);
                                        ratingView.setRating(userRating);
                                    }

                                    @Override
                                    public void onFinish() {
                                        super.onFinish();
                                        // Dismissed only while the fragment is attached, because
                                        // the reply may arrive after it has left.
                                        if (isAdded()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            return view;
        }

        /**
         * Asks whether to take a photo to share. The positive button starts the camera, and the
         * cancel button only closes the dialog.
         */
        public static class ShareDialog extends DialogFragment {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.photo_dialog))
                    .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The camera writes the full image to a fixed file on external
                            // storage, so each new photo replaces the previous one.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File file = new File(Environment.getExternalStorageDirectory(), "evtator.jpg");
                            // The activity's URI is set before launching, so onActivityResult can
                            // attach the file.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            ((TutorialDetailActivity)getActivity()).mPhotoUri = Uri.fromFile(file);
                            startActivityForResult(intent, CAMERA_REQUEST_CODE);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                return builder.create();
            }
        }
    }

    /**
     * One step page. It loads the step image and description from its arguments.
     */
    public static class TutorialSlideFragment extends Fragment {


        public static TutorialSlideFragment newInstance() {
            return new TutorialSlideFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tutorial_detail, null);
            Bundle args = getArguments();
            // Without a description argument, the layout is returned unfilled.
            if (args != null && args.containsKey("description") && view != null) {
                ImageView image = (ImageView) view.findViewById(R.id.image);
                Picasso.with(getActivity()).load(args.getString("image")).into(image);
                TextView description = (TextView) view.findViewById(R.id.description);
                description.setText(args.getString("description"));
            }
            return view;
        }
    }
}
