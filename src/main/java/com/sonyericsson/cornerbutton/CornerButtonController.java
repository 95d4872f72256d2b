package com.sonyericsson.cornerbutton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Wrapper class for the CornerButton class. It adds higher level functionalities that manage the
 * inner workings of the button
 */
public class CornerButtonController {

    /**
     * Indexed by action count minus one, so only one to four actions have an entry; the value is
     * squared before use, e.g. two actions give 80*80 = 6400.
     */
    private static final int[] DEFAULT_SMALL_NULL_RADIUS = new int[] { 0, 80, 80, 100 };
    /**
     * Same indexing as the small radii; two actions give 265*265 = 70225.
     */
    private static final int[] DEFAULT_LARGE_NULL_RADIUS = new int[] { 195, 265, 265, 300 };

    public interface CornerButtonControllerListener {

        /**
         * Receives click events on actions and sends the {@link Action} that was clicked.
         *
         * @param controller The controller receiving the event
         * @param action The action that was clicked
         */
        void onActionClicked(CornerButtonController controller, Action action);

        /**
         * Called when an action is hovered, or with null when the selection is cleared.
         *
         * @param action The newly selected {@link Action}
         */
        void onNewActionSelected(Action action);

        /**
         * Called when the button is collapsed.
         *
         * @param controller The controller receiving the event
         */
        void onCollapsed(CornerButtonController controller);

        /**
         * Called when the button is expanded.
         *
         * @param controller The controller receiving the event
         * @param animate true if the expansion was animated, false otherwise
         */
        void onExpanded(CornerButtonController controller, boolean animate);

    }

    /**
     * Handles long press on the corner button, you cannot subscribe to a listener for this but
     * instead you need to get the listener from
     * {@link CornerButtonController#getCornerButtonLongPressListener()}
     */
    public class CornerLongPressListener implements CornerButton.CornerButtonLongPressListener {

        @Override
        public void onCollapsedLongPress() {
            // A single action has nothing to expand into, so a long press on it does nothing.
            if (isExpandable()) {
                expandButton(true);
                // Stop the parent from intercepting touch events after the long press
                mCornerButton.getParent()
                        .requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onLongPress(Action mSelectedAction) {
            // Empty method
        }

    }

    /**
     * Handles events from the Corner button and can be subscribed to as a listener. Can be
     * extended to change the behavior.
     */
    protected class CornerListener implements CornerButton.CornerButtonListener {

        @Override
        public void onOutsideClick() {
            collapseButton();
        }

        @Override
        public void onCollapsedClick() {
            if (isExpandable()) {
                expandButton(true);
            } else {
                // With zero or one action the button never expands, so a click fires the only
                // action directly.
                ArrayList<Action> actions = getActions();
                if (!actions.isEmpty()) {
                    Action action = actions.get(0);
                    onItemClick(action);
                }
            }
        }

        @Override
        public void onDragOutside() {
            if (isExpandable()) {
                expandButton(true);
                ViewParent parent = mCornerButton.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            } else {
                // Not expandable, so the drag is abandoned instead of opening an empty or one-item
                // fan.
                mCornerButton.cancelTouch();
            }
        }

        @Override
        public void onOverAction(Action action) {
            mCornerButton.setSelectedAction(action);
            if (mListener != null) {
                mListener.onNewActionSelected(action);
            }
        }

        @Override
        public void onItemClick(Action action) {
            // Collapsing first means onCollapsed and onNewActionSelected(null) reach the listener
            // before onActionClicked.
            collapseButton();
            if (mListener != null && action != null) {
                mListener.onActionClicked(CornerButtonController.this, action);
            }
        }

        @Override
        public void onFocusedAction(Action action) {
            mCornerButton.setSelectedAction(action);
        }
    }

    protected CornerButton mCornerButton;
    protected CornerButtonControllerListener mListener;

    // Drawing stuff
    private Bitmap mCollapsedBitmap;
    private Drawable mCollapsedIcon;
    /**
     * Row items-1 gives each action a slot in a 2x2 grid: slot % 2 is the column, slot / 2 is the
     * row. With three actions {1, 0, 2}, the first action goes to column 1 of row 0 and the third
     * to row 1.
     */
    private static final int[][] ICON_ORDER = new int[][] {
            {
                    0
            }, {
                    1, 2
            }, {
                    1, 0, 2
            }, {
                    1, 0, 3, 2
            }
    };

    /**
     * Creates a new instance of this class that will control the corner button given
     *
     * @param cornerButton The corner button that is going to be managed
     * @param maxIconSize Max size for icons.
     */
    public CornerButtonController(CornerButton cornerButton, int maxIconSize) {
        mCornerButton = cornerButton;
        mCornerButton.setMaxIconSize(maxIconSize);
        mCornerButton.setListener(getCornerButtonListener());
        mCornerButton.setLongPressListener(getCornerButtonLongPressListener());

        // Gaining focus selects the topmost action; losing it clears the selection.
        mCornerButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCornerButton.setSelectedAction(mCornerButton.getTopmostAction());
                } else {
                    mCornerButton.setSelectedAction(null);
                }
            }
        });
    }

    /**
     * Returns an instance of {@link CornerButton.CornerButtonListener} to be subscribed to the
     * {@link CornerButton}. By default it returns an instance of the {@link CornerListener} but
     * this method is here to be overridden and run time behavior to be changed.
     *
     * @return An instance of the {@link CornerButton.CornerButtonListener} to be subscribed to the
     *         {@link CornerButton}
     */
    protected CornerButton.CornerButtonListener getCornerButtonListener() {
        return new CornerListener();
    }

    /**
     * Returns an instance of {@link CornerButton.CornerButtonLongPressListener} to be subscribed to
     * the {@link CornerButton}. By default it returns an instance of the
     * {@link CornerButtonController.CornerLongPressListener} but this method is here to be
     * overridden and run time behavior to be changed.
     *
     * @return An instance of the {@link CornerButton.CornerButtonLongPressListener} to be
     *         subscribed to the {@link CornerButton}
     */
    protected CornerButton.CornerButtonLongPressListener getCornerButtonLongPressListener() {
        return new CornerLongPressListener();
    }

    public void setListener(CornerButtonControllerListener listener) {
        mListener = listener;
    }

    /**
     * Shows the corner button.
     */
    public void show() {
        mCornerButton.show();
    }

    /**
     * Hides the corner button.
     *
     * @param animate If true animates the transition, otherwise it sets the button to be invisible
     */
    public void hide(boolean animate) {
        mCornerButton.hide(animate);
    }

    public boolean isShowing() {
        return !mCornerButton.isHidden();
    }

    /**
     * Set or replaces actions in the corner button.
     *
     * @param actions An {@link ArrayList} with references to the {@link Action}s that will be in
     *            the corner button
     */
    public void setActions(ArrayList<Action> actions) {
        mCornerButton.setActions(actions);
        updateNullRadii();
        setCollapsedIcon(actions);
    }

    /**
     * Returns the actions that are currently in the corner button
     *
     * @return an ArrayList with references to the internal Actions
     */
    public ArrayList<Action> getActions() {
        return mCornerButton.getActions();
    }

    /**
     * Expands the button.
     *
     * @param animate if true a little animation is played.
     */
    public void expandButton(boolean animate) {
        // The guard makes onExpanded fire only on a real change, never twice in a row.
        if (!mCornerButton.isExpanded()) {
            mCornerButton.expand(animate);
            if (mCornerButton.isFocused()) {
                mCornerButton.setSelectedAction(mCornerButton.getTopmostAction());
            }
            if (mListener != null) {
                mListener.onExpanded(this, animate);
            }
        }
    }

    /**
     * Collapses the button.
     */
    public void collapseButton() {
        if (mCornerButton.isExpanded()) {
            mCornerButton.collapse();
            if (mListener != null) {
                mListener.onCollapsed(this);
            }
        }
        // The selection is cleared and reported even when the button was already collapsed.
        mCornerButton.setSelectedAction(null);
        if (mListener != null) {
            mListener.onNewActionSelected(null);
        }
    }

    public boolean isExpanded() {
        return mCornerButton.isExpanded();
    }

    public boolean isExpandable() {
        return mCornerButton.getNumberOfActions() > 1;
    }

    public boolean isFull() {
        return mCornerButton.isFull();
    }

    public boolean isEmpty() {
        return mCornerButton.isEmpty();
    }

    /**
     * Query for checking if this corner button has a specific action.
     *
     * @param action The action to look for.
     * @return true if the action is part of this corner button.
     */
    public boolean containsAction(Action action) {
        ArrayList<Action> actions = getActions();
        return actions.contains(action);
    }

    /**
     * Safe method for adding an action to the CornerButton. It checks if the corner button is full
     * before adding anything.
     *
     * @param action The action to add.
     * @param location The place where the icon will be added, only gets placed at this place if the
     *            number is valid (not negative or higher than the number of actions in the corner
     *            button). Else it gets added at the end.
     * @return true if the action was successfully added, false if the button was full
     * @throws NullPointerException if the action is null
     */
    public boolean addAction(Action action, int location) throws NullPointerException {
        // A null is rejected before the fullness check, so it throws even on a full button.
        if (action == null) {
            throw new NullPointerException();
        }

        boolean result = false;

        if (!isFull()) {
            ArrayList<Action> actions = getActions();
            // A negative or past-the-end index appends, so the list is never indexed out of range.
            if (location >= actions.size() || location < 0) {
                actions.add(action);
            } else {
                actions.add(location, action);
            }
            // Passing the list back through setActions rebuilds the null radii and the collapsed
            // icon.
            setActions(actions);
            result = true;
        }
        return result;
    }

    /**
     * Moves the second action to the position of the first action in the corner button.
     *
     * @param action1 the action whose position is taken
     * @param action2 the action that is moved
     */
    public void switchActions(Action action1, Action action2) {
        ArrayList<Action> actions = getActions();
        int hoverActionIndex = actions.indexOf(action1);
        int emptyActionIndex = actions.indexOf(action2);
        if (hoverActionIndex != -1 && emptyActionIndex != -1) {
            // The action moves to action1's old index, which after the removal shifts by one when
            // action2 came first. [A,B,C] with action1=C and action2=A gives [B,C,A]; with
            // action1=A and action2=C it gives [C,A,B].
            actions.add(hoverActionIndex, actions.remove(emptyActionIndex));
            setActions(actions);
        }
    }

    /**
     * Replaces an action in the corner button.
     *
     * @param oldAction the action to replace
     * @param newAction the action to put in its place
     */
    public void replaceAction(Action oldAction, Action newAction) {
        ArrayList<Action> actions = getActions();
        int location = actions.indexOf(oldAction);
        // Only replaces if located
        if (location != -1) {
            actions.remove(location);
            actions.add(location, newAction);
            setActions(actions);
        }
    }

    /**
     * Removes an action from the corner button.
     *
     * @param action the action to remove
     */
    public void removeAction(Action action) {
        ArrayList<Action> actions = getActions();
        if (actions.remove(action)) {
            setActions(actions);
        }
    }

    /**
     * Updates the amount of area in the center where no icons are displayed
     */
    protected void updateNullRadii() {
        int numberOfAction = mCornerButton.getNumberOfActions();
        // With no actions the previous radii stay in place.
        if (numberOfAction > 0) {
            mCornerButton.setNullRadii(
                    DEFAULT_SMALL_NULL_RADIUS[numberOfAction - 1]
                            * DEFAULT_SMALL_NULL_RADIUS[numberOfAction - 1],
                    DEFAULT_LARGE_NULL_RADIUS[numberOfAction - 1]
                            * DEFAULT_LARGE_NULL_RADIUS[numberOfAction - 1]);
        }
    }

    /**
     * No actions means no icon; one action uses its own icon; more build a composite.
     */
    protected void setCollapsedIcon(ArrayList<Action> actions) {
        switch (actions.size()) {
            case 0:
                mCornerButton.setCollapsedIcon(null);
                break;
            case 1:
                mCornerButton.setCollapsedIcon(actions.get(0).getIcon());
                break;
            default:
                mCollapsedIcon = makeCollapsedIcon(actions);
                mCornerButton.setCollapsedIcon(mCollapsedIcon);
                break;
        }
    }

    private Drawable makeCollapsedIcon(ArrayList<Action> actions) {
        int size = mCornerButton.getMaxIconSize();
        // The bitmap is sized once, by the max icon size at first use, and every composite after
        // that reuses it.
        if (mCollapsedBitmap == null) {
            mCollapsedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        // The reused bitmap is cleared so icons from an earlier composite do not show through.
        mCollapsedBitmap.eraseColor(0);
        Canvas canvas = new Canvas(mCollapsedBitmap);
        // Halving the scale puts each full-size icon into one quadrant; an offset of size lands at
        // size/2 on the bitmap.
        canvas.scale(0.5f, 0.5f);
        float direction = mCornerButton.getDirection();
        boolean shouldReveseActions = mCornerButton.shouldReverseActions();
        int items = actions.size();
        for (int i = 0; i < items; i++) {
            int offsetX = (ICON_ORDER[items - 1][i] % 2) * size;
            int offsetY = (ICON_ORDER[items - 1][i] / 2) * size;
            // For a positive direction, diagonal slots 0 and 3 flip vertically and slots 1 and 2
            // flip horizontally.
            if (direction > 0) {
                if (offsetX == offsetY) {
                    offsetY = size - offsetY;
                } else {
                    offsetX = size - offsetX;
                }
            }
            // Mirrors the layout horizontally for corners that reverse their actions.
            if (shouldReveseActions) {
                offsetX = size - offsetX;
            }
            Drawable icon = actions.get(i).getIcon();
            if (icon != null) {
                // The action's own drawable keeps this alpha and these bounds after the composite
                // is drawn.
                icon.setAlpha(255);
                icon.setBounds(offsetX, offsetY, offsetX + size, offsetY + size);
                icon.draw(canvas);
            }
        }
        return new BitmapDrawable(mCornerButton.getContext().getResources(), mCollapsedBitmap);
    }
}
