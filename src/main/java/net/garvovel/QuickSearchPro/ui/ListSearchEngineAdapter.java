package net.garvovel.QuickSearchPro.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.garvovel.QuickSearchPro.R;
import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.search.SearchEngineManager;

/**
 * ListView or GridView counterpart of SearchEngineListAdapter. It stores each row's position in
 * its holder, because AbsListView has no adapter position.
 */
public final class ListSearchEngineAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SearchEnginesDialog.SelectionCallback {

    private LayoutInflater inflater;
    private Context context;
    private SingleSelectListener checkListener = new SingleSelectListener();
    private AbsListView listView;
    private int layoutRes;
    public ItemChangeListener selectionCallback;
    public int selectedPosition = 0; // the position of the currently selected checkbox
    /**
     * -1 until the first check, so the first check is never seen as re-checking the selected row.
     */
    private int lastSelected = -1; // used to track the last selected item, for single selection
    private boolean singleChoice;
    public float textSize;

    // the associated activity, specified if this adapter is being used in QuickSearchMiniActivity
    QuickSearchMiniActivity activity;

    /**
     * ctx must be an AppCompatActivity; it is cast to one to reach the fragment manager.
     */
    public ListSearchEngineAdapter(Context ctx, int selectedPosition, boolean singleChoice,
                                   AbsListView listView, int layoutId) {
        this.inflater = LayoutInflater.from(ctx);
        this.selectedPosition = selectedPosition;
        this.singleChoice = singleChoice;
        this.layoutRes = layoutId;
        this.context = ctx;
        this.listView = listView;

        final SearchEnginesDialog showHideEnginesDialog = (SearchEnginesDialog) ((AppCompatActivity) context).getSupportFragmentManager()
                .findFragmentByTag("dialogSH");
        if (showHideEnginesDialog != null) {
            showHideEnginesDialog.listener = this;
        }
    }

    public final int getCount() {
        return SearchEngineManager.engineOrder.size();
    }

    public final Object getItem(int position) {
        return position;
    }

    /**
     * Ids are plain positions, not engine ids.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, null);

            holder = new ListItemHolder();
            holder.icon = convertView.findViewById(R.id.search_icon);
            holder.name = convertView.findViewById(R.id.search_name);
            holder.checkBox = convertView.findViewById(R.id.checkbox_search_engine);

            convertView.setTag(holder);
        } else {
            // reuse the views stored in the holder
            holder = (ListItemHolder) convertView.getTag();
        }

        // Get this position's item then get its item id, the search engine id,
        // to be able to get the label and icon resource id for that search engine.
        int searchEngineId = SearchEngineManager.engineOrder.get(position);
        int iconResId = SearchEngineManager.getIcon(searchEngineId);
        holder.checkBox.setOnCheckedChangeListener(checkListener);
        holder.icon.setImageResource(iconResId);
        holder.name.setText(SearchEngineManager.getLabel(searchEngineId));

        // A textSize of 0 keeps the size set in the layout.
        if (textSize != 0)
            holder.name.setTextSize(textSize);

        // store the position in the holder so that the checked-change listener and
        // setSelection() can get the position of the search engine
        holder.position = position;
        // Runs after holder.position is updated, so the listener reads this row's new position.
        holder.checkBox.setChecked(position == selectedPosition);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItemHolder holder = (ListItemHolder) view.getTag();
        holder.checkBox.toggle(); // the selection listener will update stuff for us
        // In single-choice mode the callback fires here; the listener fires it only when
        // singleChoice is false. Either way it fires once per click.
        if (singleChoice) {
            selectedPosition = position;
            selectionCallback.onSelectionChanged(selectedPosition, false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent != null && view != null) QSApplication.logMessage("Search engine list item long-clicked. Displaying show/hide dialog");
        else QSApplication.logMessage("Something was long-clicked. Displaying show/hide dialog");
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        SearchEnginesDialog showHideEnginesDialog = SearchEnginesDialog.newInstance(selectedPosition);
        showHideEnginesDialog.listener = this;
        if (context instanceof QuickSearchMiniActivity) {
            QuickSearchMiniActivity activity = (QuickSearchMiniActivity) context;
            // Shown only while QuickSearchMiniActivity is in the foreground.
            if (activity.activeInForeground) showHideEnginesDialog.show(fm, "dialogSH");
        } else {
            showHideEnginesDialog.show(fm, "dialogSH");
        }
        return true;
    }

    @Override
    public void onPositionSelected(int engineId) {
        selectPosition(engineId);
    }

    public void selectPosition(int engineId) {
        notifyDataSetChanged();

        // indexOf gives -1 when the engine is hidden; the value is used only when contains is
        // true.
        int selectedPosition = SearchEngineManager.engineOrder.indexOf(engineId);
        if (SearchEngineManager.engineOrder.contains(engineId)) {
            // the search engine they picked is visible, so simply set it to be selected
            this.selectedPosition = selectedPosition;
            setSelection(selectedPosition, true);
            if (engineId == -1)
                selectionCallback.onSelectionChanged(this.selectedPosition, true);
        } else { // this search engine is not visible, so reset to the first search engine
            this.selectedPosition = 0;
            setSelection(this.selectedPosition, true);
            selectionCallback.onSelectionChanged(this.selectedPosition, true);
        }
    }

    public void setSelection(final int position, boolean smoothScroll) {
        if (smoothScroll && position == 0) {
            // Brings row 0 to the top, then clicks it after 160 ms, once it has been laid out.
            listView.setSelection(position);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View v = listView.getChildAt(position);
                    if (v != null) {
                        ListItemHolder holder = (ListItemHolder) v.getTag();
                        if (position == holder.position)
                            onItemClick(null, v, position, 0);
                    }
                }
            }, 160);
        } else {
            // getChildAt counts visible children, so the holder's stored position must match
            // before the row is clicked directly.
            View v = listView.getChildAt(position);
            boolean notYetSelected = true;
            if (v != null) {
                ListItemHolder holder = (ListItemHolder) v.getTag();
                if (position == holder.position) {
                    notYetSelected = false;
                    onItemClick(null, v, position, 0);
                }
            }
            if (notYetSelected) {
                selectionCallback.onSelectionChanged(position, false);
                selectedPosition = position;
                // Marks the row as checked in the list view itself when no row view was clicked.
                listView.setItemChecked(position, true);
                // Forget the last checked checkbox so that it is not unchecked later
                checkListener.lastCheckBox = null;
            }
        }
    }

    final class SingleSelectListener implements CompoundButton.OnCheckedChangeListener {

        private CheckBox lastCheckBox = null;

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // Position comes from the holder that getView tagged on the checkbox's parent.
            int newPosition = ((ListItemHolder) ((View) checkBox.getParent()).getTag()).position;

            // If the currently selected item was unchecked, check it again so that
            // one item always stays selected, and change nothing else.
            if (lastSelected == newPosition && lastSelected == selectedPosition) {
                if (!isChecked) { // Was the selected item's checkbox unchecked?
                    checkBox.setChecked(true); // set it back to being checked
                    // Tapping the already-selected engine closes the mini activity's popup.
                    if (activity != null)
                        activity.dismissSearchEnginePopup();
                }
                return;
            }

            if (isChecked) {
                // save the newly checked item's engine order position
                selectedPosition = newPosition;

                // In single-choice mode onItemClick fires the callback instead.
                if (!singleChoice)
                    selectionCallback.onSelectionChanged(selectedPosition, false);

                // uncheck the previously checked item
                if (lastCheckBox != null && lastSelected != selectedPosition) {
                    lastCheckBox.setChecked(false);
                    notifyDataSetChanged();
                }
                lastCheckBox = (CheckBox) checkBox;
                // update our copy of last position so that we can track changes
                lastSelected = selectedPosition;
            }
        }
    }

    static final class ListItemHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;
        int position;
    }
}
