/*
 * Keeps one process-wide table of search engines keyed by id, plus per-screen state for the engine
 * in use. initialize must run before any lookup. It sets the application context, language and
 * country, fills the table through applyHttpsSetting and addCustomEngine, and then derives the
 * visible order with loadEngineOrder. On a background task, requestSuggestions may translate the
 * query, fetches the engine's suggestion URL, strips the engine's framing through
 * SuggestionHelper, and keeps the quoted strings that are not keys. It appends them, highlighted,
 * after the history rows that loadHistory put first. buildQueryUrl reuses the translation that
 * requestSuggestions cached when the text still matches.
 */
package net.garvovel.QuickSearchPro.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearchPro.database.SearchHistoryDao;
import net.garvovel.QuickSearchPro.ui.QuickSearchMiniActivity;

/**
 * The search engines: a static table of engines and their order, shared by every screen, and per
 * screen the current engine with its suggestion list and query URLs.
 */
public final class SearchEngineManager {

    /** Visible engine ids in display order; positions in this list are what callers call a position. */
    public static ArrayList<Integer> engineOrder = new ArrayList<>();
    /** All engine ids in the user's order, hidden ones included. */
    public static ArrayList<Integer> originalOrder = new ArrayList<>();
    /** Positions in originalOrder of the hidden engines. */
    public static ArrayList<Integer> hiddenPositions = new ArrayList<>();
    /** The app's language code. */
    public static String language = "";
    /** True when the queries and suggestions are translated between the system's and the app's language. */
    public static boolean translateQueries;
    /** True while the translation notice is due; the search screens clear it once shown. */
    public static boolean translationNoticeDue;
    /** The engine id whose answer framing the custom engine's suggestions use. */
    public static int customEngineVirtualId = -2;

    /** Engine ids in the order used until the user reorders them. */
    private static final int[] DEFAULT_ORDER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    /** History rows shown before the web suggestions. */
    private static final int MAX_HISTORY_ROWS = 3;
    /** A quoted string of a JSON answer, escaped characters included. */
    private static final Pattern QUOTED_ITEM = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    /** The translation service's address; Translator appends the languages and the text to translate. */
    public static String translateApi = "https://translation.googleapis.com/language/translate/v2?format=text";

    /**
     * Shared by all instances and refilled in place by applyHttpsSetting and addCustomEngine: ids
     * 0 to 16 are the built-in engines and -1 is the custom one.
     */
    private static final HashMap<Integer, SearchEngine> engines = new HashMap<>();
    /**
     * Set by initialize; applyHttpsSetting, addEngine and loadEngineOrder read it, so they must
     * run after initialize.
     */
    private static Context appContext;
    /**
     * Empty when the locale has no country, which keeps the default shop URLs.
     */
    private static String country = "";
    /** The app's custom locale that the table was last built for. */
    private static Locale builtForLocale;

    /**
     * requestSuggestions calls this without a null check when it recovers from an error, so the
     * owner sets it before the first request.
     */
    public SearchListener searchListener;
    /**
     * Holds an entry of the table; requestSuggestions and buildQueryUrl look its id up again, so a
     * rebuilt table's URLs are the ones used.
     */
    public SearchEngine currentEngine;
    /** 0 fine, 1 no connection, 2 limited connection. */
    public int errorCode;
    /** The history rows first, then the web suggestions, as HTML. */
    public ArrayList<String> suggestions = new ArrayList<>();
    /** How many leading entries of suggestions are history rows. */
    public int historyCount;
    /** True when the weather engine's location suggestions found nothing. */
    public boolean locationNotFound;
    /** The last query sent for translation and its translation, URL-encoded. */
    private volatile String[] queryTranslation;

    /**
     * Ties an instance to its screen: the mini UI highlights in orange, the main screen in blue.
     *
     * @param context the screen using this instance
     */
    public SearchEngineManager(Context context) {
        // A locale chosen in the app restarts the screen: the table follows it as a new process would
        if (QSApplication.customLocale != builtForLocale) {
            // The check compares references with the locale stored by the last initialize, so only
            // a different Locale object triggers a rebuild.
            initialize(context);
        }
        // The highlight colour is a static setting of SuggestionHelper, so the screen constructed
        // last decides it for every instance.
        if (context instanceof QuickSearchMiniActivity) {
            SuggestionHelper.useOrangeHighlight();
        } else {
            SuggestionHelper.useBlueHighlight();
        }
        // Every new instance starts on engine 0, whatever engine an earlier screen had chosen.
        currentEngine = getEngine(0);
    }

    /**
     * Loads the locale, the engine table and the engine order. Called once per process, and again
     * for a screen created after the app's locale changed.
     *
     * @param context the application
     */
    public static void initialize(Context context) {
        // The application context is kept so that the static table holds no reference to a screen.
        appContext = context.getApplicationContext();
        // Recorded before the rebuild so the constructor's reference check sees this locale from
        // now on.
        builtForLocale = QSApplication.customLocale;
        // The cast requires the app's Application class to be QSApplication.
        Locale systemLocale = ((QSApplication) appContext).systemLocale;
        Locale locale = (QSApplication.customLocale != null) ? QSApplication.customLocale : systemLocale;
        language = locale.getLanguage();
        country = locale.getCountry();

        // The user types in the system's language; the engines take the app's language
        translateQueries = QSApplication.customLocale != null && !language.equals(systemLocale.getLanguage());
        if (translateQueries) {
            // Example: system language de and app language fr give "...&source=de&target=fr&q="
            // for queries, while the batch URL translates back from fr to de and carries no q.
            Translator.translateUrl = translateApi + "&source=" + systemLocale.getLanguage() + "&target=" + language + "&q=";
            Translator.batchTranslateUrl = translateApi + "&source=" + language + "&target=" + systemLocale.getLanguage();
        }
        // The notice is due again after every initialize that turns translation on, and not due
        // when it is off.
        translationNoticeDue = translateQueries;

        // Order matters: loadEngineOrder drops saved ids that are absent from the table, so the
        // table must be filled first.
        applyHttpsSetting();
        addCustomEngine(appContext);
        loadEngineOrder();
    }

    /**
     * Builds the table of engines 0 to 16 for the current locale, with http instead of https when
     * the user turned https off.
     */
    public static void applyHttpsSetting() {
        // https stays on unless the user turned it off.
        boolean useHttps = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("useHttps", true);
        String l = language;

        // Engine 4 is a shop whose suggestion server depends on the country
        String shopUrl = "https://www.amazon.com/s?k=";
        String shopSuggestUrl = "https://completion.amazon.com/search/complete?method=completion&mkt=1&search-alias=aps&q=";
        // Countries not listed keep the default shop and suggestion URLs set just above.
        switch (country) {
            case "AR":
            case "BR":
            case "MX":
                shopUrl = "https://www.mercadolibre.com/jm/search?as_word=";
                // The site path is "ML" plus the first letter of the country, e.g. BR gives
                // ".../sites/MLB/autosuggest?q=". This URL already starts with http, so the https
                // setting leaves it as is.
                shopSuggestUrl = "http://suggestgz.mlapps.com/sites/ML" + country.charAt(0) + "/autosuggest?q=";
                break;
            case "US":
                shopUrl = "https://www.ebay.com/sch/i.html?_nkw=";
                shopSuggestUrl = "https://autosug.ebay.com/autosug?sId=0&kwd=";
                break;
            case "GB":
                shopUrl = "https://www.ebay.co.uk/sch/i.html?_nkw=";
                shopSuggestUrl = "https://autosug.ebay.com/autosug?sId=3&kwd=";
                break;
            case "DE":
                shopUrl = "https://www.ebay.de/sch/i.html?_nkw=";
                shopSuggestUrl = "https://autosug.ebay.com/autosug?sId=77&kwd=";
                break;
        }

        // Web search; its answer is unframed (default case of extractSuggestions)
        addEngine(0, "Web", R.string.engine_label_web, "https://duckduckgo.com/?kl=" + country.toLowerCase(Locale.ROOT) + "-" + l + "&q=",
                "https://duckduckgo.com/ac/?type=list&q=", R.drawable.engine_logo_web, R.drawable.engine_icon_web, useHttps);
        // Encyclopedia; framing 1 (query, then the suggestion list)
        addEngine(1, "Encyclopedia", R.string.engine_label_encyclopedia, "https://" + l + ".wikipedia.org/w/index.php?search=",
                "https://" + l + ".wikipedia.org/w/api.php?action=opensearch&format=json&search=", R.drawable.engine_logo_encyclopedia, R.drawable.engine_icon_encyclopedia, useHttps);
        // News; framing 2 (list after "r", with an id token)
        addEngine(2, "News", R.string.engine_label_news, "https://news.search.yahoo.com/search?p=",
                "https://search.yahoo.com/sugg/gossip/gossip-us-ura/?output=sd1&command=", R.drawable.engine_logo_news, R.drawable.engine_icon_news, useHttps);
        // Images; unframed
        addEngine(3, "Images", R.string.engine_label_images, "https://www.bing.com/images/search?setlang=" + l + "&q=",
                "https://api.bing.com/osjson.aspx?query=", R.drawable.engine_logo_images, R.drawable.engine_icon_images, useHttps);
        // Shopping; framing 4 (the mlapps or eBay answer, else framed like 6)
        addEngine(4, "Shopping", R.string.engine_label_shopping, shopUrl, shopSuggestUrl,
                R.drawable.engine_logo_shopping, R.drawable.engine_icon_shopping, useHttps);
        // Dictionary; unframed
        addEngine(5, "Dictionary", R.string.engine_label_dictionary, "https://" + l + ".wiktionary.org/w/index.php?search=",
                "https://" + l + ".wiktionary.org/w/api.php?action=query&list=prefixsearch&format=json&pssearch=", R.drawable.engine_logo_dictionary, R.drawable.engine_icon_dictionary, useHttps);
        // Books; framing 6 (suggestion list before the node list)
        addEngine(6, "Books", R.string.engine_label_books, "https://www.amazon.com/s?i=stripbooks&k=",
                "https://completion.amazon.com/search/complete?method=completion&mkt=1&search-alias=stripbooks&q=", R.drawable.engine_logo_books, R.drawable.engine_icon_books, useHttps);
        // Weather; unframed, its suggestions are locations
        addEngine(7, "Weather", R.string.engine_label_weather, "https://" + l + ".wttr.in/",
                "https://geocoding-api.open-meteo.com/v1/search?count=5&language=" + l + "&name=", R.drawable.engine_logo_weather, R.drawable.engine_icon_weather, useHttps);
        // Videos; framing 8 (nested entry lists, sometimes escaped inside a string)
        addEngine(8, "Videos", R.string.engine_label_videos, "https://www.youtube.com/results?hl=" + l + "&search_query=",
                "https://suggestqueries.google.com/complete/search?client=youtube&ds=yt&hl=" + l + "&q=", R.drawable.engine_logo_videos, R.drawable.engine_icon_videos, useHttps);
        // Maps; framing 9 (marked matches, "za" and "zb" keys)
        addEngine(9, "Maps", R.string.engine_label_maps, "https://www.openstreetmap.org/search?query=",
                "https://photon.komoot.io/api/?lang=" + l + "&q=", R.drawable.engine_logo_maps, R.drawable.engine_icon_maps, useHttps);
        // Questions; framing 10 (list before two empty lists)
        addEngine(10, "Questions", R.string.engine_label_questions, "https://stackexchange.com/search?q=",
                "https://api.stackexchange.com/2.3/search?site=stackoverflow&intitle=", R.drawable.engine_logo_questions, R.drawable.engine_icon_questions, useHttps);
        // Places; framing 11 (as 9)
        addEngine(11, "Places", R.string.engine_label_places, "https://nominatim.openstreetmap.org/ui/search.html?q=",
                "https://nominatim.openstreetmap.org/search?format=json&accept-language=" + l + "&q=", R.drawable.engine_logo_places, R.drawable.engine_icon_places, useHttps);
        // Music; framing 12 (list after "items")
        addEngine(12, "Music", R.string.engine_label_music, "https://musicbrainz.org/search?type=recording&query=",
                "https://musicbrainz.org/ws/2/recording?fmt=json&query=", R.drawable.engine_logo_music, R.drawable.engine_icon_music, useHttps);
        // Films; framing 13 ("subkeys" up to "highlighted")
        addEngine(13, "Films", R.string.engine_label_films, "https://www.imdb.com/find?q=",
                "https://v3.sg.media-imdb.com/suggestion/titles/x/?q=", R.drawable.engine_logo_films, R.drawable.engine_icon_films, useHttps);
        // Recipes; framing 14 ("items", else "r_items")
        addEngine(14, "Recipes", R.string.engine_label_recipes, "https://www.allrecipes.com/search?q=",
                "https://www.allrecipes.com/element-api/content-proxy/autocomplete?query=", R.drawable.engine_logo_recipes, R.drawable.engine_icon_recipes, useHttps);
        // Translator; framing 15 ("s" and "t" pairs)
        addEngine(15, "Translator", R.string.engine_label_translator, "https://www.deepl.com/translator#auto/" + l + "/",
                "https://api.qwant.com/v3/suggest?locale=" + l + "&q=", R.drawable.engine_logo_translator, R.drawable.engine_icon_translator, useHttps);
        // Social posts; unframed
        addEngine(16, "Social", R.string.engine_label_social, "https://mastodon.social/search?q=",
                "https://ac.ecosia.org/autocomplete?type=list&q=", R.drawable.engine_logo_social, R.drawable.engine_icon_social, useHttps);
    }

    /**
     * Puts one engine into the table.
     */
    private static void addEngine(int id, String name, int label, String searchUrl, String suggestUrl, int logo, int icon, boolean useHttps) {
        if (!useHttps) {
            searchUrl = searchUrl.replace("https://", "http://");
            suggestUrl = suggestUrl.replace("https://", "http://");
        }
        // put replaces any engine with the same id, so repeated calls refresh the table instead of
        // growing it. The label is resolved from the resources in the app's locale at the time of
        // the build.
        engines.put(id, new SearchEngine(id, name, appContext.getString(label), searchUrl, suggestUrl, logo, icon));
    }

    /**
     * Puts the custom engine (-1) into the table from its settings.
     *
     * @param context any context of the app
     */
    public static void addCustomEngine(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without a saved name, the resource's default label is used.
        String label = prefs.getString("customSearchEngineName", context.getString(R.string.custom_search_engine));
        // An empty results URL stays empty, and buildQueryUrl then returns only the encoded query.
        String searchUrl = prefs.getString("customSearchEngineWebResultsURL", "");
        // An empty suggestion URL makes requestSuggestions stop before any network request.
        String suggestUrl = prefs.getString("customSearchEngineSuggestionsURL", "");
        // Unless it is set, this stays -2; requestSuggestions uses it instead of -1 to choose how
        // the custom engine's answer is unframed.
        customEngineVirtualId = prefs.getInt("customSearchEngineVirtualID", -2);
        // The custom engine is put even when it is disabled; loadEngineOrder alone decides whether
        // -1 is listed.
        engines.put(-1, new SearchEngine(-1, "Custom", label, searchUrl, suggestUrl,
                R.drawable.custom_website_logo, R.drawable.custom_website_logo));
    }

    /**
     * Reads the user's engine order, the hidden engines and the custom engine's place.
     */
    public static void loadEngineOrder() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        ArrayList<Integer> order = new ArrayList<>();

        // The saved order counts only for the language it was saved with
        String savedOrder = prefs.getString("reorderedSearchEngines", "");
        // The length check requires at least one character before the language code. Example with
        // language en: "2,0,1,en" leaves "2,0,1,", and split drops the trailing empty string,
        // giving 2, 0 and 1.
        if (savedOrder.length() > language.length() && savedOrder.endsWith(language)) {
            for (String id : savedOrder.substring(0, savedOrder.length() - language.length()).split(",")) {
                // Entries that are not numbers, such as an empty one between two commas, are
                // ignored.
                try {
                    int engineId = Integer.parseInt(id);
                    // Negative ids (the custom -1 included), ids missing from the table and
                    // repeated ids are skipped; -1 is placed later from its own setting.
                    if (engineId >= 0 && engines.containsKey(engineId) && !order.contains(engineId)) {
                        order.add(engineId);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Built-in ids missing from the saved order are appended in default order, so ids 0 to 16
        // each appear exactly once; e.g. a saved "2,0" gives 2, 0, 1, 3, 4 … 16.
        for (int engineId : DEFAULT_ORDER) {
            if (!order.contains(engineId)) {
                order.add(engineId);
            }
        }

        if (prefs.getBoolean("enableCustomSearchEngine", false)) {
            // Any value other than "end", the missing default included, puts the custom engine
            // first.
            if (prefs.getString("customSearchEnginePositionInList", "beginning").equals("end")) {
                order.add(-1);
            } else {
                order.add(0, -1);
            }
        }

        // Hidden ids are saved as "3,5,"
        String hiddenIds = "," + prefs.getString("hiddenSearchEngineIDs", "");
        ArrayList<Integer> visible = new ArrayList<>();
        ArrayList<Integer> hidden = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            // Wrapping both sides in commas makes the match exact: with "13,5," the text is
            // ",13,5,", so ",3," does not match and id 3 stays visible although 13 is hidden.
            if (hiddenIds.contains("," + order.get(i) + ",")) {
                // Stores the index in order, not the engine id.
                hidden.add(i);
            } else {
                visible.add(order.get(i));
            }
        }
        // The three lists are replaced whole at the end, never filled in place, so readers never
        // see a half-built order.
        originalOrder = order;
        hiddenPositions = hidden;
        engineOrder = visible;
    }

    /**
     * Makes every engine of originalOrder visible again.
     */
    public static void restoreEngineOrder() {
        // A copy, so later changes to engineOrder leave originalOrder intact; hiddenPositions is
        // not changed.
        engineOrder = new ArrayList<>(originalOrder);
    }

    /** The engine with the given id, else the default engine. */
    private static SearchEngine getEngine(int id) {
        SearchEngine engine = engines.get(id);
        // Any id missing from the table gets engine 0, so callers receive null only if engine 0
        // itself is absent.
        return (engine != null) ? engine : engines.get(0);
    }

    /** The label shown to the user. */
    public static String getLabel(int id) {
        return getEngine(id).label;
    }

    /** The fixed name used for analytics and the history. */
    public static String getName(int id) {
        return getEngine(id).name;
    }

    /** The logo's drawable id. */
    public static int getLogo(int id) {
        return getEngine(id).logo;
    }

    /** The icon's drawable id. */
    public static int getIcon(int id) {
        return getEngine(id).icon;
    }

    /** The results URL, to which the encoded query is appended. */
    public static String getSearchUrl(int id) {
        return getEngine(id).searchUrl;
    }

    /** The suggestion URL, to which the encoded query is appended; "" for none. */
    public static String getSuggestUrl(int id) {
        return getEngine(id).suggestUrl;
    }

    /**
     * Makes the given engine the current one.
     *
     * @param id the engine id
     */
    public void setSearchEngineID(int id) {
        currentEngine = getEngine(id);
        // The not-found flag describes the weather engine's last answer, so every switch clears
        // it.
        locationNotFound = false;
    }

    /** True for the weather search. */
    public boolean isWeatherEngine() {
        // Only the id is compared, so a custom engine is never treated as the weather engine,
        // whatever its virtual id.
        return currentEngine.engineId == 7;
    }

    /**
     * Empties the suggestions, history rows included.
     */
    public void resetSuggestions() {
        // A new list instead of clear(), so a list handed out earlier keeps its contents.
        suggestions = new ArrayList<>();
        historyCount = 0;
    }

    /**
     * Puts the newest history rows that match the query, highlighted, first into a new suggestion
     * list.
     *
     * @param query   the typed text
     * @param context any context of the app
     */
    public void loadHistory(String query, Context context) {
        ArrayList<String> historyRows = new ArrayList<>();
        // With history turned off, the list ends up empty and historyCount is 0.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableSearchHistory", true)) {
            // Only search_query is projected, which is why column 0 is read below; rows come
            // newest first.
            Cursor cursor = context.getContentResolver().query(SearchHistoryContentProvider.CONTENT_URI,
                    new String[]{"search_query"}, SearchHistoryDao.buildLikeClause(query), null, "date_unix_millis DESC");
            if (cursor != null) {
                // The size test comes before moveToNext, so the cursor is not advanced once three
                // rows are taken.
                while (historyRows.size() < MAX_HISTORY_ROWS && cursor.moveToNext()) {
                    historyRows.add(highlight(cursor.getString(0), query));
                }
                cursor.close();
            }
        }
        // This replaces the list and drops web suggestions from an earlier query;
        // requestSuggestions then appends after these rows.
        suggestions = historyRows;
        historyCount = historyRows.size();
    }

    /**
     * Fetches the current engine's suggestions for the query and appends them to the suggestion
     * list. Runs on the task's background thread.
     *
     * @param query   the typed text
     * @param task    the task this runs in; nothing is added once it is cancelled
     * @param context any context of the app
     */
    public void requestSuggestions(String query, AsyncTask task, Context context) {
        // The table may have been rebuilt since the engine was chosen
        SearchEngine engine = getEngine(currentEngine.engineId);
        // Example: "new york" is sent as "new%20york".
        String sentQuery = encode(query);

        if (translateQueries) {
            try {
                // The encoded query is translated; on failure the untranslated encoded query is
                // kept.
                sentQuery = Translator.translate(sentQuery);
            } catch (IOException e) {
                // Search with the untranslated query
            }
            // The pair is cached even when translation failed, and before the suggestion URL
            // check. Engines without suggestions still get the translated query in buildQueryUrl.
            // It is volatile because this background thread writes it while buildQueryUrl reads
            // it.
            queryTranslation = new String[]{query, sentQuery};
        }
        // Cancellation is checked only after translation, so the cache above is still updated.
        if (engine.suggestUrl.length() == 0 || task.isCancelled()) {
            return;
        }

        String response;
        HttpURLConnection connection = null;
        try {
            // sentQuery is already URL-encoded, so it is appended as it is.
            connection = (HttpURLConnection) new URL(engine.suggestUrl + sentQuery).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 counts as a limited connection. errorCode stays set until
            // a later answer comes through.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = 2;
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line ends in "\n" here, whatever line endings the server sent.
                sb.append(line).append("\n");
            }
            reader.close();
            response = sb.toString();
        } catch (UnknownHostException | ConnectException e) {
            // No name resolution or a refused connection means no network at all.
            errorCode = 1;
            return;
        } catch (IOException e) {
            // Time-outs and other failures of a reached network
            errorCode = 2;
            return;
        } finally {
            if (connection != null) {
                // Runs on every path, the early return after a bad status included.
                connection.disconnect();
            }
        }

        // An answer after an error brings the normal poll delay back
        if (errorCode != 0) {
            // The listener is called only on the change from an error back to 0, not after every
            // answer.
            errorCode = 0;
            searchListener.onDelayChanged(1000);
        }
        if (task.isCancelled()) {
            return;
        }

        // A custom engine is unframed as the built-in engine its virtual id names; built-in
        // engines use their own id.
        int framingId = (engine.engineId == -1) ? customEngineVirtualId : engine.engineId;
        String framed;
        // The probe is a comma, two brackets, a backslash and a quote: the start of an entry list
        // sent as an escaped string inside the answer.
        if (framingId == 8 && response.contains(",[[\\\"")) {
            // Entries escaped inside a string: unescape them before decoding their Unicode escapes
            framed = SuggestionHelper.decodeUnicodeEscapes(SuggestionHelper.extractSuggestionText(SuggestionHelper.extractSuggestions(response, engine)));
        } else {
            // The usual order: decode Unicode escapes in the whole answer first, then cut out the
            // engine's framing.
            framed = SuggestionHelper.extractSuggestions(SuggestionHelper.decodeUnicodeEscapes(response), engine);
        }

        // The items are the quoted strings that are not keys; the first may repeat the query
        SuggestionList list = new SuggestionList();
        // Example: in {"name":"Paris"} the string "name" is followed by a colon and skipped as a
        // key, while "Paris" is kept.
        Matcher matcher = QUOTED_ITEM.matcher(framed);
        boolean first = true;
        while (matcher.find()) {
            int next = matcher.end();
            // Whitespace between a string and its colon is skipped, so "name" : "Paris" is also
            // recognised as a key.
            while (next < framed.length() && Character.isWhitespace(framed.charAt(next))) {
                next++;
            }
            if (next < framed.length() && framed.charAt(next) == ':') {
                continue;
            }
            // Only escaped quotes and slashes are unescaped here; surrounding spaces are trimmed.
            String item = matcher.group(1).replace("\\\"", "\"").replace("\\/", "/").trim();
            // Only the first item is tested against the query, compared in encoded form and
            // ignoring case. Example: typing "Paris" drops a leading "paris", but a "paris" later
            // in the answer is kept.
            boolean echo = first && encode(item).equalsIgnoreCase(sentQuery);
            // Cleared before the skip test, so an empty first item still uses up the echo check.
            first = false;
            if (echo || item.length() == 0 || item.equals("dummyItem")) {
                continue;
            }
            if (isWeatherEngine()) {
                // Location names are shown in title case.
                item = SuggestionHelper.toTitleCase(item);
            }
            // Each entry keeps the plain text next to its highlighted form.
            list.suggestions.add(new String[]{item, highlight(item, query)});
        }
        if (isWeatherEngine()) {
            // Set only for the weather engine: true when no item survived the filters above.
            locationNotFound = list.suggestions.isEmpty();
        }

        // Translated suggestions are highlighted anew
        list.trimSuggestions();
        ArrayList<String> items = new ArrayList<>();
        for (String[] suggestion : list.suggestions) {
            items.add(translateQueries ? highlight(suggestion[0], query) : suggestion[1]);
        }
        // Items are gathered in a local list and appended in one step only if the task is still
        // running, so a cancelled task leaves the history rows as they were.
        if (!task.isCancelled()) {
            suggestions.addAll(items);
        }
    }

    /**
     * Builds the results URL of the current engine. Uses the query's translation when one was
     * fetched for the same text; makes no request itself.
     *
     * @param query the typed text
     * @return the URL to open in the browser
     */
    public String buildQueryUrl(String query) {
        // Read once into a local so the text and its translation come from the same array, even if
        // the background thread replaces it meanwhile.
        String[] translation = queryTranslation;
        // The cache is used only when the typed text is exactly the text that was translated;
        // after any further edit the query is encoded afresh.
        String encodedQuery = (translateQueries && translation != null && translation[0].equals(query))
                ? translation[1]
                : encode(query);
        // Looked up by id so that the https setting and locale of a rebuilt table apply.
        return getEngine(currentEngine.engineId).searchUrl + encodedQuery;
    }

    /**
     * Highlights the typed text in a suggestion, also where the suggestion lacks the query's
     * accents.
     */
    private static String highlight(String text, String query) {
        String highlighted = SuggestionHelper.highlightMatches(text, query, true);
        // If the first pass marked nothing, a second pass uses the query without accents; e.g.
        // "café" typed still marks "cafe".
        if (highlighted.equals(text)) {
            highlighted = SuggestionHelper.highlightMatches(text, SuggestionHelper.stripAccents(query), true);
        }
        return highlighted;
    }

    /**
     * URL-encodes text, with spaces as %20.
     */
    private static String encode(String text) {
        try {
            // URLEncoder writes spaces as "+" and a real plus as "%2B", so only spaces change: "a
            // b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // The text is returned unencoded if UTF-8 is not available.
            return text;
        }
    }

    /** Told when the suggestion poll delay should change. */
    public interface SearchListener {
        void onDelayChanged(int newDelay);
    }

    /** One search engine of the table. */
    public static final class SearchEngine {
        /**
         * Entries are never changed after construction; a changed setting is applied by building
         * new entries.
         */
        public final int engineId;
        /** Fixed name for analytics and the history. */
        public final String name;
        /**
         * The remaining fields are package-private, and the static getters of the manager are the
         * way other packages read them.
         */
        final String label;
        final String searchUrl;
        final String suggestUrl;
        final int logo;
        final int icon;

        SearchEngine(int engineId, String name, String label, String searchUrl, String suggestUrl, int logo, int icon) {
            this.engineId = engineId;
            this.name = name;
            this.label = label;
            this.searchUrl = searchUrl;
            this.suggestUrl = suggestUrl;
            this.logo = logo;
            this.icon = icon;
        }
    }
}
