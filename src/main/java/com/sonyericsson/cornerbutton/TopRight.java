package com.sonyericsson.cornerbutton;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The upper right corner button implementation.
 */
public class TopRight extends CornerButton {

    /**
     * Construct a new top right corner button.
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public TopRight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getDirection() {
        return -135;
    }
    /**
     * X is measured from the right edge (w - 10); only Y follows showHideProgress, as in TopLeft.
     */
    @Override
    protected void setCenterPos(int w, int h, float showHideProgress) {
        // Center sits 10 px in from the corner
        mCenterX = w - 10;
        mCenterY = (int) (10 * showHideProgress);
    }

    /**
     * This makes the collapsed composite icon mirror horizontally for this corner.
     */
    @Override
    protected boolean shouldReverseActions() {
        return true;
    }

    @Override
    protected void getFocusRect(Rect outRect) {
        // The left edge is set 70 px inside the super rect's right edge, keeping the focus area in
        // the right corner.
        super.getFocusRect(outRect);
        // Focus area is the 70 px square in the corner
        outRect.left = outRect.right - 70;
        outRect.bottom = 70;
    }

    /**
     * Mirrored from TopLeft: up and left move to the action above; down and right move to the one
     * below.
     */
    @Override
    protected Action getNextFocus(Action focusedAction, int direction) {
        Action action = null;
        switch (direction) {
            case View.FOCUS_UP:
            case View.FOCUS_LEFT:
                action = mActions.getActionAbove(focusedAction);
                break;
            case View.FOCUS_DOWN:
            case View.FOCUS_RIGHT:
                action = mActions.getActionBelow(focusedAction);
                break;
            default:
                break;
        }
        return action;
    }
}
