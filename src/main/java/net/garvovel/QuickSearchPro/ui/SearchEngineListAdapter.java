package net.garvovel.QuickSearchPro.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.AnalyticsEvents;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

/**
 * Adapter over SearchEngineManager.engineOrder that keeps exactly one engine checked. It also
 * serves as the row click and long-click listener and as the callback for the show/hide engines
 * dialog.
 */
final class SearchEngineListAdapter extends RecyclerView.Adapter<SearchEngineListAdapter.SearchEngineViewHolder> implements View.OnClickListener, View.OnLongClickListener, SearchEnginesDialog.SelectionCallback {

    private LayoutInflater inflater;
    private Context context;
    private SingleSelectListener checkListener = new SingleSelectListener();
    ItemTouchHelper touchHelper;
    private ReorderTouchCallback touchCallback;
    private RecyclerView recyclerView;
    ItemChangeListener selectionCallback;
    int selectedPosition = 0; // the position of the currently selected checkbox
    /**
     * -1 means no row has been checked through SingleSelectListener yet, so the first check is
     * never mistaken for re-checking the current row.
     */
    private int lastPosition = -1;
    /**
     * Engine id of the checked row, kept so onMove can find the selection again after the order
     * changes.
     */
    private int selectedId;
    boolean orderChanged; // true when a search engine has been reordered
    boolean editMode;

    /**
     * ctx must be an AppCompatActivity; it is cast to one here, in onLongClick, in setEditMode and
     * in CustomizeListDialog.
     */
    SearchEngineListAdapter(Context ctx, RecyclerView recyclerView, int selectedPosition) {
        this.context = ctx;
        this.recyclerView = recyclerView;
        this.inflater = LayoutInflater.from(ctx);
        this.selectedPosition = selectedPosition;

        touchCallback = new ReorderTouchCallback();
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(this.recyclerView);
        // Valid because getItemId returns the engine id, which stays with a row when it moves.
        setHasStableIds(true);

        // If the show/hide engines dialog or the customize list dialog is already showing,
        // find it by its fragment's tag and set this adapter on it.
        SearchEnginesDialog showHideEnginesDialog = (SearchEnginesDialog) ((AppCompatActivity) context).getSupportFragmentManager()
                .findFragmentByTag("dialogSH");
        // A dialog restored by the FragmentManager has no adapter (CustomizeListDialog clears it
        // in onDetach, and its onCreateDialog reads adapter.editMode), so this adapter must be
        // attached again.
        if (showHideEnginesDialog != null)
            showHideEnginesDialog.listener = this;

        CustomizeListDialog customizeListDialog = (CustomizeListDialog) ((AppCompatActivity) context).getSupportFragmentManager()
                .findFragmentByTag("dialogCL");
        if (customizeListDialog != null)
            customizeListDialog.adapter = this;
    }

    @Override
    public SearchEngineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_search_engine, parent, false);
        return new SearchEngineViewHolder(view);
    }

    static final class SearchEngineViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final CheckBox checkBox;
        final ImageView dragHandle;

        public SearchEngineViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.search_icon);
            name = itemView.findViewById(R.id.search_name);
            checkBox = itemView.findViewById(R.id.checkbox_search_engine);
            dragHandle = itemView.findViewById(R.id.drag_handle);
        }
    }

    @Override
    public final void onBindViewHolder(final SearchEngineViewHolder holder, int position) {

        // The name view's parent is treated as the row. Its holder tag is what onClick and
        // SingleSelectListener read back, so the checkbox must share that parent.
        final ViewGroup itemView = (ViewGroup) holder.name.getParent();
        itemView.setTag(holder);

        // Get this position's item then get its item id, the search engine id,
        // to be able to get the label and icon resource id for that search engine.
        int searchEngineId = SearchEngineManager.engineOrder.get(position);
        int iconResId = SearchEngineManager.getIcon(searchEngineId);
        holder.icon.setImageResource(iconResId);
        holder.name.setText(SearchEngineManager.getLabel(searchEngineId));
        // The listener is set before setChecked, so checking the selected row while binding goes
        // through SingleSelectListener and is recorded as lastHolder.
        holder.checkBox.setOnCheckedChangeListener(checkListener);
        holder.checkBox.setChecked(position == selectedPosition);

        if (editMode) {
            holder.dragHandle.setVisibility(View.VISIBLE);
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In edit mode a drag starts as soon as the finger goes down, without waiting
                    // for a long press.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        touchHelper.startDrag(holder);
                    // Returning false leaves the event unconsumed, so click and long-click still
                    // work on the row.
                    return false;
                }
            });
        } else {
            holder.dragHandle.setVisibility(View.GONE);
        }

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public int getItemCount() {
        return SearchEngineManager.engineOrder.size();
    }

    // The search engine id serves as the stable item id
    @Override
    public long getItemId(int position) {
        return SearchEngineManager.engineOrder.get(position);
    }

    // callback when an item was clicked or checkbox toggled
    @Override
    public void onClick(View v) {
        // setSelectedPosition can pass null when getChildAt finds no view at that index.
        if (v == null) return;
        SearchEngineViewHolder holder = (SearchEngineViewHolder) v.getTag();
        // The toggle goes through SingleSelectListener, which reverts an attempt to uncheck the
        // selected row.
        holder.checkBox.toggle();
    }

    // callback when the item was long-clicked and held
    @Override
    public boolean onLongClick(View v) {
        CustomizeListDialog customizeListDialog = new CustomizeListDialog();
        // An empty Bundle is set as the arguments.
        customizeListDialog.setArguments(new Bundle());
        customizeListDialog.adapter = this;

        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        if (context instanceof QuickSearchActivity) {
            QuickSearchActivity activity = (QuickSearchActivity) context;
            // Showing a dialog after the activity has saved its state throws, so it is only shown
            // while QuickSearchActivity is resumed.
            if (activity.resumed) {
                customizeListDialog.show(fm, "dialogCL");
            }
        } else {
            customizeListDialog.show(fm, "dialogCL");
        }
        // Consumes the long click so no click follows it.
        return true;
    }

    // Enters reorder mode if true is passed, leaves it otherwise
    public final void setEditMode(boolean enterReorder) {
        editMode = enterReorder;
        // With changed false, the rebind below does not trigger another notifyDataSetChanged from
        // inside SingleSelectListener.
        checkListener.changed = false;
        notifyDataSetChanged();

        // invalidate options menu so the activity can update its menu items for the new mode
        if (context instanceof QuickSearchActivity) {
            QuickSearchActivity activity = (QuickSearchActivity) context;
            if (activity.actionBarEnabled)
                ((AppCompatActivity) context).invalidateOptionsMenu();
        }
    }

    /**
     * position is an adapter position, but getChildAt indexes the children currently laid out. The
     * direct click is used only when the child's adapter position matches; otherwise the state is
     * updated and every row is rebound.
     */
    public void setSelectedPosition(int position) {
        // for the first position, scroll to the top first and select it after a short delay
        if (position == 0) {
            recyclerView.smoothScrollToPosition(position);
            checkListener.changed = false; // tells SingleSelectListener that nothing was changed
            // The Handler uses the calling thread's Looper, so this must run on the main thread.
            // The 200 ms delay lets the smooth scroll reach the top before row 0 is clicked.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectedPosition = 0;
                    onClick(recyclerView.getChildAt(0));
                }
            }, 200); // Delay so that there is time for the above smooth scroll to go up
        } else {
            View v = recyclerView.getChildAt(position);
            boolean notYetSelected = true;
            if (v != null) {
                SearchEngineViewHolder holder = (SearchEngineViewHolder) v.getTag();
                if (position == holder.getAdapterPosition()) {
                    QSApplication.logMessage("RecyclerViewSEAdapter.setSelectedPosition() - onClick(), position = " + String.valueOf(position));
                    notYetSelected = false;
                    onClick(v);
                }
            }
            if (notYetSelected) {
                // Reached when the row is off screen or its child index differs from its adapter
                // position.
                selectionCallback.onSelectionChanged(position, false);
                selectedPosition = position;
                checkListener.changed = false; // tells SingleSelectListener that nothing was changed
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The argument is looked up as a value in engineOrder, so it is an engine id, not a list
     * position.
     */
    @Override
    public void onPositionSelected(int engineId) {
        // indexOf gives -1 when the engine is hidden; the value is used only in the contains
        // branch.
        int selectedPosition = SearchEngineManager.engineOrder.indexOf(engineId);
        if (SearchEngineManager.engineOrder.contains(engineId)) {
            // the search engine they picked is visible, so simply set it to be selected. The
            // listener sees its row as already selected and stays silent, so a row that moved is
            // told to the callback here.
            boolean moved = selectedPosition != this.selectedPosition;
            this.selectedPosition = this.lastPosition = selectedPosition;
            setSelectedPosition(selectedPosition);
            if (engineId == -1 || moved)
                selectionCallback.onSelectionChanged(this.selectedPosition, true);
        } else { // this search engine is not visible, so reset to the first search engine
            this.selectedPosition = this.lastPosition = 0;
            setSelectedPosition(this.selectedPosition);
            selectionCallback.onSelectionChanged(this.selectedPosition, true);
        }
        notifyDataSetChanged();
    }

    // A listener for the checkboxes of the RecyclerView that works like a radio group, where
    // only one item can be checked. When a new item is checked, the previously checked one gets
    // unchecked, and the checked item's position is saved in selectedPosition. The item's
    // RecyclerView position is taken from the view holder stored on the checkbox's parent.
    final class SingleSelectListener implements CompoundButton.OnCheckedChangeListener {

        private SearchEngineViewHolder lastHolder;
        boolean changed; // true if some or all items were changed

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // Relies on the holder tag set on the checkbox's parent in onBindViewHolder.
            final SearchEngineViewHolder holder = (SearchEngineViewHolder) ((View) checkBox.getParent()).getTag();
            int newPosition = holder.getAdapterPosition();
            // NO_POSITION is returned for a holder that has been removed from the adapter.
            if (newPosition == RecyclerView.NO_POSITION) {
                // the item is no longer part of the adapter
                changed = true;
                return;
            }

            // If the currently selected item was unchecked, check it again so that
            // one item always stays selected, and change nothing else.
            if (lastPosition == newPosition && lastPosition == selectedPosition) {
                if (!isChecked) {
                    // This setChecked(true) re-enters the listener, which takes this same branch
                    // and returns.
                    checkBox.setChecked(true);
                }
                lastHolder = holder;
                changed = true;
                return;
            }

            // Unchecks of other rows are ignored; only a new check moves the selection.
            if (isChecked) { // selected item was checked
                // save the newly checked item's position and its search engine id
                selectedPosition = newPosition;
                selectedId = SearchEngineManager.engineOrder.get(selectedPosition);

                // The second argument is true only when the first row was picked.
                selectionCallback.onSelectionChanged(selectedPosition, selectedPosition == 0);
                if (lastHolder != null) {
                    if (lastPosition != selectedPosition) {
                        // first make sure lastHolder is a part of this RecyclerView (not recycled)
                        if (lastHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            lastHolder.checkBox.setChecked(false);
                        }
                        // The full rebind is skipped while changed is false, that is, during a
                        // rebind started by setEditMode or setSelectedPosition.
                        if (changed)
                            notifyDataSetChanged();
                    }
                }
                changed = true;

                // update our copy of last position so that we can track changes
                lastPosition = selectedPosition;
                lastHolder = holder;
            }
        }
    }

    /**
     * adapter must be assigned before the dialog is shown, because onCreateDialog reads
     * adapter.editMode.
     */
    public static final class CustomizeListDialog extends DialogFragment implements View.OnClickListener {

        private SearchEngineListAdapter adapter;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View v = LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_customize_list_prompt, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialogStyle);
            builder.setView(v);

            TextView titleView = new TextView(getActivity());
            titleView.setText(R.string.edit_search_engines);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // setTextAppearance(int) exists only from API 23; older versions fall back to
                // white text.
                titleView.setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle);
            } else {
                titleView.setTextColor(Color.WHITE);
            }
            titleView.setTextSize(18);
            int sidePadding = QSApplication.dpToPx(10);
            final int topPadding = QSApplication.dpToPx(15);
            titleView.setPadding(sidePadding, topPadding, sidePadding, sidePadding);
            builder.setCustomTitle(titleView);

            Button showHideButton = v.findViewById(R.id.switch_items_on_or_off);
            // Tags 1, 2 and 3 identify the buttons in onClick. They are boxed Integers, so
            // equals(1) compares values.
            showHideButton.setTag(1);
            showHideButton.setOnClickListener(this);
            Button reorderButton = v.findViewById(R.id.reorder_items);
            if (adapter.editMode) {
                reorderButton.setText(R.string.finish_reordering);
            }
            reorderButton.setTag(2);
            reorderButton.setOnClickListener(this);
            Button cancelButton = v.findViewById(R.id.cancel_button);
            cancelButton.setTag(3);
            cancelButton.setOnClickListener(this);

            return builder.create();
        }

        @Override
        public void onClick(View view) {
            // Every button dismisses the dialog; Cancel (tag 3) does nothing else.
            if (!(view.getTag().equals(3))) {
                if (view.getTag().equals(1)) {
                    FragmentManager fm = ((AppCompatActivity) adapter.context).getSupportFragmentManager();
                    SearchEnginesDialog showHideEnginesDialog = SearchEnginesDialog.newInstance(
                            adapter.selectedPosition);
                    showHideEnginesDialog.listener = adapter;
                    showHideEnginesDialog.show(fm, "dialogSH");
                } else if (view.getTag().equals(2)) {
                    if (adapter.editMode) {
                        adapter.setEditMode(false);
                    } else {
                        adapter.setEditMode(true);
                    }
                }
            }
            dismiss();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            adapter = null;
        }
    }

    final class ReorderTouchCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press also starts a drag, but getMovementFlags allows movement only in edit
            // mode.
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // A grid also drags LEFT | RIGHT. Swipe flags stay 0.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(
                    editMode ? dragFlags : 0, 0);
        }

        // Called when one item is dragged onto another. The engines' order values are updated
        // to correctly match that of the actual item move, and the selected position is updated
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            final int fromPosition = from.getAdapterPosition();
            final int toPosition = to.getAdapterPosition();
            // Moves one engine. For example, [5, 7, 9] moved from 0 to 2 becomes [7, 9] and then
            // [7, 9, 5].
            SearchEngineManager.engineOrder.add(toPosition, SearchEngineManager.engineOrder.remove(fromPosition));

            // Rebuild the original order list: the new visible order followed by
            // the search engines that are hidden.
            ArrayList<Integer> updatedOriginalList = (ArrayList<Integer>) SearchEngineManager.engineOrder.clone();
            for (int item : SearchEngineManager.originalOrder) {
                if (!SearchEngineManager.engineOrder.contains(item))
                    updatedOriginalList.add(item);
            }
            SearchEngineManager.originalOrder = updatedOriginalList;

            // Update the stored selected position since when we reorder the search engines
            // the position of the currently selected engine will change. We look up the
            // saved search engine id of the selected item in the new order.
            selectedPosition = SearchEngineManager.engineOrder.indexOf(selectedId);
            lastPosition = selectedPosition;
            // If selectedId is not in the list, the selection falls back to the first row.
            if (selectedPosition == -1) {
                selectedPosition = 0;
                lastPosition = 0;
            }

            // Notify RecyclerView that item(s) have moved
            notifyItemMoved(fromPosition, toPosition);

            orderChanged = true;
            // engineOrder.get(toPosition) is the engine that was just moved.
            AnalyticsEvents.logEvent("Search_Engine_Reordered",
                    SearchEngineManager.getName(SearchEngineManager.engineOrder.get(toPosition))
                            + (toPosition < fromPosition ? " - Upwards" : " - Downwards"));
            return true;
        }

        /**
         * Never called, because the swipe flags are 0.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (viewHolder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 0x80000000 is ARGB black at half alpha and highlights the row being dragged.
                viewHolder.itemView.setBackgroundColor(0x80000000);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Restores the theme's selectableItemBackground; the TypedArray is recycled once
                // the drawable has been read.
                TypedArray typedArray = context.obtainStyledAttributes(new int[] {R.attr.selectableItemBackground});
                Drawable selectableItemBackground = typedArray.getDrawable(0);
                typedArray.recycle();
                viewHolder.itemView.setBackground(selectableItemBackground);
            }
        }
    }
}
