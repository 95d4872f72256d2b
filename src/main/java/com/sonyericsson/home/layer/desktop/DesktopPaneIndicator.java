/*
 * Draws the desktop's pane dots, and while edit mode is on it draws the home pane's dot with house
 * bitmaps instead of the regular ones. activateEditing and deactivateEditing flip mEditable and
 * start a slide-down or slide-up animation. Both draw overrides read mEditable and mHomePane to
 * pick the bitmaps. setHomePane and the edit toggles request a redraw on the next animation frame
 * so the change shows.
 */
package com.sonyericsson.home.layer.desktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.home.R;
import com.sonyericsson.home.layer.PaneIndicator;

/**
 * The pane indicator for the Desktop.
 * Shows a different indicator for the home pane, but only when in edit mode.
 */
public class DesktopPaneIndicator extends PaneIndicator {

    /**
     * Null until initBitmapsIfNeeded decodes them; used only for the home pane while editing.
     */
    private Bitmap mHouseIndicationBitmap;
    private Bitmap mSelectedHouseIndicationBitmap;

    /**
     * Also guards the two edit toggles, so a repeated activate or deactivate call does not restart
     * its animation.
     */
    private boolean mEditable;
    /**
     * Stays 0 until setHomePane is called.
     */
    private int mHomePane;

    private final Animation mActivateEditingAnimation;
    private final Animation mDeactivateEditingAnimation;

    /**
     * Creates a DesktopPaneIndicator.
     *
     * @param context The Context
     * @param attrs The AttributeSet
     */
    public DesktopPaneIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mActivateEditingAnimation =
                AnimationUtils.loadAnimation(context, R.anim.desktop_pane_indicator_down);
        // Fill-after keeps the indicator at the animation's end position, so it stays slid down
        // for the whole edit mode.
        mActivateEditingAnimation.setFillAfter(true);
        mDeactivateEditingAnimation =
                AnimationUtils.loadAnimation(context, R.anim.desktop_pane_indicator_up);
        mDeactivateEditingAnimation.setFillAfter(true);
        mDeactivateEditingAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // deactivateEditing has cleared edit mode already when it starts the slide-up, so
            // this leaves it cleared.
            @Override
            public void onAnimationEnd(Animation animation) {
                mEditable = false;
            }
        });
    }

    @Override
    protected void initBitmapsIfNeeded() {
        super.initBitmapsIfNeeded();
        // Each bitmap is decoded only the first time; the superclass call comes first so the
        // regular indication bitmaps are ready as well.
        if (mHouseIndicationBitmap == null) {
            mHouseIndicationBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.home_pane_pagination_deselected);
        }
        if (mSelectedHouseIndicationBitmap == null) {
            mSelectedHouseIndicationBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.home_pane_pagination_selected);
        }
    }

    @Override
    protected void drawWithoutAlphaModifier(Canvas canvas, int position,
            Bitmap deselectedBitmap, float center, int offsetX, int offsetY, int alpha) {
        // Example: with home pane 2 in edit mode, position 2 gets the house bitmap and positions
        // 0, 1 and 3 get the regular indication bitmap.
        if (position == mHomePane && mEditable) {
            super.drawWithoutAlphaModifier(canvas, position,
                    mHouseIndicationBitmap, center, offsetX, offsetY, alpha);
        } else {
            super.drawWithoutAlphaModifier(canvas, position,
                    mIndicationBitmap, center, offsetX, offsetY, alpha);
        }
    }

    @Override
    protected void drawWithAlphaModifier(Canvas canvas, int position,
            Bitmap deselectedBitmap, Bitmap selectedBitmap, float center,
            int offsetX, int offsetY, float alphaModifier) {
        // The same home-pane test picks a deselected and selected pair here, the house pair or the
        // regular pair.
        if (position == mHomePane && mEditable) {
            super.drawWithAlphaModifier(canvas, position,
                    mHouseIndicationBitmap, mSelectedHouseIndicationBitmap,
                    center, offsetX, offsetY, alphaModifier);
        } else {
            super.drawWithAlphaModifier(canvas, position,
                    mIndicationBitmap, mSelectedIndicationBitmap,
                    center, offsetX, offsetY, alphaModifier);
        }
    }

    /**
     * Sets the home pane.
     *
     * @param position The home pane
     */
    public void setHomePane(int position) {
        mHomePane = position;
        mViewCompat.postInvalidateOnAnimation();
    }

    /**
     * Switches the indicator to edit mode.
     */
    public void activateEditing() {
        if (!mEditable) {
            mEditable = true;
            startAnimation(mActivateEditingAnimation);
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Switches the indicator to non edit mode.
     */
    public void deactivateEditing() {
        if (mEditable) {
            // Edit mode is cleared before the slide-up starts, so the home dot switches back to
            // the regular bitmap while the indicator slides up.
            mEditable = false;
            startAnimation(mDeactivateEditingAnimation);
            mViewCompat.postInvalidateOnAnimation();
        }
    }
}
