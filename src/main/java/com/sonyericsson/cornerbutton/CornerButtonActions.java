/*
 * Lays out a fan of action icons around a button centred on the canvas origin and animates them
 * with springs. One spring drives the shared radius from 0 (collapsed) to 1 (expanded). Each
 * action also has its own angle spring, keyed by id, so that replacing the list moves surviving
 * icons to their new slots instead of making them jump. Callers set direction and sizes, call
 * setActions, then expand or collapse, and each frame call updateRadius and updateActionAngles and
 * redraw while either returns true. Angles are degrees, increasing counter-clockwise on screen.
 */
package com.sonyericsson.cornerbutton;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.SpringDynamics;

import java.util.ArrayList;
import java.util.HashMap;

public class CornerButtonActions {

    private static final int STIFFNESS = 300;
    private static final float DAMPING_EXPAND = 0.5f;
    private static final float DAMPING_COLLAPSE = 0.7f;

    public static final int STANDARD_NUMBER_OF_ACTIONS = 4;

    /**
     * Two lists form a double buffer: mActions points at the active one, and setActions fills the
     * other, swaps, and leaves the inactive one empty.
     */
    private final ArrayList<Action> mActions1 = new ArrayList<Action>();
    private final ArrayList<Action> mActions2 = new ArrayList<Action>();
    private ArrayList<Action> mActions = mActions1;

    /**
     * Holds one entry for each action in the active list; the entry is removed when its action
     * leaves the list.
     */
    private final HashMap<Long, SpringDynamics> mActionAngleDynamics =
        new HashMap<Long, SpringDynamics>();
    /**
     * Normalised expansion; getRadius and the draw alphas are derived from its position.
     */
    private final SpringDynamics mRadius = new SpringDynamics();

    private final int mCollapsedRadius;
    private final int mCollapsedIconOffset;
    private int mExpandedRadius;
    private Drawable mCollapsedIcon;
    /**
     * Centre of the fan; actions more than 180 degrees from it are neither picked nor drawn.
     */
    private float mDirection;
    /**
     * Defaults to 0, and drawAction caps icon size by it, so icons have zero size until this is
     * set.
     */
    private int mMaxIconSize;
    private final boolean mReverse;

    public CornerButtonActions(int collapsedRadius, int collapsedIconRadius, boolean reverse) {
        mRadius.setState(0, 0, SystemClock.uptimeMillis());

        mCollapsedRadius = collapsedRadius;
        mExpandedRadius = collapsedRadius;
        mCollapsedIconOffset = collapsedIconRadius;
        mReverse = reverse;
    }

    public void setExpandedRadius(int radius) {
        mExpandedRadius = radius;
    }

    public void setDirection(float direction) {
        mDirection = direction;
    }

    public void setMaxIconSize(int maxIconSize) {
        mMaxIconSize = maxIconSize;
    }

    public int getMaxIconSize() {
        return mMaxIconSize;
    }

    public void setCollapsedIcon(Drawable icon) {
        mCollapsedIcon = icon;
    }

    public void setActions(ArrayList<Action> actions) {
        ArrayList<Action> oldActions;
        ArrayList<Action> newActions;

        // The list that is not active gets filled; the other still holds the previous actions, so
        // reused ones can be recognised.
        if (mActions.equals(mActions1)) {
            newActions = mActions2;
            oldActions = mActions1;
        } else {
            newActions = mActions1;
            oldActions = mActions2;
        }

        newActions.clear();
        if (actions != null) {
            getNewActions(newActions, oldActions, actions);
        }

        // Anything getNewActions did not claim from the old list has disappeared; its spring is
        // dropped and the list is cleared for the next swap.
        if (!oldActions.isEmpty()) {
            removeActions(oldActions);
        }

        // Switch the active arrays.
        mActions = newActions;
    }

    /**
     * Returns true while any angle spring is still moving, meaning another frame is needed.
     */
    public boolean updateActionAngles(long timeNow) {
        boolean needsMoreFrames = false;
        for (SpringDynamics dynamics : mActionAngleDynamics.values()) {
            dynamics.update(timeNow);
            needsMoreFrames |= !dynamics.isAtRest(0.1f, 0.1f);
        }
        return needsMoreFrames;
    }

    public boolean contains(Action action) {
        return mActions.contains(action);
    }

    /**
     * Uses target angles and wrap-around distance, returning null if no action qualifies. Example:
     * an action at 10 and a touch at 350 give a raw difference of 340, which becomes 20.
     */
    public Action getClosestAction(float angle) {
        float smallestDistance = Integer.MAX_VALUE;
        Action closestAction = null;
        for (Action action : mActions) {
            float actionAngle = action.getAngle();

            // Only consider actions within 180 degrees of the direction.
            if (actionAngle <= mDirection - 180f || actionAngle >= mDirection + 180f) {
                continue;
            }

            float distance = Math.abs(actionAngle - angle);
            if (distance > 180f) {
                distance = 360f - distance;
            }

            if (distance < smallestDistance) {
                smallestDistance = distance;
                closestAction = action;
            }
        }
        return closestAction;
    }

    public int getNumberOfActions() {
        return mActions.size();
    }

    /**
     * Uses the target angle, not the animated one, with the current radius, and returns the icon's
     * top-left corner relative to the centre.
     */
    public Point getActionPosition(Action action) {
        float radius = getRadius();
        float angle = action.getAngle();
        Point position = convertToXY(radius, angle);
        offsetToIconTopLeft(action, position);
        return position;
    }

    /**
     * Requires a collapsed icon to be set; the rectangle is centred mCollapsedIconOffset out along
     * the direction.
     */
    public Rect getCollapsedIconBound() {
        Point position = convertToXY(mCollapsedIconOffset, mDirection);
        return new Rect(position.x - mCollapsedIcon.getIntrinsicWidth() / 2, position.y
                - mCollapsedIcon.getIntrinsicHeight() / 2, position.x
                + mCollapsedIcon.getIntrinsicWidth() / 2, position.y
                + mCollapsedIcon.getIntrinsicHeight() / 2);
    }

    /**
     * With triggerAnimation the spring keeps its position and velocity and heads for 1; without it
     * the state jumps straight to expanded.
     */
    public void expand(boolean triggerAnimation) {
        mRadius.setSpring(STIFFNESS, DAMPING_EXPAND);
        mRadius.setMaxPosition(1f);
        mRadius.setMinPosition(1f);
        if (triggerAnimation) {
            mRadius.setState(mRadius.getPosition(), mRadius.getVelocity(),
                    SystemClock.uptimeMillis());
        } else {
            mRadius.setState(1f, 0f, SystemClock.uptimeMillis());
        }
    }

    public void collapse() {
        mRadius.setSpring(STIFFNESS, DAMPING_COLLAPSE);
        mRadius.setMaxPosition(0f);
        mRadius.setMinPosition(0f);
        mRadius.setState(mRadius.getPosition(), mRadius.getVelocity(),
                SystemClock.uptimeMillis());
    }

    public boolean updateRadius(long timeNow) {
        mRadius.update(timeNow);
        return !mRadius.isAtRest(0.01f, 0.01f);
    }

    /**
     * Linear blend. Example: collapsed 40, expanded 100 and position 0.5 give 70.
     */
    public float getRadius() {
        return mCollapsedRadius + (mExpandedRadius - mCollapsedRadius) * mRadius.getPosition();
    }

    public void draw(Canvas canvas) {
        float radius = getRadius();

        // The clamp covers spring positions outside 0..1.
        int alpha = (int)(mRadius.getPosition() * 255);
        alpha = MathUtil.clamp(alpha, 0, 255);

        int numberOfActions = mActions.size();
        for (int i = 0; i < numberOfActions; i++) {
            Action action = mActions.get(i);
            Drawable icon = action.getIcon();
            SpringDynamics angleDynamics = mActionAngleDynamics.get(action.getId());
            if (icon != null && angleDynamics != null) {
                drawAction(canvas, icon, angleDynamics.getPosition(), radius, 1.0f, alpha);
            }
        }

        // Fades opposite to the actions and grows: at position 0.5 actions get alpha 127, this
        // icon 128, and its scale is 1.5.
        if (mCollapsedIcon != null) {
            drawAction(canvas, mCollapsedIcon, mDirection, mCollapsedIconOffset, mRadius
                    .getPosition() + 1, 255 - alpha);
        }
    }

    public Action getTopmostAction() {
        return mActions.get(0);
    }

    /**
     * An action not in the list gives index -1, which maps to the first action; the first action's
     * neighbour above is itself.
     */
    public Action getActionAbove(Action relativeTo) {
        int index = mActions.indexOf(relativeTo);
        return mActions.get(Math.max(0, index - 1));
    }

    public Action getActionBelow(Action relativeTo) {
        int index = mActions.indexOf(relativeTo);
        return mActions.get(Math.min(mActions.size() - 1, index + 1));
    }

    /**
     * Removing from oldActions both detects a reused action, by equals, and marks it kept. A
     * reused action keeps its spring and only retargets it, so it animates from wherever it
     * currently is.
     */
    private void getNewActions(ArrayList<Action> newActions, ArrayList<Action> oldActions,
            ArrayList<Action> actions) {
        int numberOfActions = actions.size();
        for (int i = 0; i < numberOfActions; i++) {
            Action newAction = actions.get(i);
            float actionAngle = getAngle(numberOfActions, i);
            if (!oldActions.remove(newAction)) {
                newAction.setAngle(actionAngle);
                // Its a new action.
                SpringDynamics angleDynamics = getNewDynamics(actionAngle);
                // A new action's spring starts at rest on its slot, so it appears there without
                // moving.
                mActionAngleDynamics.put(newAction.getId(), angleDynamics);
            } else {
                newAction.setAngle(actionAngle);
                // Its an old action.
                SpringDynamics angleDynamics = mActionAngleDynamics.get(newAction.getId());
                angleDynamics.setMaxPosition(actionAngle);
                angleDynamics.setMinPosition(actionAngle);
            }
            newActions.add(i, newAction);
        }
    }

    private void removeActions(ArrayList<Action> oldActions) {
        for (Action oldAction : oldActions) {
            mActionAngleDynamics.remove(oldAction.getId());
        }
        oldActions.clear();
    }

    /**
     * Spreads the actions over a 90-degree fan centred on mDirection, 90/n degrees apart, with
     * index 0 at the largest angle unless reversed. Example: direction 45 with four actions gives
     * 78.75, 56.25, 33.75 and 11.25; with six actions, indices 4 and 5 land at -11.25 and -33.75.
     */
    private float getAngle(int numberOfActions, int index) {
        // Cap the count so more than the standard number of actions keeps the standard wedge size.
        if (numberOfActions > 4) {
            numberOfActions = STANDARD_NUMBER_OF_ACTIONS;
        }

        if (mReverse) {
            index = numberOfActions - 1 - index;
        }
        return mDirection - (index - (numberOfActions - 1.0f) / 2)
                * (90.0f / numberOfActions);
    }

    /**
     * Negates the angle because screen y grows downward: radius 100 at 90 degrees gives (0, -100),
     * straight up. Results are truncated to int.
     */
    private static Point convertToXY(float radius, float angle) {
        Point position = new Point();
        position.x = (int)(radius * Math.cos(-angle / 180 * Math.PI));
        position.y = (int)(radius * Math.sin(-angle / 180 * Math.PI));
        return position;
    }

    private static void offsetToIconTopLeft(Action action, Point position) {
        Drawable icon = action.getIcon();
        if (icon != null) {
            position.x -= icon.getIntrinsicWidth() / 2;
            position.y -= icon.getIntrinsicHeight() / 2;
        }
    }

    /**
     * A stiffer, more damped spring than the radius spring, starting at rest on angle with both
     * bounds pinned there.
     */
    private static SpringDynamics getNewDynamics(float angle) {
        SpringDynamics angleDynamics = new SpringDynamics();
        angleDynamics.setSpring(400.0f, 0.8f);
        angleDynamics.setState(angle, 0.0f, SystemClock.uptimeMillis());
        angleDynamics.setMaxPosition(angle);
        angleDynamics.setMinPosition(angle);
        return angleDynamics;
    }

    private void drawAction(Canvas canvas, Drawable icon, float angle, float radius, float scale,
            int alpha) {
        int width = Math.min(icon.getIntrinsicWidth(), mMaxIconSize);
        int height = Math.min(icon.getIntrinsicHeight(), mMaxIconSize);

        if (!(angle < mDirection - 180f) && !(angle > mDirection + 180f)) {
            canvas.save();
            // Rotates to the angle, moves out by radius, then rotates back, so the icon sits on
            // the circle but stays upright.
            canvas.rotate(-angle, 0, 0);
            canvas.translate(radius, 0);
            canvas.rotate(angle, 0, 0);
            canvas.scale(scale, scale);
            // Near-invisible alphas become fully transparent.
            if (alpha < 20) {
                alpha = 0;
            }
            icon.setBounds(-width / 2, -height / 2, width / 2, height / 2);
            icon.setAlpha(alpha);
            icon.draw(canvas);
            canvas.restore();
        }
    }

}
