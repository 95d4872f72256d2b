package com.sonyericsson.cornerbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.SpringDynamics;

import java.util.ArrayList;

/**
 * This class represents a View that can be placed at the corners of the screen.
 * It consists of a fixed icon drawn on the button and a number of actions that
 * is rendered in its expanded state.
 */
public abstract class CornerButton extends View {
	private static final int DEFAULT_MAX_ICON_SIZE = 48;
	private static final int ICON_OFFSET = 40;
	private static final int COLLAPSED_ICON_OFFSET = 25;
	protected static final int COLLAPSED_RADIUS = 60;
	/**
	 * Indexed by the number of actions, 0 to 4. The array length must stay above
	 * MAX_CORNERBUTTON_ACTIONS, or setExpandedRadius indexes past its end.
	 */
	private static final int[] EXPANDED_RADIUS = new int[] {60, 90, 150, 170, 210 };
	/**
	 * Highlight width is 65 / n + 10 with integer division. For example, 1 action gives 75 and 4
	 * actions give 26.
	 */
	private static final int HIGHLIGHT_WIDTH_NOMINATOR = 65;
	private static final int HIGHLIGHT_WIDTH_CONSTANT = 10;
	/**
	 * Delay in ms between animation frames for every runnable below.
	 */
	private static final int UPDATE_DELAY_TIME = 15;
	public static final int MAX_CORNERBUTTON_ACTIONS = 4;
	protected static final int OFFSET = 10;


	/**
	 * Callback interface for the CornerButton.
	 */
	public interface CornerButtonListener {
		/**
		 * Called when a touch on the collapsed button is dragged outside of it.
		 */
		void onDragOutside();

		/**
		 * Called when any action is dragged over.
		 *
		 * @param action the action.
		 */
		void onOverAction(Action action);

		/**
		 * Called when a click is performed outside of the expanded state.
		 */
		void onOutsideClick();

		/**
		 * Called when the collapsed state was clicked.
		 */
		void onCollapsedClick();

		/**
		 * Called when an item was clicked.
		 *
		 * @param action the selected action.
		 */
		void onItemClick(Action action);

		/**
		 * Called when an item is focused.
		 *
		 * @param action the focused action.
		 */
		void onFocusedAction(Action action);
	}

	/**
	 * Callback interface for long press.
	 *
	 */
	public interface CornerButtonLongPressListener {
		/**
		 * Called when the button receives a long click while it is collapsed.
		 */
		void onCollapsedLongPress();

		/**
		 * Called when a long click is performed on an Action.
		 *
		 * @param action the action
		 */
		void onLongPress(Action action);
	}

	private CornerButtonListener mListener;
	private CornerButtonLongPressListener mLongPressListener;
	protected int mCenterX;
	protected int mCenterY;

	private float mTouchAngle;
	private Action mSelectedAction;
	private int mTouchX;
	private int mTouchY;
	private int mTouchDownX;
	private int mTouchDownY;
	private Action mOverAction;
	private boolean mClicked;
	private boolean mExpanded;
	private boolean mHidden;
	private ArrayList<Action> mClientActionList = new ArrayList<Action>();

	/**
	 * Defaults of 0 and MAX_VALUE make every touch distance eligible to activate an action.
	 */
	private float mSmallNullRadiusSquared = 0.0f;
	private float mLargeNullRadiusSquared = Float.MAX_VALUE;

	private final Rect mInvalidRect = new Rect();
	private final Rect mOldInvalidRect = new Rect();
	private final RectF mTempRectF = new RectF();

	private final CornerButtonArc mArc = new CornerButtonArc(COLLAPSED_RADIUS);
	/**
	 * Calls the overridable shouldReverseActions() while the base class is still being
	 * constructed.
	 */
	protected final CornerButtonActions mActions = new CornerButtonActions(20,
			COLLAPSED_ICON_OFFSET, shouldReverseActions());
	private final CornerButtonHighlight mHighlight = new CornerButtonHighlight();
	/**
	 * Squared touch slop, so drag distance can be compared without a square root.
	 */
	private int mTouchSlop2;

	private final Runnable mRadiusRunnable;
	private final Runnable mHighlightAngleRunnable;
	private final Runnable mActionAnglesRunnable;
	private final Runnable mLongPressRunnable;
	private final Runnable mShowHideRunnable;
	private final SpringDynamics mShowHideDynamics;

	/**
	 * Constructor for a CornerButton.
	 *
	 * @param context the Context for the CornerButton.
	 * @param attrs the AttributeSet for the CornerButton.
	 */
	public CornerButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		// Read once here, so getDirection() must return a constant that needs no subclass fields.
		float direction = getDirection();
		mActions.setDirection(direction);
		mArc.setDirection(direction);
		// Converts 48 dp to pixels. For example, at density 2.0 this gives 96 px.
		mActions.setMaxIconSize((int) (DEFAULT_MAX_ICON_SIZE
				* context.getResources().getDisplayMetrics().density));
		int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTouchSlop2 = touchSlop * touchSlop;

		mRadiusRunnable = new Runnable() {
			public void run() {
				boolean wantsNewFrame = false;
				long now = SystemClock.uptimeMillis();

				wantsNewFrame |= mArc.updateRadius(now);
				wantsNewFrame |= mActions.updateRadius(now);
				if (isHighlightOn()) {
					mHighlight.setRadius(mArc.getRadius());
				}
				// The rect must be recomputed before invalidate so the repaint covers both the old
				// and the new extent.
				updateInvalidRect();
				if (wantsNewFrame) {
					postDelayed(this, UPDATE_DELAY_TIME);
				}
				invalidate(mInvalidRect);
			}
		};

		mHighlightAngleRunnable = new Runnable() {
			public void run() {
				if (mHighlight.updateAngle(SystemClock.uptimeMillis())) {
					postDelayed(this, UPDATE_DELAY_TIME);
				}
				invalidate(mInvalidRect);
			}
		};

		mActionAnglesRunnable = new Runnable() {
			public void run() {
				if (mActions.updateActionAngles(SystemClock.uptimeMillis())) {
					postDelayed(this, UPDATE_DELAY_TIME);
				}
				invalidate(mInvalidRect);
			}
		};

		mLongPressRunnable = new Runnable() {
			public void run() {
				// A long press reports the selected action when expanded. If expanded with no
				// selection, nothing is reported.
				if (mClicked && mExpanded && mSelectedAction != null) {
					if (mLongPressListener != null) {
						mLongPressListener.onLongPress(mSelectedAction);
					}
				} else if (mClicked && !mExpanded) {
					if (mLongPressListener != null) {
						mLongPressListener.onCollapsedLongPress();
					}
				}
			}
		};

		mShowHideRunnable = new Runnable() {
			public void run() {
				mShowHideDynamics.update(SystemClock.uptimeMillis());
				// Keeps posting frames until both position and velocity are within 0.01 of rest.
				if (!mShowHideDynamics.isAtRest(0.01f, 0.01f)) {
					postDelayed(this, UPDATE_DELAY_TIME);
				}
				// Position 1 is fully shown and 0 is fully hidden. The same value drives the
				// center, scale and alpha.
				setCenterPos(getWidth(), getHeight(), mShowHideDynamics.getPosition());
				updateInvalidRect();
				invalidate(mInvalidRect);
			}
		};

		mShowHideDynamics = new SpringDynamics();
		mShowHideDynamics.setSpring(200f, 0.6f);
		// Starts at position 1, so the button begins shown.
		mShowHideDynamics.setState(1f, 0f, SystemClock.uptimeMillis());
	}

	/**
	 * Sets the listener for the CornerButton.
	 *
	 * @param listener
	 *            the listener.
	 */
	public void setListener(final CornerButtonListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the listener for long press.
	 *
	 * @param listener
	 *            the long press listener.
	 */
	public void setLongPressListener(final CornerButtonLongPressListener listener) {
		mLongPressListener = listener;
	}

	/**
	 * Set the max icon size for a scaled icon.
	 *
	 * @param iconMaxSize the desired bounding box size
	 *            (iconMaxSize, iconMaxSize).
	 */
	public void setMaxIconSize(final int iconMaxSize) {
		mActions.setMaxIconSize(iconMaxSize);
	}

	/**
	 * Returns the max icon size.
	 *
	 * @return the size in pixels
	 */
	public int getMaxIconSize() {
		return mActions.getMaxIconSize();
	}

	/**
	 * Set the collapsed icon for the corner button.
	 *
	 * @param icon the icon
	 * @see #setMaxIconSize(int)
	 */
	public void setCollapsedIcon(final Drawable icon) {
		mActions.setCollapsedIcon(icon);
	}

	/**
	 * Sets the actions that should be displayed by the corner button. The first
	 * item should be the most common or desired option. If there are more than
	 * MAX_CORNERBUTTON_ACTIONS items in the list, the list will contain the
	 * MAX_CORNERBUTTON_ACTIONS first items, and the rest is ignored.
	 *
	 * @param actions the Actions
	 */
	public void setActions(final ArrayList<Action> actions) {
		// Trims the caller's own list from the end, so only the first MAX_CORNERBUTTON_ACTIONS
		// remain. That same list object is what getActions returns.
		while (actions.size() > MAX_CORNERBUTTON_ACTIONS) {
			actions.remove(actions.size() - 1);
		}
		int prevNbrOfActions = mActions.getNumberOfActions();
		mActions.setActions(actions);
		mClientActionList = actions;

		// The expanded radius is recomputed here only when going from empty. Otherwise it picks up
		// the new count at the next expand().
		if (prevNbrOfActions == 0) {
			setExpandedRadius();
			removeCallbacks(mRadiusRunnable);
			post(mRadiusRunnable);
		}

		int nbrOfActions = mActions.getNumberOfActions();
		if (nbrOfActions > 0) {
			int highlightWidth = HIGHLIGHT_WIDTH_NOMINATOR / nbrOfActions + HIGHLIGHT_WIDTH_CONSTANT;
			mHighlight.setWidth(highlightWidth);
			// Re-aims the highlight, because the new action set can move the selected action's
			// angle.
			if (mSelectedAction != null) {
				setHighlightAngle(mSelectedAction.getAngle());
			}
		}

		// A hidden button stays unfocusable. The override only grants focus when actions exist.
		if (!mHidden) {
			setFocusable(true);
		}
		removeCallbacks(mActionAnglesRunnable);
		post(mActionAnglesRunnable);
	}

	/**
	 * Gets the Actions that the CornerButton currently displays
	 *
	 * @see CornerButton#setActions(ArrayList)
	 * @return the list
	 */
	public ArrayList<Action> getActions() {
		return mClientActionList;
	}

	/**
	 * Returns the number of {@link Action}s.
	 *
	 * @see CornerButton#setActions(ArrayList)
	 * @return number of actions
	 */
	public int getNumberOfActions() {
		return mActions.getNumberOfActions();
	}

	/**
	 * Sets the action that should be focused when the corner is expanded. If
	 * null is used no action is focused. The action must be present in the list
	 * of actions that has been previously set.
	 *
	 * @see #setActions(ArrayList)
	 * @param action the focused action
	 */
	public void setSelectedAction(final Action action) {
		// Cleared first, so passing an action that is not in the list leaves nothing selected.
		mSelectedAction = null;
		if (action == null) {
			return;
		}
		if (mActions.contains(action)) {
			mSelectedAction = action;
			setHighlightAngle(mSelectedAction.getAngle());
		}
	}

	/**
	 * Get the selected Action.
	 *
	 * @return an Action or null
	 */
	public Action getSelectedAction() {
		return mSelectedAction;
	}

	/**
	 * Returns the closest Action for the given screen coordinate.
	 *
	 * @param x the touched x-coordinate
	 * @param y the touched y-coordinate
	 * @return an Action
	 */
	public Action getAction(final int x, final int y) {
		// Y is negated because screen y grows downward. The angle is in degrees from -180 to 180,
		// and a point straight above the center gives 90.
		float angle = (float) (Math.atan2(-(y - mCenterY), (x - mCenterX))
				/ Math.PI * 180f);
		return mActions.getClosestAction(angle);
	}

	/**
	 * Returns the Point inside this CornerButton for an Action.
	 *
	 * @param action the Action to get the Point for
	 * @return null if the action isn't one of the Actions in mActions; otherwise the
	 * coordinate.
	 */
	public Point getActionPosition(final Action action) {
		Point point = null;

		if ((action != null) && mActions.contains(action)) {
			point = mActions.getActionPosition(action);
			// Shifts the center-relative position into view coordinates.
			point.x += mCenterX;
			point.y += mCenterY;
		}
		return point;
	}

	/**
	 * Checks if this CornerButton contains a coodinate.
	 *
	 * @param x the x-coordinate
	 * @param y the y-coordinate
	 * @return true if (x, y) corresponds to this CornerButton
	 */
	public boolean contains(final int x, final int y) {
		return mArc.contains(x - mCenterX, y - mCenterY);
	}

	/**
	 * Set the null radii of this view. The null radii decides when an action is
	 * set to active. If the coordinate is closer from the CornerButton center
	 * than smallNullRadius, or farther than largeNullRadius, no action is
	 * active.
	 *
	 * @param smallNullRadiusSquared The radius in pixels, squared, closest to the center.
	 *            Must not be negative or larger than largeNullRadiusSquared
	 * @param largeNullRadiusSquared The radius in pixels, squared, farthest to the center.
	 *            Must not be smaller than smallNullRadiusSquared
	 */
	public void setNullRadii(final float smallNullRadiusSquared, final float largeNullRadiusSquared) {
		if (smallNullRadiusSquared < 0) {
			throw new IllegalArgumentException();
		}
		if (smallNullRadiusSquared > largeNullRadiusSquared) {
			throw new IllegalArgumentException();
		}
		mSmallNullRadiusSquared = smallNullRadiusSquared;
		mLargeNullRadiusSquared = largeNullRadiusSquared;
	}

	/**
	 * Expands the CornerButton.
	 *
	 * @param animate whether this transition should be animated
	 */
	public void expand(final boolean animate) {
		// Must run before mArc/mActions.expand, so the target radius matches the current action
		// count.
		setExpandedRadius();
		mArc.expand(animate);
		mActions.expand(animate);
		removeCallbacks(mRadiusRunnable);
		post(mRadiusRunnable);
		mExpanded = true;
		mArc.setClicked(false);
		// Expanding ends any press on the collapsed state, so a pending long press must not fire.
		removeCallbacks(mLongPressRunnable);
	}

	/**
	 * Collapses the CornerButton.
	 */
	public void collapse() {
		mArc.collapse();
		mActions.collapse();
		removeCallbacks(mRadiusRunnable);
		post(mRadiusRunnable);
		mExpanded = false;
	}

	/**
	 * Show the CornerButton.
	 */
	public void show() {
		// Pinning min and max to 1 makes the spring settle there. Restarting from the current
		// position and velocity lets a running hide reverse smoothly.
		mShowHideDynamics.setMaxPosition(1f);
		mShowHideDynamics.setMinPosition(1f);
		mShowHideDynamics.setState(mShowHideDynamics.getPosition(),
				mShowHideDynamics.getVelocity(), SystemClock.uptimeMillis());
		removeCallbacks(mShowHideRunnable);
		post(mShowHideRunnable);
		setFocusable(true);
		mHidden = false;
	}

	/**
	 * Hide the CornerButton.
	 *
	 * @param animate false to hide immediately and true to hide with
	 * animation
	 */
	public void hide(final boolean animate) {
		mShowHideDynamics.setMaxPosition(0f);
		mShowHideDynamics.setMinPosition(0f);
		if (animate) {
			mShowHideDynamics.setState(mShowHideDynamics.getPosition(),
					mShowHideDynamics.getVelocity(), SystemClock.uptimeMillis());
		} else {
			// Jumps straight to 0. The runnable is still posted so the center and invalid rect are
			// updated.
			mShowHideDynamics.setState(0f, 0f, SystemClock.uptimeMillis());
		}
		removeCallbacks(mShowHideRunnable);
		post(mShowHideRunnable);
		setFocusable(false);
		mHidden = true;
	}

	/**
	 * Returns the center point on the view (Where the root of the CornerButton
	 * is located).
	 *
	 * @return the center
	 */
	public Point getCenterPoint() {
		return new Point(mCenterX, mCenterY);
	}

	/**
	 * Returns the Rect of the appearing collapsed state icon rect.
	 *
	 * @see #setCollapsedIcon(Drawable)
	 * @return null if there's no collapsed icon assigned
	 */
	public Rect getCollapsedIconBounds() {
		Rect bounds = mActions.getCollapsedIconBound();
		if (bounds != null) {
			// Converts center-relative bounds to view coordinates.
			bounds.offset(mCenterX, mCenterY);
		}
		return bounds;
	}

	/**
	 * Returns whether the CornerButton is in its expanded state.
	 *
	 * @return true if expanded
	 */
	public boolean isExpanded() {
		return mExpanded;
	}

	/**
	 * Returns whether the CornerButton is hidden.
	 *
	 * @see CornerButton#hide(boolean)
	 * @see CornerButton#show()
	 * @return true if hidden
	 */
	public boolean isHidden() {
		return mHidden;
	}

	/**
	 * Returns whether this CornerButton contains the maximum number of actions
	 * allowed.
	 *
	 * @return true if the number of actions equals to MAX_CORNERBUTTON_ACTIONS
	 */
	public boolean isFull() {
		return mActions.getNumberOfActions() >= MAX_CORNERBUTTON_ACTIONS;
	}

	/**
	 * Returns whether this CornerButton contains any actions.
	 *
	 * @return true if mActions doesn't have any Actions
	 */
	public boolean isEmpty() {
		return mActions.getNumberOfActions() == 0;
	}

	/**
	 * Cancels any pending click in this CornerButton.
	 */
	public void cancelTouch() {
		removeCallbacks(mLongPressRunnable);
		mClicked = false;
		mArc.setClicked(false);
	}

	/**
	 * Sets the collapsed icon of the CornerButton to glow.
	 *
	 * @param glow whether the glow should be on or off.
	 */
	public void setGlow(final boolean glow) {
		mArc.setClicked(glow);
	}

	/**
	 * Returns the focus rect of this button as its drawing rect.
	 *
	 * @param outRect to write to
	 */
	@Override
	public void getDrawingRect(final Rect outRect) {
		// Returns the focus rect instead of the full view. The real rect is reached via
		// getRealDrawingRect.
		getFocusRect(outRect);
	}

	/**
	 * Enables focus of this button if there are one or more Actions.
	 */
	@Override
	public void setFocusable(boolean focusable) {
		// Focus is granted only when there is at least one action, whatever the caller asks for.
		if (focusable && mActions.getNumberOfActions() > 0) {
			super.setFocusable(true);
		} else {
			super.setFocusable(false);
		}
	}

	/**
	 * Gets the Action that is in the topmost position in the CornerButton.
	 *
	 * @see CornerButtonActions#getTopmostAction()
	 * @return the Action or null if this CornerButton is empty
	 */
	public Action getTopmostAction() {
		return mActions.getTopmostAction();
	}

	/**
	 * Handles MotionEvents to manage the CornerButton depending on the
	 * CornerButton state.
	 *
	 * @param event the event
	 * @return true if it's handled
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touch position is relative to the button center, with the angle computed as in
		// getAction.
		mTouchX = ((int) event.getX()) - mCenterX;
		mTouchY = ((int) event.getY()) - mCenterY;
		mTouchAngle = (float) (Math.atan2(-mTouchY, mTouchX)
				/ Math.PI * 180f);

		boolean handled = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returns false when the down lands outside the arc or the button is hidden. The view
			// then receives no further events for that gesture.
			handled = handleTouchDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			handleTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			handleTouchUp(event);
		// ACTION_UP deliberately falls through, so handleTouchEnd runs after handleTouchUp. Cancel
		// and other actions only end the touch.
		default:
			handleTouchEnd();
			break;
		}

		if (handled) {
			updateInvalidRect();
			invalidate(mInvalidRect);
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return onKey(keyCode, 1, event);
	}

	@Override
	public boolean onKeyMultiple(final int keyCode, final int count, final KeyEvent event) {
		return onKey(keyCode, count, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// onKey handles no ACTION_UP itself, so key-up always goes to the View defaults.
		return onKey(keyCode, 1, event);
	}

	/**
	 * Called when the CornerButton is no longer being used. This will stop any
	 * animation callbacks.
	 */
	public void onDestroy() {
		removeCallbacks(mRadiusRunnable);
		removeCallbacks(mHighlightAngleRunnable);
		removeCallbacks(mActionAnglesRunnable);
		removeCallbacks(mLongPressRunnable);
		removeCallbacks(mShowHideRunnable);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		mArc.setFocused(gainFocus);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-places the center for the new size at the current show/hide position.
		setCenterPos(w, h, mShowHideDynamics.getPosition());
		updateInvalidRect();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Skips drawing when the whole invalid area is clipped away.
		if (canvas.quickReject(mInvalidRect.left, mInvalidRect.top, mInvalidRect.right,
				mInvalidRect.bottom, Canvas.EdgeType.BW)) {
			return;
		}

		// save state to transform
		float showHideScale = mShowHideDynamics.getPosition();
		// Clamped because the spring can overshoot past 0 or 1. For example, a scale of 0.5 gives
		// alpha 127.
		int alpha = (int) MathUtil.clamp(showHideScale * 255, 0, 255);

		mTempRectF.set(mInvalidRect);
		canvas.saveLayerAlpha(mTempRectF, alpha, Canvas.MATRIX_SAVE_FLAG
				| Canvas.CLIP_SAVE_FLAG
				| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		// Translate before scale, so the button scales around its own center.
		canvas.translate(mCenterX, mCenterY);
		canvas.scale(showHideScale, showHideScale);

		mArc.draw(canvas);
		if (isHighlightOn()) {
			mHighlight.draw(canvas);
		}
		mActions.draw(canvas);

		// restore state
		canvas.restore();
	}

	/**
	 * Whether the CornerButtonActions should be reversed according to screen
	 * position.
	 *
	 * @see CornerButtonActions#CornerButtonActions(int, int, boolean)
	 * @return false by default.
	 */
	protected boolean shouldReverseActions() {
		return false;
	}

	/**
	 * Returns the direction of this button.
	 *
	 * @return the direction in degrees.
	 */
	protected abstract float getDirection();

	/**
	 * Access to root of this corner button.
	 *
	 * @param w the current width of the view
	 * @param h the current height of the view
	 * @param showHideProgress interpolated value of full offscreen and onscreen.
	 */
	protected abstract void setCenterPos(int w, int h, float showHideProgress);

	/**
	 * Gets the focus rect for this button.
	 *
	 * @param outRect the rect to write to
	 */
	protected void getFocusRect(final Rect outRect) {
		// Uses View's drawing rect directly. Going through getDrawingRect would call back into
		// getFocusRect.
		super.getDrawingRect(outRect);
	}

	/**
	 * Compute and return next Action for focus depending on current focused
	 * action and navigate direction.
	 *
	 * @param focusedAction the current focused action
	 * @param direction the direction (View naming convention)
	 * @return the next Action
	 */
	protected Action getNextFocus(final Action focusedAction, final int direction) {
		return null;
	}

	/**
	 * This method provides access to the super class drawing rect.
	 *
	 * @param rect the rect to update
	 */
	private void getRealDrawingRect(final Rect rect) {
		super.getDrawingRect(rect);
	}

	private void setExpandedRadius() {
		int nbrOfActions = mActions.getNumberOfActions();
		// The action count is the array index, so it must be 0 to 4.
		mArc.setExpandedRadius(EXPANDED_RADIUS[nbrOfActions]);
		mActions.setExpandedRadius(EXPANDED_RADIUS[nbrOfActions] - ICON_OFFSET);
	}

	private boolean handleTouchDown(final MotionEvent event) {
		boolean handled = false;
		if (mArc.contains(mTouchX, mTouchY) && !mHidden) {
			handleTouchStart();
			handleTouchEvent(event);
			handled = true;
		}
		return handled;
	}

	private void handleTouchStart() {
		mClicked = true;
		mTouchDownX = mTouchX;
		mTouchDownY = mTouchY;
		if (!mExpanded) {
			mArc.setClicked(true);
		}
		// Cancelled on a drag beyond the slop, on touch end, on expand, or when the touch leaves
		// an action.
		postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
	}

	private void handleTouchEvent(final MotionEvent event) {
		// Fires on every move event while outside the collapsed arc, not just once.
		if (mClicked && !mExpanded && !mArc.contains(mTouchX, mTouchY)) {
			if (mListener != null) {
				mListener.onDragOutside();
			}
		}
		if (isDrag()) {
			removeCallbacks(mLongPressRunnable);
		}
		if (mClicked && mExpanded) {
			checkOverAction();
		}
	}

	private void handleTouchUp(final MotionEvent event) {
		if (!mClicked && mExpanded) {
			if (mListener != null) {
				mListener.onOutsideClick();
			}
		} else if (mClicked && !mExpanded) {
			if (mListener != null && contains((int) event.getX(), (int) event.getY())) {
				mListener.onCollapsedClick();
			}
		} else if (mClicked && mExpanded) {
			if (mListener != null) {
				// mOverAction may be null when released over no action, and it is passed on as is.
				mListener.onItemClick(mOverAction);
			}
		}
	}

	private void handleTouchEnd() {
		mClicked = false;
		mOverAction = null;
		mArc.setClicked(false);
		removeCallbacks(mLongPressRunnable);
	}

	private boolean isDrag() {
		int dx = (mTouchX - mTouchDownX);
		int dy = (mTouchY - mTouchDownY);
		return (dx * dx + dy * dy) > mTouchSlop2;
	}

	private void checkOverAction() {
		Action newAction = null;
		// Squared distance is compared with the squared null radii, with both bounds inclusive.
		float squaredRadius = mTouchX * mTouchX + mTouchY * mTouchY;
		if (squaredRadius >= mSmallNullRadiusSquared
				&& squaredRadius <= mLargeNullRadiusSquared) {
			newAction = mActions.getClosestAction(mTouchAngle);
		}
		if (mListener != null) {
			// Without a listener, mOverAction is never updated.
			if (newAction != mOverAction) {
				if (mOverAction != null) {
					// Moving off an action cancels its pending long press.
					removeCallbacks(mLongPressRunnable);
				}
				mOverAction = newAction;
				mListener.onOverAction(newAction);
			}
		}
	}

	private boolean isHighlightOn() {
		return (mSelectedAction != null) && mExpanded;
	}

	private void setHighlightAngle(final float angle) {
		mHighlight.animateTo(angle);
		mHighlight.setRadius(mArc.getRadius());

		updateInvalidRect();
		removeCallbacks(mHighlightAngleRunnable);
		post(mHighlightAngleRunnable);
	}

	private void updateInvalidRect() {
		float r = mArc.getDrawRadius();
		// Uses the largest of arc, icons plus icon offset, and highlight, scaled by show/hide
		// progress.
		r = Math.max(r, mActions.getRadius() + ICON_OFFSET);
		if (isHighlightOn()) {
			r = Math.max(r, mHighlight.getRadius());
		}
		r *= mShowHideDynamics.getPosition();
		// Spring overshoot below 0 would otherwise give a negative size.
		if (r < 0) {
			r = 0;
		}
		// One extra pixel covers truncation from the float-to-int casts.
		r++;
		getRealDrawingRect(mInvalidRect);
		mInvalidRect.intersect(mCenterX - (int) r, mCenterY - (int) r, mCenterX + (int) r,
				mCenterY + (int) r);
		int left = mOldInvalidRect.left;
		int top = mOldInvalidRect.top;
		int right = mOldInvalidRect.right;
		int bottom = mOldInvalidRect.bottom;
		mOldInvalidRect.set(mInvalidRect);
		// Union with the previous rect, so area vacated by a shrinking button is also repainted.
		mInvalidRect.union(left, top, right, bottom);
	}

	private boolean onKey(final int keyCode, final int repeatCount,
			final KeyEvent event) {
		boolean handled = false;
		int action = event.getAction();
		// Key-up events and an empty button skip straight to the View defaults.
		if (action != KeyEvent.ACTION_UP && mActions.getNumberOfActions() > 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
				// D-pad keys are consumed only when expanded. When collapsed they reach super, so
				// focus can move away.
				if (mExpanded) {
					Action nextFocus = getNextFocus(mSelectedAction
							, keyCodeToFocusDirection(keyCode));
					// This only reports the next action. mSelectedAction changes only through
					// setSelectedAction.
					if (nextFocus != null && nextFocus != mSelectedAction) {
						if (mListener != null) {
							mListener.onFocusedAction(nextFocus);
						}
					}
					handled = true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Only the first event fires while the key is held, yet repeats are still
				// consumed.
				if (event.getRepeatCount() == 0) {
					onSelectKeyPressed();
				}
				handled = true;
				break;
			default:
				break;
			}
		}
		return handled ? true : checkSuperMethods(action, keyCode, repeatCount, event);
	}

	private void onSelectKeyPressed() {
		if (!mExpanded) {
			if (mListener != null) {
				mListener.onCollapsedClick();
			}
		} else if (mExpanded) {
			if (mListener != null) {
				mListener.onItemClick(mSelectedAction);
			}
		}
	}

	private boolean checkSuperMethods(final int action, final int keyCode, final int repeatCount,
			final KeyEvent event) {
		boolean handled = false;
		switch (action) {
		case KeyEvent.ACTION_DOWN:
			handled = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.ACTION_MULTIPLE:
			handled = super.onKeyMultiple(keyCode, repeatCount, event);
			break;
		case KeyEvent.ACTION_UP:
			handled = super.onKeyUp(keyCode, event);
			break;
		default:
			break;
		}
		return handled;
	}

	private static int keyCodeToFocusDirection(final int keyCode) {
		// Only d-pad codes reach here, and anything else falls back to FOCUS_DOWN.
		int direction = View.FOCUS_DOWN;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			direction = View.FOCUS_DOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			direction = View.FOCUS_UP;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			direction = View.FOCUS_RIGHT;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			direction = View.FOCUS_LEFT;
			break;
		default:
			break;
		}
		return direction;
	}
}
