/*
 * Exercises the two home-screen widgets under Robolectric by feeding hand-built intents to their
 * broadcast receivers and reading the applied views through ShadowAppWidgetManager. The search
 * widget's chosen engine lives in WidgetStateStore's static map. The chooser activity writes that
 * map, a delayed save persists it to a private file, and loadState reads it back. The strip widget
 * keeps per-widget state in a private static SparseArray. setUp resets both stores so one test's
 * widgets cannot leak into the next, and the @After method waits for background work.
 */
package net.garvovel.QuickSearchPro.widget;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import net.garvovel.QuickSearchPro.BackgroundWork;
import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.ui.ListSearchEngineAdapter;
import net.garvovel.QuickSearchPro.ui.QuickSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: the search widget with its engine chooser, and the strip widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @After
    public void finishBackgroundWork() throws Exception {
        BackgroundWork.finish();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The shadow lets tests create widgets and read the views last applied to each id.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Statics that outlive one test in this JVM; the app's start loads the (fresh) saved state
        WidgetStateStore.saveScheduled = false;
        WidgetStateStore.widgetStates = null;
        WidgetStateStore.loadState(app);
        // stateByWidgetId is private, so reflection reaches it; the strip test's widths depend on
        // what each id showed before.
        Field strips = WidgetStripBroadcastReceiver.class.getDeclaredField("stateByWidgetId");
        strips.setAccessible(true);
        ((SparseArray<?>) strips.get(null)).clear();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String title(int widgetId) {
        // Reads the text the provider last applied, so it reflects only updates already delivered.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_text_view)).getText().toString();
    }

    /** The update the home screen sends to the widget provider (delivered to it alone). */
    private void update(int... widgetIds) {
        new WidgetBroadcastReceiver().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
    }

    /** Taps a view of the widget and returns the intent it started. */
    private Intent tap(int widgetId, int viewId) {
        // The click fires the widget's pending intent; the shadow application records the activity
        // it would start, and getNextStartedActivity takes that record.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateShowsChosenEngineAndTapsOpenTheSearchScreen() {
        int first = widgets.createWidget(WidgetBroadcastReceiver.class, R.layout.widget_layout);
        int second = widgets.createWidget(WidgetBroadcastReceiver.class, R.layout.widget_layout);
        // A new widget with nothing stored shows the plain title even before any update.
        assertEquals("Search", title(first));
        // 9 is an engine id stored for the first widget only. The update redraws both widgets, and
        // the second keeps the default because nothing is stored for it.
        WidgetStateStore.setWidgetValue(first, 9);
        update(first, second);
        assertEquals("Search World Street Maps", title(first));
        assertEquals("Search", title(second));

        // Each widget's taps carry its own id
        assertTapOpens(first, R.id.widget_text_view, QuickSearchActivity.class, false);
        assertTapOpens(second, R.id.widget_text_view, QuickSearchActivity.class, false);
        assertTapOpens(first, R.id.widget_voice_search_button, QuickSearchActivity.class, true);
        assertTapOpens(second, R.id.widget_silver_header, WidgetDialogActivity.class, false);
    }

    private void assertTapOpens(int widgetId, int viewId, Class<?> screen, boolean voice) {
        Intent started = tap(widgetId, viewId);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // With -1 as the default, a missing id extra fails rather than matching.
        assertEquals(widgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(voice, started.getBooleanExtra("voiceSearchButtonPressed", false));
    }

    /** The engine list, the custom view of the chooser dialog. */
    private static ListView engineList(Dialog dialog) {
        // R.id.custom is the AlertDialog frame holding the custom view, and the engine list is its
        // first child.
        return (ListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
    }

    private ActivityController<WidgetDialogActivity> openChooser(int widgetId) {
        Intent chooser = tap(widgetId, R.id.widget_silver_header);     // as the widget's logo opens it
        // setup() runs create, start and resume, which puts the chooser dialog on screen.
        return Robolectric.buildActivity(WidgetDialogActivity.class, chooser).setup();
    }

    @Test
    public void chooserStoresEngineForTheWidgetAndItSurvivesARestart() {
        int id = widgets.createWidget(WidgetBroadcastReceiver.class, R.layout.widget_layout);
        ActivityController<WidgetDialogActivity> controller = openChooser(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = engineList(dialog);
        // A widget with no choice yet highlights row 0.
        assertEquals(0, ((ListSearchEngineAdapter) list.getAdapter()).selectedPosition);
        // Engine id 3 is turned into its row position, because getWidgetIndex and selectedPosition
        // count rows, not ids.
        int images = SearchEngineManager.engineOrder.indexOf(3);
        // ListView children cover only the visible rows, so the child index is the position minus
        // the first visible position. The click alone updates the title and the store, before any
        // idling.
        list.performItemClick(list.getChildAt(images - list.getFirstVisiblePosition()), images, images);
        assertEquals("Search Images", title(id));
        assertEquals(images, WidgetStateStore.getWidgetIndex(id));
        // The dialog closes within 250 ms of virtual time, and the activity is finishing within
        // the next 300 ms.
        idle(250);
        assertFalse(dialog.isShowing());
        idle(300);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        idle(3000);     // the state file is written 3 s after the chooser leaves

        // A new process: the app's start loads the saved file, the next update shows the engine
        WidgetStateStore.widgetStates = null;
        WidgetStateStore.loadState(app);
        assertEquals(images, WidgetStateStore.getWidgetIndex(id));
        update(id);
        assertEquals("Search Images", title(id));

        // OK keeps the highlighted row, which starts at the widget's engine
        openChooser(id);
        dialog = ShadowDialog.getLatestDialog();
        // The reopened chooser starts on the saved row, not on 0.
        assertEquals(images, ((ListSearchEngineAdapter) engineList(dialog).getAdapter()).selectedPosition);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Search Images", title(id));
        assertEquals(images, WidgetStateStore.getWidgetIndex(id));
    }

    @Test
    public void stateStoreRules() throws Exception {
        // Fallbacks: an unknown or unset engine takes engine 0's place, or the first one if engine 0 is hidden
        prefs.edit().putBoolean("enableCustomSearchEngine", true).commit();
        // Called again after each preference change, so the engine list reflects it.
        SearchEngineManager.initialize(app);
        WidgetStateStore.setWidgetValue(5, 99);
        // 99 names no engine and widget 6 has no value, yet both report row 1, so with the custom
        // engine enabled engine 0 sits at row 1.
        assertEquals(1, WidgetStateStore.getWidgetIndex(5));
        assertEquals(1, WidgetStateStore.getWidgetIndex(6));
        prefs.edit().putString("hiddenSearchEngineIDs", "0,").commit();
        SearchEngineManager.initialize(app);
        // Once engine 0 is listed in hiddenSearchEngineIDs, the fallback drops to row 0.
        assertEquals(0, WidgetStateStore.getWidgetIndex(5));

        // A damaged state file is dropped at the start
        try (FileOutputStream out = app.openFileOutput("widget_state_serialized.binary", 0)) {
            // Mode 0 is MODE_PRIVATE; these bytes are no serialized map, so loading them fails.
            out.write("not a map".getBytes("UTF-8"));
        }
        WidgetStateStore.widgetStates = null;
        WidgetStateStore.loadState(app);
        assertTrue(WidgetStateStore.widgetStates.isEmpty());
        // The damaged file is deleted as well as ignored, so the next start does not read it
        // again.
        assertFalse(app.getFileStreamPath("widget_state_serialized.binary").exists());

        // A removed widget's engine is forgotten
        WidgetStateStore.setWidgetValue(5, 3);
        // The deletion broadcast carries a single EXTRA_APPWIDGET_ID, not the id array the update
        // uses.
        new WidgetBroadcastReceiver().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        assertFalse(WidgetStateStore.widgetStates.containsKey(5));

        // Titles: the search word's place depends on the language
        assertEquals(app.getString(R.string.hint_for_weather_search), WidgetStateStore.getWidgetTitle(app, 7));
        assertEquals("Search News", WidgetStateStore.getWidgetTitle(app, 2));
        SearchEngineManager.language = "de";
        assertEquals("News Search", WidgetStateStore.getWidgetTitle(app, 2));
        assertEquals("World Street Search Maps", WidgetStateStore.getWidgetTitle(app, 9));
        assertEquals("Social Posts Search", WidgetStateStore.getWidgetTitle(app, 16));
        SearchEngineManager.language = "ja";
        assertEquals("World Search Street Maps", WidgetStateStore.getWidgetTitle(app, 9));
        SearchEngineManager.language = "es";
        prefs.edit().putString("customSearchEngineName", "Mapas Estados Unidos").commit();
        SearchEngineManager.addCustomEngine(app);
        // -1 is the custom engine just added; its configured name appears shortened in the title.
        assertEquals("Search Mapas EE.UU.", WidgetStateStore.getWidgetTitle(app, -1));
    }

    @Test
    public void stripShowsItsSizeOnUpdateAndResize() {
        int id = widgets.createWidget(WidgetStripBroadcastReceiver.class, R.layout.widget_search_strip);
        // 49 × 5.84 = 286.16, shown to one decimal as 286.2 before any size options arrive.
        assertEquals("USA, 286.2 x 49.0 px", stripText(id));    // 49 dp high, 5.84 times as wide
        resize(id, 300, 400);
        assertEquals("USA, 284.0 x 49.0 px", stripText(id));    // the min width less 16 dp
        int other = widgets.createWidget(WidgetStripBroadcastReceiver.class, R.layout.widget_search_strip);
        resize(other, 180, 400);
        new WidgetStripBroadcastReceiver().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{other, id}));
        assertEquals("USA, 164.0 x 49.0 px", stripText(other)); // one update of both: each keeps its own size
        assertEquals("USA, 284.0 x 49.0 px", stripText(id));
        RuntimeEnvironment.setQualifiers("+land");
        // The expected 397.6 equals the 284.0 this widget last showed × 1.4. The identical call
        // after it expects 400 − 16 = 384.0, so earlier per-widget state shapes the result, which
        // is why setUp clears it.
        resize(id, 300, 400);
        assertEquals("USA, 397.6 x 49.0 px", stripText(id));    // turned: 1.4 times as wide
        resize(id, 300, 400);
        assertEquals("USA, 384.0 x 49.0 px", stripText(id));    // the max width less 16 dp
    }

    private String stripText(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.text)).getText().toString();
    }

    private void resize(int id, int minWidthDp, int maxWidthDp) {
        // Widths are given in dp. The height options of 50 to 100 leave the shown height at 49.0
        // in every assertion above.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 50);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        new WidgetStripBroadcastReceiver().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }
}
