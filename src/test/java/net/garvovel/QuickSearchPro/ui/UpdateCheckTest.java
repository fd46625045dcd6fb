/*
 * Drives the update notice end to end under Robolectric. A local HTTP server serves a tagged
 * message, and a launch with a high launch counter fetches it into the default preferences. Later
 * launches turn the saved text into an update dialog, with the title and body taken from the
 * section for the app language. The tests share the default preferences and two statics,
 * UpdateChecker.updateBaseUrl and SearchEngineManager.language, which tearDown restores after
 * background work ends. The rules test skips the network and hands the checker a preset saved
 * string directly.
 */
package net.garvovel.QuickSearchPro.ui;

import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import java.time.*;

import net.garvovel.QuickSearchPro.BackgroundWork;
import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Two bracketed settings followed by one title-and-message section per language; the rules
     * test reuses it to check that de picks the de section and fr falls back to the en one.
     */
    private static final String MESSAGE = "[latest_version=6.0][min_api_level=16]"
            + "<de><title>Neue Version</title><message>Schneller suchen</message></de>"
            + "<en><title>New version</title><message>Faster search</message></en>";

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private StandInServer server;
    /**
     * JUnit creates a new instance for each test, so these hold the values from before the test
     * changes them.
     */
    private final String savedUrl = UpdateChecker.updateBaseUrl;
    private final String savedLanguage = SearchEngineManager.language;

    @After
    public void tearDown() throws Exception {
        BackgroundWork.finish();
        // These statics outlive one test in this JVM, so they are put back whatever the test set.
        UpdateChecker.updateBaseUrl = savedUrl;
        SearchEngineManager.language = savedLanguage;
        if (server != null) server.stop();
    }

    private static QuickSearchActivity launch() {
        return Robolectric.buildActivity(QuickSearchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // First advances the virtual clock by 2.1 s so delayed main-thread posts run. It then
        // polls up to 250 times with real 20 ms sleeps (about 5 s), because the fetch runs off the
        // main thread. The final assert fails the test if the condition never held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static AlertDialog dialogOf(QuickSearchActivity activity) {
        // Yields null while no fragment with this tag exists, which lets idleUntil poll on it.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogVC");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** The launch count reached, the message is fetched and shown, a later launch shows it again, and OK opens the store once. */
    @Test
    public void fetchesMessageAndShowsUpdateDialog() throws Exception {
        // Port 0 is passed and the real port is read back afterwards, so the URL is built only
        // after start.
        server = StandInServer.start(0, MESSAGE);
        UpdateChecker.updateBaseUrl = "http://127.0.0.1:" + server.getPort() + "/update/";
        SearchEngineManager.language = "en";
        // The next launch is expected to fetch and leave the counter at 1, which the wait below
        // watches for.
        prefs.edit().putInt("appLaunchCounter", 8).commit();

        final QuickSearchActivity fetching = launch();
        idleUntil(() -> prefs.getInt("appLaunchCounter", 0) == 1);
        assertEquals(MESSAGE, prefs.getString("versionCheckString", "").trim());
        idleUntil(() -> dialogOf(fetching) != null);

        // A counter of 3 makes the next launch show the already saved message.
        prefs.edit().putInt("appLaunchCounter", 3).commit();
        final QuickSearchActivity activity = launch();
        idleUntil(() -> dialogOf(activity) != null);
        AlertDialog dialog = dialogOf(activity);
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Faster search", ((TextView) dialog.findViewById(R.id.scrolling_textview)).getText().toString());
        // A visible cancel button marks a message without [f].
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=net.garvovel.QuickSearchPro", shadowOf(activity).getNextStartedActivity().getDataString());
        // OK replaces the saved message with "[]", which the rules test shows brings no dialog, so
        // the notice appears only once.
        assertEquals("[]", prefs.getString("versionCheckString", null));
    }

    /** The dialog a showing launch brings for the saved message, or null. */
    private AlertDialog shownFor(QuickSearchActivity activity, String message, String language) {
        // Dismissing the last dialog and flushing the transaction keeps dialogOf from returning a
        // stale dialog when this message shows nothing.
        DialogFragment previous = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogVC");
        if (previous != null) previous.dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        SearchEngineManager.language = language;
        prefs.edit().putInt("appLaunchCounter", 3).putString("versionCheckString", message).commit();
        UpdateChecker checker = new UpdateChecker(activity);
        checker.onAppLaunched();
        checker.showUpdateDialog();
        // Flushes the fragment transaction so the dialog is attached before the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        return dialogOf(activity);
    }

    private String titleShownFor(QuickSearchActivity activity, String message, String language) {
        AlertDialog dialog = shownFor(activity, message, language);
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** The message rules: [f] forces the dialog, newer version only, minimum API level, the app language's section, malformed messages. */
    @Test
    public void messageRules() {
        QuickSearchActivity activity = launch();
        String body = "<en><title>T</title><message>M</message></en>";

        AlertDialog forced = shownFor(activity, "[f]" + body, "en");
        // [f] hides the cancel button, and a back press below leaves the dialog showing.
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forced.isShowing());

        assertEquals("T", titleShownFor(activity, "[latest_version=5.1]" + body, "en"));
        // 10.0 shows while 5.0 does not, so versions compare as numbers; as text, "10.0" would
        // sort below "5.1".
        assertEquals("T", titleShownFor(activity, "[latest_version=10.0]" + body, "en"));
        assertNull(titleShownFor(activity, "[latest_version=4.9]" + body, "en"));
        assertNull(titleShownFor(activity, "[latest_version=5.0]" + body, "en"));
        // An installed version clears the saved message.
        assertNull(prefs.getString("versionCheckString", null));

        assertEquals("T", titleShownFor(activity, "[min_api_level=21]" + body, "en"));
        // The expectations need the test SDK level to be at least 21 and below 99; a non-numeric
        // level counts as malformed.
        assertNull(titleShownFor(activity, "[min_api_level=99]" + body, "en"));
        assertNull(titleShownFor(activity, "[min_api_level=x]" + body, "en"));

        assertEquals("Neue Version", titleShownFor(activity, MESSAGE, "de"));
        assertEquals("New version", titleShownFor(activity, MESSAGE, "fr"));
        assertNull(titleShownFor(activity, "<de><title>T</title><message>M</message></de>", "fr"));

        // Malformed cases: an unclosed bracket, no message element, and the bare "[]" that OK
        // leaves behind.
        assertNull(titleShownFor(activity, "[latest_version=6.0" + body, "en"));
        assertNull(titleShownFor(activity, "<en><title>T</title></en>", "en"));
        assertNull(titleShownFor(activity, "[]", "en"));
    }
}
