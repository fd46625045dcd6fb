package net.garvovel.QuickSearchPro.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.TintContextWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.prefs.LocaleChooserActivity;

/**
 * Main search activity hosting the search fragment.
 */
public class QuickSearchActivity extends AppCompatActivity {
	/**
	 * Set between onResume and onPause, and used to ignore early key events.
	 */
	boolean resumed;
	boolean actionBarEnabled;
	/**
	 * Whether the activity was freshly started or is coming from recents.
	 */
	private static boolean freshlyStarted = true;
	private int widgetId;
	private String orientationName;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The redirect happens only when the mini UI preference is on, the static flag says this
		// is a fresh launch, and there is no saved state. A rotation or a return from recents
		// stays here.
		boolean redirectedToMiniUI = false;

		// Depending on user's preference, display the mini UI version of the app.
		if (prefs.getBoolean("enableMiniUI", false) && freshlyStarted && savedInstanceState == null) {
			// App was just launched. Redirect to mini UI.
			redirectedToMiniUI = true;

			// The mini activity gets a new intent, so the widget id, the voice flag and any
			// selected text are copied over explicitly.
			boolean voiceSearchButtonPressed = getIntent().getBooleanExtra("voiceSearchButtonPressed", false);

			widgetId = getIntent().getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					-1);

			Intent newIntent = new Intent()
					.setClass(this, QuickSearchMiniActivity.class)
					.setAction(getIntent().getAction())
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
					.putExtra("voiceSearchButtonPressed", voiceSearchButtonPressed)
					.putExtra(Intent.EXTRA_PROCESS_TEXT, getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT));
			// With these flags, an existing mini activity instance is reused and gets the intent
			// through onNewIntent.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			startActivity(newIntent);
		}

		if (redirectedToMiniUI) {
			// The method returns before any window feature request or fragment transaction.
			// freshlyStarted is left true, so no launch event is logged for the redirect.
			finish();
			return;
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientationName = "Landscape";
		}
		else {
			// detected portrait or unknown
			orientationName = "Portrait";
		}

		// -1 means the activity was not launched from a widget.
		widgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);

		QSApplication.logMessage("QuickSearchActivity.onCreate(): " + orientationName
				+ ", savedInstanceState = " + ((savedInstanceState == null) ? "null" : "active")
				+ ". appLaunchedFromWidget = " + (widgetId != -1)
				+ ", activityWasFreshlyStarted = " + freshlyStarted);

		// freshlyStarted is static, so the launch event is logged once per launch across
		// recreations. onBackPressed sets it back to true.
		if (freshlyStarted) {
			String launchPointString;

			// The order of the checks matters: the voice extra wins over a widget id, and both win
			// over the assist action and selected text.
			if (getIntent().getBooleanExtra("voiceSearchButtonPressed", false))
				launchPointString = "From_Widget_Voice";
			else if (widgetId != -1)
				launchPointString = "From_Widget_Search";
			else if (Intent.ACTION_ASSIST.equals(getIntent().getAction()))
				launchPointString = "From_Home_Long_Press";
			else if (getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) != null)
				launchPointString = "From_Text_Selection_Menu";
			else
				launchPointString = "From_App_Icon";

			final int customLocaleListPosition = prefs.getInt("customLocaleListPosition", 0);

			// Log locale too
			if (customLocaleListPosition > 0) {
				final Locale locale = LocaleChooserActivity.LocaleListFragment.getLocale(this, customLocaleListPosition);
				AnalyticsEvents.logEvent("App_Launched", launchPointString + ", Custom_Locale: " + locale);
			}
			else
				AnalyticsEvents.logEvent("App_Launched", launchPointString);

			freshlyStarted = false;
		}

		// Window features must be requested before any content is set, which is why this runs
		// before the fragment is added.
		if (QSApplication.hasPermanentMenuKey)
			// Hide the title bar on devices with a permanent menu key.
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		else if (!QSApplication.isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		else
		// Setup the action bar.
		{
			supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
			actionBarEnabled = true;

			final ActionBar actionBar = getSupportActionBar();

			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);

            if (QSApplication.customLocale != null)
                actionBar.setTitle(R.string.icon_title);
		}

		// After recreation, the fragment manager restores the existing fragment, so adding it
		// again would create a duplicate.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SearchFragment(), "QS_FRAGMENT").commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		QSApplication.logMessage("QuickSearchActivity.onResume()");

		resumed = true;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// quick way out for other APIs
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || QSApplication.customLocale == null) {
			super.attachBaseContext(base);

			return;
		}

		super.attachBaseContext(LocaleContextWrapper.wrap(base));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Ignore key events that arrive before onResume().
		if (!resumed)
			return false;

		// The menu key toggles the search fragment's overflow popup instead of opening the system
		// menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// If overflow popup is showing, close it.
			final SearchFragment searchFragment =
					(SearchFragment) getSupportFragmentManager().findFragmentByTag("QS_FRAGMENT");

			// The fragment may be missing or not visible.
			if (searchFragment == null || !searchFragment.isVisible())
				return super.onKeyUp(keyCode, event);

			if (searchFragment.overflowPopup != null &&
					keyCode == KeyEvent.KEYCODE_MENU) {
				if (searchFragment.overflowPopup.isShowing())
					// Then dismiss the already showing popup.
					searchFragment.overflowPopup.dismiss();
				else
					// Show the overflow popup if this button was pressed and none
					// is visible.
					searchFragment.overflowPopup.showAsDropDown(searchFragment.overflowButton);

				return true;
			}

			// With no popup, the menu key is reported as not handled.
			return false;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		QSApplication.logMessage("QuickSearchActivity.onPause()");

		super.onPause();

		resumed = false;
	}

	@Override
	public boolean onMenuOpened(final int featureId, final Menu menu) {
		// Show icons in the overflow menu.
		if (menu != null) {
			// The class is matched by simple name and the call made by reflection. If that fails,
			// the failure is logged and the menu shows without icons.
			if (menu.getClass().getSimpleName().equals("MenuBuilder"))
				try {
					final Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);

					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (final Exception e) {
					// Cannot display icons in overflow menu.
					Crashlytics.logException(e);
				}
		}

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// app re-launched
		super.onNewIntent(intent);

		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);
		final boolean appLaunchedFromWidget = widgetId != -1;

		QSApplication.logMessage(
				getClass().getSimpleName() + ".onNewIntent(). App relaunched from widget = "
						+ appLaunchedFromWidget);

		// A finishing activity may have no search fragment, so the code returns before using it.
		if (isFinishing()) {
			Crashlytics.logException(new Throwable("Prevented NullPointerException in onNewIntent(). currentOrientation = " + orientationName));

			return;
		}

		final SearchFragment searchFragment =
				(SearchFragment) getSupportFragmentManager().findFragmentByTag("QS_FRAGMENT");
		final int widgetId = this.widgetId;

		if (widgetId != -1) {
			// Only a widget relaunch reconfigures the fragment: it shows the keyboard, picks the
			// engine configured for that widget, and starts a voice search if one was requested.
			searchFragment.getActivity().getWindow()
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			// Get new search engine as configured.
			searchFragment.chooseInitialEngine(null, widgetId);

			// This runs after chooseInitialEngine, so the adapter gets engineIndex as it stands
			// after that call.
			searchFragment.engineAdapter.setSelectedPosition(searchFragment.engineIndex);

			// The flag is set before startPendingVoiceSearch, which is the call that acts on it.
			searchFragment.voiceSearchRequested =
					intent.getBooleanExtra("voiceSearchButtonPressed", false);

			searchFragment.startPendingVoiceSearch();
		}
	}

	@Override
	public void onBackPressed() {
		QSApplication.logMessage("QuickSearchActivity.onBackPressed()");

		final SearchFragment searchFragment =
				(SearchFragment) getSupportFragmentManager().findFragmentByTag("QS_FRAGMENT");

		// onBackPressed() can be called even if the fragment is not currently being displayed.
		// Then the press goes straight to the system.
		if (searchFragment == null || !searchFragment.isVisible()) {
			super.onBackPressed();
			return;
		}

		// If the engine list is in edit mode, get out of it.
		final boolean closedEngineListInEditMode = searchFragment.engineAdapter.editMode;

		// While the engine list is in edit mode, Back only leaves edit mode and the activity stays
		// open.
		if (closedEngineListInEditMode)
			searchFragment.engineAdapter.setEditMode(false);

		if (!closedEngineListInEditMode) {
			// Resetting the static flag makes the next launch count as fresh, both for logging and
			// for the mini UI redirect.
			freshlyStarted = true; // ensures that the launch event will be logged next time

			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		InputMethodManager inputMethodManager;

		// prevent a gc root from leaking through the android.view.inputmethod.InputMethodManager
		try {
			// The service is fetched from the application context so this activity does not become
			// its owner.
			inputMethodManager = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		} catch (Throwable t) {
			t.printStackTrace();
			inputMethodManager = null;
		}

		if (inputMethodManager != null) {
			// These private fields are looked up by name. A field that is missing or unreadable
			// only skips that field.
			final String[] inputMethodManagerLeakViews = new String[]{"mCurRootView", "mServedView", "mNextServedView"};

			for (final String fieldName : inputMethodManagerLeakViews) {
				try {
					final Field f = inputMethodManager.getClass().getDeclaredField(fieldName);
					if (f != null) {
						if (!f.isAccessible()) {
							f.setAccessible(true);
						}
						final Object fieldValue = f.get(inputMethodManager);
						if (fieldValue != null && fieldValue instanceof View) {
							final Context context = ((View) fieldValue).getContext();

							// A reference is cleared only when its view belongs to this activity,
							// either directly or through a TintContextWrapper. Views of other
							// activities are left alone.
							if (context == this) {
								// avoid leaking only this context
								f.set(inputMethodManager, null);
							} else if (context instanceof TintContextWrapper
									&& ((TintContextWrapper) context).getBaseContext() == this) {
								// the view's context wraps this activity; avoid leaking only this context
								f.set(inputMethodManager, null);
							}
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
