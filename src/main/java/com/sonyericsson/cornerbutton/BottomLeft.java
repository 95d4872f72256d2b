package com.sonyericsson.cornerbutton;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * This corner button places the root at the lower left corner of the screen.
 */
public class BottomLeft extends CornerButton {
	/**
	 * Constructor for this CornerButton.
	 *
	 * @param context the Context
	 * @param attrs the attribute set
	 */
	public BottomLeft(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the direction of this button.
	 *
	 * @return the direction in degrees.
	 */
	@Override
	protected float getDirection() {
		// Angles follow the convention in getAction, where screen y is negated. 45 degrees opens
		// the actions up and to the right, away from the lower left corner.
		return 45;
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
		// X stays fixed and only Y slides with the show/hide progress. For example, with h = 800
		// the center sits at 790 when shown (progress 1) and at 800 when hidden (progress 0).
		mCenterX = OFFSET;
		mCenterY = (int) (h - OFFSET * showHideProgress);
	}

	/**
	 * Gets the focus rect for this button.
	 */
	@Override
	protected void getFocusRect(final Rect outRect) {
		super.getFocusRect(outRect);
		// Focus covers only a square of COLLAPSED_RADIUS + OFFSET (70 px) in the bottom-left
		// corner around the collapsed button.
		outRect.top = outRect.bottom - (COLLAPSED_RADIUS + OFFSET);
		outRect.right = outRect.left + (COLLAPSED_RADIUS + OFFSET);
	}

	/**
	 * Compute and return focusing of next Action depending on current Action in
	 * focus and key event.
	 */
	@Override
	protected Action getNextFocus(Action focusedAction, int direction) {
		Action next = null;
		switch (direction) {
		// Left and up both move to the action above on this corner.
		case FOCUS_LEFT:
		case FOCUS_UP:
			next = mActions.getActionAbove(focusedAction);
			break;
		case FOCUS_RIGHT:
		case FOCUS_DOWN:
			next = mActions.getActionBelow(focusedAction);
			break;
		default:
			break;
		}
		return next;
	}
}
