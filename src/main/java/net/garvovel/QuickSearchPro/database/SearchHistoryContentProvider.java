/*
 * Exposes the search_history table to content resolvers. query accepts only the whole-table URI,
 * and insert writes only for that URI. delete handles both the whole-table URI with a caller's
 * selection and a single-row URI ending in a numeric id. All reads and writes go through the
 * shared SearchHistoryDatabase helper, and insert and delete call notifyChange so that cursors
 * returned by query, which register for the queried URI, can refresh.
 */
package net.garvovel.QuickSearchPro.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class SearchHistoryContentProvider extends ContentProvider {

    /**
     * Authority and path must stay identical to those registered in URI_MATCHER, or URIs built
     * from this constant would not match.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://net.garvovel.QuickSearchPro.database/search_history");
    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // Code 1 is the whole table and code 2 is one row; '#' matches only a numeric segment, so
        // "search_history/12" gives 2 while "search_history/abc" gives NO_MATCH.
        URI_MATCHER.addURI("net.garvovel.QuickSearchPro.database", "search_history", 1);
        URI_MATCHER.addURI("net.garvovel.QuickSearchPro.database", "search_history/#", 2);
    }

    private SearchHistoryDatabase database;

    @Override
    public boolean onCreate() {
        // This is the same process-wide helper that SearchHistoryDao uses, so both work on one
        // open database.
        database = SearchHistoryDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c;

        // Only code 1 is served here; a single-row URI such as "search_history/12" reaches the
        // default branch and throws.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                qb.setTables("search_history");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = database.getReadableDatabase();
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for this URI so the notifyChange calls in insert and delete reach
        // its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = URI_MATCHER.match(uri);
        long insert_id = 0;
        SQLiteDatabase db = database.getWritableDatabase();
        switch (uriType) {
            case 1:
                // insert returns the new row id, or -1 when the insert fails, and that value ends
                // the returned URI; for any URI other than code 1 nothing is written and the
                // result ends in "/0".
                insert_id = db.insert("search_history", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(insert_id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);
        int rowsDeleted = 0;
        SQLiteDatabase db = database.getWritableDatabase();
        switch (uriType) {
            case 1:
                rowsDeleted = db.delete("search_history", selection, selectionArgs);
                break;
            case 2:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // The id can be joined into the clause because code 2 matches digits only;
                    // with URI ".../7" and selection "search_engine_id = 3" the clause becomes
                    // "_id = 7 and search_engine_id = 3".
                    rowsDeleted = db.delete("search_history", "_id" + " = " + id, null);
                } else {
                    rowsDeleted = db.delete("search_history", "_id" + " = " + id + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Runs for both codes, even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return 0;
    }
}
