package net.garvovel.QuickSearchPro.ui;

/**
 * Thin wrapper for the mini UI activity for reverse landscape mode.
 */

public class QuickSearchMiniReversedLandscape extends QuickSearchMiniActivity {
	
}
