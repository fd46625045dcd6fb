package net.garvovel.QuickSearchPro.search;

import android.app.Application;
import android.content.*;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.*;
import android.preference.PreferenceManager;
import android.widget.*;

import java.time.*;
import java.util.*;

import net.garvovel.QuickSearchPro.BackgroundWork;
import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearchPro.ui.QuickSearchActivity;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

    /**
     * Captured at construction, before a test changes the default locale, and put back in
     * tearDown.
     */
    private final Locale savedDefault = Locale.getDefault();
    private final String translateApi = SearchEngineManager.translateApi;
    private Application app;
    private StandInServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Deleting all history rows lets each test start with no stored searches.
        app.getContentResolver().delete(SearchHistoryContentProvider.CONTENT_URI, null, null);
        server = StandInServer.start(0, "no translation here");
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        BackgroundWork.finish();
        server.stop();
        QSApplication.customLocale = null;
        SearchEngineManager.translationNoticeDue = false;
        SearchEngineManager.translateApi = translateApi;
        Locale.setDefault(savedDefault);
    }

    /** Picks the app language (a position of locale_code_list) and applies it as the app does on a configuration change. */
    private void startWithAppLanguage(int position) {
        // Position 3 gives German and position 2 gives en_GB, as the tests below show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("customLocaleListPosition", position).commit();
        app.onConfigurationChanged(new Configuration(Resources.getSystem().getConfiguration()));
        // initialize runs after the configuration change so the translation flags follow the new
        // language.
        SearchEngineManager.initialize(app);
    }

    /** With German as app language, the English query is searched in German, suggestions come back in English, the notice shows once. */
    @Test
    public void queryAndSuggestionsAreTranslated() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enableCustomSearchEngine", true)
                .putString("customSearchEngineWebResultsURL", base + "/results?q=")
                .putString("customSearchEngineSuggestionsURL", base + "/suggest?q=")
                .putInt("customSearchEngineVirtualID", 1)
                .putInt("lastChosenSearchEngine", -1)
                .commit();
        SearchEngineManager.translateApi = base + "/translate?format=text";
        startWithAppLanguage(3);

        QuickSearchActivity activity = Robolectric.buildActivity(QuickSearchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AutoCompleteTextView field = activity.findViewById(R.id.search_field);
        field.setText("weather t");
        // Advances the main looper clock by a second so posts delayed after typing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        List<String> shown = new ArrayList<>();
        // Polls up to 250 times at 20 ms, about five seconds, until the adapter shows items from
        // the background reply.
        for (int i = 0; i < 250 && shown.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < field.getAdapter().getCount(); j++) shown.add(field.getAdapter().getItem(j).toString());
        }
        // The stand-in suggests "wetter train", "wetter translate" for "wetter t"; they come back in English.
        assertEquals(Arrays.asList("weather train", "weather translate"), shown);

        activity.findViewById(R.id.search_button).performClick();
        // The search goes out with the German query wetter t, percent-encoded.
        assertEquals(base + "/results?q=wetter%20t", shadowOf(activity).getNextStartedActivity().getDataString());
        // The first translated search shows the Google Translate notice; a second click adds no
        // toast, so the count stays 1.
        assertEquals(app.getString(R.string.translation_powered_by_google_translate), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.search_button).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** An app language that is the system's language (en_GB on en_US) brings no translation. */
    @Test
    public void systemLanguageIsNotTranslated() {
        startWithAppLanguage(2);
        // en_GB shares its language with the en_US default, so queries are not translated.
        assertEquals(new Locale("en", "GB"), QSApplication.customLocale);
        assertFalse(SearchEngineManager.translateQueries);
    }

    /** Numbers are kept; a reply without a translation or a failed batch leaves the text; at most 8 suggestions. */
    @Test
    public void translatorRulesAndFallbacks() throws Exception {
        // Port 1 is unreachable, so 2024 comes back as given, and dog also comes back unchanged
        // from a reply that holds no translation.
        Translator.translateUrl = "http://127.0.0.1:1/translate?q=";
        assertEquals("2024", Translator.translate("2024"));
        Translator.translateUrl = base + "/update?q=";
        assertEquals("dog", Translator.translate("dog"));
        Translator.translateUrl = base + "/translate?target=de&q=";
        assertEquals("der%20hund", Translator.translate("the%20dog"));

        Translator.batchTranslateUrl = base + "/translate?target=en";
        SearchEngineManager.translateQueries = true;
        SuggestionList list = new SuggestionList();
        for (int i = 0; i < 10; i++) list.suggestions.add(new String[]{i == 0 ? "gut stadt" : "hund " + i, "html" + i});
        list.trimSuggestions();
        assertEquals(8, list.suggestions.size());
        // Only the first string of each pair is translated, and the list is cut to eight.
        assertArrayEquals(new String[]{"good city", "html0"}, list.suggestions.get(0));
        assertEquals("dog 7", list.suggestions.get(7)[0]);

        Translator.batchTranslateUrl = "http://127.0.0.1:1/translate?target=en";
        list.suggestions.get(0)[0] = "hund";
        // With the batch service unreachable, the text written into the first pair stays as it is.
        list.trimSuggestions();
        assertEquals("hund", list.suggestions.get(0)[0]);
        // An empty batch gives an empty result.
        assertTrue(Translator.translateBatch(new ArrayList<String[]>()).isEmpty());
    }
}
