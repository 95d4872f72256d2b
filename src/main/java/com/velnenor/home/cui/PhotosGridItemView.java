/*
 * Builds the photos item view with a fixed id, centring the icon and the label below it as one
 * block.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * View for the photos grid item used in the customize UI.
 */
public final class PhotosGridItemView extends CuiGridItemView {

    public PhotosGridItemView(Scene scene, CuiGridItemEventListener itemEventListener, CuiGridItem gridItem, Bitmap icon, String labelText, Bitmap mask) {
        super(scene, itemEventListener, gridItem, icon, labelText, mask);
        setId(R.id.cui_wallpapers_photos);
    }

    @Override
    protected void onLayout(int width, int height) {
        float totalHeight = mIconView.getHeight() + mLabelView.getHeight();
        // Nothing is placed until the views report a height.
        if (totalHeight > 0) {
            // With icon height 100 and label height 20, total 120 gives offset 0.6, so the icon's
            // point 60% down sits at the view centre and the icon-plus-label block is centred.
            float offset = totalHeight / (2.0f * mIconView.getHeight());
            Layouter.place(mIconView, 0.5f, offset, this, 0.5f, 0.5f);
            Layouter.place(mLabelView, 0.5f, 0.0f, mIconView, 0.5f, 1.0f);
        }
    }
}
