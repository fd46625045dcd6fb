/*
 * Lets the user tick which search engines stay visible and, on OK, rebuilds SearchEngineManager's
 * shared engine list without the unticked ones. onCreateDialog works out the hidden positions by
 * comparing originalOrder with engineOrder, then copies them into checkedStates and
 * positionsToHide. The checkbox listener and the row listener both keep those two in step, and
 * they disable OK once every engine is unticked. On OK, engineOrder is restored and trimmed, the
 * listener gets the ID of the engine that was selected, and the hidden IDs are saved to
 * preferences. onSaveInstanceState carries the pending choice and the OK button's state across
 * recreation.
 */
package net.garvovel.QuickSearchPro.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.prefs.PreferencesActivity;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.widget.WidgetUpdater;

/**
 * Dialog where the user can show or hide search engines.
 */
public final class SearchEnginesDialog extends DialogFragment {

    /**
     * Create a new instance of SearchEnginesDialog.
     *
     * @param currentSelectedPosition The position of the currently selected
     *                                search engine
     * @return The created SearchEnginesDialog.
     */
    public static SearchEnginesDialog newInstance(int currentSelectedPosition) {
        // Stores the position in the arguments bundle so onCreate can read it back when the system
        // recreates the fragment.
        SearchEnginesDialog enginesDialog = new SearchEnginesDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("currentSelectedPosition", currentSelectedPosition);
        enginesDialog.setArguments(bundle);
        return enginesDialog;
    }

    /**
     * Receives the ID of the engine that sat at the selected position before the OK handler
     * rebuilt the order, so the caller can find where that engine now is.
     */
    public interface SelectionCallback {
        void onPositionSelected(int engineId);
    }

    /**
     * Public so the host can assign it directly; onDetach clears it, and the OK handler checks for
     * null before calling it.
     */
    public SelectionCallback listener;
    private int selectedPosition;
    /**
     * One entry per position in originalOrder; false means the engine is marked hidden in the
     * pending, unconfirmed choice.
     */
    private boolean[] checkedStates;
    private String[] engineNames;
    /**
     * Positions in originalOrder that the user currently wants hidden; both click listeners change
     * it, and the OK handler sorts it in place.
     */
    private ArrayList<Integer> positionsToHide;
    /**
     * Kept so the adapter and listeners can enable or disable the positive button; it is set to
     * null on dismiss.
     */
    private AlertDialog dialog;
    /**
     * Mirrors the positive button's enabled state so it can be saved and applied again after
     * recreation.
     */
    private boolean okButtonEnabled = true;
    /**
     * Set on the first getView call, once the saved disabled state of OK has been applied.
     */
    private boolean initialized;

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An index into engineOrder, not originalOrder; the OK handler reads the engine ID at this
        // index before it restores the order.
        selectedPosition = getArguments().getInt("currentSelectedPosition");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recomputes hiddenPositions from scratch: every engine in originalOrder that is missing
        // from engineOrder is recorded by its originalOrder index. For example, originalOrder
        // [3,7,9] and engineOrder [3,9] give hiddenPositions [1].
        SearchEngineManager.hiddenPositions.clear();
        for (int engineId : SearchEngineManager.originalOrder) {
            if (!SearchEngineManager.engineOrder.contains(engineId)) {
                SearchEngineManager.hiddenPositions.add(SearchEngineManager.originalOrder.indexOf(engineId));
            }
        }

        // Labels and check states are indexed by originalOrder position, so the list always shows
        // every engine, hidden ones included, in the original order.
        engineNames = new String[SearchEngineManager.originalOrder.size()];
        checkedStates = new boolean[engineNames.length];
        for (int i = 0; i < engineNames.length; i++) {
            int engineId = SearchEngineManager.originalOrder.get(i);
            engineNames[i] = SearchEngineManager.getLabel(engineId);
            checkedStates[i] = true;
        }

        // A fresh dialog starts from a clone of the stored hidden set, so ticking boxes does not
        // change the shared list before OK. A recreated dialog instead resumes the user's unsaved
        // choice and the OK state.
        if (savedInstanceState == null) {
            positionsToHide = (ArrayList<Integer>) SearchEngineManager.hiddenPositions.clone();
        } else {
            positionsToHide = savedInstanceState.getIntegerArrayList("selectedPositions");
            okButtonEnabled = savedInstanceState.getBoolean("okButtonIsEnabled");
        }
        // Positions index originalOrder, so they are within the range of checkedStates.
        for (int position : positionsToHide) {
            checkedStates[position] = false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialogStyle);
        builder.setIcon(R.mipmap.garvovel_quick_search_icon);
        builder.setTitle(R.string.show_or_hide_search_engines);
        builder.setNegativeButton(android.R.string.cancel, null);

        ListView listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // setScrollIndicators is only available from API 23 (M), which is why the version check is
        // needed.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            listView.setScrollIndicators(View.SCROLL_INDICATOR_BOTTOM | View.SCROLL_INDICATOR_TOP);
        }

        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.list_row_alertdialog_multichoice, R.id.search_name, engineNames) {
            @Override
            public final View getView(final int position, View convertView, ViewGroup parent) {
                // A row is inflated only when none is recycled. super.getView then fills
                // R.id.search_name in that row with the engine label.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_alertdialog_multichoice, null);
                }
                // Rows are drawn only after the dialog is shown and its buttons exist. That makes
                // the first getView the place where a restored disabled OK state can reach the
                // real button.
                if (!initialized) {
                    if (!okButtonEnabled) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                    initialized = true;
                }
                CheckBox checkBox = convertView.findViewById(R.id.checkbox_search_engine);
                // The state is applied on every call because a recycled row still carries the
                // check mark of the engine it last showed.
                checkBox.setChecked(checkedStates[position]);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The box has already toggled when onClick runs, so isChecked gives the
                        // new state. Ticking removes the position from the hidden list and
                        // re-enables OK. Unticking adds it and disables OK once everything is
                        // hidden, for example on the sixth untick of six engines.
                        if (((CheckBox) v).isChecked()) {
                            int index = positionsToHide.indexOf(position);
                            if (index != -1) {
                                positionsToHide.remove(index);
                                checkedStates[position] = true;
                                if (!okButtonEnabled) {
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                    okButtonEnabled = true;
                                }
                            }
                        } else {
                            positionsToHide.add(position);
                            checkedStates[position] = false;
                            if (positionsToHide.size() == engineNames.length) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                okButtonEnabled = false;
                            }
                        }
                    }
                });
                return super.getView(position, convertView, parent);
            }
        });
        // Tapping the row rather than the box toggles the box by hand, then applies the same
        // bookkeeping as the checkbox listener; the two paths must stay identical.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                CheckBox checkBox = view.findViewById(R.id.checkbox_search_engine);
                checkBox.toggle();
                if (checkBox.isChecked()) {
                    int index = positionsToHide.indexOf(position);
                    if (index != -1) {
                        positionsToHide.remove(index);
                        checkedStates[position] = true;
                        if (!okButtonEnabled) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            okButtonEnabled = true;
                        }
                    }
                } else {
                    positionsToHide.add(position);
                    checkedStates[position] = false;
                    if (positionsToHide.size() == engineNames.length) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        okButtonEnabled = false;
                    }
                }
            }
        });
        builder.setView(listView);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Releases the stored dialog reference once it is dismissed.
                SearchEnginesDialog.this.dialog = null;
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This aliases positionsToHide, so the sort below reorders that list as well.
                final ArrayList<Integer> selection = positionsToHide;
                QSApplication.logMessage("Dialog: Show/Hide search engines -> OK");

                // Remember the ID of the selected engine before the engine order is restored
                int engineId = SearchEngineManager.engineOrder.get(selectedPosition);
                // The removals below use originalOrder positions as engineOrder indices, so
                // engineOrder must be back in its full order first.
                SearchEngineManager.restoreEngineOrder();
                // Removing from the highest index down keeps the lower indices valid. To hide
                // positions 1 and 3 of five engines, index 3 is removed, then index 1. In
                // ascending order, removing 1 first would shift the list, and index 3 would then
                // remove the engine originally at position 4.
                Collections.sort(selection, Collections.reverseOrder());

                // Hide the engines
                for (int position : selection) {
                    // position is an int, so this calls remove(int index) rather than removing an
                    // element equal to the value.
                    SearchEngineManager.engineOrder.remove(position);
                }

                // Notify the listener with the ID of the previously selected engine
                if (listener != null) {
                    listener.onPositionSelected(engineId);
                }
                // Stored as a clone so the shared list and this dialog's positionsToHide are
                // separate objects.
                SearchEngineManager.hiddenPositions = (ArrayList<Integer>) selection.clone();
                WidgetUpdater.scheduleUpdate(getContext());

                // Maps the hidden positions back to engine IDs and sorts them, giving a stable
                // value for analytics and storage.
                ArrayList<Integer> hiddenIDs = new ArrayList<>();
                for (int position : selection) {
                    hiddenIDs.add(SearchEngineManager.originalOrder.get(position));
                }
                Collections.sort(hiddenIDs);
                // The variant records whether the dialog was opened for a PreferencesFragment
                // listener or for any other host.
                AnalyticsEvents.logEventWithVariant("Search_Engine_IDs_Hidden", hiddenIDs.toString(),
                        listener instanceof PreferencesActivity.PreferencesFragment
                                ? "From_Prefs_Screen"
                                : "From_Search_Screen");

                // Save the List as String
                StringBuilder stringBuilder = new StringBuilder(hiddenIDs.size() * 2);
                // Produces a list with a comma after every ID: IDs [2,5] become 2,5, and no hidden
                // engines give an empty string.
                for (int id : hiddenIDs) {
                    stringBuilder.append(id).append(",");
                }

                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putString("hiddenSearchEngineIDs", stringBuilder.toString());
                editor.apply();
            }
        });

        // Assigned before returning so the adapter and listeners can reach the positive button
        // once the dialog is shown.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending choice so onCreateDialog can restore it instead of reading
        // hiddenPositions again.
        outState.putIntegerArrayList("selectedPositions", positionsToHide);
        outState.putBoolean("okButtonIsEnabled", okButtonEnabled);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // On phones the dialog is widened to a share of the screen width: 88% in portrait and 60%
        // in landscape. For example, a 1080 px portrait width gives (int) 950.4 = 950 px. Tablets
        // keep the default width.
        if (!QSApplication.isTablet) {
            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
            int height = getActivity().getResources().getDisplayMetrics().heightPixels;
            if (height > width) {
                width = (int) (width * 0.88);   // in portrait mode
            } else {
                width = (int) (width * 0.6);    // in landscape mode
            }
            dialog.getWindow().getAttributes().width = width;
            // Setting the attributes object again is what applies the changed width to the window.
            dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
        }
    }

}
