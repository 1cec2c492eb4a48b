/*
 * Declares the steps table for TableProvider, one row per tutorial step; a knot's steps are found
 * by selecting on knot_id.
 */
package com.evtator.free.knot;

import android.net.Uri;

/**
 * The steps of the knot tutorials, keyed by their server id; knot_id is the knot's _id.
 */
public class KnotTutorialProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.evtator.free.knot.tutorial/steps");

    public KnotTutorialProvider() {
        super("steps", "knot_id INTEGER, title TEXT, image TEXT, image_small TEXT, description TEXT", CONTENT_URI);
    }
}
