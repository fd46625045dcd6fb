/*
 * Hosts the settings screen and, in finish(), returns to its caller the chosen background opacity
 * and whether any search engine setting changed. The static fields backgroundOpacityLevel and
 * searchEnginesChanged carry these values across fragment and dialog instances.
 * PreferencesFragment loads and updates them. BrightnessDialogFragment reads the level to place
 * its slider and reports the pick back through OpacityListener. finish() packs both values into
 * the result Intent and then resets them. The fragment also removes options that do not apply,
 * based on an intent extra and on whether the device has a permanent menu key, and opens the
 * opacity, engine and feedback dialogs on click.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.ui.FeedbackDialogFragment;
import net.garvovel.QuickSearchPro.ui.LocaleContextWrapper;
import net.garvovel.QuickSearchPro.ui.SearchEnginesDialog;

public class PreferencesActivity extends AppCompatActivity {
    /**
     * -1 means not yet read; PreferencesFragment.onCreate then loads the stored level (default 85)
     * if the opacity option is shown, and finish() sets it back to -1.
     */
    private static int backgroundOpacityLevel = -1;
    /**
     * Set when the engines dialog reports a selection or when PrefsCustomSearchEngineActivity
     * flagged changes; cleared in finish().
     */
    private static boolean searchEnginesChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On API 17 only, with a right-to-left layout, the Up button shows a forward arrow.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL))
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_24dp);

        actionBar.setDisplayShowTitleEnabled(true);

        if (QSApplication.customLocale != null)
            actionBar.setTitle(R.string.settings);

        QSApplication.logMessage("PreferencesActivity.onCreate(). savedInstanceState = "
                + (savedInstanceState == null ? "null" : "active"));

        // Uses the platform fragment manager because PreferenceFragment is a platform fragment;
        // the tag PREFS_FRAGMENT is how BrightnessDialogFragment finds its listener, and replace
        // only runs on first creation.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment(), "PREFS_FRAGMENT")
                    .commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 24, and only with a custom locale set, the base context is wrapped by
        // LocaleContextWrapper first.
        super.attachBaseContext(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && QSApplication.customLocale != null)
                        ? LocaleContextWrapper.wrap(newBase) : newBase);
    }

    @Override
    public void finish() {
        final Intent resultData = new Intent();
        resultData.putExtra("backgroundImageOpacityLevel", backgroundOpacityLevel);

        // A change made in the custom engine activity counts as a search engine change too, so the
        // caller gets one flag for either.
        if (PrefsCustomSearchEngineActivity.settingsChanged) {
            searchEnginesChanged = true;
        }
        resultData.putExtra("switchSearchEnginesOnOrOff", searchEnginesChanged);

        setResult(RESULT_OK, resultData);

        QSApplication.logMessage("PreferencesActivity.finish(). Custom Search Engine: somethingChanged = "
                + PrefsCustomSearchEngineActivity.settingsChanged);

        // The extras are already written, so resetting these statics, including the flag owned by
        // PrefsCustomSearchEngineActivity, only keeps this session's values out of the next one.
        searchEnginesChanged = false;
        backgroundOpacityLevel = -1;
        PrefsCustomSearchEngineActivity.settingsChanged = false;

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* Respond to the action bar's Up/Home button */
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the preference list from R.xml.preferences_screen, removes entries that do not apply,
     * and reacts to clicks on the opacity, engine and feedback entries. It receives results from
     * the dialogs as OpacityListener and SearchEnginesDialog.SelectionCallback, and stores them in
     * the activity's static fields.
     */
    public static final class PreferencesFragment extends PreferenceFragment
                                implements Preference.OnPreferenceClickListener, OpacityListener,
                                SearchEnginesDialog.SelectionCallback {
        private SharedPreferences prefs;

        private PreferenceScreen backgroundOpacityScreen;
        private PreferenceScreen switchEnginesScreen;
        private PreferenceScreen feedbackScreen;
        private PreferenceScreen addEngineScreen;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_screen);

            final Intent intent = getActivity().getIntent();
            // A caller that leaves out this extra gets false, which removes both the background
            // opacity and the show-keyboard options.
            final boolean mainUiIsInUse = intent.getBooleanExtra("MainUIisInUse", false);

            if (!mainUiIsInUse) {
                /* Remove the options that only apply when the main UI is in use */
                final PreferenceScreen backgroundPref = (PreferenceScreen)
                        findPreference("backgroundImageOpacityOption");
                final PreferenceCategory generalSettingsGroup = (PreferenceCategory)
                        findPreference("general_settings");
                generalSettingsGroup.removePreference(backgroundPref);

                final TwoStatePreference showKeyboardPref = (TwoStatePreference)
                        findPreference("showVirtualKeyboardImmediately");
                final PreferenceCategory virtualKeyboardSettingsGroup = (PreferenceCategory)
                        findPreference("virtual_keyboard_settings");
                virtualKeyboardSettingsGroup.removePreference(showKeyboardPref);
            }

            /* Remove overflow menu option when no permanent menu key is present */
            if (!QSApplication.hasPermanentMenuKey) {
                // Only on devices without a permanent menu key is the overflow menu switch
                // removed.
                final TwoStatePreference overFlowMenuPref = (TwoStatePreference)
                        findPreference("enableOverflowMenu");
                final PreferenceCategory generalSettingsGroup = (PreferenceCategory)
                        findPreference("general_settings");
                generalSettingsGroup.removePreference(overFlowMenuPref);
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            addEngineScreen = (PreferenceScreen) getPreferenceScreen().findPreference("addCustomSearchEngine");
            backgroundOpacityScreen = (PreferenceScreen) getPreferenceScreen().findPreference("backgroundImageOpacityOption");

            // Null when the main-UI options were removed above, so the summary and the click
            // handling are set up only while the option is shown.
            if (backgroundOpacityScreen != null) {
                backgroundOpacityScreen.setOnPreferenceClickListener(this);

                // Preferences are read only while the level is unset, so after a rotation the
                // static keeps a value picked in the dialog, which is not written to preferences
                // here.
                if (backgroundOpacityLevel == -1)
                    backgroundOpacityLevel = prefs.getInt("backgroundImageOpacityLevel", 85);

                backgroundOpacityScreen.setSummary(backgroundOpacityLevel + "\u200E %");
            }

            switchEnginesScreen = (PreferenceScreen) getPreferenceScreen().findPreference("switchSearchEnginesOnOrOff");
            // Dereferenced without a null check, so preferences_screen must contain these keys.
            switchEnginesScreen.setOnPreferenceClickListener(this);
            feedbackScreen = (PreferenceScreen) getPreferenceScreen().findPreference("sendFeedbackToDeveloper");

            // From API 21 both the feedback and add-engine entries get the customized material
            // layout; below that only the add-engine entry changes layout, and the feedback entry
            // keeps its default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                feedbackScreen.setLayoutResource(R.layout.preference_child_material_customized);
                addEngineScreen.setLayoutResource(R.layout.preference_child_material_customized);
            } else {
                addEngineScreen.setLayoutResource(R.layout.preference_child_holo_api_19);
            }

            feedbackScreen.setOnPreferenceClickListener(this);

            final PreferenceScreen rateThisApp = (PreferenceScreen)
                    getPreferenceScreen().findPreference("rateThisApp");
            rateThisApp.setSummary(getString(R.string.give_a_star_rating) + " \uD83D\uDE4B\uD83D\uDC4D");

            /* Check to see if these are an RTL language string; if so, use ” (U+201D)
             as right quote, otherwise use “ (U+201C) to be appended to Magnifying glass character */
            final TwoStatePreference keyboardActionIsSearchPref = (TwoStatePreference)
                    getPreferenceScreen().findPreference("virtualKeyboardActionIsSearch");

            final String quoteToAppendMagnifyingGlassOn;
            // Arabic and Hebrew put the closing quote ” where the quoted key name begins; other
            // languages use the opening “.
            final String language = SearchEngineManager.language;
            if (language.equals("ar") || language.equals("he"))
                quoteToAppendMagnifyingGlassOn = "”";
            else  /*  add magnifying glass right after left facing quotation.  */
                quoteToAppendMagnifyingGlassOn = "“";

            // The icon is added after the chosen quote and also after „, « and 「, so a title like
            // Show “Search” key becomes Show “🔍Search” key.
            final String newTitle = getString(R.string.show_search_key_on_keyboard)
                    .replace(quoteToAppendMagnifyingGlassOn, quoteToAppendMagnifyingGlassOn + "\uD83D\uDD0D")
                    .replace("„", "„\uD83D\uDD0D")
                    .replace("«", "«\uD83D\uDD0D")
                    .replace("「", "「\uD83D\uDD0D");

            keyboardActionIsSearchPref.setTitle(newTitle);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // After recreation the restored engines dialog still points at the old fragment or at
            // nothing, so it is looked up by its tag "dialogSH" and given this instance; otherwise
            // a selection would not set searchEnginesChanged.
            if (savedInstanceState != null) {
                final Fragment dialogFragment = ((AppCompatActivity) getActivity()).
                        getSupportFragmentManager().findFragmentByTag("dialogSH");
                if (dialogFragment != null)
                    ((SearchEnginesDialog) dialogFragment).listener = this;
            }
        }

        /**
         * Refreshed on every resume, not only on creation, so the title follows the current value
         * of enableCustomSearchEngine whenever the screen comes back into view.
         */
        @Override
        public void onResume() {
            super.onResume();
            /* Update custom search engine preferences */
            if (prefs.getBoolean("enableCustomSearchEngine", false))
                addEngineScreen.setTitle(R.string.setup_your_custom_search_engine);
            else addEngineScreen.setTitle(R.string.add_a_new_search_engine);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Entries are matched by identity against the references kept in onCreate;
            // backgroundOpacityScreen may be null, which simply never matches.
            if (preference == backgroundOpacityScreen) {
                final FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                BrightnessDialogFragment.newInstance().show(fm, "dialogBI");
            } else if (preference == switchEnginesScreen) {
                QSApplication.logMessage("PreferencesActivity: Show/Hide Search Engines dialog shown");
                final FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                // The listener is set before show() so the dialog's selection reaches
                // onPositionSelected; onActivityCreated restores this link after recreation.
                final SearchEnginesDialog enginesDialog = SearchEnginesDialog.newInstance(0);
                enginesDialog.listener = this;
                enginesDialog.show(fm, "dialogSH");
            } else if (preference == feedbackScreen) {
                final FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                FeedbackDialogFragment.newInstance().show(fm, "dialogSF");
            }
            /* Return false, so the default behavior for the preference
               is executed as well. */
            return false;
        }

        /**
         * Only the summary and the static level change here; the level reaches the caller through
         * finish() and is not stored in preferences.
         */
        @Override
        public void onOpacityChosen(CharSequence value, int opacityLevel) {
            backgroundOpacityScreen.setSummary(value);
            backgroundOpacityLevel = opacityLevel;
        }

        /**
         * The engine id is ignored: any selection marks the search engines as changed.
         */
        @Override
        public void onPositionSelected(int engineId) {
            searchEnginesChanged = true;
        }
    }

    /**
     * Shows a seek bar for background image brightness, starting at the current static level, and
     * a label that follows the slider. Only the OK button reports back, passing both the label
     * text and the slider value to the settings fragment. Cancel has no listener, so it just
     * closes the dialog.
     */
    public static final class BrightnessDialogFragment extends DialogFragment
                        implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {
        private OpacityListener opacityListener;
        private SeekBar seekBar;
        private TextView valueText;

        static BrightnessDialogFragment newInstance() {
            return new BrightnessDialogFragment();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            /* The preferences fragment of the host Activity receives the chosen value */
            opacityListener = (PreferencesFragment) ((Activity) context).
                                getFragmentManager().findFragmentByTag("PREFS_FRAGMENT");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                                                    R.style.AppCompatDialogStyle);
            builder.setTitle(R.string.background_image_brightness);

            /* Next, inflate  the layout contents, and add it to the alert dialog */
            final View rootView = LayoutInflater.from(getActivity())
                                    .inflate(R.layout.opacity_chooser_seekbar, null);
            builder.setView(rootView);

            /* Add action buttons */
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, null);

            seekBar = rootView.findViewById(R.id.seekbar);
            seekBar.setOnSeekBarChangeListener(this);
            valueText = rootView.findViewById(R.id.current_slider_value);
            // The change listener is attached first, so a change made by setProgress can update
            // the label as well.
            seekBar.setProgress(backgroundOpacityLevel);

            return builder.create();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            valueText.setText(progress + "\u200E %");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { /* Not used */ }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { /* Not used */ }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            opacityListener.onOpacityChosen(valueText.getText(), seekBar.getProgress());
        }
    }

    /**
     * Callback from the brightness dialog to the settings fragment; it carries the ready-made
     * summary text and the numeric level.
     */
    interface OpacityListener {
        void onOpacityChosen(CharSequence value, int opacityLevel);
    }
}
