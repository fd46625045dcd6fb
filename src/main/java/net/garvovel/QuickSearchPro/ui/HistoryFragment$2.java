package net.garvovel.QuickSearchPro.ui;

import android.os.Build;
import android.view.MenuItem;

final class HistoryFragment$2 implements MenuItem.OnActionExpandListener {

	final HistoryFragment fragment;

	HistoryFragment$2(final HistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onMenuItemActionCollapse(final MenuItem item) {
		// Below Lollipop, collapsing the search view leaves the current filter in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Reset search filter to display all items once the search view has been collapsed.
			fragment.resetSearchFilter(0);
		}

		// Returning true lets the collapse go ahead. Returning false would block it.
		return true;
	}

	@Override
	public final boolean onMenuItemActionExpand(final MenuItem item) {
		return true;
	}

}
