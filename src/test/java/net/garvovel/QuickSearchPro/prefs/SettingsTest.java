/*
 * Drives the search screen and the settings screens through Robolectric the way a user would, then
 * checks shared preferences, engine lists, started intents, toasts and logs. The static helpers
 * launch the search screen, open and close settings in the pause, restart, result and resume order
 * a device uses, find preference rows and dialog fragments by tag, and tap list rows;
 * CustomEngineTest imports them too. Most UI steps are followed by idle or idleFor, because
 * dialogs, fades and list updates are posted to the main looper. Each test sets the update URL
 * beforehand, and afterwards waits for background tasks and restores the locale.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.*;
import android.support.v7.widget.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;

import java.time.Duration;
import java.util.*;

import net.garvovel.QuickSearchPro.BackgroundWork;
import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearchPro.database.SearchHistoryDao;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.ui.QuickSearchActivity;
import net.garvovel.QuickSearchPro.ui.QuickSearchMiniActivity;
import net.garvovel.QuickSearchPro.ui.UpdateChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the screens they open, reached the way the search screen reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Captured when each test instance is created, before any test changes the default locale, so
     * it can be restored afterwards.
     */
    private final Locale systemLocale = Locale.getDefault();

    @Before
    public void noOutsideNetwork() {
        // The loopback address keeps the app's update checks from reaching an outside server
        // during tests.
        UpdateChecker.updateBaseUrl = "http://127.0.0.1:1/";
    }

    @After
    public void resetLocale() throws Exception {
        // Background tasks end first, so none of them keeps running under the restored locale or
        // into the next test.
        BackgroundWork.finish();
        Locale.setDefault(systemLocale);
        QSApplication.customLocale = null;
    }

    /**
     * Runs whatever is queued on the main looper for the current time, without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the looper clock forward, running the delayed posts that fall due in that span,
        // such as fades and animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ActivityController<QuickSearchActivity> launch() {
        // Starts with the launcher intent, as the home screen would, and setup takes the activity
        // through create, start and resume.
        ActivityController<QuickSearchActivity> c = Robolectric.buildActivity(QuickSearchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs what the screen posted while starting, so tests see it fully set up.
        idle();
        return c;
    }

    static SharedPreferences prefs() {
        // The test application's default shared preferences, which tests read to check stored
        // settings and write to seed them.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens settings from the search screen's menu, which then goes to the background. */
    static PreferencesActivity openSettings(ActivityController<QuickSearchActivity> search) {
        shadowOf(search.get()).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(search.get()).getNextStartedActivity();
        // Settings is built only after the search screen is paused and stopped, matching the order
        // on a device, so anything saved on pause is already in preferences.
        search.pause().stop();
        return Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
    }

    /** Leaves settings with Up and hands its result back to the search screen as it returns. */
    static void closeSettings(Activity settings, ActivityController<QuickSearchActivity> search) {
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Restart, result and then resume, in the order the search screen sees them when it comes
        // back to the front.
        search.restart();
        // The request intent names PreferencesActivity, so the result is matched to the request
        // that opened settings. The code and data are whatever settings set.
        shadowOf(search.get()).receiveResult(new Intent().setClass(settings, PreferencesActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        search.resume();
        idle();
    }

    static void ok(AlertDialog d) {
        // Clicks the positive button, then idles so the dismissal and any posted updates happen
        // before the assertions.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static PreferenceFragment prefsFragment(Activity a) {
        // The preferences screen is a framework fragment in the content view, held by the
        // framework fragment manager rather than the support one.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of a preference in its screen's list. */
    static void clickPref(Activity a, String key) {
        // Rows are found by identity: the adapter item must be the same object that findPreference
        // returns, so the key must be shown on this screen.
        ListView list = prefsFragment(a).getView().findViewById(android.R.id.list);
        int i = 0;
        while (list.getAdapter().getItem(i) != prefsFragment(a).findPreference(key)) i++;
        tapRow(list, i);
        idle();
    }

    static AlertDialog dialog(Activity a, String tag) {
        // Dialogs are support DialogFragments found by their tag, and the assertion message names
        // any missing tag.
        DialogFragment f = (DialogFragment) ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    /** The first list in a window. */
    static ListView list(View v) {
        // Searches depth-first with children in order, and returns null when the tree holds no
        // ListView.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void tapRow(ListView rows, int i) {
        // A new row view is built from the adapter each time, and the position also serves as the
        // id, so taps work on rows that are not laid out.
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
    }

    /** An engine hidden from the search screen's long-press prompt stays hidden after a restart. */
    @Test
    public void engineHiddenFromSearchScreenStaysHiddenAfterRestart() {
        QuickSearchActivity search = launch().get();
        RecyclerView engines = search.findViewById(R.id.recycler_view_list_of_search_engines);
        int all = engines.getAdapter().getItemCount();
        // Clicking row 2 chooses that engine, and long-pressing row 0 opens the prompt with its
        // options.
        engines.getChildAt(2).performClick();
        engines.getChildAt(0).performLongClick();
        idle();
        dialog(search, "dialogCL").findViewById(R.id.switch_items_on_or_off).performClick();
        idle();
        AlertDialog showHide = dialog(search, "dialogSH");
        ListView rows = list(showHide.getWindow().getDecorView());
        View okButton = showHide.getButton(AlertDialog.BUTTON_POSITIVE);
        // Hiding every engine is refused: OK turns off until one is shown again.
        for (int i = 0; i < all; i++) tapRow(rows, i);
        assertFalse(okButton.isEnabled());
        // Every row is now off; tapping all but row 1 turns them back on, leaving only engine 1
        // hidden.
        for (int i = 0; i < all; i++) if (i != 1) tapRow(rows, i);
        assertTrue(okButton.isEnabled());
        ok(showHide);
        assertEquals(all - 1, engines.getAdapter().getItemCount());
        // Hidden ids are kept as a comma-ended list.
        assertEquals("1,", prefs().getString("hiddenSearchEngineIDs", ""));
        // The chosen engine moved up a row; a tap on the row below it now chooses Images.
        idle();
        engines.getChildAt(2).performClick();
        assertEquals("Search Images", ((TextView) search.findViewById(R.id.search_field)).getHint().toString());

        // Reloads the engine manager from preferences, as a fresh process would, before a new
        // launch.
        SearchEngineManager.initialize(RuntimeEnvironment.getApplication());
        RecyclerView again = launch().get().findViewById(R.id.recycler_view_list_of_search_engines);
        assertEquals(all - 1, again.getAdapter().getItemCount());
        assertFalse(SearchEngineManager.engineOrder.contains(1));
    }

    /** Hiding the chosen engine in settings moves the search screen to the first engine. */
    @Test
    public void hidingTheChosenEngineInSettingsSelectsTheFirst() {
        ActivityController<QuickSearchActivity> controller = launch();
        RecyclerView engines = controller.get().findViewById(R.id.recycler_view_list_of_search_engines);
        // Engine 2 is chosen, and opening settings pauses the search screen, which stores the
        // choice.
        engines.getChildAt(2).performClick();
        PreferencesActivity settings = openSettings(controller);
        assertEquals(2, prefs().getInt("lastChosenSearchEngine", -1));
        clickPref(settings, "switchSearchEnginesOnOrOff");
        AlertDialog showHide = dialog(settings, "dialogSH");
        // Row 2, the chosen engine, is switched off.
        tapRow(list(showHide.getWindow().getDecorView()), 2);
        ok(showHide);
        closeSettings(settings, controller);
        // Gives the search screen 300 ms of looper time to apply the list change.
        idleFor(300);
        assertEquals(16, engines.getAdapter().getItemCount());
        controller.pause();
        // Pausing stores the new choice, which is the first engine, 0.
        assertEquals(0, prefs().getInt("lastChosenSearchEngine", -1));
    }

    /** An engine dragged to a new place keeps it after a restart. */
    @Test
    public void draggedEngineKeepsItsPlaceAfterRestart() {
        ActivityController<QuickSearchActivity> controller = launch();
        QuickSearchActivity search = controller.get();
        RecyclerView engines = search.findViewById(R.id.recycler_view_list_of_search_engines);
        engines.getChildAt(0).performLongClick();
        idle();
        // The reorder option lets rows be dragged.
        dialog(search, "dialogCL").findViewById(R.id.reorder_items).performClick();
        idle();
        View first = engines.getChildAt(0);
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A press in the middle of row 0, then twelve moves of a quarter row each, 20 ms apart,
        // for three rows in all. The clock advances between moves so the drag keeps pace.
        engines.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            engines.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + i * first.getHeight() / 4f, 0));
            idleFor(20);
        }
        // The release lands three rows below the starting point.
        engines.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 3 * first.getHeight(), 0));
        idleFor(500);
        controller.pause();
        // Engine 0 ended in third place, and the order is written when the screen pauses.
        assertTrue(prefs().getString("reorderedSearchEngines", "").startsWith("1,2,0,3,"));

        SearchEngineManager.initialize(RuntimeEnvironment.getApplication());
        launch();
        // The order read back after a fresh initialize matches the saved one.
        assertEquals(Arrays.asList(1, 2, 0, 3), SearchEngineManager.engineOrder.subList(0, 4));
    }

    /** The chosen locale is stored, returned, and the search screen restarts in it. */
    @Test
    public void chosenLocaleRestartsTheSearchScreenInIt() {
        // A custom engine without suggestions keeps the carried text from being looked up online.
        prefs().edit().putBoolean("enableCustomSearchEngine", true).putInt("lastChosenSearchEngine", -1).commit();
        // Reloads the engines so that the enabled custom engine exists before the screen opens.
        SearchEngineManager.initialize(RuntimeEnvironment.getApplication());
        QuickSearchActivity search = launch().get();
        ((EditText) search.findViewById(R.id.search_field)).setText("kept");
        shadowOf(search).clickMenuItem(R.id.menu_change_locale);
        Intent next = shadowOf(search).getNextStartedActivity();
        LocaleChooserActivity chooser = Robolectric.buildActivity(LocaleChooserActivity.class, next).setup().get();
        // No choice has been made yet, so the result code is 0, RESULT_CANCELED.
        assertEquals(0, shadowOf(chooser).getResultCode());
        tapRow((ListView) chooser.findViewById(android.R.id.list), 3);
        assertEquals(3, prefs().getInt("customLocaleListPosition", 0));
        // The chosen row's position is both stored and returned as the result code.
        assertEquals(3, shadowOf(chooser).getResultCode());
        // Fed back with the same intent that started the chooser. A new locale makes the screen
        // finish and start a restart intent.
        shadowOf(search).receiveResult(next, 3, null);
        assertTrue(search.isFinishing());
        Intent restart = shadowOf(search).getNextStartedActivity();
        // Row 3 maps to German, which becomes the app's custom locale.
        assertEquals(Locale.GERMAN, QSApplication.customLocale);

        // The screen rebuilt from the restart intent shows German resources and carries the typed
        // text over.
        QuickSearchActivity german = Robolectric.buildActivity(QuickSearchActivity.class, restart).setup().get();
        assertEquals("de", german.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("kept", ((EditText) german.findViewById(R.id.search_field)).getText().toString());
        // Engine URLs follow the new locale too.
        assertEquals("https://de.wikipedia.org/w/index.php?search=", SearchEngineManager.getSearchUrl(1));
        // Choosing the locale already in use restarts nothing.
        shadowOf(german).receiveResult(new Intent().setClass(german, LocaleChooserActivity.class), 3, null);
        assertFalse(german.isFinishing());
    }

    /** The brightness chosen in settings fades the search screen's background to it. */
    @Test
    public void brightnessFromSettingsFadesTheSearchBackground() {
        ActivityController<QuickSearchActivity> controller = launch();
        Drawable background = controller.get().findViewById(R.id.search_activity_main_layout).getBackground();
        // An opacity of 85 percent becomes alpha 85 * 255 / 100 = 216, rounded down by integer
        // division.
        assertEquals(85 * 255 / 100, background.getAlpha());
        PreferencesActivity settings = openSettings(controller);
        Preference option = prefsFragment(settings).findPreference("backgroundImageOpacityOption");
        // The summary has a left-to-right mark, U+200E, between the number and the percent sign.
        assertEquals("85\u200E %", option.getSummary().toString());
        clickPref(settings, "backgroundImageOpacityOption");
        AlertDialog slider = dialog(settings, "dialogBI");
        ((SeekBar) slider.findViewById(R.id.seekbar)).setProgress(50);
        ok(slider);
        assertEquals("50\u200E %", option.getSummary().toString());
        closeSettings(settings, controller);
        // The fade to the new level finishes within 5 seconds of looper time, and 50 percent gives
        // alpha 127.
        idleFor(5000);
        assertEquals(50 * 255 / 100, background.getAlpha());
        assertEquals(50, prefs().getInt("backgroundImageOpacityLevel", 85));

        // Settings opened outside the main screen offer no brightness and hand back no level.
        PreferencesActivity plain = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertNull(prefsFragment(plain).findPreference("backgroundImageOpacityOption"));
        plain.finish();
        // Finishing still hands back a result, with a level of -1.
        assertEquals(-1, shadowOf(plain).getResultIntent().getIntExtra("backgroundImageOpacityLevel", 0));
    }

    /** Keyboard action, history, finish-after-search and auto-clear switches. */
    @Test
    public void switchesChangeHowASearchEnds() throws Exception {
        ActivityController<QuickSearchActivity> controller = launch();
        QuickSearchActivity search = controller.get();
        EditText field = search.findViewById(R.id.search_field);
        // By default the keyboard's action key searches.
        assertEquals(EditorInfo.IME_ACTION_SEARCH, field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // The history is emptied first, so the row counts below count only this test's searches.
        search.getContentResolver().delete(SearchHistoryContentProvider.CONTENT_URI, null, null);
        field.setText("first query");
        search.findViewById(R.id.search_button).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(search).getNextStartedActivity().getAction());
        // A full trip to the background and back keeps both the text and the screen, and the
        // search was recorded once.
        controller.pause().stop().restart().resume();
        assertEquals("first query", field.getText().toString());
        assertFalse(search.isFinishing());
        assertEquals(1, rowsAfterAWhile());

        PreferencesActivity settings = openSettings(controller);
        // Each tap flips one switch: the keyboard action becomes done, history goes off, finishing
        // after a search goes on, and auto-clear goes on.
        for (String key : new String[]{"virtualKeyboardActionIsSearch", "enableSearchHistory",
                "finishAppWhenBrowserLaunched", "autoClearText"}) clickPref(settings, key);
        closeSettings(settings, controller);
        assertEquals(EditorInfo.IME_ACTION_DONE, field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        field.setText("second query");
        // With the done action, an editor action starts no search.
        field.onEditorAction(EditorInfo.IME_NULL);
        assertNull(shadowOf(search).getNextStartedActivity());
        search.findViewById(R.id.search_button).performClick();
        // The typed text reaches the result URL percent-encoded.
        assertTrue(shadowOf(search).getNextStartedActivity().getDataString().endsWith("second%20query"));
        assertTrue(search.isFinishing());
        controller.pause().stop();
        // Auto-clear empties the field once the screen stops.
        assertEquals("", field.getText().toString());
        // History is off, so the second search adds no row.
        assertEquals(1, rowsAfterAWhile());
    }

    /** History rows once the recording thread had time to write. */
    static long rowsAfterAWhile() throws InterruptedException {
        // History is written on another thread with no signal to wait for, so the count is read
        // after 500 ms of real time.
        Thread.sleep(500);
        return SearchHistoryDao.countEntries(RuntimeEnvironment.getApplication());
    }

    /** With the mini UI switched on, the launcher opens the mini screen. */
    @Test
    public void miniUiSwitchRedirectsTheLauncher() {
        ActivityController<QuickSearchActivity> controller = launch();
        PreferencesActivity settings = openSettings(controller);
        clickPref(settings, "enableMiniUI");
        closeSettings(settings, controller);
        // Back and destroy end this screen, so the next launch starts fresh with the switch on.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        QuickSearchActivity relaunched = launch().get();
        // The launcher activity finishes at once and starts the mini screen instead.
        assertTrue(relaunched.isFinishing());
        assertEquals(QuickSearchMiniActivity.class.getName(),
                shadowOf(relaunched).getNextStartedActivity().getComponent().getClassName());
    }

    /** Feedback goes to the crash-report service only when it looks like real text. */
    @Test
    public void feedbackIsSentOnlyWhenItLooksReal() {
        ActivityController<QuickSearchActivity> controller = launch();
        QuickSearchActivity search = controller.get();
        PreferencesActivity settings = openSettings(controller);
        clickPref(settings, "sendFeedbackToDeveloper");
        // The feedback is trimmed and prefixed with the default locale in brackets.
        sendFeedback(settings, "  Works well, thanks a lot  ");
        assertEquals("[" + Locale.getDefault() + "] Works well, thanks a lot", lastFeedback());
        assertEquals(search.getString(R.string.comments_sent_thank_you), ShadowToast.getTextOfLatestToast());
        closeSettings(settings, controller);

        // Neither of these texts is sent.
        for (String text : new String[]{"Too short!", "Absolutelyfantastic app, love it"}) {
            shadowOf(search).clickMenuItem(R.id.menu_send_feedback);
            idle();
            sendFeedback(search, text);
            assertFalse(text, lastFeedback().contains(text));
        }
        // One thank-you toast plus one toast for each refused text makes 3.
        assertEquals(3, ShadowToast.shownToastCount());
        shadowOf(search).clickMenuItem(R.id.menu_send_feedback);
        idle();
        sendFeedback(search, "   ");
        // A blank text shows no toast at all.
        assertEquals(3, ShadowToast.shownToastCount());

        // Japanese, Chinese and Thai need no spaces.
        Locale.setDefault(Locale.JAPAN);
        shadowOf(search).clickMenuItem(R.id.menu_send_feedback);
        idle();
        sendFeedback(search, "毎日使っています。ありがとうございます。とても便利です");
        // The prefix uses the locale's toString, here ja_JP.
        assertTrue(lastFeedback().startsWith("[ja_JP] 毎日"));
    }

    static void sendFeedback(Activity a, String text) {
        AlertDialog d = dialog(a, "dialogSF");
        ((EditText) d.findViewById(R.id.scrolling_edittext)).setText(text);
        ok(d);
    }

    static String lastFeedback() {
        String last = "";
        // Feedback is read back from the log as the last entry under this tag with the feedback
        // prefix, and the result is empty when there is none.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (item.msg.startsWith("User feedback: ")) last = item.msg.substring("User feedback: ".length());
        }
        return last;
    }

    /** The privacy policy entry of settings opens its page. */
    @Test
    public void privacyPolicyEntryLoadsThePolicyPage() {
        PreferencesActivity settings = openSettings(launch());
        clickPref(settings, "privacyPolicy");
        Intent next = shadowOf(settings).getNextStartedActivity();
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        WebView webView = policy.findViewById(R.id.webview);
        // The WebView's last loaded URL must be the policy URL from resources.
        assertEquals(policy.getString(R.string.privacy_policy_url), shadowOf(webView).getLastLoadedUrl());
        settings.finish();
    }
}
