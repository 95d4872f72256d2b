package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * A {@link CuiGridItemView} implementation for use when displaying wallpaper items.
 * This class will display icons and labels for wallpaper items.
 */
public class WallpaperGridItemView extends CuiGridItemView {

    /**
     * Constructs a new {@link WallpaperGridItemView}.
     *
     * @param scene the scene
     * @param listener the event listener
     * @param config the item config
     * @param iconDrawable the icon drawable
     * @param labelText the label text
     * @param backgroundDrawable the background drawable
     */
    public WallpaperGridItemView(
            Scene scene, CuiGridItemEventListener listener,
            CuiGridItem config, Bitmap iconDrawable, String labelText, Bitmap backgroundDrawable) {
        super(scene, listener, config, iconDrawable, labelText, backgroundDrawable);
    }

    @Override
    protected void onLayout(final int width, final int height) {
        // Only the centred icon is shown. The label is hidden on every layout even though a label
        // text is passed to the constructor.
        Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        mLabelView.setVisible(false);
    }
}
