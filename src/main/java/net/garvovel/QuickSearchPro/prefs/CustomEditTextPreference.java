/*
 * Replaces the platform dialog of an EditTextPreference with a support-library DialogFragment in
 * the app's dialog style. showDialog hands the preference object straight to the fragment. The
 * fragment builds an AlertDialog around the preference's dialog layout, seeds the field with the
 * stored text, and writes it back through commitText when the positive button is pressed. The
 * fragment holds the preference only in a field, so that field is cleared on detach and refilled
 * by onRestoreInstanceState, which finds the fragment again by its key-based tag. Layouts with a
 * use_example_from_button also offer a popup of search engines whose search URL can be copied into
 * the field.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

public class CustomEditTextPreference extends EditTextPreference {

    /**
     * Built during field initialisation, after the superclass constructor has read the key from
     * the attributes; a preference without a key gets "DialogET-null". The same tag is used to
     * show the fragment and to find it again after a restore.
     */
    private final String dialogTag = "DialogET-" + getKey();

    /**
     * These package-private switches are read by the dialog fragment and by commitText, and both
     * stay false unless assigned. trimText also switches the field to URI-style input with a Done
     * action.
     */
    boolean trimText;
    boolean useCustomTitle;

    /**
     * Filled only by the two-argument constructor and otherwise null, in which case the dialog
     * never treats the stored text as the default.
     */
    private String defaultValue;

    public CustomEditTextPreference(Context context) {
        super(context);
        // Fall back to the basic layout when no app layout resource is set
        if (getDialogLayoutResource() < 0x7f000000) {
            setDialogLayoutResource(R.layout.dialog_pref_edit_basic);
        }

    }

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same fallback as in the one-argument constructor; the four-argument constructor has none
        // and keeps whatever layout the attributes give.
        if (getDialogLayoutResource() < 0x7f000000) {
            setDialogLayoutResource(R.layout.dialog_pref_edit_basic);
        }

        // Reads android:defaultValue so the dialog can tell whether the stored text is still the
        // default.
        TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.defaultValue});
        defaultValue = (String) onGetDefaultValue(a, 0);
        a.recycle();
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getDialogLayoutResource() < 0x7f000000) {
            setDialogLayoutResource(R.layout.dialog_pref_edit_basic);
        }

    }

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    @Override
    public CharSequence getSummary() {
        // The stored summary acts as a format string with the current text as its argument:
        // "Engine: %s" with text "Foo" shows "Engine: Foo".
        String summary = super.getSummary().toString();
        return String.format(summary, getText());
    }

    @Override
    protected void showDialog(Bundle state) {
        // Requires the preference's context to be an AppCompatActivity, because the dialog is a
        // support DialogFragment.
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        EditTextDialogFragment fragment = EditTextDialogFragment.newInstance();
        // Handed over by field rather than by fragment arguments, so the link is lost when the
        // fragment is recreated; onRestoreInstanceState restores it.
        fragment.preference = CustomEditTextPreference.this;
        fragment.show(fm, dialogTag);
    }

    /**
     * Builds its dialog from the preference's title, icon, button labels and dialog layout.
     * preference must be set before onCreateDialog runs, because that method dereferences it
     * straight away.
     */
    public static final class EditTextDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

        CustomEditTextPreference preference;
        EditText editText;

        static EditTextDialogFragment newInstance() {
            return new EditTextDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatDialogStyle);

            // The custom title is centred, size 18, with QSApplication.dpToPx(15f) padding on
            // three sides and none below. API 23 and up takes the Material dialog title
            // appearance, while older versions only get white text.
            if (preference.useCustomTitle) {
                TextView titleView = new TextView(getActivity());
                titleView.setText(preference.getTitle());
                titleView.setGravity(Gravity.CENTER);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    titleView.setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle);
                } else {
                    titleView.setTextColor(Color.WHITE);
                }
                titleView.setTextSize(18f);
                final int padding = QSApplication.dpToPx(15f);
                titleView.setPadding(padding, padding, padding, 0);
                builder.setCustomTitle(titleView);
            } else {
                builder.setTitle(preference.getTitle());
            }
            builder.setIcon(preference.getIcon());
            // The positive button routes to onClick below; the negative button has no listener and
            // just closes the dialog.
            builder.setPositiveButton(preference.getPositiveButtonText(), this);
            builder.setNegativeButton(preference.getNegativeButtonText(), null);
            View view = LayoutInflater.from(getContext()).inflate(preference.getDialogLayoutResource(), null);
            // When the layout resource yields no view, the dialog shows the preference's message
            // instead of a text field.
            if (view != null) {
                builder.setView(view);
                // The layout must contain text_entry_field, since the result is used without a
                // null check.
                editText = view.findViewById(R.id.text_entry_field);

                // The custom engine name is capped at 50 characters.
                if (preference.getKey().equals("customSearchEngineName")) {
                    InputFilter[] customSearchEngineNameInputFilter = new InputFilter[]{new InputFilter.LengthFilter(50)};
                    editText.setFilters(customSearchEngineNameInputFilter);
                }

                editText.setText(preference.getText());
                // Text still equal to the default is selected whole on focus, so typing replaces
                // it; otherwise the caret goes to the end. The stored text must be non-null here.
                if (preference.getText().equals(preference.defaultValue)) {
                    editText.setSelectAllOnFocus(true);
                } else {
                    editText.setSelection(preference.getText().length());
                }

                if (preference.trimText) {
                    editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
                // Only layouts that include this button offer the engine examples.
                final Button button = view.findViewById(R.id.use_example_from_button);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SuppressLint("RestrictedApi")
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(getActivity(), button);

                            // longest tracks the longest engine label, in characters, to pick the
                            // popup width.
                            int longest = 0;
                            for (int i = 0, size = SearchEngineManager.engineOrder.size(); i < size; i++) {
                                int engineID = SearchEngineManager.engineOrder.get(i);
                                String engineName = SearchEngineManager.getLabel(engineID);
                                int engineIcon = SearchEngineManager.getIcon(engineID);
                                popup.getMenu().add(0, engineID, 0, engineName).setIcon(engineIcon);
                                if (engineName.length() > longest) {
                                    longest = engineName.length();
                                }
                            }

                            if (Locale.getDefault().getLanguage().equals("ja")) {
                                // Japanese labels are weighted by 1.7, so a 10-character label
                                // counts as 17 and selects ShortWidth instead of ExtraShortWidth.
                                longest = Math.round(longest * 1.7f);
                            }

                            int textLengthOverlayStyleID;
                            // The width bands are up to 12, 13 to 21, 22 to 28, and above 28
                            // characters.
                            if (longest <= 12) {
                                textLengthOverlayStyleID = R.style.PopupMenuMoreCentralized_ExtraShortWidth;
                            } else if (longest <= 21) {
                                textLengthOverlayStyleID = R.style.PopupMenuMoreCentralized_ShortWidth;
                            } else if (longest <= 28) {
                                textLengthOverlayStyleID = R.style.PopupMenuMoreCentralized_MediumWidth;
                            } else {
                                textLengthOverlayStyleID = R.style.PopupMenuMoreCentralized_LongWidth;
                            }

                            // MenuPopupHelper shows the PopupMenu's own menu anchored to the
                            // button, with icons forced on and the chosen width style applied.
                            MenuPopupHelper popupHelper = new MenuPopupHelper(getActivity(), (MenuBuilder) popup.getMenu(), button, false, 0, textLengthOverlayStyleID);
                            popupHelper.setForceShowIcon(true);
                            popupHelper.setGravity(Gravity.RIGHT);
                            popupHelper.show();

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Menu item ids were set to engine ids, so the chosen item
                                    // maps straight back to that engine's search URL.
                                    int id = item.getItemId();
                                    String searchResultsURL = SearchEngineManager.getSearchUrl(id);
                                    editText.setText(searchResultsURL);
                                    editText.setSelection(editText.getText().length());
                                    AnalyticsEvents.logEvent("Custom_Search_Engine", "Example_Results_URL_Set_As: " + SearchEngineManager.getName(id));
                                    return true;
                                }
                            });
                        }
                    });
                }
            } else {
                builder.setMessage(preference.getDialogMessage());
            }

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            // The keyboard is forced open in portrait and on tablets.
            if (QSApplication.isTablet || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the positive button commits, and the text passes through commitText so the
                // change listener and trimming apply.
                preference.commitText(editText.getText().toString());
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Drops the link to the preference; onRestoreInstanceState sets it again after
            // recreation.
            preference = null;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Hides the caret once the dialog closes.
            editText.setCursorVisible(false);
        }

    }

    public final void commitText(String text) {
        // The listener sees the untrimmed text, and trimming happens only after it accepts: "  abc
        // " is offered as is and stored as "abc".
        if (callChangeListener(text)) {
            text = trimText ? text.trim() : text;

            setText(text);
        }
        // Runs even when the listener rejects the text, so the shown summary is refreshed either
        // way.
        notifyChanged();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
        // Finds a dialog that survived recreation by its tag and reattaches this preference to it.
        Fragment frag = appCompatActivity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (frag != null) {
            ((EditTextDialogFragment) frag).preference = this;
        }
    }
}
