package net.garvovel.QuickSearchPro.ui;

/**
 * Callback for selection changes, reported by item index, once for each change.
 */
public interface ItemChangeListener {
    /**
     * Called when the selection status of an item changes.
     *
     * @param itemIndex The index of the item that changed.
     * @param force True to apply the selection even when itemIndex is already the current one.
     */
    void onSelectionChanged(final int itemIndex, final boolean force);
}
