/*
 * Shows a settings screen for one user-defined search engine: an enable switch, a web results URL,
 * a suggestions source picked from the existing engines, and a logo image taken from the gallery.
 * The activity only sets up the action bar and locale, then hosts CustomSearchEnginePrefsFragment
 * under the tag "PREFS_FRAGMENT2". ChooseImageDialogFragment finds the fragment by that tag to
 * reach its image picker, prefs and preview. Preference edits, logo saves and logo deletions set
 * the static settingsChanged flag. On pause the fragment reads that flag and, when it is set,
 * re-adds the custom engine, reloads the engine order and schedules a widget update.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.ui.LocaleContextWrapper;
import net.garvovel.QuickSearchPro.widget.WidgetUpdater;

public class PrefsCustomSearchEngineActivity extends AppCompatActivity {
    /**
     * Static so the nested dialog fragment, the preference listener and the image handling can all
     * set it without a reference to each other. The fragment's onPause reads it to decide whether
     * the engine list needs rebuilding. This file only ever sets it to true.
     */
    static boolean settingsChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before any content is attached, and the fragment
        // that supplies the content is added further down.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On API 17 in a right-to-left layout, the default up arrow is replaced with a
        // forward-pointing drawable.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_24dp);
        }

        // Tablets use the standard title and set it again only when a custom locale is active, so
        // it comes from this activity's locale-wrapped resources. Phones turn the standard title off
        // and use a custom title view instead.
        if (QSApplication.isTablet) {
            actionBar.setDisplayShowTitleEnabled(true);
            if (QSApplication.customLocale != null) actionBar.setTitle(R.string.custom_search_engine);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView titleTextView = (TextView) actionBar.getCustomView()
                    .findViewById(R.id.action_bar_title);
            titleTextView.setText(R.string.custom_search_engine);
        }

        // Records whether this is a fresh start or a re-creation with saved state.
        QSApplication.logMessage("PrefsCustomSearchEngineActivity.onCreate(). " +
                                 "savedInstanceState = " +
                                 (savedInstanceState == null ? "null" : "active"));

        // On re-creation the framework restores the existing fragment itself, so adding another
        // here would stack a second copy. The tag must match the one ChooseImageDialogFragment
        // looks up.
        if (savedInstanceState == null) {
            // Display the fragment as the main content
            CustomSearchEnginePrefsFragment prefsFragment = new CustomSearchEnginePrefsFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(android.R.id.content, prefsFragment, "PREFS_FRAGMENT2");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // On API 24 and later, when a custom locale is set, the base context is wrapped so this
        // activity's resources resolve in that locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            QSApplication.customLocale != null) {
            super.attachBaseContext(LocaleContextWrapper.wrap(base));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void finish() {
        QSApplication.logMessage("PrefsCustomSearchEngineActivity.finish()");
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            default:
                break;
        }
        // The up button just finishes this screen. Any other item falls through to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * A support-library dialog with three buttons that share one click handler and are told apart
     * by Integer tags: 1 chooses an image, 2 deletes it and 3 cancels. It is shown through the
     * support FragmentManager, but it reaches the preferences fragment through the platform
     * FragmentManager.
     */
    public static final class ChooseImageDialogFragment extends DialogFragment implements View.OnClickListener {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final View customDialogView =
                    LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_or_delete_image, null);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(),
                    R.style.AppCompatDialogStyle);
            alertBuilder.setView(customDialogView);

            View customTitleView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.centered_drawable_and_textview, null);
            alertBuilder.setCustomTitle(customTitleView);

            Button chooseImage = customDialogView.findViewById(R.id.choose_image);
            // Tags are autoboxed Integers, and onClick compares them with equals(1), equals(2) and
            // equals(3), so they must stay Integers. A String "1" would never match.
            chooseImage.setTag(1);
            chooseImage.setOnClickListener(this);

            Button deleteImage = customDialogView.findViewById(R.id.delete_image);
            deleteImage.setTag(2);
            deleteImage.setOnClickListener(this);

            Button cancel = customDialogView.findViewById(R.id.cancel_button);
            cancel.setTag(3);
            cancel.setOnClickListener(this);

            return alertBuilder.create();
        }

        @Override
        public final void onClick(View view) {
            // Cancel skips straight to dismiss(). The other two buttons first look up the
            // preferences fragment.
            if (!view.getTag().equals(3)) {
                CustomSearchEnginePrefsFragment prefsFragment = (CustomSearchEnginePrefsFragment) getActivity()
                        .getFragmentManager().findFragmentByTag("PREFS_FRAGMENT2");
                if (view.getTag().equals(1)) {
                    // Acts only when the fragment exists and is visible. Otherwise the click just
                    // closes the dialog.
                    if (prefsFragment != null && prefsFragment.isVisible()) {
                        AnalyticsEvents.logEvent(
                                "Custom_Search_Engine", "Choose_Image_Clicked (from dialog)");
                        prefsFragment.pickImage();
                    }
                } else if (view.getTag().equals(2)) {
                    if (prefsFragment != null && prefsFragment.isVisible()) {
                        AnalyticsEvents.logEvent(
                                "Custom_Search_Engine", "Delete_Image_Clicked (from dialog)");
                        // The flag is cleared first so onCreate stops trying to load the logo.
                        // Then the file is removed, the preview is emptied and settingsChanged is
                        // set, so onPause rebuilds the engine without the logo.
                        prefsFragment.prefs.edit().putBoolean("customWebsiteLogoUsed", false).apply();
                        // The same path is used when onActivityResult saves the logo and when
                        // onCreate loads it.
                        File imageFile = new File(BitmapUtils.getFilesDirPath(prefsFragment.getActivity()) + "WebsiteLogoImage.png");
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        prefsFragment.imagePreview.setBitmap(null);
                        PrefsCustomSearchEngineActivity.settingsChanged = true;
                    }
                }
            }
            // Runs for every button, including choose and delete when the fragment could not be
            // reached.
            dismiss();
        }

        /**
         * Uses an empty arguments bundle, so the dialog needs no parameters.
         */
        static ChooseImageDialogFragment newInstance() {
            ChooseImageDialogFragment dialog = new ChooseImageDialogFragment();
            dialog.setArguments(new Bundle());
            return dialog;
        }
    }

    /**
     * Builds the custom engine's preference screen. It keeps the enable switch's title and the
     * logo preview's opacity in step with the switch state. It builds the suggestions list on
     * demand and turns a gallery pick into a padded PNG logo.
     */
    public static final class CustomSearchEnginePrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Package-private so ChooseImageDialogFragment can write the logo flag and clear the
         * preview directly.
         */
        android.content.SharedPreferences prefs;
        ImageViewPreference imagePreview;

        private TwoStatePreference enablePreference;
        private CustomEditTextPreference resultsUrlPreference;
        private PreferenceScreen logoPreference;
        private CustomListPreference suggestionsPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_screen_custom_search_engine);

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            enablePreference = (TwoStatePreference) findPreference("enableCustomSearchEngine");

            resultsUrlPreference = (CustomEditTextPreference) findPreference("customSearchEngineWebResultsURL");
            resultsUrlPreference.trimText = true;
            resultsUrlPreference.useCustomTitle = true;

            logoPreference = (PreferenceScreen) findPreference("chooseWebsiteLogo");
            logoPreference.setOnPreferenceClickListener(this);

            imagePreview = (ImageViewPreference) findPreference("imagePreview");
            imagePreview.setOnPreferenceClickListener(this);

            // The saved logo is loaded only when the flag says one exists. Deleting the logo
            // clears the flag before it removes the file.
            if (prefs.getBoolean("customWebsiteLogoUsed", false)) {
                String filesDirPath = BitmapUtils.getFilesDirPath(getActivity());
                String imagePath = filesDirPath + "WebsiteLogoImage.png";
                imagePreview.setBitmap(BitmapUtils.loadBitmap(imagePath));
            }

            // An enabled switch gets the blue enabled title and a fully opaque preview. A disabled
            // one keeps its inflated title and a half-transparent preview.
            if (enablePreference.isChecked()) {
                applyEnabledTitle();
                imagePreview.alpha = 1f;
            } else {
                imagePreview.alpha = 0.5f;
            }

            // From Lollipop on, state changes are handled in onPreferenceClick. Below it they go
            // through onPreferenceChange, which receives the new value directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                enablePreference.setOnPreferenceClickListener(this);
            } else {
                enablePreference.setOnPreferenceChangeListener(this);
            }

            //List Preferences
            suggestionsPreference = (CustomListPreference) findPreference("customSearchEngineSuggestionsURL");
            // Until the list is first tapped it holds a single entry. The label is the stored
            // display name, read from the key plus "DisplayName", or the no-suggestions text. It
            // is paired with the current value, and a missing value becomes "". setValueIndex(0)
            // therefore keeps the stored URL and lets the summary show its name. The full list is
            // built later in populateSuggestions.
            CharSequence[] entries = new CharSequence[1];
            String none = suggestionsPreference.getContext().getString(R.string.no_suggestions);
            entries[0] = suggestionsPreference.getSharedPreferences().getString(suggestionsPreference.getKey() + "DisplayName", none);
            suggestionsPreference.setEntries(entries);

            CharSequence[] entryValues = new CharSequence[1];
            entryValues[0] = suggestionsPreference.getValue() == null ? "" : suggestionsPreference.getValue();
            suggestionsPreference.setEntryValues(entryValues);
            suggestionsPreference.setValueIndex(0);

            suggestionsPreference.setOnPreferenceClickListener(this);

            // Registered after the setValueIndex write above, so that write is not counted as a
            // user change. The listener is held in a field because SharedPreferences keeps only
            // weak references to listeners. It is removed again in onDestroy.
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }

        @Override
        public void onPause() {
            super.onPause();

            // Runs on every pause while the flag is set. It re-adds the custom engine, reloads the
            // engine order and schedules a widget refresh.
            if (settingsChanged) {
                SearchEngineManager.addCustomEngine(getActivity());
                SearchEngineManager.loadEngineOrder();
                WidgetUpdater.scheduleUpdate(getActivity());
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference == enablePreference) {
                // By the time the click listener runs, the switch has already toggled, so
                // isChecked() returns the new state.
                if (enablePreference.isChecked()) {
                    applyEnabledTitle();
                    imagePreview.alpha = 1f;
                } else {
                    enablePreference.setTitle(R.string.disabled);
                    imagePreview.alpha = 0.5f;
                }
            } else if (preference == suggestionsPreference) {
                // The entries are rebuilt from the current engine order on each tap, so engines
                // added or reordered since the last tap appear.
                populateSuggestions(suggestionsPreference);
            } else if (preference == logoPreference) {
                AnalyticsEvents.logEvent("Custom_Search_Engine",
                                         "Choose_Image_Clicked (from pref)");
                pickImage();
            } else if (preference == imagePreview) {
                AnalyticsEvents.logEvent("Custom_Search_Engine",
                                         "Image_Preview_Clicked");
                android.support.v4.app.FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                ChooseImageDialogFragment.newInstance().show(fm, "dialogCD");
            }
            // Returning false lets the framework carry on with its normal click handling after
            // these side effects.
            return false;
        }

        /**
         * Request code 1 is the value onActivityResult checks. When no app can handle ACTION_PICK
         * for images, the user sees a toast and the exception is reported.
         */
        private void pickImage() {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            try {
                startActivityForResult(intent, 1);
            } catch (android.content.ActivityNotFoundException e) {
                //No image picker (Gallery app) so alert user
                Toast.makeText(getActivity(), R.string.error_loading_image, Toast.LENGTH_LONG).show();
                Crashlytics.logException(e);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference == enablePreference) {
                // The new value arrives as a Boolean. Returning true lets the framework save it.
                if (newValue.equals(Boolean.TRUE)) {
                    applyEnabledTitle();
                    imagePreview.alpha = 1f;
                } else if (newValue.equals(Boolean.FALSE)) {
                    enablePreference.setTitle(R.string.disabled);
                    imagePreview.alpha = 0.5f;
                }
            }
            return true;
        }

        /**
         * The title is set from the string resource first and then read back as plain text, so the
         * blue span can cover its whole length in the current locale.
         */
        private void applyEnabledTitle() {
            enablePreference.setTitle(R.string.enabled);
            Spannable coloredTitle = new SpannableString(enablePreference.getTitle().toString());
            ForegroundColorSpan fcsBlue = new ForegroundColorSpan(getResources().getColor(R.color.vivid_blue));
            coloredTitle.setSpan(fcsBlue, 0, coloredTitle.length(), 0);
            enablePreference.setTitle(coloredTitle);
        }

        /**
         * Any key change in the default preferences sets settingsChanged. That includes the logo
         * flag and keys not listed below. Analytics events are sent only for the four listed keys.
         */
        android.content.SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
                new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(android.content.SharedPreferences prefs, String key) {
                        String analyticsMsg = null;
                        switch (key) {
                            case "enableCustomSearchEngine":
                                // Reads the value that was just saved, so the event records the
                                // switch's new state.
                                if (CustomSearchEnginePrefsFragment.this.prefs.getBoolean("enableCustomSearchEngine", false)) {
                                    analyticsMsg = "Switched_On";
                                } else {
                                    analyticsMsg = "Switched_Off";
                                }
                                break;
                            case "customSearchEngineName":
                                analyticsMsg = "Name_Changed";
                                break;
                            case "customSearchEnginePositionInList":
                                // Falls back to "beginning" when no position has been saved.
                                analyticsMsg = "Position_In_List_Set_As: " +
                                        CustomSearchEnginePrefsFragment.this.prefs.getString("customSearchEnginePositionInList", "beginning");
                                break;
                            case "customSearchEngineWebResultsURL":
                                analyticsMsg = "Web_Results_URL_Set";
                                break;
                        }
                        if (analyticsMsg != null) {
                            AnalyticsEvents.logEvent("Custom_Search_Engine", analyticsMsg);
                        }
                        settingsChanged = true;
                    }
                };

        @Override
        public void onDestroy() {
            super.onDestroy();
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Only results for request code 1 with RESULT_OK are handled, so a cancelled pick
            // leaves the current logo as it is.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            	final Uri imageUri = data.getData();

            	// Time and heap use are sampled before processing so the cost can be reported
            	// afterwards.
            	long startTime = System.currentTimeMillis();
            	Runtime runtime = Runtime.getRuntime();
            	long usedMemoryBefore = runtime.totalMemory() - runtime.freeMemory();
            	
            	// A null result means the picked image could not be loaded. Otherwise the result
            	// says whether transparent borders were removed, and it carries the bitmap.
            	BitmapUtils.CropResult cropResult = BitmapUtils.cropTransparentBorders(getActivity(), imageUri);
            	if (cropResult == null) {
                    // The picked image could not be loaded
                    Toast.makeText(getActivity(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
	            } else {
	            	Bitmap bitmap = null;
	            	String filesDirPath = BitmapUtils.getFilesDirPath(getActivity());
	                // A cropped bitmap goes through a temporary CroppedImage.png. It is saved, its
	                // pixels are released with recycle(), and it is reloaded with scaling from
	                // that file. An uncropped image is loaded with scaling straight from the URI.
	                // The temporary file is deleted afterwards in every case.
	                if (cropResult.cropped) {
                        BitmapUtils.saveAsPng(cropResult.bitmap, filesDirPath + "CroppedImage.png");
                		cropResult.bitmap.recycle();
                		bitmap = BitmapUtils.loadScaledBitmap(null, null, filesDirPath + "CroppedImage.png");
	                }
	    	        else {
	    	        	bitmap = BitmapUtils.loadScaledBitmap(getActivity(), imageUri, null);
	    	        }

	                // Scales to a width of 290 px while keeping the aspect ratio. For example,
	                // 580x290 has a ratio of 0.5 and becomes 290x145, and 145x100 has a ratio of 2
	                // and is enlarged to 290x200.
	                int imageSize = 290;
	    	        if (bitmap != null) {
	    	        	float height = bitmap.getHeight();
	    	        	float width = bitmap.getWidth();
	    	        	
	    	            float scaleRatio = imageSize / width;
	    	            float scaleHeight = height * scaleRatio;
	    	            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scaleRatio), Math.round(scaleHeight), true);
	    	        }

	    	        if (bitmap == null) {
	                    Toast.makeText(getActivity(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
	    	        } else {
	                    // Adds 20 px of transparent margin on each side. A 290x145 logo becomes
	                    // 330x185, with the image drawn at (20, 20). The new bitmap uses the
	                    // source's pixel config.
	                    int padding = 20;
	    	            Bitmap paddedBitmap = Bitmap.createBitmap(bitmap.getWidth() + 2 * padding, bitmap.getHeight() + 2 * padding, bitmap.getConfig());
	    	            Canvas canvas = new Canvas(paddedBitmap);
	    	            canvas.drawColor(Color.TRANSPARENT);
	
	    	            int left = padding, top = padding;
	    	            canvas.drawBitmap(bitmap, left, top, null);

	            	    // The PNG is written before the flag is set, so onCreate finds the file
	            	    // whenever the flag is true. The preview shows the padded bitmap straight
	            	    // away.
	            	    BitmapUtils.saveAsPng(paddedBitmap, filesDirPath + "WebsiteLogoImage.png");
	    	            prefs.edit().putBoolean("customWebsiteLogoUsed", true).apply();
	    	            imagePreview.setBitmap(paddedBitmap);
                        settingsChanged = true;
	    	        }

	    	        // The temporary crop file is removed whether or not the crop happened or
	    	        // loading succeeded.
	    	        File file = new File(filesDirPath + "CroppedImage.png");
	    	        if (file.exists()) {
	    	        	file.delete();
	    	        }
	            }
	            
            	//Log the time taken
                long endTime = System.currentTimeMillis();
                // Rounds to the nearest 100 ms. For example, 1234 ms gives 12.34, which rounds to
                // 12, which becomes 1200.
                double timeTakenRaw = (endTime - startTime) / 100.0;
                long timeTaken = Math.round(timeTakenRaw) * 100;
                
            	runtime = Runtime.getRuntime();
            	long usedMemoryAfter = runtime.totalMemory() - runtime.freeMemory();
                long memUsedInBytes = usedMemoryAfter - usedMemoryBefore;
                // Converts the heap difference to whole megabytes. It can be zero or negative if
                // the garbage collector freed memory in between.
                float memUsedinMB = memUsedInBytes/(1024.0f*1024.0f);
                int memUsed = Math.round(memUsedinMB);
                
                AnalyticsEvents.logEvent("Custom_Search_Engine", "Process_Gallery_Image, time taken: " + timeTaken + " ms");
	            AnalyticsEvents.logEvent("Custom_Search_Engine", "Process_Gallery_Image, mem used: " + memUsed + " MB");
            }
        }

        /**
         * Fills the suggestions list with index 0 for "no suggestions" (id -2, value "") and then
         * every engine in engineOrder except id -1, in order. For example, order [3, -1, 5] gives
         * 3 slots, with labels [none, label 3, label 5], ids [-2, 3, 5] and values ["", suggest
         * URL 3, suggest URL 5]. Only one slot is taken off for -1, so the arrays are sized
         * exactly when -1 appears at most once.
         */
        @SuppressWarnings("ConstantConditions")
        final void populateSuggestions(CustomListPreference listPreference) {
            int suggestionsNumber;
            if (SearchEngineManager.engineOrder.contains(-1)) {
                suggestionsNumber = SearchEngineManager.engineOrder.size() - 1;
            } else {
                suggestionsNumber = SearchEngineManager.engineOrder.size();
            }
            //List All Search Engines
            suggestionsNumber++;
            CharSequence[] entries = new CharSequence[suggestionsNumber];
            int[] engineIds = new int[suggestionsNumber];
            entries[0] = getString(R.string.no_suggestions);
            engineIds[0] = -2;
            int j = 0;
            for (int i = 0; i < SearchEngineManager.engineOrder.size(); i++) {
                int id = SearchEngineManager.engineOrder.get(i);
                if (id != -1) {
                    entries[++j] = SearchEngineManager.getLabel(id);
                    engineIds[j] = id;
                }
            }
            CharSequence[] entryValues = new CharSequence[suggestionsNumber];
            entryValues[0] = "";
            j = 0;
            for (int i = 0; i < SearchEngineManager.engineOrder.size(); i++) {
                int id = SearchEngineManager.engineOrder.get(i);
                if (id != -1) {
                    entryValues[++j] = SearchEngineManager.getSuggestUrl(id);
                }
            }

            // The current entry label is read before the entries are replaced, because getEntry()
            // looks the value up in whichever entries array is set.
            CharSequence entry = listPreference.getEntry();
            listPreference.setEntries(entries);
            listPreference.setEntryValues(entryValues);
            // Indexed the same way as entries and entryValues.
            listPreference.engineIds = engineIds;

            // With no chosen source, the first slot (no suggestions) is selected. Otherwise the
            // stored URL is kept, and the summary shows the label it had before the rebuild.
            if (listPreference.getValue() == null || listPreference.getValue().equals("")) {
                listPreference.setValueIndex(0);
            } else {
                // Keep the old entry name as summary if available
                if ((entry != null) && (entry.length() > 0)) {
                    listPreference.setSummary(entry);
                }
            }
        }
    }
}
