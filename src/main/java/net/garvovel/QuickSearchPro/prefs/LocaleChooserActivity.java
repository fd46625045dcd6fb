/*
 * Shows a single-choice list of languages and countries, whose first row stands for the device's
 * system locale. Tapping a row stores its index under "customLocaleListPosition" in the default
 * shared preferences and sets that index as the activity's result code. When the list opens, the
 * stored index is checked and also set as the result, so leaving without a tap still reports the
 * current choice. The static getLocale turns an index back into a Locale through a parallel array
 * of codes. It shares the same lazily loaded static arrays as the list.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.ui.LocaleContextWrapper;

public class LocaleChooserActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QSApplication.logMessage("LocaleChooserActivity.onCreate(). savedInstanceState = "
                + (savedInstanceState == null ? "null" : "active"));

        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On API 17 only, when the layout runs right to left, the Up button gets a
        // forward-pointing arrow; every other case keeps the default indicator.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL))
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_24dp);

        actionBar.setDisplayShowTitleEnabled(true);

        if (QSApplication.customLocale != null)
            actionBar.setTitle(R.string.change_language_or_country);

        // Added only on first creation, because after a configuration change the fragment manager
        // restores the existing list fragment and adding again would stack a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LocaleListFragment())
                    .commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 24, and only while a custom locale is set, the base context is wrapped by
        // LocaleContextWrapper before it is attached; otherwise the original context is used
        // unchanged.
        super.attachBaseContext(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && QSApplication.customLocale != null)
                        ? LocaleContextWrapper.wrap(newBase) : newBase);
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

    public static final class LocaleListFragment extends ListFragment {
        /**
         * Parallel static arrays: the same index gives a row's label and its code; slot 0 of each
         * is overwritten with the system locale entry every time the view is created.
         */
        private static String[] displayNames;
        private static String[] localeCodes;
        /**
         * Last row tapped in this fragment instance; it starts at -1, so the first tap always
         * writes, even on the already stored row, while repeated taps on one row write once.
         */
        private int selectedPosition = -1;

        @Override
        public final void onViewCreated(View v, Bundle savedInstanceState) {
            loadLocaleArrays(getActivity());

            final Locale systemLocale = ((QSApplication) getActivity().getApplication()).systemLocale;

            final String localeDisplayName = systemLocale.getDisplayLanguage(systemLocale);
            String localeCountry = systemLocale.getDisplayCountry(systemLocale);
            if (localeCountry.length() != 0) {
                localeCountry = " (" + localeCountry + ")";
            }

            // For a French/France system locale, row 0 reads the use_system_setting text followed
            // by "français (France)"; with no country, the brackets are left out.
            displayNames[0] = getString(R.string.use_system_setting) + localeDisplayName + localeCountry;
            // Gives "en" + "US" = "enUS", or just "en" with no country, the same 2- or 4-character
            // form that getLocale parses.
            localeCodes[0] = systemLocale.getLanguage() + systemLocale.getCountry();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final int currentListPosition = prefs.getInt("customLocaleListPosition", 0);

            final int layoutResId = Build.VERSION.SDK_INT >=Build.VERSION_CODES.N
                    ? R.layout.list_item_locale_chooser_single_choice : android.R.layout.simple_list_item_single_choice;

            setListAdapter(new ArrayAdapter<>(getActivity(), layoutResId, displayNames));

            final ListView listView = getListView();
            listView.setItemsCanFocus(false);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // With nothing stored, the default 0 checks the system-setting row.
            listView.setItemChecked(currentListPosition, true);

            listView.setTextFilterEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position != selectedPosition) {
                        /* CustomLocaleListPosition is returned to caller */
                        getActivity().setResult(position);
                        /* Let us store our Language/Country position code */
                        prefs.edit().putInt("customLocaleListPosition", position).apply();

                        selectedPosition = position;
                    }
                }
            });

            // Runs before any tap, so backing out returns the unchanged position; a later tap
            // replaces this result.
            getActivity().setResult(currentListPosition);
        }

        private static void loadLocaleArrays(Context context) {
            // Resources are read only while an array is still null, so later calls keep slot 0 as
            // onViewCreated last wrote it.
            if (displayNames == null || localeCodes == null) {
                displayNames = context.getResources().getStringArray(R.array.locale_display_list);
                localeCodes = context.getResources().getStringArray(R.array.locale_code_list);
            }
        }

        public static Locale getLocale(Context context, int position) {
            loadLocaleArrays(context);

            // An index outside the code array gives null rather than a Locale.
            if (position < 0 || position >= localeCodes.length)
                return null;

            // The first two characters are the language, and the next two are the country only
            // when the code is exactly four long: "ptBR" gives Locale("pt", "BR"), "de" gives
            // Locale("de", "").
            final String language = localeCodes[position].substring(0, 2);
            final String country = (localeCodes[position].length() == 4)
                    ? localeCodes[position].substring(2, 4) : "";

            return new Locale(language, country);
        }
    }
}
