/*
 * Builds the home-screen variant of the wallpaper preview. The constructor sets up the inherited
 * button, label and bottom overlay, then lays out once. A stage image is created the first time a
 * non-null bitmap arrives and is always placed relative to that overlay.
 */
package com.velnenor.home.desktop.preview;

import android.graphics.Bitmap;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * The wallpaper preview view shown in the wallpaper preview mode.
 */
public final class DesktopWallpaperPreviewView extends WallpaperPreviewView {

    /**
     * The stage image.
     */
    private Image mStagePreview;

    /**
     * Creates a new wallpaper preview view.
     *
     * @param scene The scene.
     */
    public DesktopWallpaperPreviewView(Scene scene) {
        super(scene);
        setButtonId(R.id.homescreen_wallpaper_preview_button_view);
        mButton.setDescription(R.string.home_wallpaper_preview_home_screen);
        setLabel(R.string.home_wallpaper_preview_home_screen);
        setOverlayBottom(R.drawable.desktop_wallpaper_preview_overlay_bottom);
        // Called after the overlay drawable is set, so this layout pass already includes it.
        updateLayout();
    }

    @Override
    public void setSize(float width, float height) {
        // The stage image is placed relative to the overlay, so its placement is redone on every
        // resize. Until a first non-null bitmap is given there is no image to place.
        super.setSize(width, height);

        if (mStagePreview != null) {
            Layouter.place(mStagePreview, 0.5f, 1, mOverlayBottom, 0.5f, 0);
        }
    }

    /**
     * Sets the bitmap of the stage preview.
     */
    public void setStagePreview(Bitmap preview) {
        // Only the first non-null bitmap creates the image. A null bitmap before that creates
        // nothing.
        if (preview != null && mStagePreview == null) {
            mStagePreview = new Image(mScene);
            mWallpaperContainer.addChild(mStagePreview);
        }

        if (mStagePreview != null) {
            mStagePreview.setBitmap(preview);
            // A later null bitmap keeps the image in the container but hides it.
            mStagePreview.setVisible(preview != null);
            Layouter.place(mStagePreview, 0.5f, 1, mOverlayBottom, 0.5f, 0);
        }
    }
}
