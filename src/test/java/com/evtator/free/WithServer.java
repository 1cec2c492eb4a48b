/*
 * Gives each Robolectric test its own KnotServer, points evtator.server at it before the test and
 * stops it afterwards. It also offers helpers that wait on the main looper and that read or write
 * rows through the app's content providers.
 */
package com.evtator.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.evtator.free.knot.KnotProvider;
import com.evtator.free.knot.KnotTutorialProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.KnotServer;

/** Runs each test in Robolectric with the app pointed at a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {

    protected KnotServer server;

    @Before
    public void startServer() throws Exception {
        // KnotServer is built with 0, and the property is set from its url(), which
        // EvtatorRestClient reads on every post.
        server = new KnotServer(0);
        System.setProperty("evtator.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where loaders and HTTP callbacks arrive, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds of real time. Each round advances the looper's clock by 100 ms
        // and then sleeps 20 ms so that threads outside the looper, such as the HTTP client's, can
        // make progress.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checks once more so that a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    protected static void insertKnot(long id, String title, int votes, int rating, int userVoted) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("description", title + " description");
        values.put("votes", votes);
        values.put("rating", rating);
        // Integer division: votes 4 and rating 14 give 3. Zero votes give 0 rather than a division
        // by zero.
        values.put("votes_rating_combined", votes > 0 ? rating / votes : 0);
        values.put("user_voted", userVoted);
        // Inserts through the content resolver so the provider notifies open loaders. A second
        // insert with the same id replaces the row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(KnotProvider.CONTENT_URI, values);
    }

    protected static void insertStep(long id, long knotId) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("knot_id", knotId);
        values.put("description", "step " + id);
        RuntimeEnvironment.getApplication().getContentResolver().insert(KnotTutorialProvider.CONTENT_URI, values);
    }

    /** The int column of the first row that the URI gives, or -1 without a row. */
    protected static int queryInt(Uri uri, String column, String selection, String... args) {
        // Try-with-resources closes the cursor. An expression such as count(*) works as the column
        // because the projection becomes the select list.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, selection, args, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
