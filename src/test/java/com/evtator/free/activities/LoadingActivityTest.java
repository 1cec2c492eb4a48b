/*
 * Runs LoadingActivity against the test server and checks what it leaves behind. A first launch
 * fills both tables, stores the language and clears first_time before opening the overview.
 * Without a server it shows a toast and keeps first_time, so the next launch tries again. Later
 * launches move on without waiting. A changed language empties both tables, a sync keeps the local
 * user_voted, and a knot without steps does not stop the sync.
 */
package com.evtator.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evtator.free.WithServer;
import com.evtator.free.knot.KnotProvider;
import com.evtator.free.knot.KnotTutorialProvider;
import com.evtator.free.utils.storage.LanguageHelper;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoadingActivityTest extends WithServer {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same preferences file that LanguageHelper uses; first_time is stored there too.
     */
    private SharedPreferences preferences() {
        return app.getSharedPreferences("com.evtator.evtator", Context.MODE_PRIVATE);
    }

    private LoadingActivity launchAndFinish() throws InterruptedException {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Waits for the activity to finish because the sync is asynchronous. The tests show it
        // finishes whether the sync succeeds or fails.
        waitUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void firstLaunchSyncsFreeKnotsWithStepsThenOpensOverview() throws Exception {
        LoadingActivity activity = launchAndFinish();

        assertEquals(2, queryInt(KnotProvider.CONTENT_URI, "count(*)", null));
        assertEquals(3, queryInt(KnotTutorialProvider.CONTENT_URI, "count(*)", "knot_id = ?", "1"));
        // Reads knot 1 through its id URI, which exercises the provider's _id filter.
        assertEquals(3, queryInt(KnotProvider.CONTENT_URI.buildUpon().appendPath("1").build(), "votes_rating_combined", null));
        assertEquals("en", LanguageHelper.getLanguage(app));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OverviewActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(preferences().getBoolean("first_time", true));
    }

    @Test
    public void firstLaunchWithoutServerToastsAndFinishes() throws Exception {
        server.stop();
        LoadingActivity activity = launchAndFinish();

        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Still true, so a later launch syncs again instead of going straight to the overview.
        assertEquals(true, preferences().getBoolean("first_time", true));
    }

    @Test
    public void laterLaunchMovesOnAtOnce() {
        preferences().edit().putBoolean("first_time", false).commit();
        // Stopping the server and not waiting shows that this path needs no network and starts the
        // overview during setup.
        server.stop();
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OverviewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void changedLanguageEmptiesBothTablesBeforeSync() throws Exception {
        // xx is not the language the sync runs in, so knot 99 and step 999 must be gone
        // afterwards, and the language must become en.
        LanguageHelper.setLanguage(app, "xx");
        insertKnot(99, "Old", 0, 0, 0);
        insertStep(999, 99);

        launchAndFinish();

        assertEquals(-1, queryInt(KnotProvider.CONTENT_URI, "_id", "_id = ?", "99"));
        assertEquals(0, queryInt(KnotTutorialProvider.CONTENT_URI, "count(*)", "knot_id = ?", "99"));
        assertEquals("en", LanguageHelper.getLanguage(app));
    }

    @Test
    public void syncKeepsUserVoted() throws Exception {
        LanguageHelper.setLanguage(app, "en");
        // The server sends votes 4 for knot 1. The assertions show that the sync refreshes the
        // server's columns while the local 1 in user_voted survives, even though an insert
        // replaces whole rows.
        insertKnot(1, "Old title", 0, 0, 1);

        launchAndFinish();

        assertEquals(1, queryInt(KnotProvider.CONTENT_URI, "user_voted", "_id = ?", "1"));
        assertEquals(4, queryInt(KnotProvider.CONTENT_URI, "votes", "_id = ?", "1"));
    }

    @Test
    public void knotWithoutStepsIsSyncedLikeTheOthers() throws Exception {
        // The German data holds knot 13, whose steps the server does not have yet.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try {
            LoadingActivity activity = launchAndFinish();

            assertEquals(3, queryInt(KnotProvider.CONTENT_URI, "count(*)", null));
            assertEquals(0, queryInt(KnotTutorialProvider.CONTENT_URI, "count(*)", "knot_id = ?", "13"));
            assertEquals(OverviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restored in finally so that a failure here does not leave later tests running in
            // German.
            Locale.setDefault(before);
        }
    }
}
