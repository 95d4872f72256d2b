/*
 * Builds a full-size tutorial overlay from a coloured background, an icon, a centred multi-line
 * message and an optional button. Each child is placed at a fractional position of the overlay.
 * When the overlay is attached, onAddedTo first caps the message width from the scene width and
 * then runs layout. A button given to setTutorialButton is only positioned when layout runs, so it
 * must be set before a layout call to appear in place.
 */
package com.velnenor.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.TypedValue;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.resources.ResourceManager;

/**
 * The tutorial overlay layout with an icon, a message and an optional button.
 */
public class SimpleTutorialOverlay extends Component {

    /**
     * Fills the whole overlay behind the other children and reports input over it as handled.
     */
    private final Background mBackground;
    private final Image mIcon;
    /**
     * Not final because it is set after construction; it stays null until setTutorialButton is
     * called, and layout skips it while null.
     */
    private TutorialButton mButton;
    private final Label mLabel;
    private final ResourceManager mResourceManager;

    public SimpleTutorialOverlay(final Scene scene, int iconResId, String message, int backgroundColor) {

        super(scene);

        // Read once here and used by getTextWidthFactor on every updateConfiguration call.
        mResourceManager = HomeApplication.getResourceManager(mScene.getContext());

        mBackground = new Background(mScene, backgroundColor);
        addChild(mBackground);

        mIcon = new Image(mScene, iconResId);
        addChild(mIcon);

        mLabel = new Label(scene, message);
        mLabel.setTextMaxLinesUnlimited();
        mLabel.setTextSizeSp(20);
        mLabel.setSize(500, 500);
        mLabel.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        mLabel.setLayoutLineSpacing(1, 10);
        addChild(mLabel);
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        // The width cap must be set before layout so the label is placed with its final wrapped
        // size.
        updateConfiguration();
        layout();
    }

    /**
     * Gets the width factor used for the text of the tutorial content.
     *
     * @return Width factor used for the text of the tutorial content.
     */
    private float getTextWidthFactor() {
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, and getFloat requires the resource to hold a float
        // value rather than a dimension.
        mResourceManager.getValue(R.dimen.tutorial_text_width_factor, outValue, true);
        return outValue.getFloat();
    }

    /**
     * Set the button to place below the message.
     *
     * @param tutorialButton The button to place below the message.
     */
    public void setTutorialButton(TutorialButton tutorialButton) {
        mButton = tutorialButton;
    }

    /**
     * Updates the tutorial layout according to current screen configuration.
     */
    public void updateConfiguration() {
        float factor = getTextWidthFactor();
        // For example, a factor of 0.8 on a 1080-pixel-wide scene caps lines at 864 pixels; call
        // this again after the scene size changes, then call layout.
        mLabel.setTextMaxWidth(mScene.getWidth() * factor);
    }

    /**
     * Layout the elements of the tutorial.
     */
    public void layout() {
        // The overlay takes its parent's size first, because every later placement is relative to
        // it.
        setSizeToParent();

        mBackground.setSizeToParent();

        Layouter.place(mIcon, 0.5f, 0.5f, this, 0.5f, 0.255f);

        // The label is anchored by its top edge at 45% of the height, so extra lines extend
        // downward instead of spreading around that point.
        Layouter.place(mLabel, 0.5f, 0.0f, this, 0.5f, 0.45f);

        if (mButton != null) {
            Layouter.place(mButton, 0.5f, 0.5f, this, 0.5f, 0.67f);
        }
    }

    /**
     * The background to use in the tutorial overlay.
     */
    private static class Background extends TouchArea {

        private final Paint mPaint;
        private final int mColorArgb;
        private final Rect mArea;

        /**
         * prepareForDrawing comes before getPaint, and the original colour is kept because
         * setAlpha scales from its alpha rather than from the paint's current one.
         */
        public Background(Scene scene, int colorArgb) {
            super(scene);
            prepareForDrawing();
            mColorArgb = colorArgb;
            mPaint = getPaint();
            mPaint.setColor(mColorArgb);
            mArea = new Rect();
        }

        @Override
        public boolean onTouch(int id, boolean isOver, float screenX, float screenY,
                TouchEvent event) {
            // Returns isOver, so the touch counts as handled exactly when the pointer is over the
            // background.
            return isOver;
        }

        @Override
        public boolean onHover(int id, boolean isOver, float screenX, float screenY,
                TouchEvent event) {
            return isOver;
        }

        @Override
        public void setAlpha(float alpha) {
            // The unsigned shift isolates the colour's alpha byte; for example, with colour alpha
            // 0xCC (204) and a component alpha of 0.5, the paint alpha becomes 102.
            int colorAlpha = (mColorArgb >>> 24);
            mPaint.setAlpha((int)(colorAlpha * alpha));
            super.setAlpha(alpha);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The rectangle is reused and refreshed from the current size on each draw, so it
            // follows any resize done by layout.
            mArea.set(0, 0, (int) getWidth(), (int) getHeight());
            canvas.drawRect(mArea, mPaint);
        }
    }
}
