/*
 * Builds a shortcut item view with a fixed id and long press enabled. The icon is centred together
 * with the label height, while the label is anchored near the view's bottom by a resource
 * fraction.
 */
package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

public final class ShortcutGridItemView extends CuiGridItemView {

    private final float mLabelOffset;

    public ShortcutGridItemView(Scene scene, CuiGridItemEventListener itemEventListener, CuiGridItem gridItem, Bitmap icon, String labelText, Bitmap mask) {
        super(scene, itemEventListener, gridItem, icon, labelText, mask);
        setId(R.id.cui_shortcut);
        // Long press is turned on only for shortcut items among these views.
        mButton.setLongPressEnabled(true);

        Resources res = scene.getContext().getResources();
        TypedValue v = new TypedValue();
        res.getValue(R.dimen.cui_shortcuts_and_widgets_text_offset, v, true);
        // A raw float, used below as a fraction of this view's height measured up from the bottom.
        mLabelOffset = v.getFloat();
    }

    @Override
    protected void onLayout(int width, int height) {
        float totalHeight = mIconView.getHeight() + mLabelView.getHeight();
        if (totalHeight > 0) {
            // With icon 100 and label 20, the offset is 0.6, centring the icon-plus-label block
            // vertically.
            float offset = totalHeight / (2.0f * mIconView.getHeight());
            Layouter.place(mIconView, 0.5f, offset, this, 0.5f, 0.5f);
            // The label's top is placed at 1.0 minus the offset of the view height; for example,
            // 0.1 puts it at 90%.
            Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f, 1.0f - mLabelOffset);
        }
    }
}
