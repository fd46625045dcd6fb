/*
 * Robolectric tests of the recent-search history screen, fed both by real searches and by rows
 * written straight through the content provider. setUp empties the history table and starts a
 * StandInServer. It points the custom search engine's result and suggestion URLs at that server,
 * then re-initializes SearchEngineManager so the new preferences are read. tearDown calls
 * BackgroundWork.finish before stopping the server. The first test records searches on the main
 * screen, opens the history for a result and hands that result back by hand. The second seeds
 * three rows and works the filter, swipe with Undo, multi-selection, Delete and Back.
 */
package net.garvovel.QuickSearchPro.ui;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import java.time.*;
import java.util.*;

import net.garvovel.QuickSearchPro.BackgroundWork;
import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearchPro.database.SearchHistoryDao;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null selection deletes every row, so the counts awaited in search() start from zero in
        // each test.
        app.getContentResolver().delete(SearchHistoryContentProvider.CONTENT_URI, null, null);
        server = StandInServer.start(0, "[]");
        // The loopback base is built from the port the server reports, so both custom engine URLs
        // reach this test's server.
        String base = "http://127.0.0.1:" + server.getPort();
        // The custom engine, first in the list, suggests from the stand-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enableCustomSearchEngine", true)
                .putString("customSearchEngineWebResultsURL", base + "/results?q=")
                .putString("customSearchEngineSuggestionsURL", base + "/suggest?q=")
                .putInt("customSearchEngineVirtualID", 1)
                .putInt("lastChosenSearchEngine", -1)
                .commit();
        // Runs after commit() so the manager sees the custom engine. lastChosenSearchEngine -1
        // selects it, and the first test later reads -1 back as its engineId.
        SearchEngineManager.initialize(app);
    }

    @After
    public void tearDown() throws Exception {
        BackgroundWork.finish();
        server.stop();
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock ahead by ms and runs every task that falls
        // due in that span, which is how posted delays inside the screens get to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Searches, then empties the field so that no suggestions are fetched, and waits for the row. */
    private void search(SearchFragment fragment, String query, long rows) throws InterruptedException {
        fragment.searchField.setText(query);
        fragment.getView().findViewById(R.id.search_button).performClick();
        // Clearing the field right after the click keeps the suggestion poll from sending a
        // request while the test waits.
        fragment.searchField.setText("");
        idle(1000);
        // The history row can land after the click returns, so poll for up to 100 × 20 ms (about 2
        // s). The assert below then fails with both counts if it never arrives.
        for (int i = 0; i < 100 && SearchHistoryDao.countEntries(app) != rows; i++) Thread.sleep(20);
        assertEquals(rows, SearchHistoryDao.countEntries(app));
    }

    private static List<String> listedQueries(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads only the RecyclerView's attached children, in on-screen order, not the adapter's
        // full data; the few rows used here all fit.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.history_query)).getText().toString());
        return out;
    }

    /** Searches made on the search screen are listed in the history, and Search again puts one back. */
    @Test
    public void historyListsSearchesAndSearchesAgain() throws Exception {
        QuickSearchActivity main = Robolectric.buildActivity(QuickSearchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        SearchFragment fragment = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag("QS_FRAGMENT");
        // The first search uses the custom engine chosen in setUp, which gives one row.
        search(fragment, "dog", 1);
        // The logo steps to the next engine in the list. With the custom engine first, that is
        // engine 0, as the next assert checks.
        main.findViewById(R.id.search_engine_logo).performClick();
        idle(300);
        assertEquals(0, fragment.searchEngines.currentEngine.engineId);
        search(fragment, "weather tomorrow", 2);

        ShadowActivity shadowMain = shadowOf(main);
        // clickMenuItem reports whether the menu item was found and handled, so a missing history
        // entry fails here.
        assertTrue(shadowMain.clickMenuItem(R.id.menu_view_history));
        ShadowActivity.IntentForResult opened = shadowMain.getNextStartedActivityForResult();
        assertEquals(RecentSearchHistoryActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Only the low 16 bits hold the code the screen asked for; bits above them can be added
        // when a support fragment starts an activity.
        assertEquals(3, opened.requestCode & 0xffff);

        // The history screen is built from the very intent the main screen sent, since Robolectric
        // does not start it by itself.
        RecentSearchHistoryActivity history = Robolectric.buildActivity(RecentSearchHistoryActivity.class, opened.intent).setup().get();
        idle(100);
        RecyclerView list = history.findViewById(R.id.history_list);
        // Newest first: "weather tomorrow" was recorded after "dog".
        assertEquals(Arrays.asList("weather tomorrow", "dog"), listedQueries(list));

        // Child 1 is "dog"; selecting exactly one row is what lets Search again act.
        list.getChildAt(1).performClick();
        history.findViewById(R.id.search_again_button).performClick();
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        // Robolectric does not route results between separately built activities, so the history's
        // result code and intent are delivered to the main screen by hand.
        shadowMain.receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        idle(300);
        assertEquals("dog", fragment.searchField.getText().toString());
        // The engine comes back as -1, the custom engine "dog" was searched with, although engine
        // 0 was current.
        assertEquals(-1, fragment.searchEngines.currentEngine.engineId);
    }

    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // y is the vertical centre of the row, and w is the list width used to scale every step.
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Twelve events 10 ms apart: DOWN at w-10, ten MOVEs each w/10 further left, UP last.
            // With w = 400, x runs 390, 350, …, 30, then max(0, -10) = 0 for the last two, so the
            // finger crosses the whole width.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, Math.max(0, w - 10 - i * w / 10f), y, 0));
        }
        // Lets the swipe animation and the deletion it triggers finish before the list is read.
        idle(1000);
    }

    /** The search item filters by every typed word; swipe deletes with Undo; selected rows go with Delete; Back clears a selection first. */
    @Test
    public void filterSwipeUndoSelectAndDelete() {
        String[] queries = {"weather", "dog", "weather tomorrow"};
        for (int i = 0; i < queries.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("search_query", queries[i]);
            // Dates 1000, 2000 and 3000 ms make "weather tomorrow" the newest, so the full list
            // reads in reverse insert order.
            cv.put("date_unix_millis", 1000L * (i + 1));
            app.getContentResolver().insert(SearchHistoryContentProvider.CONTENT_URI, cv);
        }
        RecentSearchHistoryActivity history = Robolectric.buildActivity(RecentSearchHistoryActivity.class).setup().get();
        idle(100);
        RecyclerView list = history.findViewById(R.id.history_list);
        View delete = history.findViewById(R.id.delete_items_button), again = history.findViewById(R.id.search_again_button);

        MenuItem item = ((Toolbar) history.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_filter_history);
        // Clicking the toolbar item expands it, which makes its action view a live SearchView.
        history.findViewById(R.id.menu_filter_history).performClick();
        SearchView searchView = (SearchView) item.getActionView();
        // Each typed word must occur, in any order. "weather tomorrow" holds both "tom" and "wea",
        // but "weather" lacks "tom", so only one row is left.
        searchView.setQuery("tom wea", false);
        idle(100);
        assertEquals(Arrays.asList("weather tomorrow"), listedQueries(list));
        searchView.setQuery("cat", false);
        idle(100);
        assertEquals(0, list.getChildCount());
        // Rows exist, so the empty-history note stays hidden.
        assertEquals(View.GONE, history.findViewById(R.id.history_empty_text).getVisibility());
        // Collapsing the item drops the filter and brings back all three rows in date order.
        item.collapseActionView();
        idle(100);
        assertEquals(Arrays.asList("weather tomorrow", "dog", "weather"), listedQueries(list));

        // Child 1 is "dog", the middle row.
        swipeLeft(list, list.getChildAt(1));
        assertEquals(Arrays.asList("weather tomorrow", "weather"), listedQueries(list));
        // The row is already gone from the database while the Undo bar is showing, not only from
        // the list.
        assertEquals(2, SearchHistoryDao.countEntries(app));
        assertEquals(history.getString(R.string.history_item_deleted),
                ((TextView) history.findViewById(R.id.snackbar_text)).getText().toString());
        // Undo puts "dog" back in its date slot, between the other two.
        history.findViewById(R.id.snackbar_action).performClick();
        idle(100);
        assertEquals(Arrays.asList("weather tomorrow", "dog", "weather"), listedQueries(list));

        list.getChildAt(0).performClick();
        assertTrue(delete.isEnabled() && again.isEnabled());
        // With two rows selected, Delete still works but Search again is disabled; it needs
        // exactly one row.
        list.getChildAt(2).performClick();
        assertTrue(delete.isEnabled() && !again.isEnabled());
        // With a selection active, Back only clears it; the screen stays open and both buttons go
        // disabled.
        history.onBackPressed();
        idle(100);
        assertFalse(history.isFinishing() || delete.isEnabled() || again.isEnabled());

        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        // Children 0 and 2 are the two "weather" rows, so only "dog" remains and the emptied
        // selection disables Delete.
        delete.performClick();
        idle(100);
        assertEquals(Arrays.asList("dog"), listedQueries(list));
        assertFalse(delete.isEnabled());
        list.getChildAt(0).performClick();
        delete.performClick();
        idle(100);
        // With no rows left, the empty-history note shows.
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty_text).getVisibility());
        history.onBackPressed();
        assertTrue(history.isFinishing());
        // Back before the list is shown still closes the screen.
        RecentSearchHistoryActivity early = Robolectric.buildActivity(RecentSearchHistoryActivity.class).create().get();
        // The activity was only created, never started or resumed.
        early.onBackPressed();
        assertTrue(early.isFinishing());
    }
}
