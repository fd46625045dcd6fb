package net.garvovel.QuickSearchPro.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * A custom AutoCompleteTextView that has the following advantages over the stock component:
 * - Keeps the IME action set on this view, so that a search can be performed on Enter press.
 * - Disables automatic filtering.
 */
public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public CustomAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Disables automatic filtering in the autocompletetextview.
     */
    @Override
    protected void performFiltering(final CharSequence text, final int keyCode) {
        // Do nothing
    }

    /**
     * Replaces the IME action in the editor info with the one set on this view if it isn't
     * already included, and removes IME_FLAG_NO_ENTER_ACTION so that Enter performs the action.
     *
     * @return The InputConnection created by the superclass.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {

        // The superclass fills editorInfo first, and the adjustments below then override it.
        final InputConnection ic = super.onCreateInputConnection(editorInfo);

        // These are the action bits currently in editorInfo, without the flag bits.
        final int currentAction = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        final int imeActionFlags = getImeOptions();

        // If the view's own options are not all present, XORing with currentAction clears exactly
        // the current action bits. The view's options are then added.
        if ((currentAction & imeActionFlags) != imeActionFlags) {
            editorInfo.imeOptions = currentAction ^ editorInfo.imeOptions;

            editorInfo.imeOptions |= imeActionFlags;
        }

        // Without this flag the IME shows and sends the action on Enter instead of suppressing it.
        if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return ic;
    }
}
