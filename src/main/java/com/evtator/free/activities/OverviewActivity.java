/*
 * Shows every row of KnotProvider in a list. onCreate builds the screen and starts loader 0. The
 * loader queries the provider off the main thread and hands its cursor to KnotAdapter through
 * onLoadFinished, and KnotAdapter binds each row's title and image. The provider's cursors watch
 * its content URI, so any later write reruns the query and swaps in the new cursor.
 */
package com.evtator.free.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtator.free.R;
import com.evtator.free.knot.KnotProvider;
import com.squareup.picasso.Picasso;

/**
 * Lists the stored knots. The list follows KnotProvider through a loader, so a sync running in
 * the background refreshes it. A tap opens the knot's TutorialIntroActivity.
 */
public class OverviewActivity extends EvtatorActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private KnotAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_overview);
        buildLayout();
        setupDrawerLayout();

        mAdapter = new KnotAdapter(this);
        ListView knots = (ListView) findViewById(R.id.knots);
        knots.setAdapter(mAdapter);
        knots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OverviewActivity.this, TutorialIntroActivity.class);
                // For a CursorAdapter the id passed to onItemClick is the row's _id, so the extra
                // holds the knot's key as a long, not its list position.
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });

        // Loader id 0 is the only loader here. On a configuration change initLoader reconnects to
        // the loader already running and redelivers its last cursor instead of querying again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // CursorAdapter needs an _id column, and onItemClick takes its id from it. The null
        // selection and sort order return all rows in whatever order SQLite gives them.
        String[] projection = {"_id", "title", "image_url"};
        return new CursorLoader(this, KnotProvider.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor leaves the old cursor open, because the loader owns its cursors and closes
        // them itself.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the reference before the loader closes its cursor, so the list never reads a
        // closed cursor.
        mAdapter.swapCursor(null);
    }

    private static class KnotAdapter extends CursorAdapter {

        public KnotAdapter(Context context) {
            // The adapter starts with no cursor until the first load. Flags 0 mean it neither
            // requeries nor observes on its own, because the loader does both.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_row_knot, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView image = (ImageView) view.findViewById(R.id.knot_image);
            // Row views are recycled, so every bind sets both the image and the title again, not
            // only when the view is first made.
            Picasso.with(context).load(cursor.getString(cursor.getColumnIndex("image_url"))).into(image);
            TextView title = (TextView) view.findViewById(R.id.knot_title);
            title.setText(cursor.getString(cursor.getColumnIndex("title")));
        }
    }
}
