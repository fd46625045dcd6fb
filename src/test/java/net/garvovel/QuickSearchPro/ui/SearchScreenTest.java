/*
 * Robolectric tests of the full search screen, QuickSearchActivity with its SearchFragment, with
 * the mini UI left off. setUp nulls the cached SearchHistoryDatabase and saves
 * UpdateChecker.updateBaseUrl before pointing it at a loopback port. tearDown calls
 * BackgroundWork.finish, restores the URL and nulls the database again, so no state passes between
 * tests. The tests cover launcher, assist and process-text starts, Back and the menu key, typed
 * suggestions, searches by button, keyboard action and Enter with history rows and launch counts,
 * the weather and missing-browser dialogs, engine choice and its persistence, voice input and the
 * rate prompt schedule. Helpers poll the main looper while background tasks write to the database.
 */
package net.garvovel.QuickSearchPro.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import net.garvovel.QuickSearchPro.BackgroundWork;
import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearchPro.database.SearchHistoryDatabase;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main search screen: QuickSearchActivity with its SearchFragment. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Holds the real update URL, which tearDown puts back.
     */
    private String updateBaseUrl;

    @Before
    public void setUp() throws Exception {
        // Drops any database instance cached by an earlier test before anything opens it.
        resetHistoryDatabase();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        updateBaseUrl = UpdateChecker.updateBaseUrl;
        UpdateChecker.updateBaseUrl = "http://127.0.0.1:1/"; // the update check (after 2 s) stays on loopback
    }

    @After
    public void tearDown() throws Exception {
        BackgroundWork.finish();
        // Restored so that later test classes in the same JVM see the original URL.
        UpdateChecker.updateBaseUrl = updateBaseUrl;
        resetHistoryDatabase();
    }

    private static void resetHistoryDatabase() throws Exception {
        // Private static field, reached by reflection; a null target writes the static.
        Field instance = SearchHistoryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static SearchFragment fragmentOf(Activity activity) {
        // The screen keeps its fragment under the tag QS_FRAGMENT.
        return (SearchFragment) ((QuickSearchActivity) activity).getSupportFragmentManager().findFragmentByTag("QS_FRAGMENT");
    }

    private static void idleFor(long ms) {
        // Moves the paused main looper's clock forward by ms and runs each task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<QuickSearchActivity> launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out.
        return Robolectric.buildActivity(QuickSearchActivity.class, intent).setup();
    }

    /** Launcher, assist and process-text starts; Back; the menu key. */
    @Test
    public void startsFromLauncherAssistAndTextSelection() {
        QuickSearchActivity activity = launch(launcherIntent()).get();
        SearchFragment fragment = fragmentOf(activity);
        RecyclerView list = activity.findViewById(R.id.recycler_view_list_of_search_engines);
        // 17 engine rows with the custom engine off; row 0 is Web and row 2 is News.
        assertEquals(17, list.getAdapter().getItemCount());
        assertEquals("Web", ((TextView) list.getChildAt(0).findViewById(R.id.search_name)).getText().toString());
        assertEquals("News", ((TextView) list.getChildAt(2).findViewById(R.id.search_name)).getText().toString());
        assertEquals("Search Web", fragment.searchField.getHint().toString());

        // The menu key opens the overflow popup and closes it again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // A full down and up pair through dispatchKeyEvent opens the overflow popup.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(fragment.overflowPopup.isShowing());
        // A second menu key up, sent straight to onKeyUp, closes the popup.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertFalse(fragment.overflowPopup.isShowing());

        // Back first leaves the engine list's edit mode, then closes the screen.
        fragment.engineAdapter.setEditMode(true);
        activity.onBackPressed();
        // The first Back only leaves edit mode, so the screen stays open.
        assertFalse(activity.isFinishing());
        assertFalse(fragment.engineAdapter.editMode);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back before the screen's fragment is shown still closes it.
        QuickSearchActivity early = Robolectric.buildActivity(QuickSearchActivity.class, launcherIntent()).create().get();
        // The activity was only created, so its fragment was never shown.
        early.onBackPressed();
        assertTrue(early.isFinishing());

        // An assist intent with no category still brings up the search field and does not finish.
        QuickSearchActivity assist = launch(new Intent(Intent.ACTION_ASSIST)).get();
        assertNotNull(fragmentOf(assist).searchField);
        assertFalse(assist.isFinishing());

        QuickSearchActivity selection = launch(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "garden")).get();
        // The selected text from ACTION_PROCESS_TEXT fills the search field.
        assertEquals("garden", fragmentOf(selection).searchField.getText().toString());
    }

    private void addHistory(String query, long date) {
        ContentValues row = new ContentValues();
        row.put("search_query", query);
        // Engine id 0 for every row; the date decides the order, with a larger value meaning
        // newer.
        row.put("search_engine_id", 0);
        row.put("date_unix_millis", date);
        app.getContentResolver().insert(SearchHistoryContentProvider.CONTENT_URI, row);
    }

    /** Polls: idles the main looper and waits while background tasks run. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms real sleep, about 10 s. idle() runs only what is already due
        // and does not move the clock, so delayed tasks wait for idleFor.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** History rows (newest three, clock icon) then web suggestions; no server, no-connection toast. */
    @Test
    public void typedTextShowsHistoryThenWebSuggestions() throws Exception {
        StandInServer server = StandInServer.start(0, "[]");
        try {
            prefs.edit().putBoolean("enableCustomSearchEngine", true).putString("customSearchEngineName", "Stand-in")
                    .putString("customSearchEngineWebResultsURL", "http://127.0.0.1:" + server.getPort() + "/results?q=")
                    .putString("customSearchEngineSuggestionsURL", "http://127.0.0.1:" + server.getPort() + "/suggest?q=")
                    .putInt("customSearchEngineVirtualID", 1).putInt("lastChosenSearchEngine", -1).commit();
            // Adds the custom engine and reloads the order without a full initialize.
            SearchEngineManager.addCustomEngine(app);
            SearchEngineManager.loadEngineOrder();
            // Dates 1000 to 5000 ms, so "dog" is the newest row and "best pizza" the oldest.
            addHistory("best pizza", 1000);
            addHistory("berlin zoo", 2000);
            addHistory("beach bar", 3000);
            addHistory("tube map", 4000);
            addHistory("dog", 5000);

            QuickSearchActivity activity = launch(launcherIntent()).get();
            final SearchFragment fragment = fragmentOf(activity);
            // The hint uses the custom engine's configured name.
            assertEquals("Search Stand-in", fragment.searchField.getHint().toString());
            fragment.searchField.setText("be");
            // One second of clock lets the suggestion poll run.
            idleFor(1000);
            waitFor(() -> fragment.searchField.getAdapter().getCount() == 5);
            // History matches substrings, newest first, capped at three. "tube" contains "be", so
            // "tube map", "beach bar" and "berlin zoo" show. "best pizza" is the oldest match and
            // falls off, and "dog" does not match. The web rows follow.
            String[] expected = {"tube map", "beach bar", "berlin zoo", "beach", "berlin"};
            for (int i = 0; i < expected.length; i++) {
                // getView with a null convertView builds a fresh row.
                View row = fragment.searchField.getAdapter().getView(i, null, null);
                assertEquals(expected[i], ((TextView) row.findViewById(R.id.suggestion_textview)).getText().toString());
                // getCreatedFromResId gives the drawable resource the icon was inflated from.
                int icon = shadowOf(((ImageView) row.findViewById(R.id.suggestion_icon)).getDrawable()).getCreatedFromResId();
                // The first three rows carry the history clock icon, the rest the web icon.
                assertEquals(i < 3 ? R.drawable.suggestion_icon_history_clock_24dp : R.drawable.suggestion_icon_web_search_24dp, icon);
            }
            assertTrue(fragment.searchField.isPopupShowing());

            // With the server gone the next query shows the no-connection toast.
            server.stop();
            // A new query sent after the server stopped.
            fragment.searchField.setText("ca");
            idleFor(1000);
            // The toast only appears once the failed fetch reports back, hence the wait.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops the server even if an assert above failed.
            server.stop();
        }
    }

    private static String nextViewedUrl(Activity activity) {
        // Takes the next started activity from the queue, fails if there is none, and returns the
        // URL of the VIEW intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    private int historyRows(String query, int engineId) {
        // Counts rows matching both the query and the engine id; the cursor is closed by
        // try-with-resources.
        try (Cursor c = app.getContentResolver().query(SearchHistoryContentProvider.CONTENT_URI, null,
                "search_query = ? AND search_engine_id = ?", new String[]{query, String.valueOf(engineId)}, null)) {
            return c.getCount();
        }
    }

    /** Search button, keyboard search action and Enter open the results and record the search. */
    @Test
    public void searchOpensBrowserAndRecordsHistory() throws Exception {
        ActivityController<QuickSearchActivity> controller = launch(launcherIntent());
        QuickSearchActivity activity = controller.get();
        SearchFragment fragment = fragmentOf(activity);
        idleFor(600); // the rate check has read the launch count; the suggestion poll (1 s) has not run
        // A blank query still opens the browser, as nextViewedUrl confirms.
        fragment.searchField.setText("   ");
        activity.findViewById(R.id.search_button).performClick();
        nextViewedUrl(activity);
        fragment.searchField.setText("red car");
        activity.findViewById(R.id.search_button).performClick();
        // Engine 0's results URL, with the space encoded as %20.
        assertEquals("https://duckduckgo.com/?kl=us-en&q=red%20car", nextViewedUrl(activity));
        waitFor(() -> historyRows("red car", 0) == 1);
        // A blank search opens the browser but leaves no history row.
        assertEquals(0, historyRows("", 0)); // a blank search records nothing
        // Two launches so far, the blank one included.
        assertEquals(2, prefs.getInt("numberOfSearchLaunches", 0));

        fragment.searchField.setText("cat");
        // The keyboard's search action searches like the button does.
        fragment.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://duckduckgo.com/?kl=us-en&q=cat", nextViewedUrl(activity));

        // Enter acts once per press (on its up event).
        fragment.searchField.setText("dog");
        // The down event starts nothing. The up event searches once, and the null check below
        // shows no second launch.
        fragment.searchField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        fragment.searchField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://duckduckgo.com/?kl=us-en&q=dog", nextViewedUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Four launches: blank, "red car", "cat", "dog".
        assertEquals(4, prefs.getInt("numberOfSearchLaunches", 0));

        // With auto-clear on, leaving for the browser empties the field.
        prefs.edit().putBoolean("autoClearText", true).commit();
        // Pausing and stopping stands for leaving for the browser, and with autoClearText set that
        // empties the field.
        controller.pause().stop();
        assertEquals("", fragment.searchField.getText().toString());
    }

    /** Weather's unknown-location dialog, and the error dialog when no browser resolves. */
    @Test
    public void weatherLocationAndMissingBrowserDialogs() {
        QuickSearchActivity activity = launch(launcherIntent()).get();
        SearchFragment fragment = fragmentOf(activity);
        // Selects by the position of engine id 7 in the current order rather than by a fixed
        // index.
        fragment.engineAdapter.setSelectedPosition(SearchEngineManager.engineOrder.indexOf(7));
        assertEquals("Weather for a city or postcode", fragment.searchField.getHint().toString());
        fragment.searchField.setText("atlantis");
        fragment.searchEngines.locationNotFound = true; // what the weather suggestions leave when they found no place
        View search = activity.findViewById(R.id.search_button);

        // With locationNotFound set, the search button asks first with a dialog instead of
        // launching.
        search.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unknown location", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The negative button cancels, so nothing is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dismissal and any follow-up posted by the click run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        search.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://en.wttr.in/atlantis", nextViewedUrl(activity));

        fragment.searchEngines.locationNotFound = false;
        // Clears the dialog record, so a null below proves no dialog was shown.
        ShadowDialog.reset();
        search.performClick();
        // With the flag off, the search goes straight to the browser.
        assertEquals("https://en.wttr.in/atlantis", nextViewedUrl(activity));
        assertNull(ShadowDialog.getLatestDialog());

        // From here unresolved intents throw, so the browser launch fails and an error dialog is
        // shown.
        shadowOf(app).checkActivities(true);
        search.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error launching web browser", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The message begins with this string resource; more text may follow it.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith(app.getString(R.string.web_browser_not_working_properly)));
    }

    /** A row tap and the logo tap choose the engine; the choice comes back at the next launch. */
    @Test
    public void choosingAnEngineIsRememberedAtNextLaunch() {
        ActivityController<QuickSearchActivity> controller = launch(launcherIntent());
        QuickSearchActivity activity = controller.get();
        SearchFragment fragment = fragmentOf(activity);
        RecyclerView list = activity.findViewById(R.id.recycler_view_list_of_search_engines);

        // Row 2 is News, engine id 2.
        list.getChildAt(2).performClick();
        assertEquals(2, fragment.searchEngines.currentEngine.engineId);
        assertEquals("Search News", fragment.searchField.getHint().toString());
        // Only the selected row's checkbox is ticked.
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox_search_engine)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox_search_engine)).isChecked());

        // The logo advances one engine, from 2 to 3.
        activity.findViewById(R.id.search_engine_logo).performClick();
        assertEquals(3, fragment.searchEngines.currentEngine.engineId);
        assertEquals("Search Images", fragment.searchField.getHint().toString());

        // Once the activity is paused, stopped and destroyed, the choice is in
        // lastChosenSearchEngine.
        controller.pause().stop().destroy();
        assertEquals(3, prefs.getInt("lastChosenSearchEngine", 0));
        // Re-reads the preferences so that the next launch starts from the saved engine.
        SearchEngineManager.initialize(app);
        SearchFragment again = fragmentOf(launch(launcherIntent()).get());
        // The saved id 3 is restored at position 3 in this order.
        assertEquals(3, again.engineAdapter.selectedPosition);
        assertEquals("Search Images", again.searchField.getHint().toString());
    }

    /** The logo wraps from the last engine to the first; an unknown saved id falls back to engine 0. */
    @Test
    public void logoWrapsAndUnknownSavedEngineFallsBackToDefault() {
        // Engine 16 is the last of the 17 rows.
        prefs.edit().putInt("lastChosenSearchEngine", 16).commit();
        QuickSearchActivity activity = launch(launcherIntent()).get();
        SearchFragment fragment = fragmentOf(activity);
        assertEquals(16, fragment.searchEngines.currentEngine.engineId);
        // The logo wraps from the last engine to position 0.
        activity.findViewById(R.id.search_engine_logo).performClick();
        idleFor(200);
        assertEquals(0, fragment.engineAdapter.selectedPosition);
        assertEquals("Search Web", fragment.searchField.getHint().toString());

        // Custom engine first, so engine 0 sits at position 1.
        prefs.edit().putBoolean("enableCustomSearchEngine", true).putInt("lastChosenSearchEngine", 42).commit();
        // Reloads the order so the custom engine comes first. Id 42 is not in the order, so the
        // launch falls back to engine 0, now at position 1.
        SearchEngineManager.loadEngineOrder();
        SearchFragment fallback = fragmentOf(launch(launcherIntent()).get());
        assertEquals(1, fallback.engineAdapter.selectedPosition);
        assertEquals(0, fallback.searchEngines.currentEngine.engineId);
    }

    /** The voice button starts the recognizer, its result fills the field; no recognizer, a toast. */
    @Test
    public void voiceSearchFillsTheField() {
        // With checking on and no recognizer registered, the voice button can only show the
        // missing-app toast.
        shadowOf(app).checkActivities(true);
        QuickSearchActivity activity = launch(launcherIntent()).get();
        SearchFragment fragment = fragmentOf(activity);
        View voice = activity.findViewById(R.id.voice_button);
        voice.performClick();
        assertEquals(app.getString(R.string.google_voice_search_app_missing), ShadowToast.getTextOfLatestToast());

        Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.recognizer";
        recognizer.activityInfo.name = "speech.recognizer.Listen";
        // Registers an activity for the recognize intent, so it now resolves and the button starts
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(recognize, recognizer);
        voice.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        // Low 16 bits only: the code the screen asked for sits there, and bits above can be added
        // when a support fragment starts it.
        assertEquals(6, started.requestCode & 0xffff);
        // The prompt names the current engine, Web.
        assertEquals("Speak to search Web", started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        // Clears the queue so that the later null check only sees what the result itself starts.
        shadowOf(activity).clearNextStartedActivities();
        // With two phrases heard, the first one fills the field.
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("weather tomorrow", "whether tomorrow"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("weather tomorrow", fragment.searchField.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity()); // the result does not search by itself

        // A cancelled recognizer leaves the field as it was.
        voice.performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data changes nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("weather tomorrow", fragment.searchField.getText().toString());

        // The widget's voice button starts the recognizer at once, and only for that launch.
        QuickSearchActivity fromWidget = launch(launcherIntent().putExtra("voiceSearchButtonPressed", true)).get();
        // The voice extra starts the recognizer right away at launch.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(fromWidget).getNextStartedActivityForResult().intent.getAction());
        // The extra is gone from the activity's intent after use.
        assertFalse(fromWidget.getIntent().hasExtra("voiceSearchButtonPressed"));
    }

    /** Opens the screen with the given counts and lets the rate check (after 500 ms) run. */
    private SearchFragment launchAfterSearches(int searches, int promptClicks) {
        // Both counts are committed before the launch, which reads them.
        prefs.edit().putInt("numberOfSearchLaunches", searches).putInt("numberOfTimesSnackbarClicked", promptClicks).commit();
        SearchFragment fragment = fragmentOf(launch(launcherIntent()).get());
        // The rate check runs 500 ms after start, so this clock time lets it decide.
        idleFor(500);
        return fragment;
    }

    /** The rate prompt on the 4th search launch; a tap on it opens the store page. */
    @Test
    public void ratePromptOpensStorePage() {
        SearchFragment fragment = launchAfterSearches(4, 0);
        assertTrue(fragment.rateSnackbar.isShownOrQueued());
        assertTrue(fragment.rateSnackbar.getView().isShown());
        // A tap on the prompt body opens the store page and counts one click.
        fragment.rateSnackbar.getView().performClick();
        assertEquals("market://details?id=net.garvovel.QuickSearchPro", nextViewedUrl(fragment.getActivity()));
        assertEquals(1, prefs.getInt("numberOfTimesSnackbarClicked", 0));
        idleFor(500);
        // After the tap the prompt is gone within 500 ms of clock.
        assertFalse(fragment.rateSnackbar.isShownOrQueued());
    }

    /** Only every 4th launch and never after a tap; close defers it, from 20 on "never" stops it. */
    @Test
    public void ratePromptScheduleAndActions() {
        // 5 is not a multiple of 4, so no prompt.
        assertNull(launchAfterSearches(5, 0).rateSnackbar);
        // 8 is a multiple of 4, but one earlier click silences the prompt.
        assertNull(launchAfterSearches(8, 1).rateSnackbar);

        SearchFragment closing = launchAfterSearches(8, 0);
        TextView action = closing.rateSnackbar.getView().findViewById(R.id.snackbar_action);
        // Below 20 the action button is one of the close_popup labels.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.close_popup)).contains(action.getText().toString()));
        action.performClick();
        // Closing moves the count from 8 to 9, off the multiple of 4, and records no click.
        assertEquals(9, prefs.getInt("numberOfSearchLaunches", 0));
        assertEquals(0, prefs.getInt("numberOfTimesSnackbarClicked", 0));

        SearchFragment never = launchAfterSearches(20, 0);
        action = never.rateSnackbar.getView().findViewById(R.id.snackbar_action);
        // At 20 the action button is a never_show_rate_app_popup label.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.never_show_rate_app_popup)).contains(action.getText().toString()));
        action.performClick();
        // "Never" records a click, which keeps the prompt away from later launches.
        assertEquals(1, prefs.getInt("numberOfTimesSnackbarClicked", 0));
    }
}
