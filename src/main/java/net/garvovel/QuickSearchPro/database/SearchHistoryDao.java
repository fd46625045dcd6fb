package net.garvovel.QuickSearchPro.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Locale;

import net.garvovel.QuickSearchPro.search.SearchEngineManager;

/**
 * Static helpers that write, match, delete and count search_history rows.
 */
public final class SearchHistoryDao {

    public static void recordSearch(final Context ctx, String query, final int selectedEngine) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The query must be non-null. Empty or blank queries record nothing, and neither does
        // turning history off in prefs (it is on by default).
        if (!(query.trim().length() == 0) && prefs.getBoolean("enableSearchHistory", true)) {
            final SQLiteDatabase db = SearchHistoryDatabase.getInstance(ctx).getWritableDatabase();
            // Doubles single quotes and strips NUL characters so the text can sit inside a quoted
            // SQL literal.
            final String escaped = query.trim().replace("'", "''").replace("\0", "");
            final String engineName = SearchEngineManager.getName(selectedEngine);
            final int customLocaleListPosition = prefs.getInt("customLocaleListPosition", 0);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The subselect reuses the _id of an earlier row with the same text, so INSERT
                    // OR REPLACE overwrites that row and refreshes its date and engine. With no
                    // match it yields NULL and a new id is assigned.
                    db.execSQL("INSERT OR REPLACE INTO search_history (_id, search_query, search_engine, search_engine_id, date_unix_millis, locale, custom_locale_used) " +
                            "VALUES ((SELECT _id FROM search_history WHERE search_query = '" + escaped + "')" +
                            ", '" + escaped + "', '" + engineName + "', " + selectedEngine + ", " + System.currentTimeMillis() + ", '" + Locale.getDefault() + "', " + customLocaleListPosition + ");");

                }
            };
            // The insert runs on a new thread, so the row may not exist yet when this method
            // returns.
            new Thread(runnable).start();
        }
    }

    public static String buildLikeClause(String query) {
        query = query.trim().replace("\0", "");
        // The limit of 4 keeps at most four terms. Anything after the third whitespace run stays
        // together, e.g. "a b c d e" gives "a", "b", "c", "d e".
        String[] queryTerms = query.split("\\s+", 4);
        for (int i = 0; i < queryTerms.length; i++) {
            // Backslash escapes LIKE's wildcards, so a typed % or _ matches only itself.
            queryTerms[i] = queryTerms[i].replace("'", "''").replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        }
        // Every term must occur somewhere in search_query. "red car" gives search_query LIKE
        // '%red%' ESCAPE '\' AND search_query LIKE '%car%' ESCAPE '\'. A blank query gives '%%',
        // which matches every row.
        StringBuilder strb = new StringBuilder("search_query LIKE '%" + queryTerms[0] + "%' ESCAPE '\\'");
        if (queryTerms.length > 1) {
            for (int i = 1; i < queryTerms.length; i++) {
                if (queryTerms[i].length() > 0) {
                    strb.append(" AND search_query LIKE '%" + queryTerms[i] + "%' ESCAPE '\\'");
                }
            }
        }
        return strb.toString();

    }

    public static void deleteEntries(Context ctx, long[] ids) {
        // Arrays.toString gives "[3, 7]", which is rewritten to "_id IN (3, 7)".
        String s = Arrays.toString(ids);
        String inClause = "_id IN ";
        inClause += s.replace('[', '(').replace(']', ')');

        // The delete goes through the provider so its change notification reaches observers.
        ctx.getContentResolver().delete(SearchHistoryContentProvider.CONTENT_URI, inClause, null);
    }

    public static long countEntries(Context ctx) {
        SQLiteDatabase qs_database = SearchHistoryDatabase.getInstance(ctx).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(qs_database, "search_history");
    }

}
