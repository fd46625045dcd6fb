/*
 * Robolectric tests of the mini overlay UI, QuickSearchMiniActivity and its landscape subclasses,
 * reached through QuickSearchActivity's redirect as the launcher reaches it. Static fields on both
 * activities and on SearchHistoryDatabase outlive a test in this JVM. setUp therefore puts them
 * back by reflection before turning enableMiniUI on, and the @After method calls
 * BackgroundWork.finish. launchController builds the launcher, takes the intent it started and
 * drives a QuickSearchMiniActivity controller from it. The tests use it for widget voice starts,
 * browser launches and launch counts, the engine popup and its persistence, suggestions, the
 * overflow menu, the rate prompt schedule and accelerometer-driven turns to landscape activities
 * and back.
 */
package net.garvovel.QuickSearchPro.ui;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import net.garvovel.QuickSearchPro.BackgroundWork;
import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.database.SearchHistoryDao;
import net.garvovel.QuickSearchPro.database.SearchHistoryDatabase;
import net.garvovel.QuickSearchPro.prefs.LocaleChooserActivity;
import net.garvovel.QuickSearchPro.prefs.PreferencesActivity;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.widget.WidgetStateStore;
import standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The mini overlay UI, reached the way the launcher reaches it. */
@RunWith(RobolectricTestRunner.class)
public class MiniUiTest {

    private Application app;
    private SharedPreferences prefs;

    @After
    public void finishBackgroundWork() throws Exception {
        BackgroundWork.finish();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Statics that outlive one test in this JVM
        setStatic(QuickSearchActivity.class, "freshlyStarted", true);
        // Drops the database instance cached by an earlier test, so the next access opens a new
        // one.
        setStatic(SearchHistoryDatabase.class, "instance", null);
        // These three flags start false in every test.
        for (String flag : new String[]{"rotatedToLandscape", "retainingInstance", "rotationJustHandled"}) {
            setStatic(QuickSearchMiniActivity.class, flag, false);
        }
        // These three flags start true in every test.
        for (String flag : new String[]{"rotationAllowed", "rotationEnabled", "firstLaunchPending"}) {
            setStatic(QuickSearchMiniActivity.class, flag, true);
        }
        QuickSearchMiniActivity.restoreKeyboardOnResume = false;
        // commit() writes at once, so the launcher built next already sees the mini UI turned on.
        prefs.edit().putBoolean("enableMiniUI", true).commit();
    }

    /** Makes the custom engine, whose suggestions come from the given loopback URL, the chosen one. */
    private void useCustomEngine(String suggestionsUrl) {
        // lastChosenSearchEngine -1 selects the custom engine. initialize() comes after commit()
        // so the manager reads the new URL.
        prefs.edit().putBoolean("enableCustomSearchEngine", true).putInt("customSearchEngineVirtualID", 1)
                .putString("customSearchEngineSuggestionsURL", suggestionsUrl)
                .putInt("lastChosenSearchEngine", -1).commit();
        SearchEngineManager.initialize(app);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField plus setAccessible reaches private statics, and a null target in set()
        // writes the static value.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the app as the launcher does and follows its redirect to the mini UI. */
    private ActivityController<QuickSearchMiniActivity> launchController() {
        QuickSearchActivity launcher = Robolectric.buildActivity(QuickSearchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Takes the intent the launcher started. With enableMiniUI on, it is the redirect to
        // QuickSearchMiniActivity.
        Intent mini = shadowOf(launcher).getNextStartedActivity();
        ActivityController<QuickSearchMiniActivity> controller = Robolectric.buildActivity(QuickSearchMiniActivity.class, mini).setup();
        // Runs the work the mini UI posts during its first 100 ms of clock.
        idle(100);
        return controller;
    }

    private QuickSearchMiniActivity launch() {
        return launchController().get();
    }

    @Test
    public void launcherRedirectsToMiniUiOnlyWhenEnabled() throws Exception {
        // From the widget's voice button: the mini UI takes the widget's engine and asks for speech
        WidgetStateStore.setWidgetValue(7, 9);
        // The intent names widget 7, whose stored value was set to 9 just above, and says the
        // widget's voice button was pressed.
        QuickSearchActivity launcher = Robolectric.buildActivity(QuickSearchActivity.class,
                new Intent(app, QuickSearchActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
                        .putExtra("voiceSearchButtonPressed", true)).setup().get();
        // The launcher finishes once it has handed off to the mini UI.
        assertTrue(launcher.isFinishing());
        Intent miniIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(QuickSearchMiniActivity.class.getName(), miniIntent.getComponent().getClassName());
        // The widget id is passed on so that the mini UI can look up that widget's engine.
        assertEquals(7, miniIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        QuickSearchMiniActivity mini = Robolectric.buildActivity(QuickSearchMiniActivity.class, miniIntent).setup().get();
        // The hint belongs to the engine stored for widget 7, not to the last chosen one.
        assertEquals("Search World Street Maps", mini.searchField.getHint().toString());
        // The voice flag makes the mini UI start the recognizer as soon as it is set up.
        ShadowActivity.IntentForResult speech = shadowOf(mini).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        shadowOf(mini).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("weather tomorrow"))));
        // The first recognized phrase goes into the search field.
        assertEquals("weather tomorrow", mini.searchField.getText().toString());
        shadowOf(mini).getNextStartedActivity();

        // Setting off: the launcher keeps its own screen
        setStatic(QuickSearchActivity.class, "freshlyStarted", true);
        prefs.edit().putBoolean("enableMiniUI", false).commit();
        launcher = Robolectric.buildActivity(QuickSearchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // With the setting off, nothing is started and the launcher stays on its own screen.
        assertFalse(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void searchOpensBrowserAtEngineResultsUrl() {
        QuickSearchMiniActivity mini = launch();
        mini.searchField.setText("good dog");
        mini.findViewById(R.id.search_button).performClick();
        Intent browser = shadowOf(mini).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL is engine 0's results prefix, taken from SearchEngineManager rather than written
        // out, with the space encoded as %20.
        assertEquals(SearchEngineManager.getSearchUrl(0) + "good%20dog", browser.getDataString());
        // The search count starts at 0 in this test, so one browser launch makes it 1.
        assertEquals(1, prefs.getInt("numberOfSearchLaunches", 0));

        // No browser: an error dialog, and the search is not counted
        shadowOf(app).checkActivities(true);
        // With activity checking on, Robolectric throws for the browser intent that nothing
        // resolves. The screen shows a dialog instead and the count stays at 1.
        mini.findViewById(R.id.search_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, prefs.getInt("numberOfSearchLaunches", 0));
        assertFalse(mini.isFinishing());

        shadowOf(app).checkActivities(false);
        prefs.edit().putBoolean("finishAppWhenBrowserLaunched", true).commit();
        mini.findViewById(R.id.search_button).performClick();
        // With finishAppWhenBrowserLaunched set, a successful launch also closes the mini UI.
        assertTrue(mini.isFinishing());
    }

    @Test
    public void enginePopupPicksEngineAndItIsKept() {
        ActivityController<QuickSearchMiniActivity> controller = launchController();
        QuickSearchMiniActivity mini = controller.get();
        mini.findViewById(R.id.searchEngineFaviconSelectorButton).performClick();
        idle(50);
        assertTrue(mini.searchEnginePopup.isShowing());
        ListView list = mini.searchEngineList;
        TextView label = list.getChildAt(0).findViewById(R.id.search_name); // "Web", yet the longest label fits
        // Row 0 is measured against the longest engine label, so every row gets the width of the
        // widest name.
        assertTrue(label.getWidth() >= label.getPaint().measureText("World Street Maps"));
        // The position of engine id 1 in the current order. getChildAt indexes visible children
        // only, hence the first-visible offset on the next line.
        int position = SearchEngineManager.engineOrder.indexOf(1);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // The hint changes at once on the click, while the popup only closes within the next 300
        // ms.
        assertEquals("Search Encyclopedia", mini.searchField.getHint().toString());
        idle(300);
        assertFalse(mini.searchEnginePopup.isShowing());

        // Kept through a configuration change and the next start
        mini = controller.recreate().get();
        // The chosen engine survives the activity being recreated.
        assertEquals("Search Encyclopedia", mini.searchField.getHint().toString());
        // A fresh launch through the launcher restores the same engine.
        mini = launch();
        assertEquals("Search Encyclopedia", mini.searchField.getHint().toString());

        // The kept engine hidden since: the start falls back to engine 0, wherever it stands
        prefs.edit().putBoolean("enableCustomSearchEngine", true).putString("hiddenSearchEngineIDs", "1,").commit();
        // Re-reading the preferences hides engine 1 and puts the custom engine back in the order.
        SearchEngineManager.initialize(app);
        mini = launch();
        // selectedSearchEngine is a list position: with the custom engine first, engine 0 sits at
        // position 1.
        assertEquals(1, mini.selectedSearchEngine);
        assertEquals("Search Web", mini.searchField.getHint().toString());
    }

    @Test
    public void suggestionsFromCustomEngineAfterHistoryRows() throws Exception {
        StandInServer server = StandInServer.start(0, "[]");
        try {
            // Suggestions now come from this test's own server.
            useCustomEngine("http://127.0.0.1:" + server.getPort() + "/suggest?q=");
            SearchHistoryDao.recordSearch(app, "cabin", 0);
            // recordSearch can return before the row exists, so wait for the count to reach 1.
            waitFor(() -> SearchHistoryDao.countEntries(app) == 1);
            QuickSearchMiniActivity mini = launch();
            mini.searchField.setText("ca");
            // Gives the suggestion poll its second of clock; waitFor then waits for the background
            // fetch to land.
            idle(1000);
            waitFor(() -> mini.searchField.getAdapter().getCount() > 0);
            // The history match "cabin" comes before the two rows fetched from the server.
            assertEquals("[cabin, car, cat]", rows(mini));
            assertTrue(mini.searchField.isPopupShowing());
            mini.searchField.setText("");
            // Clearing the field empties the adapter at once, with no idling.
            assertEquals(0, mini.searchField.getAdapter().getCount());

            // Server gone: the history row still shows, with the no-connection toast
            server.stop();
            // With the server stopped, only the history match for "cab" can appear.
            mini.searchField.setText("cab");
            idle(1000);
            waitFor(() -> mini.searchField.getAdapter().getCount() > 0);
            assertEquals("[cabin]", rows(mini));
            assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            // Also stops the server here so that a failed assert does not leave it running.
            server.stop();
        }
    }

    private static String rows(QuickSearchMiniActivity mini) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < mini.searchField.getAdapter().getCount(); i++) {
            rows.add(mini.searchField.getAdapter().getItem(i).toString());
        }
        // List.toString gives the bracketed form the asserts compare, e.g. "[cabin, car, cat]".
        return rows.toString();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms of real sleep, for background threads, plus 10 ms of looper
        // clock, for what they post back; about 10 s before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void overflowMenuOpensItsScreens() {
        QuickSearchMiniActivity mini = launch();
        mini.findViewById(R.id.overflow_button).performClick();
        // The overflow button shows a PopupWindow whose content view is the item list.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Items 0 to 2 open these screens in this order.
        Class<?>[] screens = {LocaleChooserActivity.class, PreferencesActivity.class, RecentSearchHistoryActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (i > 0) {
                // Each item click closed the popup, so from the second round the menu key must
                // reopen it, and it returns true when it does.
                assertTrue(menuKey(mini));      // the menu key opens it too
            }
            assertTrue(popup.isShowing());
            items.performItemClick(items.getChildAt(i), i, i);
            assertFalse(popup.isShowing());
            // Every item starts its screen for a result.
            assertEquals(screens[i].getName(), shadowOf(mini).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
        // A history entry picked there comes back into the field, with its engine
        shadowOf(mini).receiveResult(new Intent(mini, RecentSearchHistoryActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("searchQuery", "dog").putExtra("searchEngineID", 3));
        // The result's searchQuery fills the field and searchEngineID 3 selects that engine, whose
        // hint says Images.
        assertEquals("dog", mini.searchField.getText().toString());
        assertEquals("Search Images", mini.searchField.getHint().toString());

        menuKey(mini);
        // Item 3 opens a dialog fragment instead of a screen.
        items.performItemClick(items.getChildAt(3), 3, 3);
        // Lets the fragment transaction commit before the lookup by tag.
        idle(10);
        assertNotNull(mini.getSupportFragmentManager().findFragmentByTag("dialogSF"));

        // Turned off in the settings: no button, and the menu key is left alone
        prefs.edit().putBoolean("enableOverflowMenu", false).commit();
        // A fresh launch reads the setting turned off just before it.
        mini = launch();
        assertEquals(View.GONE, mini.findViewById(R.id.overflow_button).getVisibility());
        // With the menu off, the key is not consumed and onKeyUp returns false.
        assertFalse(menuKey(mini));
    }

    private static boolean menuKey(Activity activity) {
        // Calls onKeyUp directly with a menu up event. The return value tells whether the activity
        // consumed it.
        return activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void ratePromptOnEveryFourthSearchOpensStorePage() {
        // With a count of 3, this launch shows no prompt. The search below raises the count to 4,
        // and the next launch shows it.
        prefs.edit().putInt("numberOfSearchLaunches", 3).commit();
        QuickSearchMiniActivity mini = launch();
        assertNull(mini.rateAppSnackbar);
        mini.searchField.setText("dog");
        mini.findViewById(R.id.search_button).performClick();
        // Takes the browser intent so that the store-page check below reads the right one.
        shadowOf(mini).getNextStartedActivity();

        mini = launch();
        assertTrue(mini.rateAppSnackbar.isShownOrQueued());
        mini.rateAppSnackbar.getView().performClick();
        // A tap on the prompt opens the app's store page.
        assertEquals("market://details?id=net.garvovel.QuickSearchPro", shadowOf(mini).getNextStartedActivity().getDataString());

        prefs.edit().putInt("numberOfSearchLaunches", 8).commit();
        // 8 is a multiple of 4, yet after the tap above the prompt stays away.
        assertNull(launch().rateAppSnackbar);
    }

    @Test
    public void ratePromptButtonPostponesItThenSilencesIt() {
        prefs.edit().putInt("numberOfSearchLaunches", 4).commit();
        // At 4 the action button only postpones: the count moves to 5, off the multiple of 4, and
        // no click is recorded.
        launch().rateAppSnackbar.getView().findViewById(R.id.snackbar_action).performClick();
        assertEquals(5, prefs.getInt("numberOfSearchLaunches", 0));
        assertEquals(0, prefs.getInt("numberOfTimesSnackbarClicked", 0));

        prefs.edit().putInt("numberOfSearchLaunches", 20).commit();
        // From 20 on, the same button records a click.
        launch().rateAppSnackbar.getView().findViewById(R.id.snackbar_action).performClick();
        assertEquals(1, prefs.getInt("numberOfTimesSnackbarClicked", 0));
        prefs.edit().putInt("numberOfSearchLaunches", 24).commit();
        // 24 is a multiple of 4, but the recorded click silences the prompt.
        assertNull(launch().rateAppSnackbar);
    }

    @Test
    public void turningTheDeviceOpensLandscapeActivityAndBack() {
        // Auto-rotate is turned on in system settings.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        useCustomEngine("http://127.0.0.1:1/?q=");      // typed text asks no outside server
        ActivityController<QuickSearchMiniActivity> portrait = launchController();
        QuickSearchMiniActivity mini = portrait.get();
        // Robolectric's SensorManager has no accelerometer until one is added, and tilt() looks it
        // up with getDefaultSensor.
        addAccelerometer(mini);
        // This text must travel to the landscape activity and back.
        mini.searchField.setText("paris");
        idle(1300);     // rotation handling starts 1.2 s after the start
        tilt(mini, 9.8f, 0f);   // left side down
        idle(500);
        ShadowActivity.IntentForResult turn = shadowOf(mini).getNextStartedActivityForResult();
        // The turn starts the normal landscape activity for a result.
        assertEquals(QuickSearchMiniNormalLandscape.class.getName(), turn.intent.getComponent().getClassName());
        // Meanwhile the portrait activity locks itself to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mini.getRequestedOrientation());
        // Pausing and stopping matches the portrait activity being covered by the landscape one.
        portrait.pause().stop();

        // The landscape activity is built with landscape resource qualifiers.
        RuntimeEnvironment.setQualifiers("+land");
        QuickSearchMiniActivity land = Robolectric.buildActivity(QuickSearchMiniNormalLandscape.class, turn.intent).setup().get();
        addAccelerometer(land);
        // The typed text arrives through the intent.
        assertEquals("paris", land.searchField.getText().toString());
        land.searchField.setText("paris map");
        idle(1300);
        tilt(land, 0f, 9.8f);   // upright again
        // Holding the device upright again finishes the landscape activity at once, without
        // idling.
        assertTrue(land.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        // The landscape result is delivered by hand, then the portrait activity is resumed.
        shadowOf(mini).receiveResult(turn.intent, shadowOf(land).getResultCode(), shadowOf(land).getResultIntent());
        portrait.start().resume();
        // Text edited in landscape comes back into the portrait field.
        assertEquals("paris map", mini.searchField.getText().toString());

        // Turned the other way, then closed in landscape: the whole search screen closes
        idle(1300);
        // A run of right-side-down readings, one of them with a small upright part, aimed at the
        // reversed landscape activity.
        tilt(mini, -9.8f, 0f);
        tilt(mini, -9.8f, 0.5f);
        tilt(mini, -9.8f, 0f);
        idle(100);
        turn = shadowOf(mini).getNextStartedActivityForResult();
        assertEquals(QuickSearchMiniReversedLandscape.class.getName(), turn.intent.getComponent().getClassName());
        RuntimeEnvironment.setQualifiers("+land");
        land = Robolectric.buildActivity(QuickSearchMiniReversedLandscape.class, turn.intent).setup().get();
        // Back in landscape ends with a result that also finishes the portrait screen.
        land.onBackPressed();
        shadowOf(mini).receiveResult(turn.intent, shadowOf(land).getResultCode(), shadowOf(land).getResultIntent());
        assertTrue(mini.isFinishing());
    }

    private static void addAccelerometer(Activity activity) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added to the shadow of the activity's own SENSOR_SERVICE, the manager
        // tilt() sends through.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** An accelerometer reading: x > 0 left side down, x < 0 right side down, y > 0 upright. */
    private static void tilt(Activity activity, float x, float y) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends one reading with the given x and y, z 0 and timestamp 1 to every listener
        // registered on that manager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0f}).setTimestamp(1).build());
    }
}
