/*
 * Drives KnotProvider and KnotTutorialProvider through the app's ContentResolver, as the app
 * itself would. It checks that inserting an existing _id replaces the row, that an id appended to
 * the URI narrows update and query, and that delete and query honour a selection. It also checks
 * that a cursor hears of changes to its table. Row reads go through WithServer's queryInt.
 */
package com.evtator.free.knot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evtator.free.WithServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TableProviderTest extends WithServer {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes alternating keys and values and stores every value as text through String.valueOf, so
     * values("_id", 3) puts "3". An odd number of arguments throws at pairs[i + 1].
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    @Test
    public void knotIsUpsertedByAppendedId() {
        Uri knot = ContentUris.withAppendedId(KnotProvider.CONTENT_URI, 3);
        // Updating an id that has no row changes nothing and does not create the row.
        assertEquals(0, resolver.update(knot, values("_id", 3, "title", "Bowline"), null, null));
        resolver.insert(KnotProvider.CONTENT_URI, values("_id", 3, "title", "Bowline", "votes", 2));
        resolver.insert(KnotProvider.CONTENT_URI, values("_id", 4, "title", "Clove hitch"));

        // Only knot 3 matches the appended id, so exactly one row changes.
        assertEquals(1, resolver.update(knot, values("votes", 5), null, null));
        assertEquals(5, queryInt(knot, "votes", null));
        // The appended id and the selection both apply: id 3 is not titled "Clove hitch", so no
        // row matches, which the test expects as -1.
        assertEquals(-1, queryInt(knot, "votes", "title = ?", "Clove hitch"));
        // Knot 4 was inserted without user_voted, and the test expects the column to read 0.
        assertEquals(0, queryInt(KnotProvider.CONTENT_URI, "user_voted", "_id = ?", "4"));
    }

    @Test
    public void stepsAreReplacedByIdSelectedByKnotAndDeleted() {
        resolver.insert(KnotTutorialProvider.CONTENT_URI, values("_id", 11, "knot_id", 1, "description", "old"));
        // This uses the same _id 11 as the line before, so it replaces that step instead of adding
        // one, and only "new" remains for knot 1.
        resolver.insert(KnotTutorialProvider.CONTENT_URI, values("_id", 11, "knot_id", 1, "description", "new"));
        resolver.insert(KnotTutorialProvider.CONTENT_URI, values("_id", 21, "knot_id", 2));

        try (Cursor steps = resolver.query(KnotTutorialProvider.CONTENT_URI, new String[]{"description"}, "knot_id = ?", new String[]{"1"}, null)) {
            assertEquals(1, steps.getCount());
            steps.moveToFirst();
            assertEquals("new", steps.getString(0));
        }

        // A null selection deletes every step, here ids 11 and 21.
        assertEquals(2, resolver.delete(KnotTutorialProvider.CONTENT_URI, null, null));
        assertEquals(0, queryInt(KnotTutorialProvider.CONTENT_URI, "count(*)", null));
    }

    @Test
    public void cursorSeesChangesOfItsTable() {
        // The flag is a one-element array, so the anonymous observer can set it.
        final boolean[] changed = {false};
        Cursor knots = resolver.query(ContentUris.withAppendedId(KnotProvider.CONTENT_URI, 3), null, null, null, null);
        // With a null handler, the observer's onChange runs on the notifying thread, so the flag
        // is already set when insert returns.
        knots.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });

        // Knot 4 is not the id this cursor queried, and the cursor still hears the change because
        // it watches the whole table.
        resolver.insert(KnotProvider.CONTENT_URI, values("_id", 4, "title", "Clove hitch"));

        assertTrue(changed[0]);
        knots.close();
    }
}
