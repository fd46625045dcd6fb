package net.garvovel.QuickSearchPro.ui;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.database.SearchHistoryContentProvider;

final class HistoryFragment$UndoDeleteHelper$1 implements View.OnClickListener {
	
	final HistoryFragment.UndoDeleteHelper helper;

	HistoryFragment$UndoDeleteHelper$1(final HistoryFragment.UndoDeleteHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void onClick(final View v) {
		// undo is selected, restore the deleted item
		AnalyticsEvents.logEvent("History_Action", "Undo_Swipe_Delete_History_Item");

        // The application context is used for the insert, and the fragment must still be attached
        // at this point.
        final Context appCtx = helper.fragment.getActivity().getApplicationContext();

        final String query = helper.deletedItem.query;
        final int engineId = helper.deletedItem.engineId;
        final String engine = helper.deletedItem.engine;
        final long date = helper.deletedItem.date;
        final String locale = helper.deletedItem.locale;
        final int customLocaleUsed = helper.deletedItem.customLocaleUsed;

        // These keys must match the column names used by the history content provider.
        ContentValues cv = new ContentValues();
		
		cv.put("search_query", query);
        cv.put("search_engine_id", engineId);
        cv.put("search_engine", engine);
        // The original timestamp is kept, so the restored item gets its old date rather than the
        // time of the undo.
        cv.put("date_unix_millis", date);
        cv.put("locale", locale);
        cv.put("custom_locale_used", customLocaleUsed);

        Uri uri = Uri.parse(SearchHistoryContentProvider.CONTENT_URI.toString());

        // The item is inserted as a new row. No id is supplied, so the provider assigns it.
        appCtx.getContentResolver().insert(uri, cv);

        // notify the app UI about this change
        helper.notifyDataSetChanged();
	}
}
