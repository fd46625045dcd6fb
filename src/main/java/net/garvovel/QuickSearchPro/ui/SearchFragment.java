/*
 * Runs a search screen: it builds the search field, the engine list and the overflow menu, picks
 * the starting engine, then polls the typed text on the main-thread handler to fetch suggestions
 * in the background and show them in the field's dropdown. SuggestionWatcher and toggleUpdater
 * repost themselves on the shared handler. SuggestionTask asks SearchEngineManager for history and
 * suggestions, then populateSuggestions copies them into the adapter. A search goes through
 * openWebSearch, which builds the query URL, records it in history and starts a browser intent.
 * onPause saves the chosen engine, stops all polling and cancels the tasks, and onResume starts
 * polling again. Settings, locale, voice and history screens report back through onActivityResult.
 */
package net.garvovel.QuickSearchPro.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Random;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.database.SearchHistoryDao;
import net.garvovel.QuickSearchPro.prefs.BitmapUtils;
import net.garvovel.QuickSearchPro.prefs.LocaleChooserActivity;
import net.garvovel.QuickSearchPro.prefs.PreferencesActivity;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;
import net.garvovel.QuickSearchPro.search.SuggestionHelper;
import net.garvovel.QuickSearchPro.widget.WidgetStateStore;
import net.garvovel.QuickSearchPro.widget.WidgetUpdater;

/**
 * Unchecked warnings come from the raw AsyncTask subclasses below, whose parameters are plain
 * Object arrays that get cast to String arrays.
 */
@SuppressWarnings("unchecked")
public final class SearchFragment extends Fragment implements SearchEngineManager.SearchListener, ItemChangeListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screen apart
     * only by these values, so each must stay distinct.
     */
    private static final int ACTIVITY_REQUEST_APP_SETTINGS = 1;
    private static final int ACTIVITY_REQUEST_LOCALE_CHOOSER = 2;
    private static final int ACTIVITY_REQUEST_RECENT_SEARCHES = 3;
    private static final int ACTIVITY_REQUEST_SPEECH_RECOGNIZER = 6;
    /**
     * Intent extra that carries the typed text across the activity restart after a locale change;
     * onCreateView restores it and chooseInitialEngine checks for it.
     */
    private static final String LAST_TYPED_TEXT_IN_SEARCH_FIELD = "lastTypedTextInSearchField";
    /**
     * File name appended to the app's files directory to load the user's own logo for the engine
     * with id -1.
     */
    private static final String WEBSITE_LOGO_IMAGE_FILENAME = "WebsiteLogoImage.png";

    /**
     * Created once per fragment and started by updateCheckRunnable.
     */
    private final UpdateCheckTask updateCheckTask = new UpdateCheckTask();
    /**
     * Created with no Looper argument, so it is bound to the thread that creates the fragment, and
     * every runnable posted here can touch the views.
     */
    private final Handler handler = new Handler();
    /**
     * Backing list of suggestionAdapter; it is cleared and reused whenever the adapter is rebuilt,
     * and its first historyCount entries come from search history.
     */
    private final ArrayList<CharSequence> suggestions = new ArrayList<>();
    /**
     * One instance serves both as the repeating poll runnable and as the dropdown item click
     * listener, so a click can set the flag the next poll reads.
     */
    private final SuggestionWatcher suggestionWatcher = new SuggestionWatcher();
    SharedPreferences prefs;
    SearchEngineManager searchEngines;
    private ArrayAdapter<CharSequence> suggestionAdapter;
    CustomAutoCompleteTextView searchField;
    /**
     * Either IME_ACTION_SEARCH or IME_ACTION_DONE; it sets the keyboard's action key and decides
     * what a hardware Enter (IME_NULL) does in the editor listener.
     */
    private int imeAction;
    Button suggestionsToggle;
    private ImageView engineLogo;
    private Toast noInternetToast, limitedConnectionToast;
    private ImageButton keyboardButton;
    private KeyboardListener keyboardListener;
    private TextView.OnEditorActionListener editorActionListener;

    /**
     * Delay between SuggestionWatcher polls. It starts at 1000 ms, showConnectionToasts raises it
     * to 1500 ms on a connection error, and onDelayChanged can set it. A change applies from the
     * next repost.
     */
    private int watchDelayMs;
    /**
     * Replaced with a fresh instance before each fetch, because an AsyncTask can execute only
     * once; the old one is cancelled first.
     */
    private SuggestionTask suggestionTask;
    /**
     * Position in engineOrder of the engine now applied; it stays -1 until the first
     * onSelectionChanged.
     */
    private int selectedEnginePosition;

    /**
     * Set only after the browser intent starts; onStop reads it for auto-clear and onResume resets
     * it.
     */
    boolean launchedBrowser;
    boolean voiceSearchRequested;
    SearchEngineListAdapter engineAdapter;
    /**
     * Indicates whether the suggestions toggle button is displaying the
     * expanded state (i.e. arrow up) or the collapsed state (i.e. arrow down).
     */
    int toggleState;
    /**
     * Mirrors whether the suggestion dropdown is open; the toggle button and toggleUpdater both
     * write it.
     */
    boolean popupShowing;
    /**
     * True between the start of polling and onPause. It stops onResume from posting the pollers a
     * second time, and it gates showing the dropdown and the update dialog.
     */
    private boolean resumed;
    private boolean showKeyboardOnStart;
    /**
     * Written by KeyboardListener from the window's visible height; the keyboard button reads it
     * to choose hide or show.
     */
    boolean keyboardVisible;
    Snackbar rateSnackbar;
    /**
     * Cached copy of the numberOfSearchLaunches preference; openWebSearch and the rate prompt
     * increment it and write it back.
     */
    int searchLaunches;

    /**
     * Position in engineOrder, not an engine id; onPause turns it into an id before saving it.
     */
    int engineIndex;

    ImageButton overflowButton;
    PopupWindow overflowPopup;
    /**
     * Number of leading suggestions that are history entries; the adapter's getView shows the
     * clock icon for positions below it.
     */
    private int historyCount;

    /**
     * Posted 2000 ms after the view is built, and removed in onPause so the check does not start
     * after the user leaves.
     */
    private Runnable updateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            updateCheckTask.execute();
        }
    };

    /**
     * The dropdown can open or close without the toggle button, for example when
     * populateSuggestions calls showDropDown, so this polls every 600 ms and brings the arrow text
     * and toggleState in line with the real popup state.
     */
    private Runnable toggleUpdater = new Runnable() {
        @Override
        public void run() {
            popupShowing = searchField.isPopupShowing();
            if (popupShowing && toggleState == ToggleState.COLLAPSED) {
                suggestionsToggle.setText("▲");
                toggleState = ToggleState.EXPANDED;
            }
            if (!popupShowing && toggleState == ToggleState.EXPANDED) {
                suggestionsToggle.setText("▼");
                toggleState = ToggleState.COLLAPSED;
            }
            // Reposts itself, so the poll runs until onPause removes the callback.
            handler.postDelayed(toggleUpdater, 600);
        }
    };


    /**
     * Defaults set before onCreateView. The engine position starts at -1 so the first selection is
     * always applied, and imeAction is replaced from preferences once the view is built.
     */
    public SearchFragment() {
        selectedEnginePosition = -1;
        suggestionTask = new SuggestionTask();
        watchDelayMs = 1000;
        popupShowing = false;

        imeAction = EditorInfo.IME_ACTION_DONE;
    }


    /**
     * Builds the whole screen. prefs and searchEngines must exist before chooseInitialEngine,
     * engineIndex must be set before the engine adapter is created, and engineAdapter must exist
     * before onSelectionChanged and startPendingVoiceSearch use it.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        searchEngines = new SearchEngineManager(getActivity());

        searchEngines.searchListener = this;
        setHasOptionsMenu(true);
        // -1 means the activity was not opened from a home screen widget.
        int appWidgetId = getActivity().getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // Only recorded here; the voice search starts at the end of this method, because
        // startVoiceSearch reads engineAdapter.selectedPosition.
        voiceSearchRequested = getActivity().getIntent().getBooleanExtra("voiceSearchButtonPressed", false);

        if (appWidgetId != -1) {
            //Became active due to the user tapping a QuickSearch gadget so
            //display the keyboard right away.
            showKeyboardOnStart = true;
        } else {
            //Show keyboard as configured by user. Default is off.
            showKeyboardOnStart = prefs.getBoolean("showVirtualKeyboardImmediately", false);
        }

        // Sets engineIndex, which becomes the adapter's preselected position.
        chooseInitialEngine(savedInstanceState, appWidgetId);

        // Defaults to the search action when the preference was never set; configureSearchField
        // applies the value below.
        if (prefs.getBoolean("virtualKeyboardActionIsSearch", true)) {
            imeAction = EditorInfo.IME_ACTION_SEARCH;
        } else {
            imeAction = EditorInfo.IME_ACTION_DONE;
        }

        // Stored as a percentage and scaled to an alpha from 0 to 255 with integer division: the
        // default 85 gives 85 * 255 / 100 = 216.
        int opacity = prefs.getInt("backgroundImageOpacityLevel", 85);
        final int opacityToUse = opacity * 0xFF / 100;

        View view = layoutInflater.inflate(R.layout.main_search_layout, viewGroup, false);

        ViewGroup mainLayout = view.findViewById(R.id.search_activity_main_layout);
        Drawable background = mainLayout.getBackground();
        background.setAlpha(opacityToUse);

        engineLogo = view.findViewById(R.id.search_engine_logo);

        searchField = view.findViewById(R.id.search_field);
        searchField.setDropDownBackgroundResource(R.drawable.popup_background_opaque_shape_with_shadow);

        // searchField has to be assigned before this, because the new adapter is attached to it.
        refreshSuggestionAdapter();
        // Uses the imeAction chosen from preferences above.
        configureSearchField();
        suggestionsToggle = view.findViewById(R.id.show_suggestions_button);
        ImageButton searchButton = view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search button passes true for the weather check and for uiButtonPressed,
                // which only picks the analytics variant.
                openWebSearch(searchField.getText().toString(), true, true);
            }
        });
        Button deleteTextButton = view.findViewById(R.id.clear_text_button);
        deleteTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });


        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_list_of_search_engines);
        recyclerView.setHasFixedSize(true);

        //Layout manager appears to have to be set before setting the adapter.
        //If using a GridLayout, also add item decoration for spacing.
        Configuration config = getResources().getConfiguration();
        // Two columns in landscape or on extra-large screens, with computed gaps; otherwise a
        // single list with dividers.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE || isLargeScreen()) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            recyclerView.addItemDecoration(new GridSpacingDecoration());
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }

        engineAdapter = new SearchEngineListAdapter(getActivity(), recyclerView, engineIndex);
        recyclerView.setAdapter(engineAdapter);


        // Tapping the logo moves to the next engine and wraps around. With 5 engines, position 4
        // becomes 5, which is out of range, so it goes back to 0.
        engineLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                engineIndex = engineAdapter.selectedPosition;
                ++engineIndex;
                if (engineIndex >= SearchEngineManager.engineOrder.size()) {
                    engineIndex = 0;
                }
                engineAdapter.setSelectedPosition(engineIndex);
            }
        });

        engineLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The logo's long press is forwarded to the adapter with no view. Returning false
                // leaves the event unconsumed.
                engineAdapter.onLongClick(null);
                return false;
            }
        });

        //Voice search button.
        View voiceButton = view.findViewById(R.id.voice_button);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.logEvent("Voice_Button_Pressed_Main_Search", null);
                startVoiceSearch();
            }
        });


        // The fragment becomes the adapter's selection callback, and the starting engine is then
        // applied to the hint, the logo and the suggestions. selectedEnginePosition is still -1
        // here, so the call is not skipped.
        engineAdapter.selectionCallback = this;
        onSelectionChanged(engineIndex, false);

        // Not every layout has this button; the popup menu is built only when it exists, and
        // otherwise a background tap hides the keyboard.
        overflowButton = view.findViewById(R.id.overflow_button);

        if (overflowButton != null) {
            float density = getResources().getDisplayMetrics().density;
            // Densities within 0.4 of 3.0 are snapped to exactly 3.0 so the table below matches
            // them. For example 2.625 becomes 3.0, while 3.5 is left alone.
            if (Math.abs(density - 3.0f) < 0.4f){
                //Use the exact value so I don't have to handle lots of different cases.
                density = 3.0f;
            }

            //Initialize menu ListView and adapter.
            final ListView overflowMenuList = new ListView(getActivity());

            // The order here fixes the positions 0 to 3 that the item click listener and
            // OverflowMenuAdapter check, so any change must be made in all three places.
            String[] menuItems = {
                    getString(R.string.change_language_or_country),
                    getString(R.string.settings),
                    getString(R.string.view_or_edit_history),
                    getString(R.string.send_feedback_menu_item),
            };


            OverflowMenuAdapter menuAdapter = new OverflowMenuAdapter(getActivity(), menuItems);
            overflowMenuList.setAdapter(menuAdapter);
            overflowMenuList.setDivider(null);
            overflowMenuList.setDividerHeight(0);

            overflowPopup = new PopupWindow(getActivity());
            // A focusable popup receives key events, which the menu-key listener below needs.
            // INPUT_METHOD_NOT_NEEDED lets the popup show without involving the soft keyboard.
            overflowPopup.setFocusable(true);
            overflowPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

            // A ListView measured with an unspecified height reports about one row, so the popup
            // height is that value plus 9, times a density-dependent factor close to 4 for the
            // four items. At density 2.0 with a measured height of 100 px, the height is
            // round(3.822 * 109) = 417 px. Densities not listed keep 4.0.
            float multiplier = 4.0f;
            int horizontalPadding;
            if (density == 0.75f){
                multiplier = 3.40f;
            } else if (density == 1.0f){
                multiplier = 3.57f;
            } else if (Math.abs(density - 1.33125f) < 0.001f){
                multiplier = 3.65f;
            } else if (density == 1.5f){
                multiplier = 3.692f;
            } else if (density == 2.0f){
                multiplier = 3.822f;
            } else if (density == 3f){
                multiplier = 3.93f;
            } else if (density == 4f){
                multiplier = 3.986f;
            }

            // Extra width added to the measured list width: 20 px at density 1, 40 px at 2 or a
            // snapped 3, 60 px at 3.5 and above, and 20 px otherwise.
            if (density == 1.0f){
                horizontalPadding = 20;
            } else if (density == 2 || density == 3) {
                horizontalPadding = 40;
            } else if (density >= 3.5){
                horizontalPadding = 60;
            } else {
                horizontalPadding = 20;
            }

            overflowMenuList.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            overflowPopup.setWidth(overflowMenuList.getMeasuredWidth() + horizontalPadding);

            int vPadding = 9;
            overflowPopup.setHeight(Math.round(multiplier * (overflowMenuList.getMeasuredHeight() + vPadding)));

            overflowPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.overflow_menu_background));
            overflowPopup.setContentView(overflowMenuList);
            // Needed in touch mode so the content view can hold focus and get the key events for
            // the listener below.
            overflowPopup.getContentView().setFocusableInTouchMode(true);
            overflowPopup.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A release of the hardware Menu key while the popup is open closes it and
                    // consumes the event.
                    if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP && overflowPopup.isShowing()) {
                        overflowPopup.dismiss();
                        return true;
                    }

                    return false;
                }
            });


            overflowMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The popup is dismissed before any screen or dialog opens, so it is not left
                    // showing behind it.
                    overflowPopup.dismiss();

                    if (position == 0) {
                        QSApplication.logMessage("Overflow Menu -> Locale Chooser");
                        Intent localeIntent = new Intent().setClass(getActivity(), LocaleChooserActivity.class);
                        startActivityForResult(localeIntent, ACTIVITY_REQUEST_LOCALE_CHOOSER);

                    } else if (position == 1) {
                        QSApplication.logMessage("Overflow Menu -> Settings");
                        Intent settingsIntent = new Intent().setClass(getActivity(), PreferencesActivity.class);
                        // Extra read by PreferencesActivity; the settings result is handled under
                        // ACTIVITY_REQUEST_APP_SETTINGS.
                        settingsIntent.putExtra("MainUIisInUse", true);
                        startActivityForResult(settingsIntent, ACTIVITY_REQUEST_APP_SETTINGS);

                    } else if (position == 2) {
                        QSApplication.logMessage("Overflow Menu -> View/Edit History");
                        Intent historyIntent = new Intent().setClass(getActivity(), RecentSearchHistoryActivity.class);
                        startActivityForResult(historyIntent, ACTIVITY_REQUEST_RECENT_SEARCHES);

                    } else if (position == 3) {
                        QSApplication.logMessage("Overflow Menu -> Send Feedback");
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FeedbackDialogFragment sendFeedbackDialog = FeedbackDialogFragment.newInstance();
                        sendFeedbackDialog.show(fm, "dialogSF");
                    }
                }
            });

            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overflowPopup.showAsDropDown(v);
                }
            });
        }


        if (overflowButton == null) {
            //Without an overflow button, tapping the background hides the keyboard.
            view.findViewById(R.id.search_activity_main_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                }
            });
        }

        // Uses popupShowing rather than asking the field directly, so the arrow flips at once;
        // toggleUpdater corrects it later if the popup changed by other means.
        suggestionsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupShowing) {
                    searchField.dismissDropDown();
                    popupShowing = false;
                    suggestionsToggle.setText("▼");
                    toggleState = ToggleState.COLLAPSED;
                } else {
                    searchField.showDropDown();
                    popupShowing = true;
                    suggestionsToggle.setText("▲");
                    toggleState = ToggleState.EXPANDED;
                }
            }
        });

        keyboardButton = view.findViewById(R.id.keyboard_button);
        // KeyboardListener is created only when the keyboard button exists, because it changes
        // that button's icon. onPause and onResume check it for null for the same reason.
        if (keyboardButton != null) {

            keyboardButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (keyboardVisible){
                        hideKeyboard();
                    } else {
                        showSoftKeyboard();
                    }
                }
            });

            keyboardListener = new KeyboardListener(mainLayout);
        }



        //Show the virtual keyboard immediately if that has been requested.
        if (showKeyboardOnStart) {
            // Asks the window to show the soft keyboard as it appears, for widget launches or when
            // the user's preference is on.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }


        // The text saved before a locale restart is put back with the cursor at its end.
        Bundle bundle = getActivity().getIntent().getExtras();

        if (bundle != null) {
            String lastTypedText = bundle.getString(LAST_TYPED_TEXT_IN_SEARCH_FIELD);

            if (lastTypedText != null && lastTypedText.length() > 0) {
                searchField.setText(lastTypedText);
                searchField.setSelection(lastTypedText.length());
            }
        }

        // Text selected in another app and sent with ACTION_PROCESS_TEXT (API 23+) is applied
        // last, so it overrides any restored text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            CharSequence selectedText = getActivity().getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (selectedText != null){
                searchField.setText(selectedText);
                searchField.setSelection(selectedText.length());
            }
        }


        // Only the change to empty matters: it drops the old suggestions and resets the engines'
        // suggestion state, while SuggestionWatcher handles non-empty text.
        searchField.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void afterTextChanged(android.text.Editable s) {
                //If the text field has been emptied then the suggestion engines should
                //no longer have suggestions that they are working on.
                if (s.length() == 0) {
                    refreshSuggestionAdapter();
                    searchEngines.resetSuggestions();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Do nothing
            }
        });


        // Starts both pollers; resumed is set next so the first onResume does not post them again.
        handler.postDelayed(suggestionWatcher, watchDelayMs);
        handler.postDelayed(toggleUpdater, 600);

        searchField.setOnItemClickListener(suggestionWatcher);
        resumed = true;

        // Starts collapsed; toggleUpdater corrects both the state and the arrow within 600 ms if
        // the popup is actually open.
        toggleState = ToggleState.COLLAPSED;

        // Delayed by 500 ms; showRateSnackbar checks isAdded because the fragment may be detached
        // by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRateSnackbar();
            }
        }, 500);

        // Runs after engineAdapter exists, since the voice prompt needs the selected engine.
        startPendingVoiceSearch();
        handler.postDelayed(updateCheckRunnable, 2000);

        return view;
    }


    /**
     * Sets engineIndex as a position in engineOrder. When the state is restored, a saved engine id
     * that is missing from the order falls back to position 0. On a fresh start it falls back to
     * the position of engine id 0.
     */
    final void chooseInitialEngine(Bundle savedInstanceState, int appWidgetId) {
        int lastEngine = 0;
        if (savedInstanceState != null) {
            //The activity was restored after being shutdown so use the saved search engine.
            lastEngine = prefs.getInt("lastChosenSearchEngine", 0);
            int index = SearchEngineManager.engineOrder.indexOf(lastEngine);
            if (index == -1) {
                lastEngine = 0;
            } else {
                lastEngine = index;
            }

        } else {

            //The activity has started so choose the search engine based on whether
            //it was opened from a widget or not.
            boolean intentHasTypedText = false;
            Bundle extras = getActivity().getIntent().getExtras();

            if (extras != null) {
                String lastTypedPartialText = extras.getString(LAST_TYPED_TEXT_IN_SEARCH_FIELD);
                if (lastTypedPartialText != null) {
                    intentHasTypedText = true;
                }
            }

            //If the widget was pressed then use the search engine selected in that widget.
            if (appWidgetId != -1 && !intentHasTypedText) {
                lastEngine = WidgetStateStore.getWidgetIndex(appWidgetId);
            } else {
                //Work out previously used search engine, or default (0) if it is not in range.
                int loadedLastEngine = prefs.getInt("lastChosenSearchEngine", 0);

                int rangedLastEngine = -1;
                int rangedDefault = 0;
                int i = 0;

                // Scans until the saved id is found and notes the position of id 0 on the way. For
                // engineOrder [3, 0, 5]: a saved id of 5 gives 2. A saved id of 7 is not found, so
                // it gives rangedDefault 1. If id 0 is absent too, the result is 0.
                while (rangedLastEngine == -1 && i < SearchEngineManager.engineOrder.size()) {
                    int engineId = SearchEngineManager.engineOrder.get(i);
                    if (engineId == loadedLastEngine) {
                        rangedLastEngine = i;
                    }

                    if (engineId == 0) {
                        rangedDefault = i;
                    }

                    ++i;
                }

                //Use the previous engine if it was found, otherwise the default.
                if (rangedLastEngine != -1) {
                    lastEngine = rangedLastEngine;
                } else {
                    lastEngine = rangedDefault;
                }
            }
        }

        engineIndex = lastEngine;
    }


    /**
     * Removing the extra also means a later onCreateView on the same intent reads false, so the
     * voice prompt is not shown again.
     */
    final void startPendingVoiceSearch() {
        if (voiceSearchRequested) {
            //Remove the extra so that voice search is only started once for this intent.
            getActivity().getIntent().removeExtra("voiceSearchButtonPressed");

            startVoiceSearch();
        }
    }


    /**
     * Starts free-form speech recognition. The result comes back to onActivityResult under
     * ACTIVITY_REQUEST_SPEECH_RECOGNIZER and fills the search field.
     */
    final void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        Locale locale = Locale.getDefault();
        // The recognizer expects a language tag, so the locale's underscore is swapped for a
        // hyphen, turning a locale string such as en_GB into en-GB.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale.toString().replace('_', '-'));

        int engine = SearchEngineManager.engineOrder.get(engineAdapter.selectedPosition);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_your_search) + SearchEngineManager.getLabel(engine));

        try {
            startActivityForResult(intent, ACTIVITY_REQUEST_SPEECH_RECOGNIZER);
        } catch (android.content.ActivityNotFoundException | NullPointerException unfe) {
            Toast.makeText(getActivity(), R.string.google_voice_search_app_missing, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns early when the fragment is detached, because it needs the activity. It empties the
     * shared list, resets historyCount and attaches a fresh adapter over that same list.
     */
    final void refreshSuggestionAdapter() {
        if (!isAdded()){
            return;
        }

        suggestions.clear();
        historyCount = 0;

        suggestionAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.list_item_search_suggestion, R.id.suggestion_textview, suggestions) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.list_item_search_suggestion, parent, false);
                }

                //History entries come first and get a clock icon.
                ImageView icon = convertView.findViewById(R.id.suggestion_icon);
                // Views are recycled, so the icon is set in both branches.
                if (position < historyCount) {
                    icon.setImageResource(R.drawable.suggestion_icon_history_clock_24dp);
                } else {
                    icon.setImageResource(R.drawable.suggestion_icon_web_search_24dp);
                }

                TextView text = convertView.findViewById(R.id.suggestion_textview);
                // Guards against reading from the list after it has been cleared.
                if (!suggestions.isEmpty()) {
                    text.setText(suggestions.get(position));
                }

                //Remove the divider for the last suggestion in the list.
                if (position == suggestions.size() - 1) {
                    convertView.findViewById(R.id.divider).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }

                return convertView;
            }
        };

        searchField.setAdapter(suggestionAdapter);
    }


    private boolean isLargeScreen() {
        return getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }


    /**
     * The listener is built once and then reused. This method runs again after the settings screen
     * returns, so it can reapply a changed imeAction to the IME options.
     */
    private void configureSearchField() {
        if (editorActionListener == null) {
            editorActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // A hardware Enter gives a key-down event and then a following one; consuming
                    // the down half makes the search or hide below run only once.
                    if ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                        return true;
                    }

                    // The keyboard's Search key gives IME_ACTION_SEARCH, and a hardware Enter
                    // gives IME_NULL; imeAction then decides whether Enter searches or just hides
                    // the keyboard.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                            (actionId == EditorInfo.IME_NULL && imeAction == EditorInfo.IME_ACTION_SEARCH)) {
                        openWebSearch(searchField.getText().toString(), true, false);
                        return true;
                    } else if (actionId == EditorInfo.IME_NULL && imeAction == EditorInfo.IME_ACTION_DONE) {
                        hideKeyboard();
                        return true;
                    }

                    return false;
                }
            };
        }

        int inputType;
        inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;


        searchField.setInputType(inputType);
        // IME_FLAG_NO_EXTRACT_UI stops the full-screen extract editor in landscape, so the field
        // and its dropdown stay visible.
        int imeOptions = imeAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        searchField.setImeOptions(imeOptions);

        searchField.setOnEditorActionListener(editorActionListener);
    }


    @Override
    public void onSelectionChanged(int newIndex, boolean force) {
        // newIndex is a position in engineOrder. selectedEnginePosition starts at -1, so the first call
        // from onCreateView always goes through even without force.
        if (selectedEnginePosition == newIndex && !force) {
            //Don't change engine selection and don't reload suggestions if old index and new index are the same.
            return;
        }

        // The position is turned into an engine id, which sets the manager's engine, the hint text
        // and the logo.
        selectedEnginePosition = newIndex;
        int engineId = SearchEngineManager.engineOrder.get(newIndex);
        searchEngines.setSearchEngineID(engineId);
        searchField.setHint(SuggestionHelper.buildSearchLabel(getActivity(), engineId));

        // Engine id -1 shows the user's own logo from the files directory when one is stored;
        // every other case uses the manager's bundled logo resource.
        if (engineId == -1 && prefs.getBoolean("customWebsiteLogoUsed", false)) {
            String logoFilePath = BitmapUtils.getFilesDirPath(getContext()) + WEBSITE_LOGO_IMAGE_FILENAME;
            engineLogo.setImageBitmap(BitmapUtils.loadBitmap(logoFilePath));
        } else {
            engineLogo.setImageResource(SearchEngineManager.getLogo(engineId));
        }

        // The new logo fades in over 1.5 s, and fillAfter keeps it at full alpha afterwards.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1500);
        engineLogo.setAnimation(animation);
        animation.setFillAfter(true);

        String searchText = searchField.getText().toString();
        // The current text is fetched again for the new engine; the running task is cancelled and
        // replaced because a task cannot be executed twice.
        if (searchText.length() != 0) {
            //There is existing search text so refresh the suggestions.
            suggestionTask.cancel(true);
            suggestionTask = new SuggestionTask();
            suggestionTask.execute(new String[]{searchText});
        } else {
            //There is no search text yet.
            if (searchText.length() == 0 && overflowButton != null) {
                //Reset field text in preparation for next search.
                searchField.setText("");
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        if (((QuickSearchActivity) getActivity()).actionBarEnabled) {
            menu.findItem(R.id.menu_settings_button_actionbar).setVisible(true);
            menu.findItem(R.id.menu_history_button_actionbar).setVisible(true);
            MenuItem doneButton = menu.findItem(R.id.menu_done_tick);
            doneButton.setVisible(engineAdapter.editMode);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Stays true unless no case handles the item; the done tick also reports false when edit
        // mode is already off.
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;

            // Falls through, so the action-bar history button and the menu item open the same
            // screen.
            case R.id.menu_history_button_actionbar:

            case R.id.menu_view_history:
                Intent historyIntent = new Intent().setClass(getActivity(), RecentSearchHistoryActivity.class);
                startActivityForResult(historyIntent, ACTIVITY_REQUEST_RECENT_SEARCHES);
                break;

            case R.id.menu_send_feedback:
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FeedbackDialogFragment sendFeedbackDialog = FeedbackDialogFragment.newInstance();
                sendFeedbackDialog.show(fm, "dialogSF");
                break;

            case R.id.menu_change_locale:
                Intent localeIntent = new Intent()
                        .setClass(getActivity(), LocaleChooserActivity.class);
                startActivityForResult(localeIntent, ACTIVITY_REQUEST_LOCALE_CHOOSER);
                break;

            // Falls through, so both settings entries open the same screen with the same extra.
            case R.id.menu_settings_button_actionbar:

            case R.id.menu_settings:
                Intent settingsIntent = new Intent().setClass(getActivity(), PreferencesActivity.class);
                settingsIntent.putExtra("MainUIisInUse", true);
                startActivityForResult(settingsIntent, ACTIVITY_REQUEST_APP_SETTINGS);
                break;

            case R.id.menu_done_tick:
                if (engineAdapter.editMode){
                    engineAdapter.setEditMode(false);
                } else {
                    consumed = false;
                }
                break;

            default:
                consumed = false;
        }

        return consumed;
    }


    /**
     * Handles what the settings, locale chooser, speech recognizer and history screens send back,
     * each under its own request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_REQUEST_APP_SETTINGS) {
            if (data != null) {
                // -1 means the settings screen reported no new opacity, so the background stays as
                // it is.
                int value = data.getIntExtra("backgroundImageOpacityLevel", -1);
                if (value != -1) {
                    BackgroundFader backgroundFader = new BackgroundFader();
                    // Same percent-to-alpha scaling as in onCreateView; the fader's constructor
                    // takes the start value from the stored preference.
                    backgroundFader.targetOpacity = (value * 0xFF) / 100;
                    int total = backgroundFader.targetOpacity - backgroundFader.currentOpacity;

                    // Aims for about 30 ticks. At 85% the alpha is 216 and at 50% it is 127, so
                    // total is -89 and the step is round(-2.97) = -3. A small difference such as
                    // -10 rounds to 0 and is forced to 1. A lower target is then reached on the
                    // first tick through the fadeStep > 0 clamp; a higher one 1 per tick.
                    backgroundFader.fadeStep = Math.round(total / 30.0f);
                    if (backgroundFader.fadeStep == 0) {
                        backgroundFader.fadeStep = 1;
                    }

                    // The first step runs after 20 ms; each later step reposts itself every 80 ms.
                    handler.postDelayed(backgroundFader, 20);
                }

                //Check whether the search engines should be switched on or off.
                if (data.getBooleanExtra("switchSearchEnginesOnOrOff", false)) {
                    int engineId = prefs.getInt("lastChosenSearchEngine", 0);
                    engineAdapter.onPositionSelected(engineId);
                }
            }

            // Same default as in onCreateView; configureSearchField then applies the action to the
            // keyboard.
            if (prefs.getBoolean("virtualKeyboardActionIsSearch", true)) {
                imeAction = EditorInfo.IME_ACTION_SEARCH;
            } else {
                imeAction = EditorInfo.IME_ACTION_DONE;
            }

            configureSearchField();

            SearchEngineManager.applyHttpsSetting();

        } else if (requestCode == ACTIVITY_REQUEST_LOCALE_CHOOSER) {
            Locale previousLocale = getResources().getConfiguration().locale;
            Locale newLocale = LocaleChooserActivity.LocaleListFragment.getLocale(getActivity(), resultCode);

            // Nothing happens when the chooser gives no locale or the same one.
            if (newLocale != null && !previousLocale.equals(newLocale)) {
                String message = "Internal_Locale_Changed. Old = " + previousLocale + ", New = " + newLocale;
                AnalyticsEvents.logEvent("Internal_Locale_Changed", "Old = " + previousLocale + ", New = " + newLocale);
                QSApplication.logMessage(message);

                //Sets the default locale for this application only. It does not change the language of the device.
                Locale.setDefault(newLocale);

                //Apply the new locale, and its layout direction where supported, to the app's resources.
                Configuration config = getActivity().getBaseContext().getResources().getConfiguration();

                // Changes are made on a copy of the base context's configuration; the locale and,
                // on API 17+, the layout direction are set on it before it is applied.
                Configuration newLocaleConfig = new Configuration(config);
                newLocaleConfig.locale = newLocale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    newLocaleConfig.setLayoutDirection(newLocale);
                }

                getActivity().getBaseContext().getResources().updateConfiguration(newLocaleConfig, getActivity().getBaseContext().getResources().getDisplayMetrics());
                onConfigurationChanged(newLocaleConfig);

                QSApplication.customLocale = newLocale;

                //Restart the activity with the new locale, keeping the typed text.
                Intent intent = getActivity().getIntent();
                // The typed text goes into the same intent that is restarted. onCreateView
                // restores it, and chooseInitialEngine uses its presence to ignore any widget id.
                intent.putExtra(LAST_TYPED_TEXT_IN_SEARCH_FIELD, searchField.getText().toString());
                getActivity().finish();

                startActivity(intent);

                // Widgets show text in the app's language, so they are refreshed after the change.
                WidgetUpdater.scheduleUpdate(getActivity());
            }
        } else if (requestCode == ACTIVITY_REQUEST_SPEECH_RECOGNIZER) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null) {
                    // Only the first, most likely result is used, and only when it is not empty.
                    if (results.size() > 0 && results.get(0).length() > 0) {
                        String spokenText = results.get(0);
                        searchField.setText(spokenText);
                        searchField.setSelection(spokenText.length());
                    }
                }
            }

            Intent launchedIntent = getActivity().getIntent();
            // A widget launch shows the keyboard after the voice prompt closes. The extra is
            // removed so this happens once, and the 700 ms delay gives the activity time to come
            // back to the front.
            int appWidgetId = launchedIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                //It was a widget that opened the QuickSearch activity, so show the keyboard.
                getActivity().getIntent().removeExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        showSoftKeyboard();
                    }
                }, 700);
            }

        } else if (requestCode == ACTIVITY_REQUEST_RECENT_SEARCHES) {
            if (resultCode == Activity.RESULT_OK) {
                String historicalSearch = data.getStringExtra("searchQuery");

                searchField.setText(historicalSearch);
                // The cursor goes to the end of the historical query.
                searchField.setSelection(historicalSearch.length());

                int searchEngineId = data.getIntExtra("searchEngineID", 0);

                //Find current search engine.
                int enginePosition = SearchEngineManager.engineOrder.indexOf(searchEngineId);
                if (enginePosition != -1) {
                    engineAdapter.setSelectedPosition(enginePosition);
                }
            }
        }
    }


    /**
     * Does nothing when the fragment is detached, because it needs the activity's input method
     * service.
     */
    final void hideKeyboard() {
        if (isAdded()) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        searchField.dismissDropDown();
        SharedPreferences.Editor editor = prefs.edit();

        // The adapter holds the real current selection, so engineIndex is refreshed from it and
        // saved as an engine id rather than a position.
        engineIndex = engineAdapter.selectedPosition;
        int engineId = SearchEngineManager.engineOrder.get(engineIndex);
        editor.putInt("lastChosenSearchEngine", engineId).apply();

        if (engineAdapter.orderChanged) {
            //The user has changed the order of the search engines so save the new order.
            String orderStr = TextUtils.join(",", SearchEngineManager.originalOrder);

            editor.putString("reorderedSearchEngines", orderStr + SearchEngineManager.language).apply();
        }

        //Do not detect anymore changes to partial search query.
        handler.removeCallbacks(suggestionWatcher);
        // Removing every posted runnable stops the pollers and the pending update check from
        // touching views while paused; resumed becomes false so onResume posts the pollers again.
        handler.removeCallbacks(toggleUpdater);
        handler.removeCallbacks(updateCheckRunnable);
        resumed = false;
        suggestionTask.cancel(true);
        updateCheckTask.cancel(true);

        // removeOnGlobalLayoutListener exists only from API 16, so older devices keep the listener
        // registered.
        if (keyboardListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View view = getView().findViewById(R.id.search_activity_main_layout);
            view.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // After onCreateView, resumed is already true, so the first onResume does not post a
        // second copy of each poller.
        if (!resumed) {
            handler.postDelayed(suggestionWatcher, watchDelayMs);
            handler.postDelayed(toggleUpdater, 600);
            resumed = true;
        }

        // Browser launches pass through onPause and onStop first, so onStop has already read the
        // flag by the time it is cleared here.
        if (launchedBrowser) {
            launchedBrowser = false;
        }

        if (keyboardListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View view = getView().findViewById(R.id.search_activity_main_layout);
            // The constructor has registered it already, so it is removed first to stay single.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }
    }


    @Override
    public void onDelayChanged(int newDelay) {
        watchDelayMs = newDelay;
    }


    @Override
    public void onStop() {
        super.onStop();
        boolean autoClearText = prefs.getBoolean("autoClearText", false);

        // Clears the text only when the screen is stopped after a successful browser launch and
        // the user turned auto-clear on.
        if (autoClearText && launchedBrowser) {
            searchField.setText("");
        }
    }


    /**
     * Shows the rate prompt only while the user has never clicked it, and only when the launch
     * count is a positive multiple of 4. Launches 4 through 16 offer a close action; from 20 the
     * action stops the prompt for good.
     */
    private void showRateSnackbar() {
        if (!isAdded()) {
            return;
        }

        int timesTheSnackbarHasBeenClicked = prefs.getInt("numberOfTimesSnackbarClicked", 0);
        searchLaunches = prefs.getInt("numberOfSearchLaunches", 0);

        if (timesTheSnackbarHasBeenClicked == 0 && searchLaunches > 0 && (searchLaunches % 4 == 0)) {
            Random random = new Random();
            // Picks one of the first three prompts; the string array needs at least four entries
            // because narrow screens swap the third for the fourth.
            int r = random.nextInt(3);
            String[] textOptions = getResources().getStringArray(R.array.rate_app_snackbar_prompt);

            final boolean neverShow = searchLaunches >= 20;

            String[] actionOption = neverShow
                    ? getResources().getStringArray(R.array.never_show_rate_app_popup)
                    : getResources().getStringArray(R.array.close_popup);

            // Select the index of the text used for the prompt to rate the app.
            int promptIndex = r;

            //On narrow screens use the fourth prompt instead of the third.
            boolean smallScreen = getResources().getDisplayMetrics().widthPixels <= 480;
            if (r == 2 && smallScreen) {
                promptIndex = 3;
            }

            rateSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), textOptions[promptIndex] + "\uD83D\uDC4D", Snackbar.LENGTH_INDEFINITE);
            TextView clickableText = rateSnackbar.getView().findViewById(R.id.snackbar_text);

            // A single line that scrolls as a marquee; the scroll runs only while the view is
            // selected, and it repeats twice.
            clickableText.setMaxLines(1);
            clickableText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            clickableText.setHorizontallyScrolling(true); //Do not remove unless MARQUEE is also.
            clickableText.setSelected(true);
            clickableText.setMarqueeRepeatLimit(2);

            // The action label is one of three random choices, so each action array needs at least
            // three entries.
            int actionIndex = random.nextInt(3);

            rateSnackbar.setAction(actionOption[actionIndex], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissRateSnackbar();

                    // Raising the click count above 0 fails the first check in showRateSnackbar,
                    // so the prompt never shows again.
                    if (neverShow) {
                        AnalyticsEvents.logEvent("Rate_App_Snackbar", "Never_Show, Searches_Made: " + searchLaunches);
                        int timesPressed = prefs.getInt("numberOfTimesSnackbarClicked", 0);
                        prefs.edit().putInt("numberOfTimesSnackbarClicked", ++timesPressed).apply();
                    } else {
                        AnalyticsEvents.logEvent("Rate_App_Snackbar", "Closed, Searches_Made: " + searchLaunches);

                        //Increment numberOfSearchLaunches so the prompt appears again after further searches.
                        prefs.edit().putInt("numberOfSearchLaunches", ++searchLaunches).apply();
                    }
                }
            });

            View snackbarView = rateSnackbar.getView();
            snackbarView.setPadding(0, 0, 0, 0);
            snackbarView.setBackgroundColor(Color.DKGRAY);

            //Make the entire Snackbar clickable.
            snackbarView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyticsEvents.logEvent("Rate_App_Snackbar", "Clicked, Searches_Made: " + searchLaunches);

                    int timesPressed = prefs.getInt("numberOfTimesSnackbarClicked", 0);
                    prefs.edit().putInt("numberOfTimesSnackbarClicked", ++timesPressed).apply();

                    dismissRateSnackbar();

                    try {
                        // If no app handles the market URI, the tap only dismisses the prompt.
                        Uri appUri = Uri.parse("market://details?id=net.garvovel.QuickSearchPro");
                        Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        //Don't bother doing anything.
                    }
                }
            });

            rateSnackbar.show();
        }
    }


    //Animates the Snackbar out and then removes it.
    private void dismissRateSnackbar() {
        // Plays a 250 ms linear slide-out first, and calls dismiss only when the animation ends.
        Context context = rateSnackbar.getView().getContext();
        Animation out = AnimationUtils.loadAnimation(context, R.anim.design_snackbar_out);
        out.setInterpolator(new LinearInterpolator());
        out.setDuration(250);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //Do nothing.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rateSnackbar.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //Do nothing.
            }
        });

        rateSnackbar.getView().startAnimation(out);
    }


    /**
     * Hides the keyboard, builds the engine's query URL and records the query in history before
     * anything else. A weather engine that cannot find the location shows a dialog first.
     * Otherwise the URL is opened in a browser.
     */
    private void openWebSearch(String partialSearchQuery, boolean showWeatherError, boolean uiButtonPressed) {
        QSApplication.logMessage("openWebBrowserForSearchResults()");
        hideKeyboard();
        Uri uri;
        uri = Uri.parse(searchEngines.buildQueryUrl(partialSearchQuery));
        SearchHistoryDao.recordSearch(getActivity(), partialSearchQuery, searchEngines.currentEngine.engineId);

        // Pressing OK in the dialog calls this method again with showWeatherError false, which
        // skips the dialog and opens the browser.
        if (showWeatherError && searchEngines.isWeatherEngine() && searchEngines.locationNotFound) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialogStyle);

            builder.setIcon(R.mipmap.garvovel_quick_search_icon);

            builder.setTitle(R.string.weather_error_unknown_location);
            builder.setMessage(R.string.weather_error_unknown_location_message);

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openWebSearch(searchField.getText().toString(), false, true);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {

            final Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);

            //Catch missing web browser activity and security settings that block this app from accessing
            //the system.
            try {
                AnalyticsEvents.logEventWithVariant("Search_Launched", searchEngines.currentEngine.name, uiButtonPressed ? "From_UI_Search_Button" : "From_Keyboard_Search_Button");
                // The launch count is stored before startActivity, so it goes up even when the
                // launch then fails.
                prefs.edit().putInt("numberOfSearchLaunches", ++searchLaunches).apply();
                startActivity(launchIntent);
                // Set only when startActivity returns without an exception, so auto-clear in
                // onStop follows real launches.
                launchedBrowser = true;
            } catch (android.content.ActivityNotFoundException | SecurityException | NullPointerException ex) {
                String causeMessage = ex.getMessage();
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialogStyle);

                builder.setTitle(R.string.error_launching_web_browser);
                // The exception's message is appended to the localized text, so the user sees the
                // cause.
                builder.setMessage(getString(R.string.web_browser_not_working_properly) + causeMessage);
                builder.setPositiveButton(android.R.string.ok, null);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            // The translation toast is shown on one search only, and the shared flag is then
            // cleared.
            if (SearchEngineManager.translationNoticeDue) {
                Toast.makeText(getActivity(), R.string.translation_powered_by_google_translate, Toast.LENGTH_LONG).show();
                SearchEngineManager.translationNoticeDue = false;
            }

            // When the user chose it, the activity finishes right after the launch attempt.
            if (prefs.getBoolean("finishAppWhenBrowserLaunched", false)) {
                getActivity().finish();
            }
        }
    }


    /**
     * Does nothing when the fragment is detached. SHOW_IMPLICIT asks for the keyboard without
     * forcing it.
     */
    private void showSoftKeyboard() {
        if (isAdded()) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    private void populateSuggestions() {

        // Clearing the adapter also empties suggestions, the list it wraps, before the engine's
        // results are copied in.
        suggestionAdapter.clear();

        try {
            for (String suggestion : searchEngines.suggestions) {
                if (suggestion != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Each suggestion is parsed as HTML; API 24+ needs the mode argument, and
                        // older versions use the one-argument form.
                        suggestionAdapter.add(Html.fromHtml(suggestion, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        suggestionAdapter.add(Html.fromHtml(suggestion));
                    }
                }
                else {
                    break; //The suggestions end at the first null entry.
                }
            }

            // The first historyCount entries are history items and get the clock icon.
            // historyCount is only updated when the whole list was read.
            historyCount = searchEngines.historyCount;
        } catch (ConcurrentModificationException cme) {
            com.crashlytics.android.Crashlytics.logException(cme);
        }

        // The dropdown is not opened while paused, since a task can finish after onPause.
        if (resumed) {
            searchField.showDropDown();
        }
    }


    /**
     * Shows a toast for each connection error code and slows the polling. The two toasts are
     * created once and reused, and a toast already on screen is not shown again.
     */
    private void showConnectionToasts() {
        if (!isAdded()){
            return;
        }

        if (noInternetToast == null || limitedConnectionToast == null) {
            noInternetToast = Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG);
            limitedConnectionToast = Toast.makeText(getActivity(), R.string.limited_internet_connection, Toast.LENGTH_LONG);
        }

        int errorCode = searchEngines.errorCode;
        // Code 1 is shown as no connection and code 2 as a limited connection; both raise the poll
        // delay to 1500 ms. Code 0 cancels both toasts but leaves the delay as it is.
        if (errorCode == 1) {
            if (noInternetToast.getView() == null || !noInternetToast.getView().isShown()) {
                noInternetToast.show();
            }

            watchDelayMs = 1500;
        } else if (errorCode == 2) {
            if (limitedConnectionToast.getView() == null || !limitedConnectionToast.getView().isShown()) {
                limitedConnectionToast.show();
            }

            watchDelayMs = 1500;
        } else if (errorCode == 0) {
            noInternetToast.cancel();
            limitedConnectionToast.cancel();
        }
    }


    /**
     * The checker's launch work runs off the main thread; the dialog is shown only while the
     * fragment is resumed.
     */
    final class UpdateCheckTask extends AsyncTask {

        private UpdateChecker updateChecker;

        @Override
        protected Object doInBackground(Object[] voids) {
            updateChecker = new UpdateChecker(getActivity());
            updateChecker.onAppLaunched();

            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            if (resumed) {
                updateChecker.showUpdateDialog();
            }
        }
    }


    /**
     * Compares the field's text to lastQuery while ignoring case, so changing "Cat" to "cat" does
     * not fetch again.
     */
    final class SuggestionWatcher implements AdapterView.OnItemClickListener, Runnable {
        private String lastQuery = "";
        private boolean itemClicked;

        @Override
        public void run() {
            String newQuery = searchField.getText().toString();
            // New non-empty text starts a new fetch and replaces the running task.
            if (!newQuery.equalsIgnoreCase(lastQuery) && newQuery.length() > 0) {
                lastQuery = newQuery;
                itemClicked = false;
                suggestionTask.cancel(true);
                suggestionTask = new SuggestionTask();
                suggestionTask.execute(new String[]{newQuery});
            } else if (newQuery.length() == 0) {
                // lastQuery is reset to empty, so typing the same text again later fetches anew.
                if (lastQuery.length() != 0) {
                    lastQuery = newQuery;
                }

                // An emptied field closes the dropdown and rebuilds an empty adapter, but only if
                // there was something to clear.
                if (!suggestionAdapter.isEmpty()) {
                    searchField.dismissDropDown();
                    refreshSuggestionAdapter();
                    itemClicked = false;
                }
            } else if (itemClicked && newQuery.equalsIgnoreCase(lastQuery)) {
                populateSuggestions();
                itemClicked = false;
            }

            //Reposting each time lets the delay change between checks.
            handler.postDelayed(suggestionWatcher, watchDelayMs);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only sets the flag; the next run acts on it.
            itemClicked = true;
        }
    }


    /**
     * Loads history first. On a connection error it publishes progress so the toasts and any
     * history appear before the network request. After requestSuggestions returns, onPostExecute
     * shows the final list. A cancelled task skips onPostExecute, so a replaced fetch does not
     * overwrite newer results.
     */
    final class SuggestionTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadSuggestions((String[]) objects);
        }

        private Void loadSuggestions(String... search) {
            // The application context is used for the history and suggestion calls.
            searchEngines.loadHistory(search[0], getActivity().getApplicationContext());

            int errorCode = searchEngines.errorCode;
            if ((errorCode == 1) || (errorCode == 2)) {
                publishProgress();
            }

            searchEngines.requestSuggestions(search[0], this, getActivity().getApplicationContext());

            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] objects) {
            showConnectionToasts();
            populateSuggestions();
        }

        @Override
        protected void onPostExecute(Object object) {
            showConnectionToasts();
            populateSuggestions();
        }
    }


    /**
     * Adds icons for positions 1 to 3, matching the order of menuItems in onCreateView, and then
     * lets ArrayAdapter fill in the text.
     */
    final class OverflowMenuAdapter extends ArrayAdapter<String> {

        OverflowMenuAdapter(Context context, String[] menuItems) {
            super(context, R.layout.overflow_menu_dropdown_item, R.id.overflow_textview_list_item, menuItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(getActivity());
                convertView = vi.inflate(R.layout.overflow_menu_dropdown_item, null);
            }

            if (position == 1) {
                ImageView settingsIcon = convertView.findViewById(R.id.menu_icon);
                settingsIcon.setImageResource(R.drawable.ic_menu_settings_48dp);
            } else if (position == 2) {
                ImageView historyIcon = convertView.findViewById(R.id.menu_icon);
                historyIcon.setImageResource(R.drawable.ic_menu_history_clock_48dp);
            } else if (position == 3) {
                ImageView feedbackIcon = convertView.findViewById(R.id.menu_icon);
                feedbackIcon.setImageResource(R.drawable.ic_menu_comments_48dp);
            }

            // The view is passed to the base class, which binds the item string into the text view
            // id given to the constructor.
            return super.getView(position, convertView, parent);
        }
    }


    /**
     * Moves the background alpha from the stored opacity toward targetOpacity by fadeStep every 80
     * ms. When it arrives, it writes the target back as a percentage. For a target of 127:
     * round(127 / 255 * 100) = 50.
     */
    final class BackgroundFader implements Runnable {

        int targetOpacity, currentOpacity, fadeStep;
        ViewGroup layout;
        Drawable background;

        BackgroundFader() {
            int opacity = prefs.getInt("backgroundImageOpacityLevel", 85);
            // Uses the same percent-to-alpha scaling as onCreateView, taking the starting alpha
            // from the stored preference.
            currentOpacity = opacity * 0xFF / 100;

            layout = getView().findViewById(R.id.search_activity_main_layout);
            background = layout.getBackground();
        }

        @Override
        public void run() {
            if (currentOpacity != targetOpacity) {
                currentOpacity = currentOpacity + fadeStep;

                // Overshoot is clamped to the target. Going from 216 to 127 in steps of -3 would
                // pass 127, and the clamp makes the last step land on it exactly.
                if ((fadeStep > 0 && currentOpacity >= targetOpacity) || (fadeStep < 0 && currentOpacity <= targetOpacity)) {
                    currentOpacity = targetOpacity;
                }

                background.setAlpha(currentOpacity);

                // Invalidating makes the layout redraw with the new alpha.
                layout.invalidateDrawable(background);
                handler.postDelayed(this, 80);

            } else if (currentOpacity == targetOpacity) {
                prefs.edit().putInt("backgroundImageOpacityLevel", Math.round((targetOpacity / 255f) * 100)).apply();
            }
        }
    }

    /**
     * Spacing depends on the screen width in dp: 55 dp at 790 and above, 18 dp at 620 and above,
     * 10 dp at 480 and above, and 0 below. The vertical gap is 15 dp only for extra-large screens
     * at 790 dp and above.
     */
    final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private int spacing;
        private int verticalSpacing;

        private GridSpacingDecoration() {
            spanCount = 2;

            int screenWidth = getResources().getConfiguration().screenWidthDp;
            if (screenWidth >= 790) {
                spacing = QSApplication.dpToPx(55f);

                if (isLargeScreen()) {
                    verticalSpacing = QSApplication.dpToPx(15f);
                }
            } else if (screenWidth >= 620) {
                spacing = QSApplication.dpToPx(18f);
            } else if (screenWidth >= 480) {
                spacing = QSApplication.dpToPx(10f);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // The gap is split so the outer edges get none and the middle gets the full spacing.
            // With spacing 110 px, column 0 gets left 0 and right 110 - 55 = 55, column 1 gets
            // left 55 and right 0, and the two columns end up 110 px apart.
            int column = position % spanCount;

            // For right-to-left layouts (API 17+) the same split is mirrored, so column 0 sits on
            // the right.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // The space distributed for right-to-left languages.
                outRect.right = column * spacing / spanCount;
                outRect.left = spacing - (column + 1) * spacing / spanCount;
            } else {
                // The space distributed for left-to-right languages.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
            }

            // Every row but the first gets a top gap; verticalSpacing is 0 unless it was set
            // above.
            if (position >= spanCount) {
                outRect.top = verticalSpacing;
            }
        }
    }

    /**
     * Registers itself as a layout listener as soon as it is built. It treats a gap of more than
     * 200 dp between the root view's height and the visible window frame as an open keyboard, and
     * updates keyboardVisible and the button icon to match.
     */
    final class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private View contentView;

        KeyboardListener(View mainLayout) {
            contentView = mainLayout;
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            contentView.getWindowVisibleDisplayFrame(rect);
            // The pixel gap is converted to dp so the 200 dp threshold means the same on every
            // density.
            float heightDiffDp = QSApplication.pxToDp(contentView.getRootView().getHeight() - (rect.bottom - rect.top));

            //A large difference between the root view and the visible frame means the keyboard is shown.
            if (heightDiffDp > 200) {
                keyboardVisible = true;
                keyboardButton.setImageResource(R.drawable.keyboard_hide_icon);
            } else {
                keyboardVisible = false;
                keyboardButton.setImageResource(R.drawable.keyboard_show_icon);
            }
        }
    }


    /**
     * Holds the int values used for toggleState; the class cannot be instantiated.
     */
    static final class ToggleState {

        public static final int COLLAPSED = 1;
        public static final int EXPANDED = 2;

        private static final int[] VALUES = new int[]{COLLAPSED, EXPANDED};

        private ToggleState() {
            // Private constructor prevents instantiation.
        }
    }

}
