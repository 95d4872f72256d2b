package com.sonyericsson.cornerbutton;

import android.graphics.drawable.Drawable;

/**
 * An Action represents an Item that should be visible when the CornerButton
 * expands.
 */
public class Action {
	private final String mLabel;
	private final Drawable mIcon;
	private final long mId;
	private float mAngle;

	/**
	 * Constructor for an action.
	 *
	 * @param label a label for the action.
	 * @param id an unique id that identifies this action.
	 * @param icon an icon that represents this action.
	 */
	public Action(final String label, final long id, final Drawable icon) {
		mLabel = label;
		mId = id;
		mIcon = icon;
	}

	/**
	 * Returns the label for this action.
	 *
	 * @return The label.
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Returns the id for this action.
	 *
	 * @return the id.
	 */
	public long getId() {
		return mId;
	}

	/**
	 * Returns the icon for this action.
	 *
	 * @return the icon.
	 */
	public Drawable getIcon() {
		return mIcon;
	}

	/**
	 * Internal method to set the current animated angle.
	 *
	 * @param angle the angle in degrees.
	 */
	void setAngle(final float angle) {
		mAngle = angle;
	}

	/**
	 * Internal method to get the current animated angle.
	 *
	 * @return the current angle.
	 */
	float getAngle() {
		return mAngle;
	}

	/**
	 * A description of this object.
	 *
	 * @return the description.
	 */
	@Override
	public String toString() {
		return mLabel + ", Id: " + mId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XORing its high and low halves. The hash uses only
		// the id, to match equals.
		result = prime * result + (int) (mId ^ (mId >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match is required, so a subclass instance never equals a plain Action,
		// even with the same id.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Action other = (Action) obj;
		// Only the id decides equality. Label, icon and the animated angle are ignored, so two
		// actions with the same id count as the same action.
		if (mId != other.mId) {
			return false;
		}
		return true;
	}
}
