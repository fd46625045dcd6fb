/*
 * Opens the app's search history database through one shared SQLiteOpenHelper. onCreate builds the
 * search_history table plus a trigger that trims it after inserts, and a version change rebuilds
 * both from scratch.
 */
package net.garvovel.QuickSearchPro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SearchHistoryDatabase extends SQLiteOpenHelper {

    // INSTANCE

    private static SearchHistoryDatabase instance;

    /**
     * Creates the helper on the first call and returns that same object afterwards, whatever
     * context later callers pass.
     */
    public static SearchHistoryDatabase getInstance(final Context ctx) {
        if (instance == null) {
            instance = new SearchHistoryDatabase(ctx);
        }
        return instance;
    }

    // CONSTANTS

    private static final String DB_NAME = "search_history.db";

    /**
     * Raising this number makes the next open run onUpgrade.
     */
    private static final int DB_VERSION = 1;

    // METHODS

    private SearchHistoryDatabase(final Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE search_history (_id integer primary key autoincrement, search_query text, " +
                "search_engine text, search_engine_id integer, date_unix_millis integer, locale text, custom_locale_used integer)");
        // Once an insert pushes the count past 100, every row sharing the oldest date_unix_millis
        // is removed; with 101 rows of distinct times the earliest goes and 100 remain.
        db.execSQL("CREATE TRIGGER limit_max_records AFTER INSERT ON search_history WHEN (SELECT COUNT(*) FROM search_history) > " +
                "100 BEGIN DELETE FROM search_history " +
                "WHERE date_unix_millis = (SELECT date_unix_millis FROM search_history ORDER BY date_unix_millis LIMIT 1); END;");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        // Throws away all stored history; SQLite drops the trigger together with its table, so
        // onCreate can create both again.
        db.execSQL("DROP TABLE IF EXISTS search_history");
        onCreate(db);
    }

}
