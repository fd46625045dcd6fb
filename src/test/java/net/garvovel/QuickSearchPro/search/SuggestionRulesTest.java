package net.garvovel.QuickSearchPro.search;

import android.app.Application;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Locale;

import net.garvovel.QuickSearchPro.app.QSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static net.garvovel.QuickSearchPro.search.SuggestionHelper.*;
import static org.junit.Assert.*;

/** The suggestion pipeline's rules: framings, highlighting, escapes, labels and trimming. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the id and the suggest URL vary between framing cases; for id 4 the URL alone picks the
     * framing, as the rows below show.
     */
    private static SearchEngineManager.SearchEngine engine(int id, String suggestUrl) {
        return new SearchEngineManager.SearchEngine(id, "n", "l", "", suggestUrl, 0, 0);
    }

    /** The custom engine's suggestions, then a lost connection. */
    @Test
    public void customEngineSuggestionsAndLostConnection() throws Exception {
        StandInServer server = StandInServer.start(0, "");
        String base = "http://127.0.0.1:" + server.getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableCustomSearchEngine", true)
                .putString("customSearchEngineWebResultsURL", base + "/results?q=")
                .putString("customSearchEngineSuggestionsURL", base + "/suggest?q=")
                .putInt("customSearchEngineVirtualID", 1).commit();
        SearchEngineManager.addCustomEngine(app);
        SearchEngineManager manager = new SearchEngineManager(app);
        manager.setSearchEngineID(-1);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) { return null; }
        };
        // The server is stopped even if the request throws, and stopping it here also sets up the
        // lost-connection case below.
        try {
            manager.requestSuggestions("wea", task, app);
        } finally {
            server.stop();
        }
        // The typed text is wrapped in a blue bold font tag, and the rest of each suggestion
        // follows unmarked.
        String blue = "<font color='#40c4ff'><b>wea</b></font>";
        assertEquals(Arrays.asList(blue + "ther", blue + "ther tomorrow"), manager.suggestions);
        assertEquals(0, manager.errorCode);

        manager.resetSuggestions();
        manager.requestSuggestions("wea", task, app);
        assertEquals(1, manager.errorCode);
        assertTrue(manager.suggestions.isEmpty());
    }

    /** Each engine's answer framing cut down to its suggestion part. */
    @Test
    public void framingsOfEachEngine() {
        String ml = "http://suggestgz.mlapps.com/sites/MLA/autosuggest?q=";
        String ebay = "https://autosug.ebay.com/autosug?sId=0&kwd=";
        // Each row holds the engine id, the suggest URL, the raw reply and the expected cut,
        // written with single quotes that the loop turns into double quotes. For example, engine 9
        // loses the b tags, escaped slashes and keys, and an ebay reply without a sug key becomes
        // a single dummyItem.
        Object[][] cases = {
                {1, "", "['we',['wet','west'],['d'],['u']]", "['we',['wet','west'"},
                {2, "", "{'q':'a','r':['ab','','ykid=12345678',''],['0','x']}", ",'r':['ab',],"},
                {4, ml, "{'suggested_queries':[{'q':'tv','match_start':0,'match_end':2},{'q':'tv 4k','match_start':0}]}", "[{'tv',0,2},{'tv 4k',"},
                {4, ml, "{'suggested_queries':[]}", "{'suggested_queries':[]}"},
                {4, ebay, "{'res':{}}", "'dummyItem'"},
                {4, ebay, "{'sug' : ['tv'] , 'c' : ['a'] , 'x':1}", "'dummyItem', : ['tv'"},
                {4, "https://completion.amazon.com/x?q=", "['tv',['tv 4k'],[{'n':[]}],[]]", "['tv',['tv 4k'"},
                {6, "", "['bo',['book'],[{'a':1}],[{'b':2}]]", "['bo',['book'],[{'a':1}"},
                {8, "", "['mu',['mu'],[['music',0],['museum',0]]]", "[['music',0],['museum',0]]]"},
                {8, "", "['mu',['music','museum']]", "['mu',['music','museum']]"},
                {9, "", "['ber',[{'za':'<b>Ber<\\/b>lin'},{'zb':'<b>Ber<\\/b>n'}],{'t':1}]", "['ber',[{'Berlin'},{'Bern'}"},
                {10, "", "['ca',['cat'],[],[],{'x':1}]", "['ca',['cat']"},
                {12, "", "{'n':2,'items':['song']}", ":['song']}"},
                {13, "", "{'subkeys' : ['mad max'],'highlighted' : ['x']}", "['mad max'],"},
                {14, "", "{'items' : ['pie'],'r_items' : ['x']}", " : ['pie'],"},
                {14, "", "{'items' : [],'r_items' : ['pasta']}", " : ['pasta']}"},
                {15, "", "[{'s':'ha','t':'q'},{'s':'ha ha','t':'q'}]", "['ha','ha ha']"},
                {-1, "", "['ca',['cat'],[],[],{}]", "['ca',['cat']"},
                {0, "", "['x',['xy'],[],[],{}]", "['x',['xy'],[],[],{}]"},
        };
        int savedCustomId = SearchEngineManager.customEngineVirtualId;
        // Virtual id 10 makes the row for the custom engine -1 come out as engine 10's row does.
        // The old value goes back in finally so other tests keep theirs.
        SearchEngineManager.customEngineVirtualId = 10;
        try {
            for (Object[] c : cases) {
                String in = ((String) c[2]).replace('\'', '"');
                // The input doubles as the failure message, so a failing row is named in the
                // report.
                assertEquals(in, ((String) c[3]).replace('\'', '"'), extractSuggestions(in, engine((Integer) c[0], (String) c[1])));
            }
        } finally {
            SearchEngineManager.customEngineVirtualId = savedCustomId;
        }
    }

    /** The typed text highlighted in a suggestion. */
    @Test
    public void highlightingOfTypedText() {
        useOrangeHighlight();
        String b = "<font color='#f57c00'>", e = "</font>";
        // Matching ignores case but keeps the suggestion's own letters, and query words match in
        // any order.
        assertEquals(b + "Wea" + e + "ther", highlightMatches("Weather", "wEA", true));
        assertEquals(b + "new" + e + " york " + b + "pizza" + e, highlightMatches("new york pizza", "pizza new", true));
        // Neighbouring matched words merge into one span, so new york is wrapped once.
        assertEquals("big " + b + "new york" + e, highlightMatches("big new york", "york new", true));
        // With true only whole words match, so book inside ebook stays plain; with false it is
        // marked.
        assertEquals("ebook reader", highlightMatches("ebook reader", "book", true));
        assertEquals("e" + b + "book" + e + " reader", highlightMatches("ebook reader", "book", false));
        assertEquals("a " + b + "b c" + e, highlightMatches("a b c", "c b", true));
        // The bar in the query is not matched, so and and roll get separate spans with the bar
        // left between them.
        assertEquals("rock " + b + "and" + e + " | " + b + "roll" + e, highlightMatches("rock and | roll", "and | roll", true));
        // An accented query word does not match the plain text until stripAccents removes its
        // accents.
        assertEquals("cafe creme", highlightMatches("cafe creme", "café", true));
        assertEquals(b + "cafe" + e + " creme", highlightMatches("cafe creme", stripAccents("café"), true));
        assertEquals("Creme brulee a Zurich", stripAccents("Crème brûlée à Zürich"));
    }

    /** Unicode escapes decoded in both branches (fewer than 6 escapes, and 6 or more). */
    @Test
    public void unicodeEscapesInBothBranches() {
        assertEquals("café été", decodeUnicodeEscapes("caf\\u00e9 \\u00e9t\\u00e9"));
        assertEquals("\\uZZZZ x A", decodeUnicodeEscapes("\\uZZZZ x \\u0041"));
        assertEquals("x é \\u00", decodeUnicodeEscapes("x \\u00e9 \\u00"));
        assertEquals("aA\\", decodeUnicodeEscapes("a\\u0041\\"));

        // Six or more escapes take the other branch, with the same results for bad, cut-off and
        // trailing input.
        assertEquals("ABCDA\\uZZZZ-\\u00", decodeUnicodeEscapes("\\u0041\\u0042\\u0043\\u0044\\u0041\\uZZZZ-\\u00"));
        assertEquals("ABCDEF\\", decodeUnicodeEscapes("\\u0041\\u0042\\u0043\\u0044\\u0045\\u0046\\"));
    }

    /** Engine labels in the word orders of the app's language. */
    @Test
    public void searchLabelWordOrders() {
        // The translation URLs, locale, notice flag and language are restored in finally, with a
        // fresh initialize, since label runs initialize under other languages.
        String translateUrl = Translator.translateUrl, batchUrl = Translator.batchTranslateUrl;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("customSearchEngineName", "My Own Engine").commit();
        try {
            assertEquals("Web Search", label(Locale.GERMAN, 0));
            assertEquals("de", SearchEngineManager.language);
            // Where the word Search goes depends on language and engine. German puts it after My
            // for the custom engine and after World Street for engine 9. Japanese puts it after
            // World, Korean at the end and the default locale at the front.
            assertEquals("My Search Own Engine", label(Locale.GERMAN, -1));
            assertEquals("World Street Search Maps", label(Locale.GERMAN, 9));
            assertEquals("Text Translator Search", label(Locale.GERMAN, 15));
            assertEquals("Social Posts Search", label(Locale.GERMAN, 16));
            assertEquals("Weather for a city or postcode", label(Locale.GERMAN, 7));
            assertEquals("World Search Street Maps", label(Locale.JAPANESE, 9));
            assertEquals("World Street Maps Search", label(Locale.KOREAN, 9));
            assertEquals("Search World Street Maps", label(null, 9));
        } finally {
            QSApplication.customLocale = null;
            SearchEngineManager.initialize(app);
            SearchEngineManager.translationNoticeDue = false;
            Translator.translateUrl = translateUrl;
            Translator.batchTranslateUrl = batchUrl;
        }
    }

    /** Trimming to 8 translated suggestions; no translation or no service. */
    @Test
    public void trimmingWithAndWithoutTranslation() throws Exception {
        String batchUrl = Translator.batchTranslateUrl;
        StandInServer server = StandInServer.start(0, "");
        Translator.batchTranslateUrl = "http://127.0.0.1:" + server.getPort() + "/translate?target=en";
        try {
            // Without translation, trimming keeps all ten suggestions unchanged.
            SearchEngineManager.translateQueries = false;
            SuggestionList list = list();
            list.trimSuggestions();
            assertEquals(10, list.suggestions.size());
            assertArrayEquals(new String[]{"hund 9", "h9"}, list.suggestions.get(9));

            SearchEngineManager.translateQueries = true;
            list.trimSuggestions();
            assertEquals(8, list.suggestions.size());
            assertArrayEquals(new String[]{"dog 0", "h0"}, list.suggestions.get(0));
            assertArrayEquals(new String[]{"dog 7", "h7"}, list.suggestions.get(7));

            server.stop(); // the service's port is closed now
            list = list();
            // With the service gone the list is still cut to eight, but the text stays
            // untranslated.
            list.trimSuggestions();
            assertEquals(8, list.suggestions.size());
            assertArrayEquals(new String[]{"hund 7", "h7"}, list.suggestions.get(7));
        } finally {
            server.stop();
            SearchEngineManager.translateQueries = false;
            Translator.batchTranslateUrl = batchUrl;
        }
    }

    /** The app's language set as a restart sets it, then the engine's label. */
    private String label(Locale locale, int engineId) {
        // Setting the custom locale and then running initialize applies the language as a restart
        // would.
        QSApplication.customLocale = locale;
        SearchEngineManager.initialize(app);
        return buildSearchLabel(app, engineId);
    }

    /**
     * Ten pairs, hund i with h i, enough to exceed the eight that are kept when translating.
     */
    private static SuggestionList list() {
        SuggestionList list = new SuggestionList();
        for (int i = 0; i < 10; i++) {
            list.suggestions.add(new String[]{"hund " + i, "h" + i});
        }
        return list;
    }
}
