package net.garvovel.QuickSearchPro.ui;

/**
 * Thin wrapper for the mini UI activity for normal landscape mode.
 */

public class QuickSearchMiniNormalLandscape extends QuickSearchMiniActivity {
	
}
