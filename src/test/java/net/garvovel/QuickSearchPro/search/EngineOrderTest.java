/*
 * Loads the engine table from default shared preferences through SearchEngineManager.initialize or
 * loadEngineOrder, then checks the static order lists those calls fill and the query URLs built
 * from the table. Each step commits its preference edits before the next load, so that load reads
 * them.
 */
package net.garvovel.QuickSearchPro.search;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The engine table and order as the app loads them at its start (SearchEngineManager.initialize,
 * run again after the settings change, as a restart of the app does).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineOrderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Wraps the ids in an ArrayList so assertEquals compares them element by element with the
     * manager's lists.
     */
    private static List<Integer> ids(Integer... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    @Test
    public void savedOrderCountsOnlyForItsLanguage() {
        // The saved order ends in a language code and counts only when that code matches this
        // language.
        assertEquals("en", SearchEngineManager.language);
        // Unknown, malformed, repeated and custom ids are dropped; the missing ones follow in default order
        prefs.edit().putString("reorderedSearchEngines", "-1,3,16,99,x,3,0en").commit();
        SearchEngineManager.initialize(app);
        // Trace of 3,16,0en: -1, 99, x and the second 3 are dropped, which leaves 3, 16, 0. The
        // remaining ids 1, 2 and 4 to 15 follow in ascending order, 17 entries in all.
        assertEquals(ids(3, 16, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15), SearchEngineManager.engineOrder);

        // The same ids saved under de are ignored while the language is en, so the order falls
        // back to 0 to 16.
        prefs.edit().putString("reorderedSearchEngines", "3,16,0de").commit();
        SearchEngineManager.initialize(app);
        assertEquals(ids(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16), SearchEngineManager.engineOrder);
    }

    @Test
    public void hiddenAndCustomEnginesShapeTheVisibleOrder() {
        prefs.edit().putString("reorderedSearchEngines", "5,3,1en").putString("hiddenSearchEngineIDs", "3,16,")
                .putBoolean("enableCustomSearchEngine", true).putString("customSearchEnginePositionInList", "end").commit();
        SearchEngineManager.initialize(app);
        // originalOrder keeps the hidden engines and puts the custom id -1 last because the
        // position is end. engineOrder drops 3 and 16, and hiddenPositions holds their indexes in
        // originalOrder, 1 and 16.
        assertEquals(ids(5, 3, 1, 0, 2, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, -1), SearchEngineManager.originalOrder);
        assertEquals(ids(5, 1, 0, 2, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, -1), SearchEngineManager.engineOrder);
        assertEquals(ids(1, 16), SearchEngineManager.hiddenPositions);

        // restoreEngineOrder makes engineOrder equal to originalOrder but a separate list, so a
        // later edit to one leaves the other alone.
        SearchEngineManager.restoreEngineOrder();
        assertEquals(SearchEngineManager.originalOrder, SearchEngineManager.engineOrder);
        assertNotSame(SearchEngineManager.originalOrder, SearchEngineManager.engineOrder);

        prefs.edit().putString("customSearchEnginePositionInList", "beginning").commit();
        SearchEngineManager.loadEngineOrder();
        // With -1 at the beginning every index shifts by one, so the hidden positions become 2 and
        // 17.
        assertEquals(ids(-1, 5, 1, 0), SearchEngineManager.engineOrder.subList(0, 4));
        assertEquals(ids(2, 17), SearchEngineManager.hiddenPositions);

        prefs.edit().putBoolean("enableCustomSearchEngine", false).commit();
        SearchEngineManager.loadEngineOrder();
        assertFalse(SearchEngineManager.originalOrder.contains(-1));
        assertEquals(15, SearchEngineManager.engineOrder.size());
    }

    @Test
    public void queryUrlsAreEncodedAndFollowTheHttpsSwitch() {
        SearchEngineManager manager = new SearchEngineManager(app);
        manager.setSearchEngineID(1);
        // buildQueryUrl appends the UTF-8 percent-encoded text: a space becomes %20, + becomes
        // %2B, & becomes %26, and é and ü become two bytes each.
        assertEquals("https://en.wikipedia.org/w/index.php?search=", SearchEngineManager.getSearchUrl(1));
        assertEquals("https://en.wikipedia.org/w/index.php?search=caf%C3%A9%20au%20lait%20C%2B%2B%20%26%20%C3%BC",
                manager.buildQueryUrl("café au lait C++ & ü"));

        prefs.edit().putBoolean("useHttps", false).putString("customSearchEngineWebResultsURL", "https://example.org/?q=").commit();
        SearchEngineManager.addCustomEngine(app);
        // With useHttps false, applyHttpsSetting turns the built-in engine URLs to http, while the
        // custom engine added just before keeps its https URL.
        SearchEngineManager.applyHttpsSetting();
        assertEquals("http://en.wikipedia.org/w/index.php?search=a%20b", manager.buildQueryUrl("a b"));
        assertEquals("http://en.wikipedia.org/w/api.php?action=opensearch&format=json&search=", SearchEngineManager.getSuggestUrl(1));
        // The user's own engine keeps the URL the user gave
        manager.setSearchEngineID(-1);
        assertEquals("https://example.org/?q=a%20b", manager.buildQueryUrl("a b"));

        prefs.edit().putBoolean("useHttps", true).commit();
        SearchEngineManager.applyHttpsSetting();
        assertTrue(SearchEngineManager.getSearchUrl(1).startsWith("https://"));
    }
}
