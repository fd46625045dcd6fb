/*
 * Shows a ListPreference's choices in a support-library DialogFragment in the app's dialog style.
 * Picking an entry stores the value and also saves the entry's label under the key plus
 * "DisplayName". For the custom engine suggestions key it also stores the matching engine id and
 * logs the choice. The fragment receives the preference through a field that is cleared on detach
 * and restored by tag in onRestoreInstanceState, and the host must be an AppCompatActivity.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

public class CustomListPreference extends ListPreference {

    /**
     * Key-based tag shared by showDialog and onRestoreInstanceState.
     */
    private final String dialogTag = "DialogLP-" + getKey();

    /**
     * Engine ids parallel to the entries and indexed by the chosen position; they are read only
     * for the customSearchEngineSuggestionsURL key, where an id of -2 is logged as "No
     * Suggestions".
     */
    int[] engineIds;

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public CharSequence getSummary() {
        return super.getSummary();
    }

    @Override
    protected void showDialog(Bundle state) {
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        ListDialogFragment fragment = ListDialogFragment.newInstance();
        fragment.preference = CustomListPreference.this;
        fragment.show(fm, dialogTag);
    }

    public static final class ListDialogFragment extends DialogFragment {

        CustomListPreference preference;

        static ListDialogFragment newInstance() {
            return new ListDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatDialogStyle);
            builder.setTitle(preference.getDialogTitle());
            builder.setIcon(preference.getIcon());
            builder.setNegativeButton(preference.getNegativeButtonText(), null);

            // A list with a single entry asks the custom search engine preferences fragment, found
            // under tag PREFS_FRAGMENT2 in the activity's platform FragmentManager, to populate
            // suggestions first. The entries are read again afterwards, so the dialog lists
            // whatever that call leaves.
            boolean singleEntry = (preference.getEntries().length == 1);


            if (singleEntry) {
                PrefsCustomSearchEngineActivity.CustomSearchEnginePrefsFragment preferenceFragment = (PrefsCustomSearchEngineActivity.CustomSearchEnginePrefsFragment) ((Activity) getContext()).getFragmentManager().findFragmentByTag("PREFS_FRAGMENT2");
                if (preferenceFragment != null) {
                    preferenceFragment.populateSuggestions(preference);

                }

            }


            // findIndexOfValue gives -1 when the value is absent, and the list then opens with
            // nothing checked.
            final int checkedItem = preference.findIndexOfValue(preference.getValue());

            builder.setSingleChoiceItems(preference.getEntries(), checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // setValueIndex stores the value behind the entry, while the label goes to a
                    // separate key: for key "foo" it lands in "fooDisplayName".
                    preference.setValueIndex(which);
                    String entry = (String) preference.getEntries()[which];
                    preference.getSharedPreferences().edit().putString(preference.getKey() + "DisplayName", entry).apply();
                    preference.setSummary(entry);

                    if (preference.getKey().equals("customSearchEngineSuggestionsURL")) {
                        // engineIds must line up with the entries, since the same index picks the
                        // id.
                        preference.getSharedPreferences().edit().putInt("customSearchEngineVirtualID", preference.engineIds[which]).apply();
                        int engineId = preference.engineIds[which];
                        AnalyticsEvents.logEvent("Custom_Search_Engine", "Suggestions_URL_Set_As: " + ((engineId == -2) ? "No Suggestions" : SearchEngineManager.getName(engineId)));
                    }
                    preference.notifyChanged();
                    // Dismiss shortly after the selection so the checked state is visible
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 300);
                }
            });

            builder.setMessage(preference.getDialogMessage());
            return builder.create();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Drops the link to the preference; onRestoreInstanceState reattaches it after
            // recreation.
            preference = null;
        }

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
        Fragment frag = appCompatActivity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (frag != null) {
            ((ListDialogFragment) frag).preference = this;
        }
    }

}
