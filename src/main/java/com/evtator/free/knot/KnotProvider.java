/*
 * Declares the knots table for TableProvider: its URI and the columns that follow _id.
 * votes_rating_combined and user_voted are kept beside the server's values.
 */
package com.evtator.free.knot;

import android.net.Uri;

/**
 * The knots, keyed by their server id.
 */
public class KnotProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.evtator.free.knot/knots");

    public KnotProvider() {
        super("knots", "title TEXT, description TEXT, image_url TEXT, votes INTEGER, rating INTEGER, "
                + "votes_rating_combined INTEGER, paid INTEGER, difficulty INTEGER, parts INTEGER, "
                + "user_voted INTEGER DEFAULT 0", CONTENT_URI);
    }
}
