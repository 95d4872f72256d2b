/*
 * Draws a grid item whose icon scales up to 1.05 while it is highlighted or pressed and down to
 * 0.95 otherwise, and strokes a rounded frame around the icon in those states. `enableHighlight`
 * and the press, release and cancel callbacks only set two flags, `mEnableHighlight` and
 * `mPressed`, then call `updateIconScaling`. `updateIconScaling` turns the flags into the icon's
 * scale and invalidates the item, so `onDraw` repaints with or without the frame. The stroke paint
 * is configured once in the constructor from resource dimensions and a color.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;

/**
 * View for a grid item with a highlight frame drawn around its icon.
 * The icon is scaled up when highlighted or pressed and is
 * used as reference for drawing the highlight.
 */
public abstract class HighlightGridItemView extends CuiGridItemView {

    /**
     * When true, enabling the highlight also turns off touch on the button, so a highlighted item
     * cannot be pressed; while false, touch is left as it is.
     */
    protected boolean mDisableTouchOnHighlight = true;

    private final int mHighlightCornerRadius;

    private boolean mEnableHighlight;

    private boolean mPressed;

    public HighlightGridItemView(Scene scene, CuiGridItemEventListener itemEventListener, CuiGridItem gridItem, Bitmap icon,
            String labelText, Bitmap mask) {
        super(scene, itemEventListener, gridItem, icon, labelText, mask);

        Context context = scene.getContext();
        Resources res = context.getResources();

        mHighlightCornerRadius = res
                .getDimensionPixelSize(R.dimen.cui_grid_menu_item_highlight_corner_radius);
        int highlightColor = ContextCompat.getColor(context,
                R.color.cui_grid_menu_item_highlight_color);
        int strokeWidth = res.getDimensionPixelSize(R.dimen.cui_grid_menu_item_highlight_stroke_width);
        prepareForDrawing();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(highlightColor);
        // `STROKE` style draws only the outline, so the frame surrounds the icon without covering
        // it.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected final void setUpViews() {
        super.setUpViews();
        // Applies the current flags once the child views exist; earlier calls skip the scaling
        // while `mIconView` is still null.
        updateIconScaling();
    }

    public final void enableHighlight(boolean enabled) {
        mEnableHighlight = enabled;
        // `mButton` may be null here, and touch is the inverse of the highlight state.
        if (mButton != null && mDisableTouchOnHighlight) {
            mButton.setTouchEnabled(!enabled);
        }
        updateIconScaling();
    }

    @Override
    protected final void animatePress() {
        mPressed = true;
        updateIconScaling();
    }

    @Override
    protected final void animateRelease() {
        mPressed = false;
        updateIconScaling();
    }

    @Override
    protected final void animateCancel() {
        mPressed = false;
        updateIconScaling();
    }

    /**
     * Either flag gives 1.05, otherwise 0.95, so an active icon is about 10.5% larger than a
     * resting one; the invalidate runs even without an icon so the frame state is redrawn.
     */
    private void updateIconScaling() {
        if (mIconView != null) {
            float scaling = mEnableHighlight || mPressed ? 1.05f
                    : 0.95f;
            mIconView.setScaling(scaling);
        }
        mScene.invalidateComponent(this);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((mEnableHighlight || mPressed) && mIconView != null) {
            // Adds half the view's width and height to the icon's position and corner points
            // (indices 0 and 1), so the code treats them as offsets from the view centre. For
            // example, width 200, icon x 0 and point x -40 give left = 60.
            float left = mIconView.getX() + mIconView.getPointX(0) + getWidth() / 2f;
            float right = mIconView.getX() + mIconView.getPointX(1) + getWidth() / 2f;
            float top = mIconView.getY() + mIconView.getPointY(0) + getHeight() / 2f;
            float bottom = mIconView.getY() + mIconView.getPointY(1) + getHeight() / 2f;
            canvas.drawRoundRect(left, top, right, bottom,
                    mHighlightCornerRadius, mHighlightCornerRadius, mPaint);
        }
    }
}
