/*
 * Exercises TutorialDetailActivity for knot 1, which has three steps. Its pager holds one page per
 * step plus a last page with rating, votes and share. A counter and a progress bar follow the
 * pages, and an overview grid jumps to a step. The rating tests check that a vote is posted,
 * stored in the knot row and locks the bar, and that it survives leaving the screen and a fresh
 * sync. The share tests follow the dialog, the camera capture and the send chooser, also across
 * recreation.
 */
package com.evtator.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evtator.free.R;
import com.evtator.free.WithServer;
import com.evtator.free.knot.KnotProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.MediaStoreStandIn;

public class TutorialDetailActivityTest extends WithServer {

    /**
     * A single-row URI, so queryInt reads knot 1 without a selection.
     */
    private static final Uri KNOT_1 = KnotProvider.CONTENT_URI.buildUpon().appendPath("1").build();

    private ActivityController<TutorialDetailActivity> controller;
    private TutorialDetailActivity activity;
    private ViewPager pager;

    /** Opens the pager of knot 1 (votes 4, rating sum 14, as on the server) with three steps. */
    private void launch(int userVoted) throws Exception {
        // Rating 14 over 4 votes gives votes_rating_combined 3 through insertKnot's integer
        // division.
        insertKnot(1, "Bowline", 4, 14, userVoted);
        insertStep(101, 1);
        insertStep(102, 1);
        insertStep(103, 1);
        // Step 201 belongs to knot 2, so a count of 4 shows the pager takes only knot 1's steps:
        // three pages plus the last page.
        insertStep(201, 2);
        controller = Robolectric.buildActivity(TutorialDetailActivity.class, intent(1)).setup();
        activity = controller.get();
        pager = (ViewPager) activity.findViewById(R.id.tutorial_content);
        waitUntil(() -> pager.getAdapter().getCount() == 4);
    }

    private static Intent intent(long knotId) {
        return new Intent(RuntimeEnvironment.getApplication(), TutorialDetailActivity.class).putExtra("id", knotId);
    }

    private RatingBar lastPageRating() throws Exception {
        // Index 3 is the page after the three steps. It may not exist before it is selected, so
        // its views are waited for.
        pager.setCurrentItem(3);
        waitUntil(() -> pager.findViewById(R.id.knot_rating) != null);
        return (RatingBar) pager.findViewById(R.id.knot_rating);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void counterAndProgressFollowPages() throws Exception {
        launch(0);
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress_bar);
        assertEquals("  from 3", text(R.id.total_steps));
        assertEquals(3, progress.getMax());

        pager.setCurrentItem(2);
        // Index 2 shows as step 3, and the progress bar counts the same one-based number up to the
        // step count.
        assertEquals("3", text(R.id.current_step));
        assertEquals(3, progress.getProgress());

        pager.setCurrentItem(3);
        // On the last page the counter and progress bar are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_wrapper).getVisibility());
    }

    @Test
    public void overviewItemTogglesGridAndThumbnailSelectsStep() throws Exception {
        launch(0);
        final View wrapper = activity.findViewById(R.id.overview_wrapper);
        GridView grid = (GridView) activity.findViewById(R.id.overview_grid);
        RoboMenuItem item = new RoboMenuItem(R.id.overview);

        activity.onOptionsItemSelected(item);
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
        // Tapping thumbnail 1 selects pager page 1 and closes the grid.
        grid.performItemClick(null, 1, 0);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, wrapper.getVisibility());

        activity.onOptionsItemSelected(item);
        activity.onOptionsItemSelected(item);
        // Two more selections open the grid and close it again. The close is waited for rather
        // than asserted at once.
        waitUntil(() -> wrapper.getVisibility() == View.GONE);
    }

    @Test
    public void ratingPostsVoteUpdatesRowAndLocksBar() throws Exception {
        launch(0);
        final RatingBar rating = lastPageRating();
        assertFalse(rating.isIndicator());
        // Another knot's pager, opened meanwhile, builds its own last page.
        final ViewPager other = (ViewPager) Robolectric.buildActivity(TutorialDetailActivity.class, intent(2)).setup().get().findViewById(R.id.tutorial_content);
        // Knot 2 has one step, so its pager reaches 2 pages, and the vote below must still land on
        // knot 1.
        waitUntil(() -> other.getAdapter().getCount() == 2);

        // Calls the listener directly with fromUser true, since setting the rating in code reports
        // the change as not from the user.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 3.5f, true);
        // The bar becomes an indicator once the vote is handled, so waiting for that lets the row
        // be checked afterwards.
        waitUntil(rating::isIndicator);

        assertEquals(1, queryInt(KNOT_1, "user_voted", null));
        // Votes go from 4 to 5 and the rating from 14 to 18. The combined 3 equals 18 / 5 in
        // integer division.
        assertEquals(18, queryInt(KNOT_1, "rating", null));
        assertEquals(5, queryInt(KNOT_1, "votes", null));
        assertEquals(3, queryInt(KNOT_1, "votes_rating_combined", null));
        assertEquals("5 votes", ((TextView) pager.findViewById(R.id.knot_votes)).getText().toString());

        // The server counted the vote: a new sync brings the same numbers.
        RuntimeEnvironment.getApplication().getContentResolver().delete(KNOT_1, null, null);
        final LoadingActivity sync = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitUntil(sync::isFinishing);
        assertEquals(18, queryInt(KNOT_1, "rating", null));
        assertEquals(5, queryInt(KNOT_1, "votes", null));
    }

    @Test
    public void votedKnotShowsItsStarsLocked() throws Exception {
        launch(1);
        RatingBar rating = lastPageRating();

        assertTrue(rating.isIndicator());
        // The locked bar shows 3, the stored votes_rating_combined of 14 over 4.
        assertEquals(3f, rating.getRating(), 0f);
    }

    @Test
    public void voteIsStoredWhenTheScreenIsLeftBeforeTheReply() throws Exception {
        launch(0);
        RatingBar rating = lastPageRating();

        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4f, true);
        // The screen is torn down before the reply arrives, so the row update must not depend on
        // the activity being alive.
        controller.pause().stop().destroy();

        // user_voted 1 and votes 5 show that the reply was still applied to the provider.
        waitUntil(() -> queryInt(KNOT_1, "user_voted", null) == 1);
        assertEquals(5, queryInt(KNOT_1, "votes", null));
    }

    /** Opens the share dialog and presses one of its buttons. */
    private void share(int button) throws Exception {
        pager.findViewById(R.id.knot_share).performClick();
        press(button);
    }

    /** Presses a button of the share dialog once it shows. */
    private void press(int button) throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test looks for started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareTakesPhotoAndOffersIt() throws Exception {
        // Registers MediaStoreStandIn under MediaStore.AUTHORITY, so the activity's calls on that
        // authority reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        launch(0);
        lastPageRating();

        share(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        share(DialogInterface.BUTTON_POSITIVE);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into a file named evtator.jpg.
        assertEquals("evtator.jpg", photo.getLastPathSegment());

        // Delivers a successful result for the capture intent, after which the activity offers the
        // photo through a chooser.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareDialogAndPhotoSurviveRecreation() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        launch(0);
        lastPageRating();
        pager.findViewById(R.id.knot_share).performClick();
        // Idles so the dialog shows before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog that was open before recreation must show again on the new activity, where
        // its positive button is pressed.
        activity = controller.recreate().get();
        press(DialogInterface.BUTTON_POSITIVE);
        Uri photo = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The camera app is open while the screen is built anew.
        activity = controller.recreate().get();
        // Request code 1 is passed straight to onActivityResult on the recreated activity. The
        // photo URI must therefore have been kept across recreation to reach the send intent.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
