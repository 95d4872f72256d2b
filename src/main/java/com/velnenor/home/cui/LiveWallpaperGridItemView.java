package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * View for a live wallpaper grid item, with its label always shown at the bottom.
 */
public final class LiveWallpaperGridItemView extends WallpaperGridItemView {

    public LiveWallpaperGridItemView(Scene scene, CuiGridItemEventListener itemEventListener, CuiGridItem gridItem, Bitmap icon, String labelText, Bitmap mask) {
        super(scene, itemEventListener, gridItem, icon, labelText, mask);
    }

    @Override
    protected void onLayout(int width, int height) {
        super.onLayout(width, height);
        // This runs after the superclass layout, so this visibility and bottom-centre placement
        // override whatever it set.
        mLabelView.setVisible(true);
        Layouter.place(mLabelView, 0.5f, 1.0f, this, 0.5f, 1.0f);
    }
}
