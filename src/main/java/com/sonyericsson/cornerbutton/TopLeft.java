package com.sonyericsson.cornerbutton;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The upper left corner button implementation.
 */
public class TopLeft extends CornerButton {

    /**
     * Construct a new top left corner button.
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public TopLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getDirection() {
        return -45;
    }

    /**
     * showHideProgress scales only Y: 0 puts the centre on the top edge and 1 puts it 10 px down,
     * so 0.5 gives 5.
     */
    @Override
    protected void setCenterPos(int w, int h, float showHideProgress) {
        // Center sits 10 px in from the corner
        mCenterX = 10;
        mCenterY = (int) (10 * showHideProgress);
    }

    @Override
    protected void getFocusRect(Rect outRect) {
        // Left and top come from the super rect; only right and bottom are narrowed.
        super.getFocusRect(outRect);
        // Focus area is the 70 px square in the corner
        outRect.right = 70;
        outRect.bottom = 70;
    }

    /**
     * Up and right move to the action above; down and left move to the one below.
     */
    @Override
    protected Action getNextFocus(Action focusedAction, int direction) {
        Action action = null;
        switch (direction) {
            case View.FOCUS_UP:
            case View.FOCUS_RIGHT:
                action = mActions.getActionAbove(focusedAction);
                break;
            case View.FOCUS_DOWN:
            case View.FOCUS_LEFT:
                action = mActions.getActionBelow(focusedAction);
                break;
            default:
                break;
        }
        return action;
    }
}
