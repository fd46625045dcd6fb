package net.garvovel.QuickSearchPro.ui;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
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

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Method;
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

/** Lightweight search screen with a search field, a suggestions dropdown and a search engine selector popup. */
public class QuickSearchMiniActivity extends AppCompatActivity
        implements SearchEngineManager.SearchListener, FeedbackDialogFragment.DismissCallback {

    ListSearchEngineAdapter searchEngineListAdapter;
    PopupWindow searchEnginePopup;
    private PopupWindow overflowPopup;
    ListView searchEngineList;

    CustomAutoCompleteTextView searchField;
    private ImageButton searchEngineFaviconButton, searchEngineLogoButton, overflowButton;
    ImageButton keyboardButton;

    Button dropdownToggleButton;
    private OrientationListener orientationListener;
    SharedPreferences prefs;
    private ArrayAdapter<CharSequence> suggestionAdapter;
    private SettingsObserver settingsObserver;
    Snackbar rateAppSnackbar;
    private Runnable updateCheckRunnable;

    int searchLaunchCount, dropdownState;
    int selectedSearchEngine = -1;
    private int searchEngineIndex, historyCount;
    private Toast limitedInternetToast, noInternetToast;
    private boolean overflowMenuEnabled = true, usingLogoButton = false;
    private boolean voiceSearchPressed;
    private String orientationLabel;
    private Boolean restoredRotationValue = null;

    boolean activeInForeground, keyboardVisible;
    SearchEngineManager searchEngines;
    private ArrayList<CharSequence> suggestions = new ArrayList<>();
    private UpdateCheckTask updateCheckTask = new UpdateCheckTask();
    private SuggestionTask suggestionTask = new SuggestionTask();     // Task for loading suggestions in background
    private SuggestionWatcher suggestionWatcher;            // Periodically checks the search field for new text
    private Runnable dropdownArrowUpdater;
    private int suggestionDelayMs = 1000;                      // Delay between suggestion checks

    private static int rotationDelayMs = 400;                  // How long we wait (in ms) after detecting a rotation before switching to landscape
    private static boolean rotatedToLandscape, retainingInstance, rotationAllowed = true, accelerometerEnabled, rotationEnabled = true, rotationJustHandled;
    private static boolean firstLaunchPending = true, localeRestartPending;
    private static boolean restartingForSdk;        // Guards against restarting the activity more than once
    static boolean restoreKeyboardOnResume;         // Show the keyboard again when we come back if it was visible before

    Handler handler = new Handler();
    boolean dropdownShowing = false;
    private SearchEngineSelector searchEngineSelector = new SearchEngineSelector();
    private TextView.OnEditorActionListener editorActionListener;
    private int virtualKeyboardAction = EditorInfo.IME_ACTION_DONE;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Below Android 7.0, relaunch this activity once
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !restartingForSdk) {
            restartingForSdk = true;
            Intent restartedIntent = getIntent();
            finish();
            startActivity(restartedIntent);
            // Nothing below runs for this finishing instance. onPause and onResume therefore check
            // searchEnginePopup for null before touching other fields.
            return;
        }

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        orientationLabel = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait";
        voiceSearchPressed = getIntent().getBooleanExtra("voiceSearchButtonPressed", false);
        searchEngines = new SearchEngineManager(this);
        searchEngines.searchListener = this;

        // Restore the state of some boolean flags
        Object[] persisted = (Object[]) getLastCustomNonConfigurationInstance();
        if (null != persisted) {
            restoredRotationValue = (Boolean) persisted[1];
        }

        // Work out if the user just launched the app from the App Icon/Recently Used Apps list or from a widget
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        loadSearchEngineIndex(appWidgetId);

        // Get the value of the keyboard's IME_ACTION (so we can adjust the keyboard action button)
        virtualKeyboardAction = prefs.getBoolean("virtualKeyboardActionIsSearch", true) ?
                EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_DONE;

        boolean appLaunchedFromWidget = appWidgetId != -1;
        QSApplication.logMessage(getClass().getSimpleName() + ".onCreate(). [Mini UI, " + orientationLabel + "] savedInstanceState = "
                + (savedInstanceState == null ? "null" : "active") + (". appLaunchedFromWidget = " + (appLaunchedFromWidget)) +
                ", voiceSearchButtonPressedOnWidget = " + voiceSearchPressed);

        // firstLaunchPending is static. The launch event is logged only once until
        // resetRotationState or a closed landscape activity sets it again.
        if (firstLaunchPending) {
            String eventName;
            if (voiceSearchPressed) {
                eventName = "From_Widget_Voice";
            }
            else if (appLaunchedFromWidget) {
                eventName = "From_Widget_Search";
            }
            else if (Intent.ACTION_ASSIST.equals(getIntent().getAction())) {
                eventName = "From_Home_Long_Press";
            }
            else if (getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) != null) {
                eventName = "From_Text_Selection_Menu";
            }
            else {
                eventName = "From_App_Icon";
            }

            int customLocaleListPosition = prefs.getInt("customLocaleListPosition", 0);
            // List position 0 means no custom locale is chosen.
            if (customLocaleListPosition > 0) {
                AnalyticsEvents.logEvent("App_Launched", eventName + ", Custom_Locale: " + LocaleChooserActivity.LocaleListFragment.getLocale(this, customLocaleListPosition));
            }
            else {
                AnalyticsEvents.logEvent("App_Launched", eventName);
            }
        }

        // Build up the UI
        setContentView(R.layout.mini_search_layout);
        searchField = findViewById(R.id.search_field);
        searchField.setDropDownBackgroundResource(R.drawable.popup_background_transparent_shape_with_shadow);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {   // Tint the search field background on older Android versions
            findViewById(R.id.combined_search_field).getBackground().mutate().setColorFilter(
                    getResources().getColor(R.color.vivid_blue), PorterDuff.Mode.SRC_ATOP);
        }

        setupSearchField();

        searchField.requestFocus();
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field replaces the adapter and resets the manager's suggestions, so
                // old rows do not reappear.
                if (s.length() == 0) {
                    setupSuggestionAdapter();
                    searchEngines.resetSuggestions();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        setupSuggestionAdapter();

        // Restore the search text from a previous activation of this lightweight activity
        String savedSearch = getIntent().getStringExtra("lastTypedTextInSearchField");
        if (savedSearch != null && savedSearch.length() > 0) {
            searchField.setText(savedSearch);
            searchField.setSelection(savedSearch.length());
        }

        // On Android 6.0 and up, prefill the search field with text selected in another app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CharSequence selectedText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (selectedText != null) {
                searchField.setText(selectedText);
                searchField.setSelection(selectedText.length());
            }
        }

        // Cause the keyboard to appear on launching this activity (only for the initial launch, though)
        getWindow().setSoftInputMode(firstLaunchPending ?
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE :
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        firstLaunchPending = false;

        // Initialize the Search Engine popup window (but don't show it) so we can expand/collapse it whenever we like
        searchEnginePopup = new PopupWindow(this);
        searchEnginePopup.setFocusable(true);
        searchEnginePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        searchEnginePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bubble_popup_background));

        // Set up a Runnable that changes the search dropdown button's label depending on whether the dropdown is visible or not
        dropdownArrowUpdater = new DropdownArrowUpdater();
        suggestionWatcher = new SuggestionWatcher();
        // Both runnables repost themselves. onPause removes them and onResume posts them again.
        handler.postDelayed(suggestionWatcher, suggestionDelayMs);
        handler.postDelayed(dropdownArrowUpdater, 600L);
        searchField.setOnItemClickListener(suggestionWatcher);
        dropdownState = DropdownState.COLLAPSED;

        // Set up the voice button
        findViewById(R.id.voice_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.logEvent("Voice_Button_Pressed_Mini_Search", null);
                startVoiceSearch();
            }
        });

        // Show the "rate app" Snackbar every 4th search launch until the user has clicked it
        int numAnnoyingSnackbarClicks = prefs.getInt("numberOfTimesSnackbarClicked", 0);
        searchLaunchCount = prefs.getInt("numberOfSearchLaunches", 0);

        // Shown at launch counts 4, 8, 12 and so on, until a click on the Snackbar body or its
        // "never show" button makes the click count non-zero. Closing it raises the count by one
        // instead, e.g. 8 to 9, so it returns at 12.
        if (numAnnoyingSnackbarClicks == 0 && searchLaunchCount > 0 && searchLaunchCount % 4 == 0) {
            Random random = new Random();
            // Choose a random Snackbar message from the array and configure it
            int rateAppSnackbarMessageIndex = random.nextInt(3);
            String[] rateAppSnackbarMessages = getResources().getStringArray(R.array.rate_app_snackbar_prompt);
            // From 20 launches on, the button label comes from the "never show" set, and clicking
            // it silences the Snackbar on later launches.
            final boolean neverShow = (searchLaunchCount >= 20);
            String[] buttonLabels = neverShow ? getResources().getStringArray(R.array.never_show_rate_app_popup) : getResources().getStringArray(R.array.close_popup);
            if (rateAppSnackbarMessageIndex == 2 && getResources().getDisplayMetrics().widthPixels <= 480) {
                rateAppSnackbarMessageIndex = 3;    // Use a different message on narrow screens
            }
            rateAppSnackbar = Snackbar.make(findViewById(android.R.id.content), rateAppSnackbarMessages[rateAppSnackbarMessageIndex] + "\uD83D\uDC4D", Snackbar.LENGTH_INDEFINITE);

            TextView snackbarMessageTextView = rateAppSnackbar.getView().findViewById(R.id.snackbar_text);
            snackbarMessageTextView.setMaxLines(1);
            // A marquee runs only on a single, horizontally scrolling line in the selected state;
            // it repeats twice.
            snackbarMessageTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            snackbarMessageTextView.setHorizontallyScrolling(true);
            snackbarMessageTextView.setSelected(true);
            snackbarMessageTextView.setMarqueeRepeatLimit(2);

            // Configure the button in the Snackbar
            int buttonLabelIndex = random.nextInt(3);
            rateAppSnackbar.setAction(buttonLabels[buttonLabelIndex], new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    slideOutSnackbar();
                    if (neverShow) {
                        AnalyticsEvents.logEvent("Rate_App_Snackbar", "Never_Show, Searches_Made: " + searchLaunchCount);
                        int clicks = prefs.getInt("numberOfTimesSnackbarClicked", 0);
                        // Any non-zero click count fails the check in onCreate on later launches.
                        prefs.edit().putInt("numberOfTimesSnackbarClicked", clicks + 1).apply();  // Suppresses it on subsequent app launches
                    }
                    else {
                        AnalyticsEvents.logEvent("Rate_App_Snackbar", "Closed, Searches_Made: " + searchLaunchCount);
                        // Moves the count off a multiple of 4, so the Snackbar does not reappear
                        // on the next launch.
                        prefs.edit().putInt("numberOfSearchLaunches", ++searchLaunchCount).apply();   // Increments the search launch count
                    }
                }
            });

            // Restyle the Snackbar layout
            View snackbarLayoutRoot = rateAppSnackbar.getView();
            snackbarLayoutRoot.setPadding(0, 0, 0, 0);
            snackbarLayoutRoot.setBackgroundColor(0xff444444);
            snackbarLayoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the Snackbar body also counts as a click and stops it on later
                    // launches.
                    AnalyticsEvents.logEvent("Rate_App_Snackbar", "Clicked, Searches_Made: " + searchLaunchCount);
                    int clicks = prefs.getInt("numberOfTimesSnackbarClicked", 0);
                    prefs.edit().putInt("numberOfTimesSnackbarClicked", clicks + 1).apply();

                    slideOutSnackbar();

                    // Open the app's store page
                    try {
                        Uri uri = Uri.parse("market://details?id=net.garvovel.QuickSearchPro");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                        // Non-existent Play Store on device
                    }
                }
            });

            rateAppSnackbar.show();
        }

        // Configure the menu button on the right of the search field
        setupOverflowMenu();
        updateDropdownWidth();

        // Configure the Search Engine icon button (favicon, or logo if the layout has no favicon button)
        searchEngineFaviconButton = findViewById(R.id.searchEngineFaviconSelectorButton);
        if (searchEngineFaviconButton == null ) {
            searchEngineLogoButton = findViewById(R.id.searchEngineLogoSelectorButton);
            usingLogoButton = true;
        }
        updateSearchEngineIcon(searchEngineIndex);

        (usingLogoButton ? searchEngineLogoButton : searchEngineFaviconButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View btnView) {

                // Show the popup below the button at a fixed position when vertical space is tight, otherwise as a dropdown
                int maxAvailableBtnPopupHeight = searchEnginePopup.getMaxAvailableHeight(btnView);
                if (isVerticalSpaceTight(maxAvailableBtnPopupHeight, false)) {
                    int[] pos = new int[2];
                    btnView.getLocationInWindow(pos);
                    int bottom = pos[1] + btnView.getHeight();
                    if (isRtlLayout()) {
                        searchEnginePopup.showAtLocation(btnView, Gravity.TOP | Gravity.RIGHT, 0, bottom);
                    }
                    else {
                        searchEnginePopup.showAtLocation(btnView, Gravity.NO_GRAVITY, 0, bottom);
                    }
                }
                else {
                    searchEnginePopup.showAsDropDown(btnView);
                }

                // Scroll the list so that the current search engine is visible
                int padding = QSApplication.dpToPx(48f);
                searchEngineList.setSelectionFromTop(selectedSearchEngine, padding);
            }
        });

        // Long-clicking the search engine button acts like a long click on the first list item
        (usingLogoButton ? searchEngineLogoButton : searchEngineFaviconButton).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                QSApplication.logMessage("Search engine button long-clicked");
                // Passes null views and position 0, so the adapter's long-click handling must not
                // depend on them.
                searchEngineListAdapter.onItemLongClick(null, null, 0, 0);
                return false;
            }
        });

        // Set up the Clear Text button
        findViewById(R.id.clear_text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });

        // Set up the Show Suggestions button on the right of the search field
        dropdownToggleButton = findViewById(R.id.show_suggestions_button);
        dropdownToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropdownShowing) {
                    searchField.dismissDropDown();
                    dropdownShowing = false;
                    dropdownToggleButton.setText("\u25bc");   // Down arrow
                    dropdownState = DropdownState.COLLAPSED;
                } else {
                    searchField.showDropDown();
                    dropdownShowing = true;
                    dropdownToggleButton.setText("\u25b2");   // Up arrow
                    dropdownState = DropdownState.EXPANDED;
                }
            }
        });

        // Configure the search button on the right
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSearchClick(searchField.getText().toString(), true, true);
            }
        });

        // Create and set the search engine adapter (shown in a popup menu)
        searchEngineList = new ListView(this);
        searchEngineListAdapter = new ListSearchEngineAdapter(this, searchEngineIndex, false, searchEngineList, R.layout.bubble_list_row_search_engine);
        searchEngineListAdapter.selectionCallback = searchEngineSelector;
        searchEngineList.setAdapter(searchEngineListAdapter);
        searchEngineListAdapter.activity = this;
        searchEngineList.setOnItemClickListener(searchEngineListAdapter);
        searchEngineList.setOnItemLongClickListener(searchEngineListAdapter);

        // Set the size of the Search Engine selector popup window. The sizes depend on the version of Android being used and whether we are using a tablet
        float popupHeightFactor = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ? 4f : 2.8f;
        if (QSApplication.isTablet ) {
            popupHeightFactor *= 1.5f;
        }
        // Measuring UNSPECIFIED in both directions gives the list's natural size.
        searchEngineList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        searchEnginePopup.setWidth(searchEngineList.getMeasuredWidth());
        searchEnginePopup.setHeight(Math.round(popupHeightFactor * (10 + searchEngineList.getMeasuredHeight())));

        // And set the content view
        searchEnginePopup.setContentView(searchEngineList);
        if (isRtlLayout()) {
            searchEnginePopup.setAnimationStyle(R.style.Animation_BubblePopupFromTopRight);
        }
        else {
            searchEnginePopup.setAnimationStyle(R.style.Animation_BubblePopupFromTopLeft);
        }

        // Update the hint on the search field to the current search engine and tell the Search Engine Manager the current engine ID
        int engineId = SearchEngineManager.engineOrder.get(searchEngineIndex);
        searchEngines.setSearchEngineID(engineId);
        searchField.setHint(SuggestionHelper.buildSearchLabel(this, engineId));

        // Set up the button which hides or shows the keyboard
        keyboardButton = findViewById(R.id.keyboard_button);
        if (keyboardButton != null) {
            keyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyboardVisible) {
                        hideKeyboardShowDropdown();
                    }
                    else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        // Taps on the transparent area of the screen hide the keyboard or close the activity
        final View transparentArea = findViewById(R.id.transparent_area);
        transparentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropdownShowing) {
                    // Taps on the transparent area do nothing while the dropdown is open.
                    return;
                }

                if (keyboardVisible) {
                    hideKeyboardShowDropdown();
                }
                else if (!isLandscapeActivity()) {
                    finishActivity();
                }
            }
        });

        // Track whether the virtual keyboard is visible and update the keyboard button's icon
        transparentArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Remembers the icon last set, so the frequent layout callbacks do not reset the image
            // each time.
            private int lastIconResId;
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                transparentArea.getWindowVisibleDisplayFrame(r);
                int screenHeight = transparentArea.getRootView().getHeight();
                // The keyboard height is the root height minus the visible frame, and above 200 dp
                // counts as visible. Example: a 1920 px root with a 1100 px visible frame leaves
                // 820 px, which is 410 dp at density 2.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (QSApplication.pxToDp(keypadHeight) > 200) {
                    keyboardVisible = true;
                    if (keyboardButton != null && lastIconResId != R.drawable.keyboard_hide_icon) {
                        keyboardButton.setImageResource(R.drawable.keyboard_hide_icon);
                        lastIconResId = R.drawable.keyboard_hide_icon;
                    }
                }
                else {
                    keyboardVisible = false;
                    if (keyboardButton != null && lastIconResId != R.drawable.keyboard_show_icon) {
                        keyboardButton.setImageResource(R.drawable.keyboard_show_icon);
                        lastIconResId = R.drawable.keyboard_show_icon;
                    }
                }
            }
        });


        // Set up rotation handling after a short delay
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!activeInForeground) {
                    return;
                }
                Boolean restoredRotation = restoredRotationValue;

                retainingInstance = false;
                // Rotation handling is turned off when the activity starts in landscape without
                // having rotated there itself. A restored value of true keeps it on.
                if (null == restoredRotation && !rotatedToLandscape && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rotationEnabled = false;
                }
                if (null != restoredRotation && !restoredRotation && !rotatedToLandscape && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rotationEnabled = false;
                }
                // Tablets and landscape setups never use the rotation handling.
                if (QSApplication.isTablet || QSApplication.isLandscape) {
                    rotationEnabled = false;
                }

                if (rotationEnabled) {
                    // The observer follows the system auto-rotate setting, so turning that setting
                    // off also stops the listener.
                    settingsObserver = new SettingsObserver(handler);
                    getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
                    readAccelerometerSetting();
                    orientationListener = new OrientationListener(QuickSearchMiniActivity.this);
                    updateRotationListener();
                }

            }
        }, 1200L);

        // Start the background task after 2 seconds
        updateCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // An AsyncTask executes only once. This runnable is posted only from onCreate, and
                // onPause removes it and cancels the task.
                updateCheckTask.execute();
            }
        };
        handler.postDelayed(updateCheckRunnable, 2000L);

        // Start voice search right away if the widget's voice button launched us
        handleVoiceSearchIntent();
        activeInForeground = true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Set the Locale to the user preference
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && QSApplication.customLocale != null) {
            super.attachBaseContext(LocaleContextWrapper.wrap(base));
        }
        else {
            super.attachBaseContext(base);
        }
    }

    /** Saves whether the keyboard was visible. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEYBOARD_WAS_VISIBLE", keyboardVisible);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        keyboardVisible = savedInstanceState.getBoolean("KEYBOARD_WAS_VISIBLE");
        // onResume shows the keyboard again if it was visible when the state was saved.
        restoreKeyboardOnResume = keyboardVisible;
    }

    /** Starts voice search once if the launching intent asked for it. */
    private void handleVoiceSearchIntent() {
        if (voiceSearchPressed) {
            // Removed so that a later getIntent() does not start voice search again.
            getIntent().removeExtra("voiceSearchButtonPressed");
            startVoiceSearch();
        }
    }

    /** Launches the system speech recognition activity. */
    final void startVoiceSearch() {
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        Locale languageLocale = Locale.getDefault();
        // Locale.toString() uses underscores, e.g. en_US; the recognizer is given en-US.
        String languageTag = languageLocale.toString().replace('_', '-');
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageTag);

        // Display the Search Engine name in the prompt
        int engineId = SearchEngineManager.engineOrder.get(searchEngineListAdapter.selectedPosition);
        speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_your_search) + SearchEngineManager.getLabel(engineId));

        // Launch the speech recognition activity
        restoreKeyboardOnResume = keyboardVisible;
        try {
            // Request code 6 is handled in onActivityResult.
            startActivityForResult(speechIntent, 6);
        }
        catch (ActivityNotFoundException | NullPointerException e) {
            Toast.makeText(this, R.string.google_voice_search_app_missing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the engine list position for this launch. A widget launch without carried text uses
     * the widget's stored position. A carried rotation position comes next. Otherwise the engine
     * ID saved in preferences is looked up in engineOrder.
     */
    private void loadSearchEngineIndex(int appWidgetId) {
        int enginePosition = getIntent().getIntExtra("searchEnginePositionB4Rotate", -1);
        String lastTypedText = getIntent().getStringExtra("lastTypedTextInSearchField");

        if (appWidgetId != -1 && lastTypedText == null) {
            enginePosition = WidgetStateStore.getWidgetIndex(appWidgetId);
        }
        else if (enginePosition == -1) {
            // Example: with engineOrder [5, 0, 3], saved ID 3 gives index 2. A saved ID 9 that is
            // no longer listed gives the index of ID 0, here 1. If ID 0 is absent as well, the
            // result is 0.
            int lastChosenEngineId = prefs.getInt("lastChosenSearchEngine", 0), foundIndex = -1, defaultIndex = 0, index = 0;

            // Use the engine ID to locate the index if possible
            while (foundIndex == -1 && index < SearchEngineManager.engineOrder.size()) {
                int engineId = SearchEngineManager.engineOrder.get(index);
                if (engineId == lastChosenEngineId) {
                    foundIndex = index;
                }
                if (engineId == 0) {   // Fall back to the engine with ID 0 if the last chosen one isn't found
                    defaultIndex = index;
                }
                index++;
            }

            enginePosition = (foundIndex != -1) ? foundIndex : defaultIndex;
        }
        searchEngineIndex = enginePosition;
    }

    /** Creates a Popup Window containing an overflow menu for less often used activities. */
    private void setupOverflowMenu() {

        // Treat densities close to 3 as 3
        float density = getResources().getDisplayMetrics().density;
        // Densities above 2.6 and below 3.4 are treated as 3; e.g. 2.75 becomes 3, while 3.5 does
        // not.
        if (Math.abs((density - 3f)) < 0.4f) {
            density = 3f;
        }

        ListView overflowList = new ListView(this);
        overflowList.setAdapter(new OverflowMenuAdapter(this, new String[]{
                getString(R.string.change_language_or_country),
                getString(R.string.settings),
                getString(R.string.view_or_edit_history),
                getString(R.string.send_feedback_menu_item)
        }));
        overflowList.setDivider(null);            // Remove the separator lines between rows which is displayed by default
        overflowList.setDividerHeight(0);

        // Create the overflow menu popup as a whole, but don't show it yet
        overflowPopup = new PopupWindow(this);
        overflowPopup.setFocusable(true);
        overflowPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // The popup height is itemHeightFactor × (9 + measured height); densities not listed keep
        // 4. Example at density 2 with a measured 200 px: 3.822 × 209 ≈ 799 px.
        float itemHeightFactor = 4f ;    // Height factor depending on the screen density
        if (density == .75f) {
            itemHeightFactor = 3.4f;
        }
        else if (density == 1f) {
            itemHeightFactor = 3.57f;
        }
        else if (Math.abs(density - 1.33125f) < 0.001f) {
            itemHeightFactor = 3.65f;
        }
        else if (density == 1.5f) {
            itemHeightFactor = 3.692f;
        }
        else if (density == 2f) {
            itemHeightFactor = 3.822f;
        }
        else if (density == 3f) {
            itemHeightFactor = 3.93f;
        }
        else if (density == 4f) {
            itemHeightFactor = 3.986f;
        }

        // Every branch below assigns it: density 1 gives 20, 2 or 3 gives 40, 3.5 and above gives
        // 60, and any other density gives 20.
        int extraWidth = 40;                      // Extra width added to the measured list width
        if (density == 1f) {
            extraWidth = 20;
        } else if (density == 2f || density == 3f) {
            extraWidth = 40;
        } else {
            extraWidth = (density >= 3.5f) ? 60 : 20;
        }

        // Set the size and the content view of the popup
        overflowList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        overflowPopup.setWidth(overflowList.getMeasuredWidth() + extraWidth);
        overflowPopup.setHeight(Math.round(itemHeightFactor * (9 + overflowList.getMeasuredHeight())));
        overflowPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.overflow_menu_background));
        overflowPopup.setContentView(overflowList);

        // Let the hardware menu key dismiss the overflow menu while it is open
        overflowPopup.getContentView().setFocusableInTouchMode(true);
        overflowPopup.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP && overflowPopup.isShowing()) {
                    overflowPopup.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Handle clicks on items in the overflow menu
        overflowList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Remembered before leaving, so onResume or onDismissed can show the keyboard
                // again.
                restoreKeyboardOnResume = keyboardVisible;
                overflowPopup.dismiss();

                // Start the activity that belongs to the chosen row
                if (position == 0) {
                    QSApplication.logMessage("Overflow Menu -> Locale Chooser");
                    Intent intent = new Intent().setClass(QuickSearchMiniActivity.this, LocaleChooserActivity.class);
                    startActivityForResult(intent, 2);
                }
                else if (position == 1) {
                    QSApplication.logMessage("Overflow Menu -> Settings");
                    Intent intent = new Intent().setClass(QuickSearchMiniActivity.this, PreferencesActivity.class);
                    startActivityForResult(intent, 1);
                }
                else if (position == 2) {
                    QSApplication.logMessage("Overflow Menu -> View/Edit History");
                    Intent intent = new Intent().setClass(QuickSearchMiniActivity.this, RecentSearchHistoryActivity.class);
                    startActivityForResult(intent, 3);
                }
                else if (position == 3) {
                    QSApplication.logMessage("Overflow Menu -> Send Feedback");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FeedbackDialogFragment dialog = FeedbackDialogFragment.newInstance();
                    dialog.dismissCallback = QuickSearchMiniActivity.this;
                    dialog.show(fragmentManager, "dialogSF");
                }
            }
        });

        // Attach the overflow button and show/hide it per the user preferences
        overflowButton = findViewById(R.id.overflow_button);
        overflowMenuEnabled = prefs.getBoolean("enableOverflowMenu", true);
        if (!overflowMenuEnabled) {
            overflowButton.setVisibility(View.GONE);
        }
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu(v);
            }
        });
    }

    @Override
    public final void onDismissed() {

        // If the keyboard was visible before the dialog was opened, show it again
        if (restoreKeyboardOnResume) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 250L);
        }
    }

    /** Displays the overflow menu below the given view, at a fixed top-right position when vertical space is tight. */
    private void showOverflowMenu(View view) {
        int maxAvailablePopupHeight = overflowPopup.getMaxAvailableHeight(view);
        if (isVerticalSpaceTight(maxAvailablePopupHeight, true)) {
            int[] pos = new int[2];
            view.getLocationInWindow(pos);
            int bottom = pos[1] + view.getHeight();
            overflowPopup.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, bottom);
        }
        else {
            overflowPopup.showAsDropDown(view);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!activeInForeground) {
            return false;
        }

        // The menu key is consumed only when the overflow menu is enabled; otherwise it gets the
        // default handling.
        if (overflowMenuEnabled && overflowPopup != null) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (overflowPopup.isShowing()) {
                    overflowPopup.dismiss();
                }
                else {
                    showOverflowMenu(overflowButton);    // Display the overflow menu near the overflow button
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Sets the input type and IME options of the search field and makes the keyboard's action key search or hide the keyboard. */
    private void setupSearchField() {


        // A press of the Search action key behaves the same as pressing the search button; the Done action hides the keyboard.
        // Note that the action button (Search/Done) only appears when the keyboard is displayed.
        if (editorActionListener == null) {
            // Built once and reused when setupSearchField runs again after a settings change.
            editorActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // For a hardware Enter the key-down is consumed and the action runs on the
                    // following event, so one press searches only once.
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    else if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == EditorInfo.IME_NULL && virtualKeyboardAction == EditorInfo.IME_ACTION_SEARCH)) {
                        handleSearchClick(searchField.getText().toString(), true, false);
                        return true;
                    }
                    else if (actionId == EditorInfo.IME_NULL && virtualKeyboardAction == EditorInfo.IME_ACTION_DONE) {
                        hideKeyboardShowDropdown();
                        return true;
                    }
                    return false;
                }
            };
        }

        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // NO_EXTRACT_UI keeps the keyboard from replacing the screen with a full-screen editor in
        // landscape.
        searchField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | virtualKeyboardAction);
        searchField.setOnEditorActionListener(editorActionListener);
    }

    /** Sets the dropdown anchor and widens the suggestions dropdown when the search field is narrow compared to the screen. */
    private void updateDropdownWidth() {
        // Leave the dropdown as it is when the overflow button is hidden, on tablets and on large screens
        boolean keepDefaultDropdownWidth = true;
        // With the overflow button hidden, the dropdown keeps its default width; right-to-left
        // layouts anchor it to the search field itself.
        if (overflowButton.getVisibility() == View.GONE) {
            if (isRtlLayout()) {
                searchField.setDropDownAnchor(R.id.search_field);
            }
            keepDefaultDropdownWidth = true;
        }
        else {
            // With the overflow button visible, phones get a widened dropdown, while tablets and
            // large screens keep the default.
            keepDefaultDropdownWidth = (QSApplication.isTablet || getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE));   // SCREENLAYOUT_SIZE_LARGE = 3
        }
        if (keepDefaultDropdownWidth) {
            return;
        }

        // Anchor the dropdown to the search button in RTL layouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (!QSApplication.isTablet) {
                searchField.setDropDownAnchor(R.id.search_button);
            }
        }

        // Runs after one second. If the field has not been laid out yet, the whole method runs
        // again, so it retries every second until the width is known.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                boolean isPortrait = screenWidth < getResources().getDisplayMetrics().heightPixels;    // Is the screen currently in portrait mode?
                int currentFieldWidth = searchField.getWidth();
                if (currentFieldWidth == 0) {
                    updateDropdownWidth();      // The search field hasn't been laid out yet, so try again later
                    return;
                }

                // In portrait, a field narrower than 70% of the screen gets a dropdown 76% as
                // wide, or 71% on screens 480 px or narrower. Example: a 700 px field on a 1080 px
                // screen is 65%, so the dropdown becomes 820 px.
                if (isPortrait && (float) currentFieldWidth / screenWidth < 0.70f) {
                    int newDropdownWidth = (screenWidth <= 480) ? (int) (0.71 * screenWidth) : (int) (0.76 * screenWidth);
                    searchField.setDropDownWidth(newDropdownWidth);
                    if (searchField.isPopupShowing()) {
                        searchField.showDropDown();     // It's already displayed, so update it with the new width
                    }
                }
                else if (!isPortrait && (float) currentFieldWidth / screenWidth < 0.50f) {
                    int newDropdownWidth = (int) (0.60 * screenWidth);
                    searchField.setDropDownWidth(newDropdownWidth);
                    if (searchField.isPopupShowing()) {
                        searchField.showDropDown();     // It's already displayed, so update it with the new width
                    }
                }
            }
        }, 1000L);
    }

    @Override
    public final void onDelayChanged(int newDelay) {
        this.suggestionDelayMs = newDelay;
    }

    /** Creates a fresh suggestions adapter that shows a history icon for history entries and a web search icon for the rest. */
    final void setupSuggestionAdapter() {

        // suggestions backs the adapter, so clearing it empties the adapter. historyCount is reset
        // so that no row keeps the history icon.
        suggestions.clear();
        historyCount = 0;
        suggestionAdapter = new ArrayAdapter<CharSequence>(QuickSearchMiniActivity.this, R.layout.list_item_search_suggestion, R.id.suggestion_textview, suggestions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_search_suggestion, parent, false);
                }

                ImageView imageView = convertView.findViewById(R.id.suggestion_icon);
                // The first historyCount rows are history entries; the rest are web suggestions.
                if (position < historyCount) {
                    imageView.setImageResource(R.drawable.suggestion_icon_history_clock_24dp);
                }
                else {
                    imageView.setImageResource(R.drawable.suggestion_icon_web_search_24dp);
                }

                TextView textView = convertView.findViewById(R.id.suggestion_textview);
                if (!suggestions.isEmpty()) {
                    textView.setText(suggestions.get(position));
                }

                // Hide the separator line after the last item
                if (position == suggestions.size() - 1) {
                    convertView.findViewById(R.id.divider).setVisibility(View.GONE);
                }
                else {
                    convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
                return convertView;
            }
        };
        searchField.setAdapter(suggestionAdapter);
    }

    final void hideKeyboardShowDropdown() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        // Show the dropdown again after the keyboard has gone if it was showing
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dropdownShowing && activeInForeground) {
                    searchField.showDropDown();
                }
            }
        }, 300L);
    }

    // Returns true when only a small amount of vertical space exists for a popup window
    final boolean isVerticalSpaceTight(int maxVerticalSpace, boolean ignoreLandscape) {
        // With the flag true, only the 100 px bound counts. With it false, landscape below 270 px
        // also counts as tight.
        boolean retVal = false;
        if (ignoreLandscape) {
            if (maxVerticalSpace < 100) {
                retVal = true;
            }
        }
        else {
            if (maxVerticalSpace < 100 || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && maxVerticalSpace < 270)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /** Dismisses the search engine popup after a short delay. */
    public final void dismissSearchEnginePopup() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchEnginePopup.dismiss();
            }
        }, 200L);
    }

    /** Updates the search engine button's logo or favicon to reflect the engine at the given position. */
    private void updateSearchEngineIcon(int index) {
        selectedSearchEngine = index;

        int searchEngineID = SearchEngineManager.engineOrder.get(index);

        if (usingLogoButton) {
            // A custom website uses the logo image saved in the app's files directory
            if (searchEngineID == -1 && prefs.getBoolean("customWebsiteLogoUsed", false)) {
                String imagePath = BitmapUtils.getFilesDirPath(this) + "WebsiteLogoImage.png";
                searchEngineLogoButton.setImageBitmap(BitmapUtils.loadBitmap(imagePath));
                return;
            }
            searchEngineLogoButton.setImageResource(SearchEngineManager.getLogo(searchEngineID));
            return;
        }
        searchEngineFaviconButton.setImageResource(SearchEngineManager.getIcon(searchEngineID));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /** Makes the options menu show its icons by calling the hidden MenuBuilder.setOptionalIconsVisible() through reflection. */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only a menu class named MenuBuilder is handled. If the reflection fails, the exception
        // is logged and the menu opens without icons.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method setOptionalIconsVisible = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                setOptionalIconsVisible.setAccessible(true);
                setOptionalIconsVisible.invoke(menu, true);
            }
            catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        restoreKeyboardOnResume = keyboardVisible;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                intent = new Intent().setClass(this, PreferencesActivity.class);
                startActivityForResult(intent, 1);
                return true;
            case R.id.menu_change_locale:
                intent = new Intent().setClass(this, LocaleChooserActivity.class);
                startActivityForResult(intent, 2);
                return true;
            case R.id.menu_view_history:
                intent = new Intent().setClass(this, RecentSearchHistoryActivity.class);
                startActivityForResult(intent, 3);
                return true;
            case R.id.menu_send_feedback:
                FragmentManager fragmentManager = getSupportFragmentManager();
                FeedbackDialogFragment dialog = FeedbackDialogFragment.newInstance();
                dialog.dismissCallback = this;
                dialog.show(fragmentManager, "dialogSF");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nothing was set up if onCreate() returned early
        QSApplication.logMessage(getClass().getSimpleName() + ".onPause()");
        // onCreate may have returned early for the relaunch, leaving every other field unset.
        if (null == searchEnginePopup) {
            return;
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
        }

        // Dismiss any open popups
        searchEnginePopup.dismiss();
        overflowPopup.dismiss();
        searchField.dismissDropDown();

        // Remember the selected search engine for the next launch
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Stores the engine ID rather than the list position, so loadSearchEngineIndex still finds
        // it after the list order changes.
        searchEngineIndex = searchEngineListAdapter.selectedPosition;
        prefsEditor.putInt("lastChosenSearchEngine", SearchEngineManager.engineOrder.get(searchEngineIndex)).apply();

        // Suspend all scheduled Runnables and tasks while paused
        handler.removeCallbacks(suggestionWatcher);
        handler.removeCallbacks(dropdownArrowUpdater);
        handler.removeCallbacks(updateCheckRunnable);
        // A cancelled AsyncTask cannot run again; suggestionTask is replaced before each use.
        suggestionTask.cancel(true);
        updateCheckTask.cancel(true);
        activeInForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        QSApplication.logMessage(getClass().getSimpleName() + ".onResume()");
        if (searchEnginePopup == null) {
            return;
        }

        // Re-initialize the rotation settings.
        if (orientationListener != null && accelerometerEnabled && rotationEnabled) {
            orientationListener.enable();
        }
        if (settingsObserver != null) {
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        }
        // This is false only after onPause, so the first onResume after onCreate does not post the
        // runnables a second time.
        if (!activeInForeground) {
            handler.postDelayed(suggestionWatcher, suggestionDelayMs);
            handler.postDelayed(dropdownArrowUpdater, 600L);
            activeInForeground = true;
        }
        if (restoreKeyboardOnResume) {
            restoreKeyboardOnResume = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 700L);
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        int appWidgetId = newIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        boolean appLaunchedFromWidget = appWidgetId != -1;
        QSApplication.logMessage(getClass().getSimpleName() + ".onNewIntent(). Mini UI. App relaunched from widget = " + appLaunchedFromWidget);

        // Report and skip intents that arrive while the activity is finishing
        if (isFinishing()) {
            Crashlytics.logException(new Throwable("Prevented NullPointerException in onNewIntent(). searchEngineListAdapter = " + (searchEngineListAdapter == null ? "null" : "active")));
            return;
        }

        // Only widget launches change the engine, request the keyboard and possibly start voice
        // search.
        if (appWidgetId != -1) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            loadSearchEngineIndex(appWidgetId);
            searchEngineListAdapter.setSelection(searchEngineIndex, true);
            voiceSearchPressed = newIntent.getBooleanExtra("voiceSearchButtonPressed", false);
            handleVoiceSearchIntent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 settings, 2 locale chooser, 3 search history, 4 landscape activity, 6
        // voice search. They must match the startActivityForResult calls.
        switch (requestCode) {
            case 1:   // Settings
                if (data != null && data.getBooleanExtra("switchSearchEnginesOnOrOff", false)) {
                    int lastChosenEngineId = prefs.getInt("lastChosenSearchEngine", 0);
                    searchEngineListAdapter.selectPosition(lastChosenEngineId);
                }

                // Set the keyboard action button depending on what the user chose
                virtualKeyboardAction = prefs.getBoolean("virtualKeyboardActionIsSearch", true) ?
                        EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_DONE;
                // Reapplied so the keyboard's action key follows the changed preference; the
                // existing listener is reused.
                setupSearchField();
                refreshOverflowVisibility();
                SearchEngineManager.applyHttpsSetting();
                break;
            case 3:   // Search history

                // The user clicked on an item in the search history, so update the search field's text
                if (resultCode == RESULT_OK) {
                    String searchQuery = data.getStringExtra("searchQuery");
                    searchField.setText(searchQuery);
                    searchField.setSelection(searchQuery.length());

                    // Also switch to the recorded search engine
                    int searchEngineID = data.getIntExtra("searchEngineID", 0);
                    int index = SearchEngineManager.engineOrder.indexOf(searchEngineID);
                    if (index != -1) {
                        searchEngineListAdapter.setSelection(index, true);
                    }
                }
                break;
            case 6:   // Voice search
                if (resultCode == RESULT_OK) {
                    ArrayList<String> matchingResultList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only a non-empty first result replaces the text.
                    if (matchingResultList != null && matchingResultList.size() > 0 && matchingResultList.get(0).length() > 0) {

                        // Set the search query to the best match of the words spoken
                        String bestMatch = matchingResultList.get(0);
                        searchField.setText(bestMatch);
                        searchField.setSelection(bestMatch.length());
                    }
                }

                // After a voice search started from the widget, the keyboard comes back when the
                // activity resumes.
                if (voiceSearchPressed) {
                    voiceSearchPressed = false;
                    restoreKeyboardOnResume = true;
                }
                break;

            case 2:   // Locale chooser
                Locale previousLocale = getResources().getConfiguration().locale;
                Locale newLocale = LocaleChooserActivity.LocaleListFragment.getLocale(QuickSearchMiniActivity.this, resultCode);

                // Nothing happens if the chooser returns no locale or the current one.
                if (newLocale != null && !previousLocale.equals(newLocale)) {
                    String message = "Internal_Locale_Changed. Old = " + previousLocale + ", New = " + newLocale;
                    AnalyticsEvents.logEvent("Internal_Locale_Changed", "Old = " + previousLocale + ", New = " + newLocale);
                    QSApplication.logMessage(message);

                    // Also changes Locale.getDefault(), which startVoiceSearch uses for the
                    // recognizer language.
                    Locale.setDefault(newLocale);

                    // Change the configuration
                    Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
                    config.locale = newLocale;

                    // Don't forget to change the layout direction too
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // The layout direction follows the locale, so right-to-left languages
                        // mirror the layout; isRtlLayout reads it.
                        config.setLayoutDirection(newLocale);
                    }
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    onConfigurationChanged(config);
                    QSApplication.customLocale = newLocale;

                    // In a landscape activity this flag lets the portrait activity rebuild its
                    // menu when this one returns without result data.
                    if (isLandscapeActivity()) {
                        localeRestartPending = true;
                    }

                    // Restart the activity so that the new locale takes effect
                    Intent restartIntent = getIntent();
                    // Removing the rotation extra makes loadSearchEngineIndex use the engine ID
                    // saved in preferences. The typed text is carried into the new instance.
                    restartIntent.removeExtra("searchEnginePositionB4Rotate");
                    restartIntent.putExtra("lastTypedTextInSearchField", searchField.getText().toString());

                    finish();
                    startActivity(restartIntent);
                    WidgetUpdater.scheduleUpdate(this);
                    return;
                }
                break;

            case 4:   // Landscape activity
                // Result code 4 comes from resetRotationState in the landscape activity, meaning
                // the user closed it. This activity then finishes too, with no transition
                // animation.
                if (resultCode == 4) {
                    firstLaunchPending = true;
                    finish();
                    overridePendingTransition(0, 0);
                }
                else if (data != null) {
                    String lastTypedText = data.getStringExtra("lastTypedTextInSearchField");
                    int enginePosition = data.getIntExtra("searchEnginePositionB4Rotate", -1);
                    if (lastTypedText != null) {
                        searchField.setText(lastTypedText);
                        searchField.setSelection(lastTypedText.length());
                    }
                    if (enginePosition != -1) {
                        searchEngineListAdapter.setSelection(enginePosition, false);
                    }
                    refreshOverflowVisibility();
                }

                // The landscape activity restarted itself for a locale change
                if (data == null && localeRestartPending) {
                    localeRestartPending = false;

                    if (!isLandscapeActivity()) {
                        setupOverflowMenu();
                        if (searchField.getText().toString().length() != 0) {
                            // Re-applies the current engine as a user selection so suggestions
                            // reload. An out-of-range index falls back to the engine with id 0, or to
                            // the first engine when that one is hidden.
                            if (searchEngineIndex < SearchEngineManager.engineOrder.size()) {
                                searchEngineSelector.onSelectionChanged(searchEngineIndex, true);
                                return;
                            }
                            searchEngineListAdapter.selectPosition(0);
                        }
                        return;
                    }
                }
                break;
        }
    }

    /** Shows or hides the overflow button per the user preference and updates the dropdown width. */
    private void refreshOverflowVisibility() {
        overflowMenuEnabled = prefs.getBoolean("enableOverflowMenu", true);
        overflowButton.setVisibility((overflowMenuEnabled) ? View.VISIBLE : View.GONE);
        updateDropdownWidth();
    }

    /** Reads whether the system auto-rotate setting is on. */
    private void readAccelerometerSetting() {
        try {
            // 1 means auto-rotate is on. If the setting is missing, the previous value stays.
            accelerometerEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Starts or stops the orientation listener based on the user's auto-rotate setting. Call when the state of the auto-rotate setting may have changed */
    private void updateRotationListener() {
        // Ignored while paused; onResume enables the listener itself.
        if (!activeInForeground) {
            return;
        }
        if (accelerometerEnabled && rotationEnabled && orientationListener != null) {
            orientationListener.enable();
        }
        else if (!accelerometerEnabled) {
            if (orientationListener != null) {
                orientationListener.disable();
            }
            // When auto-rotate is turned off in a landscape activity, it returns to portrait after
            // 500 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Auto-rotate was turned off while in landscape, so go back to portrait
                    if (rotatedToLandscape) {
                        orientationListener.returnToPortrait();
                    }
                }
            }, 500L);
        }
    }

    /** Resets the rotation state and finishes the Activity. */
    final void finishActivity() {
        QSApplication.logMessage(getClass().getSimpleName() + ".finishActivity()");
        resetRotationState();
        finish();
    }

    @Override
    public void onBackPressed() {
        QSApplication.logMessage(getClass().getSimpleName() + ".onBackPressed()");
        resetRotationState();
        super.onBackPressed();
    }

    /** Resets the static rotation state before this activity goes away. */
    private void resetRotationState() {
        // These flags are static and outlive the activity. Without this reset the next launch
        // would inherit a half-finished rotation.
        rotatedToLandscape = retainingInstance = false;
        rotationAllowed = true;
        rotationEnabled = true;
        rotationJustHandled = false;
        // Only the portrait activity re-arms the first-launch behaviour; a closing landscape
        // activity leaves it to the portrait one.
        if (!isLandscapeActivity()) {
            firstLaunchPending = true;
        }

        if (isLandscapeActivity()) {
            // Result code 4 tells the portrait activity underneath to finish too, so closing in
            // landscape closes the whole search screen.
            setResult(4);
        }
        // Reset the restart guard
        restartingForSdk = false;
    }

    /** Whether this is one of the landscape subclasses. */
    final boolean isLandscapeActivity() {
        return this instanceof QuickSearchMiniNormalLandscape || this instanceof QuickSearchMiniReversedLandscape;
    }

    /** Watches the device orientation and switches to a landscape activity, or back to portrait, when the device is turned. */
    class OrientationListener extends OrientationEventListener {
        /**
         * -1234 marks "no previous reading"; the next reading is then used unsmoothed.
         */
        private int lastOrientation = -1234;

        public OrientationListener(Context context) {

            super(context);
        }

        @Override
        public void onOrientationChanged(int degrees) {
            if (degrees == ORIENTATION_UNKNOWN) {
                return;
            }

            // Ignore readings around upside down and restart the smoothing
            if (degrees > 175 && degrees < 185) {
                lastOrientation = -1234;
                return;
            }

            // Maps 185 to 359 onto -175 to -1, so left and right tilts have opposite signs. For
            // example, 270 becomes -90.
            if (degrees > 180) {
                degrees -= 360;
            }

            // Smooth the reading with the previous one
            if (lastOrientation == -1234) {
                lastOrientation = degrees;
            }
            // Blends the new reading with the previous one so a single jittery reading cannot
            // trigger a turn. Example: previous 40, new 90 gives 40 + 50 × 0.4737 = 63.7. That is
            // truncated to 63, which already falls in the 62 to 130 band.
            int smoothedDegrees = (int) ((degrees - lastOrientation) * 0.47368422f + lastOrientation);

            if (rotationAllowed && !isFinishing()) {
                // Smoothed tilts from 62 to 130 schedule the reversed landscape activity, and -62
                // or below the normal one. rotationAllowed is cleared first, so only one rotation
                // is pending until it is launched or abandoned.
                if (smoothedDegrees >= 62 && smoothedDegrees <= 130) {
                    rotationAllowed = false;
                    scheduleRotation(RotationDirection.REVERSED);
                }
                else if (smoothedDegrees <= -62) {
                    rotationAllowed = false;
                    scheduleRotation(RotationDirection.NORMAL);
                }
            }
            else if (rotatedToLandscape && ((smoothedDegrees >= -30 && smoothedDegrees <= -5) || (smoothedDegrees <= 30 && smoothedDegrees >= -5))) {
                returnToPortrait();
            }
            // Stores the smoothed value, not the raw reading, so the delayed check in
            // scheduleRotation also sees the smoothed angle.
            lastOrientation = smoothedDegrees;
        }

        /** Finishes this activity and hands the search text and selected search engine back to the portrait activity. */
        public void returnToPortrait() {
            QSApplication.logMessage(getClass().getSimpleName() + ".goBackToPortraitActivity()");
            // These flags are static and shared with the portrait activity, so they are cleared
            // before finishing.
            rotatedToLandscape = false;
            rotationAllowed = true;
            lastOrientation = -1234;

            Intent backToPortraitIntent = new Intent().putExtra("lastTypedTextInSearchField", searchField.getText().toString())
                    .putExtra("searchEnginePositionB4Rotate", searchEngineListAdapter.selectedPosition);
            // The portrait activity reads these extras under request code 4 in onActivityResult.
            setResult(RESULT_OK, backToPortraitIntent);

            finish();
        }

        /** Launches the matching landscape activity after a delay if the device is still turned. */
        private void scheduleRotation(int rotation) {
            // The first rotation waits 400 ms. After one has been handled, the static delay drops
            // to 20 ms and stays there for later rotations in this process.
            if (rotationJustHandled) {
                rotationDelayMs = 20;
            }

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // retainingInstance is set during a configuration change, so a pending
                    // rotation is dropped then.
                    if (!retainingInstance) {
                        // Re-checks the latest smoothed angle after the delay; the device must
                        // still be tilted by at least 62 degrees either way.
                        if (Math.abs(lastOrientation) >= 62) {
                            // Holds this activity in portrait while the landscape activity sits on
                            // top of it.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            rotatedToLandscape = true;

                            // Later rotations use a shorter delay
                            rotationJustHandled = true;

                            // Rotate to the landscape orientation matching the direction of the turn
                            Class rotationTarget = (rotation == RotationDirection.REVERSED) ? QuickSearchMiniReversedLandscape.class : QuickSearchMiniNormalLandscape.class;
                            Intent landscapeActivityIntent = new Intent().setClass(QuickSearchMiniActivity.this, rotationTarget);

                            // Transfer the search text and search engine to the landscape activity
                            landscapeActivityIntent.putExtra("lastTypedTextInSearchField", searchField.getText().toString());
                            landscapeActivityIntent.putExtra("searchEnginePositionB4Rotate", searchEngineListAdapter.selectedPosition);
                            // Request code 4. onActivityResult either restores the text and engine
                            // from the result or finishes this activity as well.
                            startActivityForResult(landscapeActivityIntent, 4);
                        }
                        else {
                            // The device was turned back in time, so allow another rotation
                            rotatedToLandscape = false;
                            rotationAllowed = true;
                        }
                    }
                }
            }, rotationDelayMs);
        }
    }

    /** Keeps the selected search engine and the rotation state across configuration changes. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress so scheduled rotations are skipped.
        retainingInstance = true;

        if (searchEngineListAdapter != null) {
            searchEngineIndex = searchEngineListAdapter.selectedPosition;
        }
        // Order matters: onCreate reads index 1 as the rotation flag.
        return new Object[]{searchEngineIndex, rotatedToLandscape};
    }

    /** Observes system settings to find out when the user turns auto-rotate on or off */
    final class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            readAccelerometerSetting();
            updateRotationListener();
        }
    }


    // Changes the search dropdown button's label depending on whether the dropdown is visible or not
    private class DropdownArrowUpdater implements Runnable {

        @Override
        public void run() {
            // Polled every 600 ms because the dropdown can close without the toggle button, so the
            // arrow must follow the real popup state.
            dropdownShowing = searchField.isPopupShowing();
            if (dropdownShowing && dropdownState == DropdownState.COLLAPSED) {
                dropdownToggleButton.setText("\u25b2");      // Up arrow
                dropdownState = DropdownState.EXPANDED;
            }
            if (!dropdownShowing && dropdownState == DropdownState.EXPANDED) {
                dropdownToggleButton.setText("\u25bc");      // Down arrow
                dropdownState = DropdownState.COLLAPSED;
            }
            handler.postDelayed(dropdownArrowUpdater, 600L);
        }
    }


    // Sets the icon of each row in the overflow menu
    final class OverflowMenuAdapter extends ArrayAdapter<String> {

        public OverflowMenuAdapter(Context context, String[] objects) {
            super(context, R.layout.overflow_menu_dropdown_item, R.id.overflow_textview_list_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(QuickSearchMiniActivity.this).inflate(R.layout.overflow_menu_dropdown_item, null);
            }

            // Set an image of a gear, clock or a speech bubble for the rows after the first
            if (position == 1) {
                ((ImageView) convertView.findViewById(R.id.menu_icon)).setImageResource(R.drawable.ic_menu_settings_48dp);
            }
            else if (position == 2) {
                ((ImageView) convertView.findViewById(R.id.menu_icon)).setImageResource(R.drawable.ic_menu_history_clock_48dp);
            }
            else if (position == 3) {
                ((ImageView) convertView.findViewById(R.id.menu_icon)).setImageResource(R.drawable.ic_menu_comments_48dp);
            }
            return super.getView(position, convertView, parent);
        }
    }

    /** Slides the rate-app Snackbar out, then dismisses it. */
    private void slideOutSnackbar() {
        Animation slideOut = AnimationUtils.loadAnimation(rateAppSnackbar.getView().getContext(), R.anim.design_snackbar_out);
        slideOut.setInterpolator(new LinearInterpolator());
        slideOut.setDuration(250L);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) { rateAppSnackbar.dismiss(); }
        });
        rateAppSnackbar.getView().startAnimation(slideOut);
    }

    /** Shows a Toast when there is no or only limited internet connection, and slows down suggestion checks in that case. */
    private void showSearchErrorToast() {
        if (noInternetToast == null || limitedInternetToast == null) {
            noInternetToast = Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG);
            limitedInternetToast = Toast.makeText(this, R.string.limited_internet_connection, Toast.LENGTH_LONG);
        }
        int currentError = searchEngines.errorCode;
        // Code 1 shows the no-connection toast and code 2 the limited-connection one; both slow
        // the checks to 1500 ms. Code 0 cancels both toasts and leaves the delay as it is.
        if (currentError == 1) {
            // The isShown check keeps a visible toast from being shown again; a viewless text toast always shows.
            if (noInternetToast.getView() == null || !noInternetToast.getView().isShown()) {
                noInternetToast.show();
            }
            suggestionDelayMs = 1500;
            return;
        }
        if (currentError == 2) {
            if (limitedInternetToast.getView() == null || !limitedInternetToast.getView().isShown()) {
                limitedInternetToast.show();
            }
            suggestionDelayMs = 1500;
            return;
        }
        if (currentError == 0) {
            noInternetToast.cancel();
            limitedInternetToast.cancel();
        }
    }

    /** Fills the dropdown with the latest suggestions and shows it. */
    private void refreshSuggestions() {
        suggestionAdapter.clear();

        try {
            for (String suggestion : searchEngines.suggestions) {
                // The list ends at the first empty slot
                if (suggestion == null) {
                    break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Suggestions are rendered as HTML; the two-argument form needs API 24.
                    suggestionAdapter.add(Html.fromHtml(suggestion, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    suggestionAdapter.add(Html.fromHtml(suggestion));
                }
            }

            // Remember where the history entries stop and the web suggestions begin
            historyCount = searchEngines.historyCount;
        } catch (ConcurrentModificationException e) {
            Crashlytics.logException(e);
        }
        if (activeInForeground) {
            searchField.showDropDown();
        }
    }

    /** Checks whether the current layout is right-to-left (Android 4.2 or higher) */
    final boolean isRtlLayout() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Records the search in the history and opens the search results in the web browser. For weather searches with an unknown location, asks the user first. */
    private void handleSearchClick(String query, boolean checkWeatherLocation, boolean calledFromSearchButton) {
        QSApplication.logMessage("openWebBrowserForSearchResults()");
        String searchURL = searchEngines.buildQueryUrl(query);
        Uri uri = Uri.parse(searchURL);

        // Record the search and the search engine in the history database
        SearchHistoryDao.recordSearch(this, query, searchEngines.currentEngine.engineId);

        // Warn about an unknown location for weather searches
        if (checkWeatherLocation && searchEngines.isWeatherEngine() && searchEngines.locationNotFound) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatDialogStyle);
            builder.setIcon(R.mipmap.garvovel_quick_search_icon);
            builder.setTitle(R.string.weather_error_unknown_location);
            builder.setMessage(R.string.weather_error_unknown_location_message);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    handleSearchClick(searchField.getText().toString(), false, true);
                }
            });
            builder.create().show();
            return;
        }

        hideKeyboardShowDropdown();
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // Remembered before leaving for the browser, so onResume can bring the keyboard back.
            restoreKeyboardOnResume = keyboardVisible;

            AnalyticsEvents.logEventWithVariant("Search_Launched", searchEngines.currentEngine.name, (calledFromSearchButton) ? "From_UI_Search_Button" : "From_Keyboard_Search_Button");
            startActivity(webIntent);

            // Count the search launches (used for the rate-app Snackbar)
            prefs.edit().putInt("numberOfSearchLaunches", ++searchLaunchCount).apply();
        }
        catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
            String failureReason = e.getMessage();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatDialogStyle);
            builder.setTitle(R.string.error_launching_web_browser);
            builder.setMessage(getString(R.string.web_browser_not_working_properly) + failureReason);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
        }

        // Let the user know once that Google Translate is involved
        if (SearchEngineManager.translationNoticeDue) {
            Toast.makeText(this, R.string.translation_powered_by_google_translate, Toast.LENGTH_LONG).show();
            SearchEngineManager.translationNoticeDue = false;
        }

        // Finish the activity after a search is launched if the user wants us to
        if (prefs.getBoolean("finishAppWhenBrowserLaunched", false)) {
            finishActivity();
        }

        // Blank out the search field if the user wants us to after a search is launched
        if (prefs.getBoolean("autoClearText", false)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchField.setText("");
                }
            }, 500L);
        }
    }

    /** Applies a new search engine selection: updates the hint and icon, reloads suggestions and closes the popup. */
    final class SearchEngineSelector implements ItemChangeListener {

        @Override
        public void onSelectionChanged(int newIndex, boolean userTouched) {
            // A programmatic selection of the current engine is ignored; a user touch always
            // reapplies it and reloads suggestions.
            if (selectedSearchEngine == newIndex && !userTouched) {
                return;
            }

            selectedSearchEngine = newIndex;
            int engineID = SearchEngineManager.engineOrder.get(newIndex);
            searchEngines.setSearchEngineID(engineID);
            searchField.setHint(SuggestionHelper.buildSearchLabel(QuickSearchMiniActivity.this, engineID));
            updateSearchEngineIcon(newIndex);

            // Reload suggestions for the newly chosen search engine if the user has already typed something
            String query = searchField.getText().toString();
            if (query.length() != 0) {
                // A cancelled AsyncTask cannot be reused, so a new task replaces it.
                suggestionTask.cancel(true);
                suggestionTask = new SuggestionTask();
                suggestionTask.execute(query);
            }
            dismissSearchEnginePopup();
        }
    }

    // Periodically checks the search field for new text and whether the user has clicked on a suggestion.
    final class SuggestionWatcher implements AdapterView.OnItemClickListener, Runnable {

        private String lastQuery = "";
        private boolean itemClicked;

        @Override
        public void run() {

            String query = searchField.getText().toString();

            // Compared ignoring case, so changing only the case starts no new request. A new
            // non-empty query cancels the running task and starts a fresh one, because an
            // AsyncTask executes only once.
            if (!query.equalsIgnoreCase(lastQuery) && query.length() > 0) {
                lastQuery = query;
                itemClicked = false;
                suggestionTask.cancel(true);
                suggestionTask = new SuggestionTask();
                suggestionTask.execute(query);
            } else if (query.length() == 0) {
                // Clearing lastQuery lets the same text, typed again, start a new request.
                if (lastQuery.length() != 0) // Remember that the text was cleared
                {
                    lastQuery = query;
                }

                // Collapse the dropdown and start over with an empty suggestion adapter
                if (!suggestionAdapter.isEmpty()) {
                    searchField.dismissDropDown();
                    setupSuggestionAdapter();
                    itemClicked = false;
                }
            } else if (itemClicked && query.equalsIgnoreCase(lastQuery)) {
                refreshSuggestions();
                itemClicked = false;
            }
            // Reposts with the current delay, so changes from onDelayChanged or
            // showSearchErrorToast apply from the next check.
            handler.postDelayed(suggestionWatcher, suggestionDelayMs);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Remember that a suggestion was picked
            itemClicked = true;
        }
    }

    /** Runs the UpdateChecker work in the background and finishes it on the UI thread while the activity is active */
    final class UpdateCheckTask extends AsyncTask<Void, Void, Void> {

        private UpdateChecker updateChecker;

        @Override
        protected Void doInBackground(Void... voids) {
            updateChecker = new UpdateChecker(QuickSearchMiniActivity.this);
            updateChecker.onAppLaunched();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The update checker's dialog is shown only while the activity is in the foreground.
            if (activeInForeground) {
                updateChecker.showUpdateDialog();
            }
        }
    }

    /** Loads history entries and web suggestions for a query in the background */
    final class SuggestionTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // History is loaded first. With error code 1 or 2 it is published at once, so history
            // rows show before the suggestion request finishes.
            searchEngines.loadHistory(params[0], getApplicationContext());

            // Show the history entries right away when the connection is missing or limited
            int errorCode = searchEngines.errorCode;
            if (errorCode == 1 || errorCode == 2) {
                publishProgress();
            }

            searchEngines.requestSuggestions(params[0], this, getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showSearchErrorToast();
            refreshSuggestions();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showSearchErrorToast();
            refreshSuggestions();
        }
    }

    /** Constants for the state of the dropdown button */
    final static class DropdownState {
        protected DropdownState() {}

        public static final int COLLAPSED = 1;
        public static final int EXPANDED = 2;
    }

    /** Constants for the rotation direction */
    final static class RotationDirection {
        protected RotationDirection() {}

        public static final int NORMAL =1;
        public static final int REVERSED = 2;
    }
}
