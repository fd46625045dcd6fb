/*
 * Tests the custom search engine screen: it is set up from settings, and its preferences are
 * stored. After the screen closes, the search screen offers the engine and builds its search URL
 * from the stored one. A second test feeds picked images to the logo chooser and checks the file
 * it keeps. The dialog, row and preference helpers come from SettingsTest. Static app state is
 * reset both before and after each test, so no test sees another test's engine list, flags or
 * cached folder.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.support.v7.app.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

import net.garvovel.QuickSearchPro.BackgroundWork;
import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.ui.QuickSearchActivity;
import net.garvovel.QuickSearchPro.ui.UpdateChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import static net.garvovel.QuickSearchPro.prefs.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The custom search engine's screen, opened from settings. */
@RunWith(RobolectricTestRunner.class)
public class CustomEngineTest {

    /**
     * Runs both before and after each test, and first lets pending background tasks end so they
     * cannot write into this test.
     */
    @Before
    @After
    public void freshState() throws Exception {
        BackgroundWork.finish();
        UpdateChecker.updateBaseUrl = "http://127.0.0.1:1/";
        PrefsCustomSearchEngineActivity.settingsChanged = false;
        // The files folder is cached per process; each test here has its own.
        Field cached = BitmapUtils.class.getDeclaredField("filesDirPath");
        cached.setAccessible(true);
        // Setting it to null clears the static cache, so the next use reads this test's files
        // folder again.
        cached.set(null, null);
    }

    /**
     * Opens a text preference's dialog, tagged DialogET- plus the key, and returns its entry
     * field.
     */
    static EditText editDialog(Activity a, String key) {
        clickPref(a, key);
        return dialog(a, "DialogET-" + key).findViewById(R.id.text_entry_field);
    }

    /** The list of the popup window shown last (the examples menu). */
    static ListView lastWindowList(Activity a) {
        // Popup windows are added to the window manager in order, so the last view belongs to the
        // newest window.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(WindowManager.class))).getViews();
        return list(views.get(views.size() - 1));
    }

    @Test
    public void customEngineSetUpInSettingsSearchesWithItsUrl() {
        ActivityController<QuickSearchActivity> controller = launch();
        PreferencesActivity settings = openSettings(controller);
        clickPref(settings, "addCustomSearchEngine");
        ActivityController<PrefsCustomSearchEngineActivity> screen = Robolectric.buildActivity(
                PrefsCustomSearchEngineActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        PrefsCustomSearchEngineActivity custom = screen.get();
        assertEquals(0, custom.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE); // a phone shows only its own title view

        // Tapping the switch turns the engine on, after which its title reads as enabled.
        clickPref(custom, "enableCustomSearchEngine");
        assertEquals(custom.getString(R.string.enabled), prefsFragment(custom).findPreference("enableCustomSearchEngine").getTitle().toString());

        editDialog(custom, "customSearchEngineName").setText("Tool Docs");
        ok(dialog(custom, "DialogET-customSearchEngineName"));
        assertEquals("Tool Docs", prefsFragment(custom).findPreference("customSearchEngineName").getSummary().toString());

        // The examples menu fills the field with a listed engine's results URL.
        EditText url = editDialog(custom, "customSearchEngineWebResultsURL");
        AlertDialog urlDialog = dialog(custom, "DialogET-customSearchEngineWebResultsURL");
        urlDialog.findViewById(R.id.use_example_from_button).performClick();
        idle();
        // Row 1 of the examples list fills in engine 1's results URL.
        tapRow(lastWindowList(custom), 1);
        idle();
        assertEquals(SearchEngineManager.getSearchUrl(1), url.getText().toString());
        // Surrounding spaces are stripped when the dialog is confirmed.
        url.setText("  https://docs.example/find?term=  ");
        ok(urlDialog);
        assertEquals("https://docs.example/find?term=", prefs().getString("customSearchEngineWebResultsURL", ""));

        // Suggestions borrow a listed engine's source and its answer framing.
        clickPref(custom, "customSearchEngineSuggestionsURL");
        ListView sources = dialog(custom, "DialogLP-customSearchEngineSuggestionsURL").getListView();
        // The source list has one more row than there are engines. Row 2 stores engine 1's
        // suggestion URL and 1 as the virtual id.
        assertEquals(SearchEngineManager.engineOrder.size() + 1, sources.getAdapter().getCount());
        tapRow(sources, 2);
        assertEquals(SearchEngineManager.getSuggestUrl(1), prefs().getString("customSearchEngineSuggestionsURL", null));
        assertEquals(1, prefs().getInt("customSearchEngineVirtualID", -2));

        clickPref(custom, "customSearchEnginePositionInList");
        // The position dialog is a framework AlertDialog, not the support one, and its row 1
        // stores end.
        tapRow(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        idle();
        assertEquals("end", prefs().getString("customSearchEnginePositionInList", ""));

        // Leaving the screen rebuilds the engine list with the custom engine at the end.
        screen.pause().stop().destroy();
        List<Integer> order = SearchEngineManager.engineOrder;
        assertEquals(-1, (int) order.get(order.size() - 1));
        assertEquals("Tool Docs", SearchEngineManager.getLabel(-1));
        closeSettings(settings, controller);

        QuickSearchActivity search = controller.get();
        RecyclerView engines = search.findViewById(R.id.recycler_view_list_of_search_engines);
        assertEquals(order.size(), engines.getAdapter().getItemCount());
        // A RecyclerView has view holders only for laid-out rows, so the last row is scrolled into
        // view and laid out before it is clicked.
        engines.scrollToPosition(order.size() - 1);
        idle();
        engines.findViewHolderForAdapterPosition(order.size() - 1).itemView.performClick();
        ((EditText) search.findViewById(R.id.search_field)).setText("sort list");
        search.findViewById(R.id.search_button).performClick();
        // The query is appended to the stored URL with its space percent-encoded.
        assertEquals("https://docs.example/find?term=sort%20list",
                shadowOf(search).getNextStartedActivity().getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedLogoIsCroppedScaledKeptAndDeleted() throws Exception {
        PrefsCustomSearchEngineActivity custom =
                Robolectric.buildActivity(PrefsCustomSearchEngineActivity.class).setup().get();
        clickPref(custom, "chooseWebsiteLogo");
        // Choosing a logo starts a pick request for any image type.
        ShadowActivity.IntentForResult pick = shadowOf(custom).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // 200x100 with a transparent border around a 100x50 picture.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Red fills x from 50 to 149 and y from 25 to 74.
        for (int x = 50; x < 150; x++) for (int y = 25; y < 75; y++) image.setPixel(x, y, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media.example/logo");
        // The content resolver serves the PNG bytes for the picked URI, as a gallery would.
        shadowOf(custom.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picked URI to the screen's result handling, which has written the logo by
        // the time this call returns.
        shadowOf(custom).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        File logo = new File(custom.getFilesDir(), "WebsiteLogoImage.png");
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(logo)) {
            saved = BitmapFactory.decodeStream(in);
        }
        // Cropped to 100x50, scaled to 290 wide, then 20 px of border on each side.
        assertEquals(330, saved.getWidth());
        assertEquals(185, saved.getHeight());
        // Pixel 10,10 lies in the transparent border, and pixel 165,92 lies inside the red
        // picture.
        assertEquals(0, Color.alpha(saved.getPixel(10, 10)));
        assertEquals(Color.RED, saved.getPixel(165, 92));
        // The intermediate crop file is deleted once the logo is written.
        assertFalse(new File(custom.getFilesDir(), "CroppedImage.png").exists());
        assertTrue(prefs().getBoolean("customWebsiteLogoUsed", false));

        // A file that is no image is refused and the kept logo stays.
        Uri broken = Uri.parse("content://media.example/broken");
        shadowOf(custom.getContentResolver()).registerInputStreamSupplier(broken,
                () -> new ByteArrayInputStream("not an image".getBytes()));
        shadowOf(custom).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(broken));
        assertEquals(custom.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
        assertTrue(logo.exists());

        clickPref(custom, "imagePreview");
        // The preview dialog's delete button removes the file and clears the flag.
        dialog(custom, "dialogCD").findViewById(R.id.delete_image).performClick();
        idle();
        assertFalse(logo.exists());
        assertFalse(prefs().getBoolean("customWebsiteLogoUsed", true));
    }
}
