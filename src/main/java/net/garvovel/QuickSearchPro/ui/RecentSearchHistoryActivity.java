package net.garvovel.QuickSearchPro.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Method;

import net.garvovel.QuickSearchPro.app.QSApplication;

/**
 * Displays recent search history in a list.
 */
public class RecentSearchHistoryActivity extends AppCompatActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		QSApplication.logMessage("RecentSearchHistoryActivity.onCreate(). savedInstanceState = "
				+ ((savedInstanceState == null) ? "null" : "active"));

        // The fragment is added only on first creation, because a recreated activity gets it back
        // from the fragment manager.
        if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HistoryFragment(), "HISTORY_FRAGMENT").commit();
	}

	@Override
	protected void attachBaseContext(Context base) {
		// quick way out for other APIs
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || QSApplication.customLocale == null) {
			// Below API 24, or without a custom locale, the base context is used unchanged.
			super.attachBaseContext(base);

			return;
		}

		super.attachBaseContext(LocaleContextWrapper.wrap(base));
	}

	@Override
	public boolean onMenuOpened(final int featureId, final Menu menu) {
		// Show icons in the overflow menu.
		if (menu != null) {
			// The same reflective icon trick as in QuickSearchActivity. A failure only loses the
			// icons.
			if (menu.getClass().getSimpleName().equals("MenuBuilder"))
				try {
					final Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);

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
	public void onBackPressed() {
		final HistoryFragment historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT");

		// Check whether fragment is NULL and whether it is visible.
		// Then handleBackPress() would throw an NPE without this check.
		if (historyFragment != null && historyFragment.isVisible()) {
			// handleBackPress returns true when the fragment consumed the press. If the fragment
			// is missing or hidden, the press goes to the system.
			if (!historyFragment.handleBackPress())
				// If the back button press has not been handled by the fragment,
				// send it to the system.
				super.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * OnClick event handler for the Delete Recent Items button.
	 */
	public void onDeleteItemsButtonClicked(final View view) {
		// Clicks are forwarded only to a fragment that is present and visible.
		final HistoryFragment historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT");

		// The button may still be showing even though the fragment is not visible.
		if (historyFragment != null && historyFragment.isVisible())
			historyFragment.onDeleteItemsButtonClicked(view);
	}

	/**
	 * OnClick event handler for the Search Again button.
	 */
	public void onSearchAgainButtonClicked(final View view) {
		final HistoryFragment historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("HISTORY_FRAGMENT");

		// Clicks are forwarded only to a fragment that is present and visible, as for the delete
		// button.
		if (historyFragment != null && historyFragment.isVisible())
			historyFragment.onSearchAgainButtonClicked(view);
	}
}
