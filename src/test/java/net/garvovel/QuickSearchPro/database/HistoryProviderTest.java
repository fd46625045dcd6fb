/*
 * Tests the search history content provider through the application's ContentResolver: inserts,
 * queries and deletes, the change notifications they send, the word-by-word LIKE filter built by
 * SearchHistoryDao, and the 100-row cap. Each test starts from an emptied table. The helpers
 * insert rows with a fixed engine id and a date chosen by the caller, and read back search_query
 * values ordered by that date, so the order in each assertion is the order of the dates given.
 */
package net.garvovel.QuickSearchPro.database;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {

    private static final Uri TABLE = SearchHistoryContentProvider.CONTENT_URI;
    private ContentResolver resolver;

    /**
     * Runs before each test, and the resolver is fetched again each time because Robolectric
     * builds a new application per test.
     */
    @Before
    public void clearTable() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.delete(TABLE, null, null);
    }

    private long insert(String query, long date) {
        ContentValues cv = new ContentValues();
        cv.put("search_query", query);
        cv.put("search_engine_id", 1);
        cv.put("date_unix_millis", date);
        // Returns the new row's id, parsed from the row URI that the provider hands back.
        return ContentUris.parseId(resolver.insert(TABLE, cv));
    }

    private List<String> queries(String selection) {
        List<String> out = new ArrayList<>();
        // Sorted by date ascending, so the oldest row comes first.
        try (Cursor c = resolver.query(TABLE, new String[]{"search_query"}, selection, null, "date_unix_millis")) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** The provider's query, insert and delete through the ContentResolver, each change told to observers. */
    @Test
    public void providerQueriesInsertsDeletesAndNotifies() {
        final List<Uri> changes = new ArrayList<>();
        // Descendants are included, so notifications for single-row URIs are recorded too.
        resolver.registerContentObserver(TABLE, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean selfChange, Uri uri) { changes.add(uri); }
        });

        long dogId = insert("dog", 1);
        long catId = insert("cat", 2);
        // Notifications are posted through a main-looper handler, so they arrive only once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, changes.size());
        assertEquals(Arrays.asList("dog", "cat"), queries(null));

        Uri dogRow = ContentUris.withAppendedId(TABLE, dogId);
        changes.clear();
        assertEquals(1, resolver.delete(dogRow, null, null));
        // A row URI with a caller selection deletes only where both hold.
        assertEquals(0, resolver.delete(ContentUris.withAppendedId(TABLE, catId), "search_query = ?", new String[]{"dog"}));
        shadowOf(Looper.getMainLooper()).idle();
        // Both deletes notify with their row URI, even the one that removed nothing.
        assertEquals(Arrays.asList(dogRow, ContentUris.withAppendedId(TABLE, catId)), changes);
        assertEquals(Arrays.asList("cat"), queries(null));

        // Only the table URI is queried; one row's URI and foreign URIs are refused, as is deleting a foreign URI.
        Uri other = Uri.parse("content://net.garvovel.QuickSearchPro.database/other");
        // The null entry stands for deleting the foreign URI, and the other entries are queried.
        for (Uri bad : new Uri[]{dogRow, other, null}) {
            try {
                if (bad == null) resolver.delete(other, null, null); else resolver.query(bad, null, null, null, null);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // The refused calls changed nothing.
        assertEquals(Arrays.asList("cat"), queries(null));
    }

    /** The LIKE clause the history screen and the suggestions filter with: every word must occur, quotes escaped. */
    @Test
    public void likeClauseMatchesEveryWordAndEscapesQuotes() {
        insert("red car", 1);
        insert("car red big", 2);
        insert("red bike", 3);
        insert("it's raining", 4);
        insert("a b c d e", 5);

        // Extra spaces are ignored and word order does not matter: both rows hold red and car.
        assertEquals(Arrays.asList("red car", "car red big"), queries(SearchHistoryDao.buildLikeClause("  red   car ")));
        assertEquals(Arrays.asList("it's raining"), queries(SearchHistoryDao.buildLikeClause("it's")));
        // The null character does not stop the match with raining.
        assertEquals(Arrays.asList("it's raining"), queries(SearchHistoryDao.buildLikeClause("rain\0ing")));
        // Past the fourth word the rest is one term, so it must occur as written.
        assertEquals(Arrays.asList("a b c d e"), queries(SearchHistoryDao.buildLikeClause("a b c d e")));
        assertEquals(Arrays.<String>asList(), queries(SearchHistoryDao.buildLikeClause("a b c e d")));
        // A blank filter puts no condition on the rows.
        assertEquals(5, queries(SearchHistoryDao.buildLikeClause("   ")).size());
    }

    /** The table keeps 100 rows: each insert past 100 drops the oldest. */
    @Test
    public void tableKeepsTheNewestHundredRows() {
        for (int i = 1; i <= 100; i++) {
            // Dates run from 1001 to 1100, so q1 is the oldest row.
            insert("q" + i, 1000 + i);
        }
        assertEquals(100, SearchHistoryDao.countEntries(RuntimeEnvironment.getApplication()));
        insert("newest", 5000);
        insert("newer", 4000);
        List<String> rows = queries(null);
        assertEquals(100, rows.size());
        // Each insert past 100 dropped the oldest-dated row, first q1 and then q2, so q3 is now
        // first. newer is kept even though its date is below newest's.
        assertEquals("q3", rows.get(0));
        assertTrue(rows.contains("newest") && rows.contains("newer"));
    }
}
