/*
 * Lists the search history rows held by the content provider, newest first, filtered by the text
 * typed into the action bar's search item. loadHistory is the single refresh path: the content
 * observer registered in onStart, the filter callbacks and the Undo action all lead to it. Deletes
 * never edit items directly but wait for the provider's change notification. A set of selected row
 * ids survives reloads for as long as those rows are still listed, and it decides whether Delete
 * and Search Again are enabled. A swipe deletes one row at once, and UndoDeleteHelper keeps a copy
 * of it so that Undo can insert it again.
 */
package net.garvovel.QuickSearchPro.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.database.SearchHistoryContentProvider;
import net.garvovel.QuickSearchPro.database.SearchHistoryDao;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

/**
 * Lists the search_history rows, newest first, inside RecentSearchHistoryActivity. Tapping rows
 * selects them for the activity's Delete and Search Again buttons, a swipe deletes one row with an
 * Undo Snackbar, and the action bar's search item filters the rows.
 */
public final class HistoryFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * The rows currently shown, in display order.
     */
    private final ArrayList<HistoryItem> items = new ArrayList<>();
    /**
     * Row ids (_id) of the selected rows.
     */
    private final HashSet<Long> selectedIds = new HashSet<>();
    /**
     * Its stable ids are the rows' _id values, the same keys that selectedIds uses.
     */
    private final HistoryAdapter adapter = new HistoryAdapter();
    /**
     * Reloads the list whenever the content provider reports a change of the history table.
     */
    private final ContentObserver historyObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The Handler is created with the fragment, so changes arrive on that thread's looper,
            // where loadHistory can touch the views.
            loadHistory();
        }
    };
    /**
     * Text typed into the search item; empty shows every row.
     */
    private String filterQuery = "";
    private RecyclerView recyclerView;
    private TextView emptyText;
    private Button deleteButton, searchAgainButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QSApplication.logMessage("HistoryFragment.onCreate()");
        // Without this the fragment's onCreateOptionsMenu would not be called, and the filter item
        // would be missing.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        emptyText = view.findViewById(R.id.history_empty_text);
        deleteButton = view.findViewById(R.id.delete_items_button);
        searchAgainButton = view.findViewById(R.id.search_again_button);
        recyclerView = view.findViewById(R.id.history_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Swipes are handled by SwipeDeleteCallback on this list.
        new ItemTouchHelper(new SwipeDeleteCallback()).attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Passing true also reports changes of single-row URIs such as search_history/5.
        getActivity().getContentResolver().registerContentObserver(SearchHistoryContentProvider.CONTENT_URI, true, historyObserver);
        // A reload on every start, because changes made while stopped were not observed.
        loadHistory();
    }

    @Override
    public void onStop() {
        // Unregistered here to match the registration in onStart, so no reload runs after the
        // fragment has stopped.
        getActivity().getContentResolver().unregisterContentObserver(historyObserver);

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_filter_history);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.history_filter_hint));
        searchView.setOnQueryTextListener(this);
        // The listener keeps a reference to the fragment so that it can clear the filter when the
        // item collapses.
        searchItem.setOnActionExpandListener(new FilterCollapseListener(this));
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterQuery = newText;
        // Each keystroke runs a new query on the provider.
        loadHistory();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The list already follows the typed text. Returning false lets the SearchView hide the
        // keyboard.
        return false;
    }

    /**
     * Shows every row again after the search item has been collapsed.
     *
     * @param scrollPosition the list position to scroll to afterwards
     */
    void resetSearchFilter(int scrollPosition) {
        filterQuery = "";
        loadHistory();
        // The list reloaded without a filter may be shorter than the old position; with an empty
        // list, even position 0 is skipped.
        if (scrollPosition < items.size()) {
            recyclerView.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Reads the history rows that match the filter through the content provider, newest first,
     * and shows them. Selected rows that are no longer listed are deselected.
     */
    void loadHistory() {
        // The observer or the filter can fire while the fragment is not attached, when getActivity
        // would return null.
        if (!isAdded()) return;

        // buildLikeClause doubles the single quotes and escapes the wildcards of the typed terms
        // itself.
        String selection = filterQuery.trim().length() == 0 ? null : SearchHistoryDao.buildLikeClause(filterQuery);
        // A blank or whitespace-only filter passes a null selection, which lists every row.
        Cursor c = getActivity().getContentResolver().query(SearchHistoryContentProvider.CONTENT_URI, null, selection, null, "date_unix_millis DESC");

        items.clear();
        HashSet<Long> listedIds = new HashSet<>();
        if (c != null) {
            while (c.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.id = c.getLong(c.getColumnIndexOrThrow("_id"));
                item.query = c.getString(c.getColumnIndexOrThrow("search_query"));
                item.engineId = c.getInt(c.getColumnIndexOrThrow("search_engine_id"));
                item.engine = c.getString(c.getColumnIndexOrThrow("search_engine"));
                item.date = c.getLong(c.getColumnIndexOrThrow("date_unix_millis"));
                item.locale = c.getString(c.getColumnIndexOrThrow("locale"));
                item.customLocaleUsed = c.getInt(c.getColumnIndexOrThrow("custom_locale_used"));
                items.add(item);
                listedIds.add(item.id);
            }
            c.close();
        }
        // Rows filtered out or deleted lose their selection; e.g. with rows 4 and 7 selected and a
        // filter that shows only 7, just 7 stays selected.
        selectedIds.retainAll(listedIds);

        adapter.notifyDataSetChanged();
        // The empty text depends on the table's total count, not on items, so a filter that
        // matches nothing shows an empty list without the empty text.
        emptyText.setVisibility(SearchHistoryDao.countEntries(getActivity()) == 0 ? View.VISIBLE : View.GONE);
        updateButtons();
    }

    /**
     * Delete needs at least one selected row, Search Again exactly one.
     */
    private void updateButtons() {
        deleteButton.setEnabled(!selectedIds.isEmpty());
        searchAgainButton.setEnabled(selectedIds.size() == 1);
    }

    /**
     * Clears the selection if there is one.
     *
     * @return true when the Back press was used to clear the selection
     */
    boolean handleBackPress() {
        if (selectedIds.isEmpty()) return false;

        // Emptied here so that Back first clears the selection and only a second press is left to
        // the activity.
        selectedIds.clear();
        adapter.notifyDataSetChanged();
        updateButtons();
        return true;
    }

    /**
     * Deletes the selected rows. The provider's change notification reloads the list.
     */
    void onDeleteItemsButtonClicked(View view) {
        if (selectedIds.isEmpty()) return;

        AnalyticsEvents.logEvent("History_Action", "Delete_Selected_History_Items");

        // The ids are copied into an array before the set is cleared; the list refreshes when the
        // provider reports the delete.
        long[] ids = new long[selectedIds.size()];
        int i = 0;
        for (long id : selectedIds) {
            ids[i++] = id;
        }
        selectedIds.clear();
        SearchHistoryDao.deleteEntries(getActivity(), ids);
    }

    /**
     * Hands the selected row's query and engine id back to the search screen (request code 3)
     * and closes the history.
     */
    void onSearchAgainButtonClicked(View view) {
        if (selectedIds.size() != 1) return;

        // The set holds exactly one id at this point, checked just above.
        long selectedId = selectedIds.iterator().next();
        // If the selected row is no longer in items, nothing happens and the history stays open.
        for (HistoryItem item : items) {
            if (item.id == selectedId) {
                AnalyticsEvents.logEvent("History_Action", "Search_Again");

                Intent intent = new Intent();
                intent.putExtra("searchQuery", item.query);
                intent.putExtra("searchEngineID", item.engineId);
                // The search screen reads searchQuery and searchEngineID from this result.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return;
            }
        }
    }

    /**
     * One row of the search_history table.
     */
    static final class HistoryItem {
        long id;
        String query;
        int engineId;
        String engine;
        long date;
        String locale;
        int customLocaleUsed;
    }

    private static final class HistoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView engineIcon;
        final TextView query;
        final TextView engineLabel;
        final TextView date;

        HistoryViewHolder(View itemView) {
            super(itemView);
            engineIcon = itemView.findViewById(R.id.history_engine_icon);
            query = itemView.findViewById(R.id.history_query);
            engineLabel = itemView.findViewById(R.id.history_engine_label);
            date = itemView.findViewById(R.id.history_date);
        }
    }

    /**
     * Binds the rows of items; a tap toggles a row's selection.
     */
    private final class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

        HistoryAdapter() {
            // Stable ids let the RecyclerView match views to rows by _id across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final HistoryViewHolder holder, int position) {
            HistoryItem item = items.get(position);
            Context ctx = holder.itemView.getContext();

            // An engine id missing from the manager's table shows engine 0's icon and label
            // through its fallback.
            holder.engineIcon.setImageResource(SearchEngineManager.getIcon(item.engineId));
            holder.query.setText(item.query);
            holder.engineLabel.setText(SearchEngineManager.getLabel(item.engineId));
            holder.date.setText(DateUtils.formatDateTime(ctx, item.date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
            // Selection colour is set on every bind, because recycled views may carry the colour
            // of another row.
            holder.itemView.setBackgroundColor(selectedIds.contains(item.id)
                    ? ContextCompat.getColor(ctx, R.color.history_selected_row) : Color.TRANSPARENT);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, since a reload may have moved the row
                    // after it was bound; NO_POSITION means it is being removed.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;

                    long id = items.get(pos).id;
                    // remove returns false when the id was not selected, so this one test toggles
                    // the selection.
                    if (!selectedIds.remove(id)) {
                        selectedIds.add(id);
                    }
                    notifyItemChanged(pos);
                    updateButtons();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }
    }

    /**
     * A swipe to either side deletes the row through the provider and offers Undo.
     */
    private final class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

        SwipeDeleteCallback() {
            // No drag directions are given, so rows can only be swiped, to either side.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Reordering is not supported, so no move is ever accepted.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int pos = viewHolder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            AnalyticsEvents.logEvent("History_Action", "Swipe_Delete_History_Item");

            HistoryItem item = items.get(pos);
            // The selection is dropped before the delete, so the buttons never count a row that is
            // gone.
            selectedIds.remove(item.id);
            // The change notification of the delete reloads the list.
            getActivity().getContentResolver().delete(ContentUris.withAppendedId(SearchHistoryContentProvider.CONTENT_URI, item.id), null, null);

            // The helper holds the removed row's values, because the provider no longer has them.
            new UndoDeleteHelper(HistoryFragment.this, item).showSnackbar();
        }
    }

    /**
     * The search item's collapse listener.
     */
    static final class FilterCollapseListener implements MenuItem.OnActionExpandListener {

    	final HistoryFragment fragment;

    	FilterCollapseListener(final HistoryFragment fragment) {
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
    		// Returning true lets the search item expand.
    		return true;
    	}

    }

    /**
     * Keeps a swiped-away row so that the Snackbar's Undo can insert it again.
     */
    static final class UndoDeleteHelper {

        final HistoryFragment fragment;
        /**
         * A copy of all columns except _id, taken before the delete.
         */
        final HistoryItem deletedItem;

        UndoDeleteHelper(final HistoryFragment fragment, final HistoryItem deletedItem) {
            this.fragment = fragment;
            this.deletedItem = deletedItem;
        }

        /**
         * Shows the delete Snackbar with its Undo action.
         */
        void showSnackbar() {
            // Needs the fragment's view, so the Snackbar can only be made while that view exists.
            Snackbar.make(fragment.getView(), R.string.history_item_deleted, Snackbar.LENGTH_LONG)
                    .setAction(R.string.history_undo, new UndoClickListener(this))
                    .show();
        }

        /**
         * Reloads the fragment's list after the row has been restored.
         */
        void notifyDataSetChanged() {
            // Reloads explicitly, although the insert's change notification to the observer can
            // reload the list as well.
            fragment.loadHistory();
        }

        /**
         * The Undo action of the delete Snackbar.
         */
        static final class UndoClickListener implements View.OnClickListener {
        	
        	/**
        	 * The helper gives access to both the fragment and the deleted row.
        	 */
        	final HistoryFragment.UndoDeleteHelper helper;

        	UndoClickListener(final HistoryFragment.UndoDeleteHelper helper) {
        		this.helper = helper;
        	}

        	@Override
        	public final void onClick(final View v) {
        		// undo is selected, restore the deleted item
        		AnalyticsEvents.logEvent("History_Action", "Undo_Swipe_Delete_History_Item");

                // The application context is used for the insert, and the fragment must still be attached
                // at this point.
                final Context appCtx = helper.fragment.getActivity().getApplicationContext();

                // These keys must match the column names used by the history content provider.
                ContentValues cv = new ContentValues();
        		
        		cv.put("search_query", helper.deletedItem.query);
                // The engine id is restored too, so the row shows the same icon and label and
                // Search Again chooses the same engine.
                cv.put("search_engine_id", helper.deletedItem.engineId);
                cv.put("search_engine", helper.deletedItem.engine);
                // The original timestamp is kept, so the restored item gets its old date rather than the
                // time of the undo.
                cv.put("date_unix_millis", helper.deletedItem.date);
                cv.put("locale", helper.deletedItem.locale);
                cv.put("custom_locale_used", helper.deletedItem.customLocaleUsed);

                // The item is inserted as a new row. No id is supplied, so the provider assigns it.
                appCtx.getContentResolver().insert(SearchHistoryContentProvider.CONTENT_URI, cv);

                // notify the app UI about this change
                helper.notifyDataSetChanged();
        	}
        }
    }
}
