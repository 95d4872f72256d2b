/*
 * Draws a download progress bar for a promise icon as two nine-patch images built from the same
 * drawable. The first is a dimmed background track and the second is a fill laid on top of it.
 * setSize sizes the track, gives the fill the share of the width set by mProgress, and anchors the
 * fill against the track. A new mProgress value is read only inside setSize, so setSize has to be
 * called again for it to show.
 */
package com.velnenor.home.ui.promiseicon;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.modifiers.ComponentModifier;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

import java.util.ArrayList;

/**
 * A class representing the visual download progress bar on a promise icon.
 */
public final class PromiseIconProgressBar extends Component {

    public final NinePatchImage mProgressBar;

    private final NinePatchImage mBackground;
    private final int mMinHeight;
    public final int mMinWidth;
    public float mProgress;

    public PromiseIconProgressBar(final Scene scene) {
        super(scene);

        mBackground = new NinePatchImage(scene, R.drawable.download_progress);
        // A multiply lighting modifier and 0.75 alpha make the background a darker, translucent
        // copy of the fill image.
        ComponentModifier modifier = new LightingModifier().setMultiply();
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(mBackground);
        }
        if (mBackground.mModifiers == null) {
            mBackground.mModifiers = new ArrayList<>(2);
        }
        mBackground.mModifiers.add(modifier);
        modifier.addTo(mBackground);
        mBackground.setAlpha(0.75f);
        addChild(mBackground);

        // The bitmap's own size is the smallest size setSize will ever apply.
        mMinWidth = mBackground.getBitmap().getWidth();
        mMinHeight = mBackground.getBitmap().getHeight();

        mProgressBar = new NinePatchImage(scene, R.drawable.download_progress);
        mProgressBar.setPivotPoint(0.0f, 0.5f);
        mProgressBar.setVisible(false);
        addChild(mProgressBar);

        // setSize reads both images and both minimums, so it must run after all of them are
        // assigned.
        setSize(mBackground.getWidth(), mBackground.getHeight());
    }

    @Override
    public void setSize(final float width, final float height) {
        // Resize the background
        final float newHeight = Math.max(mMinHeight, height);
        final float newWidth = Math.max(mMinWidth, width);
        // With a width of 200 and mProgress 0.3, the fill is 60 wide.
        final float progressWidth = newWidth * mProgress;

        mBackground.setSize(newWidth, newHeight);
        mProgressBar.setSize(progressWidth, newHeight);
        // The fill stays hidden until it is at least mMinWidth wide: with mMinWidth 20 and a width
        // of 200, a progress of 0.05 gives 10 and stays hidden, while 0.1 gives 20 and shows.
        mProgressBar.setVisible(progressWidth >= mMinWidth);
        Layouter.place(mProgressBar, 0, 0.5f, mBackground, 0, 0.5f);
        super.setSize(newWidth, newHeight);
    }

}
