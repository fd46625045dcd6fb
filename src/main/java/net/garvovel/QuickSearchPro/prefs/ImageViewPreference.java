/*
 * Preference row that shows an image in its layout's image_view: either a bitmap given through
 * setBitmap or, while none is set, a bundled logo, with an optional alpha applied on each bind.
 */
package net.garvovel.QuickSearchPro.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.garvovel.QuickSearchPro.R;

public class ImageViewPreference extends Preference {

    private Bitmap bitmap;
    /**
     * A negative value, such as the default -1, leaves the view's alpha as it is; a value from 0
     * to 1 is applied on bind.
     */
    float alpha = -1f;

    public ImageViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageViewPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ImageViewPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView imageView = view.findViewById(R.id.image_view);
        if (alpha >= 0f) {
            imageView.setAlpha(alpha);
        }
        // With no bitmap set, or after setBitmap(null), the bundled custom_website_logo drawable
        // is shown.
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.custom_website_logo);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Triggers a rebind so the new bitmap shows in the row.
        notifyChanged();
    }
}
