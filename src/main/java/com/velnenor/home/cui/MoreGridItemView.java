/*
 * Builds the view for a "more" menu item. The item type chooses the view id, and any other type
 * throws. The label is centred in the view and the icon sits at its bottom-right.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

public final class MoreGridItemView extends CuiGridItemView {

    public MoreGridItemView(Scene scene, CuiGridItemEventListener itemEventListener, CuiGridItem gridItem, Bitmap icon, String labelText, Bitmap mask) {
        super(scene, itemEventListener, gridItem, icon, labelText, mask);

        switch (gridItem.mGridItemType) {
            // Both of these types share the same wallpapers "more" id.
            case 13:
            case 16:
                setId(R.id.cui_wallpapers_more_menu);
                break;
            case 9:
                setId(R.id.cui_shortcut_more_menu);
                break;
            default:
                throw new IllegalArgumentException("Only more menu types are supported");
        }
    }

    @Override
    protected void onLayout(int width, int height) {
        // The icon's bottom-right point is aligned to 98% of this view's width at its bottom edge,
        // leaving a small right margin.
        Layouter.place(mIconView, 1.0f, 1.0f, this, 0.98f, 1.0f);
        Layouter.place(mLabelView, 0.5f, 0.5f, this, 0.5f, 0.5f);
    }
}
