/*
 * Backs each subclass with its own SQLite database named after its table. It is created on first
 * open with _id as the integer primary key, followed by the subclass's column list. All queries
 * and writes share one helper, and selection and selectionArgs turn a URI that ends in an id into
 * an _id filter placed ahead of the caller's own. Query cursors watch mContentUri and every write
 * notifies it, so an observer of any row sees changes to all rows.
 */
package com.evtator.free.knot;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A content provider over one SQLite table whose key is _id. Its CONTENT_URI addresses all rows,
 * CONTENT_URI with an appended id the one row of that id. Cursors are registered on CONTENT_URI and
 * every write notifies it, so loaders on the table reload after any change.
 */
public abstract class TableProvider extends ContentProvider {

    private final String mTable;
    private final String mColumns;
    private final Uri mContentUri;
    private SQLiteOpenHelper mHelper;

    protected TableProvider(String table, String columns, Uri contentUri) {
        mTable = table;
        mColumns = columns;
        mContentUri = contentUri;
    }

    @Override
    public boolean onCreate() {
        // onCreate runs only when the database file does not exist yet, so the column list takes
        // effect at first creation.
        mHelper = new SQLiteOpenHelper(getContext(), mTable + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY, " + mColumns + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(
                mTable, projection, selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registered on mContentUri rather than on the queried uri, so even a single-row cursor
        // reloads when any row of the table changes.
        cursor.setNotificationUri(getContext().getContentResolver(), mContentUri);
        return cursor;
    }

    /**
     * The uri argument is not read: an id in it is ignored, and the row takes the _id in values,
     * or a new one when values has none. With REPLACE, SQLite deletes the clashing row and inserts
     * a new one, so columns missing from values fall back to their defaults, such as user_voted to
     * 0.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row sent again with a stored _id replaces it.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange();
        // On failure insertWithOnConflict returns -1, and that value is appended like any other
        // id.
        return ContentUris.withAppendedId(mContentUri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(mTable, values, selection(uri, selection), selectionArgs(uri, selectionArgs));
        // Notifies even when no row matched, which only costs observers a reload.
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(mTable, selection(uri, selection), selectionArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(mContentUri, null);
    }

    private static boolean hasId(Uri uri) {
        // The path of knots has one segment, while knots/7 has two, so only the second form
        // addresses a single row.
        return uri.getPathSegments().size() > 1;
    }

    private static String selection(Uri uri, String selection) {
        if (!hasId(uri)) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so that an OR inside it stays under the
        // id filter. For example, knots/7 with title = ? gives _id = ? AND (title = ?).
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) {
            return selectionArgs;
        }
        // Null caller args count as none, so a bare id URI yields only the id argument.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id goes first because _id = ? is the first placeholder. In the example above the
        // args become 7 followed by the caller's Bowline.
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
