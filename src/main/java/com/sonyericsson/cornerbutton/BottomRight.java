package com.sonyericsson.cornerbutton;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * This version of the Corner Button places the root at the lower right corner
 * of the window.
 */
public class BottomRight extends CornerButton {
	/**
	 * Constructor for this CornerButton.
	 *
	 * @param context the Context
	 * @param attrs the attribute set
	 */
	public BottomRight(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the direction of this button.
	 *
	 * @return the direction in degrees.
	 */
	@Override
	protected float getDirection() {
		// 135 degrees opens the actions up and to the left, away from the lower right corner.
		return 135;
	}

	/**
	 * Updates the center position of the corner button anchor.
	 *
	 * @param w the current width of the view
	 * @param h the current height of the view
	 * @param showHideProgress interpolated value of full offscreen and onscreen.
	 */
	@Override
	protected void setCenterPos(int w, int h, float showHideProgress) {
		// Mirrors BottomLeft: the center is held OFFSET px in from the right edge, and only Y
		// slides with show/hide.
		mCenterX = w - OFFSET;
		mCenterY = (int) (h - OFFSET * showHideProgress);
	}

	/**
	 * This button reverses the order of its actions.
	 *
	 * @return true
	 */
	@Override
	protected boolean shouldReverseActions() {
		// This is called from the base class field initializer, before this subclass's fields are
		// set. It must return a constant.
		return true;
	}

	/**
	 * Gets the focus rect for this button.
	 */
	@Override
	protected void getFocusRect(final Rect outRect) {
		super.getFocusRect(outRect);
		// Focus covers only a square of COLLAPSED_RADIUS + OFFSET (70 px) in the bottom-right
		// corner.
		outRect.left = outRect.right - (COLLAPSED_RADIUS + OFFSET);
		outRect.top = outRect.bottom - (COLLAPSED_RADIUS + OFFSET);
	}

	/**
	 * Compute and return focusing of next Action depending on current Action in
	 * focus and key event.
	 */
	@Override
	protected Action getNextFocus(Action focusedAction, int direction) {
		Action next = null;
		switch (direction) {
		// Because this corner's action order is reversed, left goes to the action below here, not
		// above as in BottomLeft.
		case FOCUS_LEFT:
		case FOCUS_DOWN:
			next = mActions.getActionBelow(focusedAction);
			break;
		case FOCUS_UP:
		case FOCUS_RIGHT:
			next = mActions.getActionAbove(focusedAction);
			break;
		default:
			break;
		}
		return next;
	}
}
