package com.velnenor.flix.components.accessibility;

import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class represents a directional focus engine, which basically are used
 * for remote control, keyboard, trackball support (i.e. all type of input
 * except touch screen).
 *
 */

public class KeyboardFocusManager {
    /**
     * Derived from the weight by setAnglePenalty, not the weight itself: 0.5 gives 1/(1-0.25)-1 =
     * 0.333.
     */
    protected float  mAnglePenalty; // Angle penalty for candidates off the search direction
    protected boolean mAllowInvisible; // Non-visible will NOT be allowed
    protected int mHorizAlign; // Horizontal alignment weight for tie breaking
    protected int mVertAlign; // Vertical alignment weight for tie breaking
    protected ArrayList<FocusHandler> mFocusListeners; // focus listeners

    /**
     * Values stay null for components added by addFocusables, so getNext falls back to searching.
     * Weak keys let removed components drop out without an explicit remove.
     */
    protected WeakHashMap<Component, FocusProperties> mFocusables = new WeakHashMap<Component, FocusProperties>(); // All focus candidates
    /**
     * Holds each registered listener by its component, so the listener lives only as long as the
     * component does.
     */
    protected WeakHashMap<Component, ComponentListeners.HierarchyChangeListener> mAutoAddChangeListeners = new WeakHashMap<Component, ComponentListeners.HierarchyChangeListener>();

    protected WeakReference<Component> mFocused; // Current focused
    protected WeakReference<Component> mLastFocused; // Last focused
    protected WeakReference<Component> mFirst; // First focused
    protected WeakReference<Component> mSelected; // Selected

    protected FocusHandler mDefaultFocusEventHandler; // Callback interface, gets called when focus changes, may enable custom actions for focus change

    /**
     * When false, focus can still be moved or cleared once something is focused; only taking focus
     * from the unfocused state is refused.
     */
    public boolean mFocusAllowed = true; // If focus is allowed

    /**
     * Full cone width. findClosest halves it, so 120 allows candidates within 60 degrees of the
     * search axis.
     */
    protected float mAllowedAngle = 120.0f; // Allowed sector for search-cone


    /** Simple interface for custom focus handler */
    public interface FocusHandler {
        void onKeyboardFocusEvent(int event, Component c, int direction);
    }

    /** Interface for specify focusable */
    public interface Focusable {
        /**
         * Called when keyboard focus change, with the new state (gained focus, lost focus ...)
         * If return true then overrule the KeyboardFocusManager custom and default focus handling
         *
         */
        boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int event, Component c, int direction);
    }

    /** Interface for delegate focus to another component */
    public interface FocusDelegate {
        boolean onDelegateKeyboardFocus(KeyboardFocusManager manager, int direction);
    }

    /** Focusable properties hold links to custom next focusable */
    static final class FocusProperties {
        WeakReference<Component> mNextUp;
        WeakReference<Component> mNextDown;
        WeakReference<Component> mNextLeft;
        WeakReference<Component> mNextRight;
    }

    public KeyboardFocusManager() {
        setAnglePenalty(0.5f);
        mDefaultFocusEventHandler = new FocusHandler() {
            @Override
            public final void onKeyboardFocusEvent(int event, Component c, int direction) {
                handleEventDefault(event, c);
            }
        };
    }

    /**
     * Replace the default focus event handler with an own implementation.
     * It will handle event name FOCUSED, UNFOCUSED, SELECTED and ACTIVATED.
     *
     */
    public final void setDefaultFocusHandler(FocusHandler handler) {
        mDefaultFocusEventHandler = handler;
    }

    /**
     * Recursively adds all focusable components from a component hierarchy
     * to the set of candidates for focus.
     *
     */
    public final void addFocusables(Component component) {
        // Only the marked component is skipped; its children are still scanned. put with a null
        // value also resets any custom links the component had.
        if (component instanceof Focusable && !component.hasProperty("KeyboardFocusManager.NotFocusable")) {
            mFocusables.put(component, null);
        }
        for (int i = 0, l = component.getNbrChildren(); i < l; i++) {
            addFocusables(component.getChild(i));
        }
    }

    /**
     * Recursively removes all focusable components from a component hierarchy
     * from the set of candidates for focus.
     *
     */
    public final void removeFocusables(Component component) {
        if (component instanceof Focusable) {
            // Does not check the NotFocusable property; removing a component that was never added
            // has no effect.
            mFocusables.remove(component);
        }
        for (int i = 0, l = component.getNbrChildren(); i < l; i++) {
            removeFocusables(component.getChild(i));
        }
    }

    /**
     * Will automatically try to add/remove focusables from all components added/removed
     * from the hierarchy of the component.
     *
     */

    public final void enableAutoAddFocusables(Component component) {
        // Only components added after this call are picked up; call addFocusables for the
        // hierarchy that is already there.
        ComponentListeners.HierarchyChangeListener listener = new ComponentListeners.HierarchyChangeListener() {
            @Override
            public final void onComponentAdded(Component component) {
                addFocusables(component);
            }

            @Override
            public final void onComponentRemoved(Component component) {
                removeFocusables(component);
            }
        };
        component.getListeners().addListener(listener);
        mAutoAddChangeListeners.put(component, listener);
    }

    /**
     * Sets the search angle (degree 0-180) in directions where component scoring is done
     * to 160. This angle will determine candidates directly visible.
     * The default value is 120.
     *
     */
    public final void setAllowedAngle() {
        // Half of 160 is 80 degrees, so tan(80) is about 5.67. A candidate then qualifies when its
        // off-axis offset is under 5.67 times its on-axis offset.
        mAllowedAngle = 160;
    }

    /**
     * Penalty for L1 distance is equal to L2 distance/(1.0f - (weight * weight)).
     * From each direction each component is scored based on corresponding distance to
     * current component multiplied with penalty (weight are restricted between 0-1).
     * This allows components far away but directly in line with focused component
     * from direction to be selected before the closest component not in line.
     * The default weight is 0.5f. (== penalty factor 1.33)
     *
     */
    public final void setAnglePenalty(float weight) {
        weight = Utils.clamp(weight, 0.0f, Math.nextDown(1.0f));
        // Turns the weight into the extra factor applied at 45 degrees off-axis. For example 0.5
        // gives 0.333 (penalty 1.333), 0 gives 0, and 1 gives a very large but finite value.
        weight = (1.0f / (1.0f - (weight * weight))) - 1.0f;
        mAnglePenalty = weight;
    }

    /**
     * Focus first useful component.
     *
     */
    public final boolean focusFirst() {
        if (!mFocusAllowed && (mFocused == null)) {
            return false;
        }
        // Determine first
        Component first = mFirst != null ? mFirst.get() : null;
        // No first specified, find closest to top left corner
        if (first == null) {
            first = findClosest(0.0f, 0.0f);
        }
        // Not found, return
        if (first == null) {
            return false;
        }
        // Set focus
        return focus(first);
    }

    /**
     * Focus next useful component in given direction.
     *
     */
    public final boolean focusNext(int direction) {
        if (!mFocusAllowed && (mFocused == null)) {
            return false;
        }
        // Try the direction, will search if not found
        Component next = getNext(direction);
        // Not found, return
        if (next == null) {
            return false;
        }
        // Set focus
        return focus(next, direction);
    }

    /**
     * Move focus to a specified component, or clear focus if null.
     *
     */
    public final boolean focus(Component next) {
        if (!mFocusAllowed && (mFocused == null) && next != null) {
            return false;
        }
        return focus(next, 0);
    }

    public final boolean focus(Component component, int direction) {
        if (!mFocusAllowed && (mFocused == null) && component != null) {
            return false;
        }
        // A FocusDelegate is asked only when the component is not itself Focusable. Its answer is
        // returned and mFocused is left untouched. A non-focusable subtree without any Focusable
        // inside leaves component null, which clears focus.
        while (component == null || (!(component instanceof Focusable))) {
            if (component == null) {
                break;
            } else if (component instanceof FocusDelegate) {
                return ((FocusDelegate) component).onDelegateKeyboardFocus(this, direction);
            } else {
                // If the component is not focusable, find the first focusable within...
                component = findFirstFocusable(component);
            }
        }
        Component tmp = getFocused();
        // If focus has changed run with it
        if (component != tmp) {
            // Make last and switch
            if (tmp != null) {
                mLastFocused = mFocused;
            }
            // Updated before notifying, so listeners calling getFocused() already see the new
            // component.
            mFocused = (component != null) ? new WeakReference<Component>(component) : null;
            // Notifiy of change
            if (tmp != null) {
                // Event codes are bit values: 1 unfocused, 2 focused, 4 selected, 8 activated.
                // Unfocused is always sent before focused.
                notifyEventListeners(1, tmp, direction); // unfocused
            }
            if (component != null) {
                notifyEventListeners(2, component, direction); // focused
            }
            // Clear selected
            mSelected = null;
            return true;
        }
        return false;
    }

    /**
     * Clear focus.
     *
     */
    public final void clearFocus() {
        focus(null);
    }

    /**
     * Retrieve current focus.
     *
     */
    public final Component getFocused() {
        return mFocused != null ? mFocused.get() : null;
    }

    /**
     * Retrieve last focused.
     *
     */
    public final Component getLastFocused() {
        return mLastFocused != null ? mLastFocused.get() : null;
    }

    /**
     * Set last focused.
     *
     */
    public final void setLastFocused(Component component) {
        mLastFocused = (component != null) ? new WeakReference<Component>(component) : null;
    }

    /**
     * Determine next component to focus in given direction, using custom connection links
     * if specified or searching for closest component if not.
     *
     */
    public final Component getNext(int direction) {
        Component focused = getFocused();
        // Check if we actually can look for something
        if (focused != null) {
            FocusProperties properties = mFocusables.get(focused);
            if (properties != null) {
                Component like = null;
                switch (direction) {
                case View.FOCUS_LEFT:
                    if (properties.mNextLeft != null) {
                        like = properties.mNextLeft.get();
                    }
                    break;
                case View.FOCUS_UP:
                    if (properties.mNextUp != null) {
                        like = properties.mNextUp.get();
                    }
                    break;
                case View.FOCUS_RIGHT:
                    if (properties.mNextRight != null) {
                        like = properties.mNextRight.get();
                    }
                    break;
                case View.FOCUS_DOWN:
                    if (properties.mNextDown != null) {
                        like = properties.mNextDown.get();
                    }
                    break;
                }
                // Found
                if (like != null) {
                    return like;
                }
            }
            // Not found, search for best fit
            return findClosest(direction, mAllowedAngle, focused.getWorldX(), focused.getWorldY(), focused);
        }
        // With nothing focused, the search starts from the world origin.
        return findClosest(direction, mAllowedAngle, 0, 0, null);
    }

    /**
     * Find first focusable recursivly in a component.
     *
     */
    public final Component findFirstFocusable(Component component) {
        if (component instanceof Focusable) {
            return component;
        }
        for (int i = 0, l = component.getNbrChildren(); i < l; i++) {
            Component tmp = findFirstFocusable(component.getChild(i));
            if (tmp != null) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Find out which component (if any) managed by the KeyboardFocusManager
     * that is closest to the given position.
     *
     */
    public final Component findClosest(float x, float y) {
        // Direction 0 takes the nearest candidate by plain distance, so the cone angle is ignored.
        return findClosest(0, 0, x, y, null);
    }

    /**
     * Select focused component, allowing it to be activated.
     *
     */
    public final void select() {
        Component c = getFocused();
        if (c != null) {
            mSelected = new WeakReference<Component>(c);
            notifyEventListeners(4, c, 0); // selected
        }
    }

    /**
     * Activate selected component.
     *
     */
    public final void activate() {
        Component c = mSelected != null ? mSelected.get() : null;
        if (c != null) {
            // Cleared first, so each select() allows at most one activation.
            mSelected = null;
            notifyEventListeners(8, c, 0); // activated
        }
    }

    /**
     * Find the closest for supplied coordinate and direction and among supplied coordinates.
     *
     * @param direction Search direction, available values: 0, View.FOCUS_LEFT(17), View.FOCUS_RIGHT(66), View.FOCUS_UP(33), View.FOCUS_DOWN(130)
     * @param coneAngle Degree of cone where target must be to found
     * @param focusedX The x position of focused component
     * @param focusedY The y position of focused component
     * @param focused The focused component
     * @return The focusable component being the closest
     */
    private Component findClosest(int direction, float coneAngle, float focusedX, float focusedY, Component focused) {
        // With a focused component, a candidate must be at least 0.5 units along the search axis,
        // which excludes components at the same position. Without one, candidates exactly on the
        // axis count.
        final float minDistance = focused != null ? 0.5f : 0.0f;
        coneAngle *= 0.5f;
        if (coneAngle >= 90.0f) {
            // Keeps tan() finite; at 90 degrees the cone would accept everything on that
            // half-plane.
            coneAngle = 89.99999f;
        } else if (coneAngle < 0.0f) {
            coneAngle = 0.0f;
        }
        final float coneFactor = (float) Math.tan(Math.toRadians(coneAngle));
        Iterator<Map.Entry<Component, FocusProperties>> iter = mFocusables.entrySet().iterator();
        Component closest = null;
        float closesetDistance = Float.POSITIVE_INFINITY;
        double closesetPositionScore = 0.0;
        while (iter.hasNext()) {
            Map.Entry<Component, FocusProperties> entry = iter.next();
            Component candidat = entry.getKey();
            // Component could have been removed:
            if (candidat == null || candidat == focused) {
                continue;
            }
            // Component must be visible to be considered
            if (!mAllowInvisible && !candidat.isVisible()) {
                continue;
            }
            // Get distances
            float dx = candidat.getWorldX() - focusedX;
            float dy = candidat.getWorldY() - focusedY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float adx = Math.abs(dx);
            float ady = Math.abs(dy);
            // Any direction, no filter search only for what is closest
            if (direction == 0) {
                distance = onChangeDistance(direction, focused, candidat, distance);
                if (distance < closesetDistance) {
                    closesetDistance = distance;
                    closest = candidat;
                }
            } else {
                // Direction given
                // Test LEFT or RIGHT
                if ((direction == View.FOCUS_LEFT && dx <= -minDistance) || (direction == View.FOCUS_RIGHT && dx >= minDistance)) {
                    // Default cone: half angle 60 gives a factor of about 1.732, so dx=10 accepts
                    // |dy| < 17.32.
                    if ((adx * coneFactor) > ady) {
                        float offsetY = ady / adx;
                        // The fourth power keeps near-axis candidates almost unpenalised. With the
                        // default 0.333, a ratio of 0.5 gives a factor of 1.0208, and a ratio of 1
                        // gives 1.333.
                        distance = distance * (1.0f + (mAnglePenalty * offsetY * offsetY * offsetY * offsetY));
                    } else {
                        continue;
                    }
                    // Test UP or DOWN
                } else if ((direction == View.FOCUS_UP && dy <= -minDistance) || (direction == View.FOCUS_DOWN && dy >= minDistance)) {
                    if ((ady * coneFactor) > adx) {
                        float offsetX = adx / ady;
                        distance = distance * (1.0f + (mAnglePenalty * offsetX * offsetX * offsetX * offsetX));
                    } else {
                        continue;
                    }
                    // Not in a valid direction
                } else {
                    continue;
                }
                // Test distance against last best, if same then take the closest horizontal or vertical aligned
                distance = onChangeDistance(direction, focused, candidat, distance);
                // Distances within 1 unit of the best count as a tie and are settled by the
                // position score below. The first valid candidate always wins against infinity.
                boolean found = distance < (closesetDistance - 1.0f);
                if (!found && distance < (closesetDistance + 1.0f)) {
                    // Lower score wins. The dy term is multiplied by 0x10000, so it outweighs the
                    // dx term unless the dy difference is tiny.
                    double score = (mVertAlign * dy * 0x10000) + (mHorizAlign * dx);
                    if (score < closesetPositionScore) {
                        found = true;
                    }
                }
                // Take new best
                if (found) {
                    closesetPositionScore = (mVertAlign * dy * 0x10000) + (mHorizAlign * dx);
                    closesetDistance = distance;
                    closest = candidat;
                }
            }
        }
        return closest;
    }

    /**
     * Hands over a focus event to the default focus event handler, or to the
     * built-in default handling if no handler is set.
     */
    public final void handleEvent(int type, Component c, int direction) {
        // Handle default if no associated
        if (mDefaultFocusEventHandler != null) {
            mDefaultFocusEventHandler.onKeyboardFocusEvent(type, c, direction);
        } else {
            handleEventDefault(type, c);
        }
    }

    /**
     * Default event handling.
     */
    public static void handleEventDefault(int event, Component c) {
        switch (event) {
        case 2: // focused
            // Event 8 (activated) sets the same color as focused.
            c.setBackgroundColor(0x7f003fff);
            break;
        case 1: // unfocused
            // Fully transparent, removing the highlight. Event codes other than 1, 2, 4 and 8
            // leave the component unchanged.
            c.setBackgroundColor(0x00000000);
            break;
        case 4: // selected
            c.setBackgroundColor(0xaf00afff);
            break;
        case 8: // activated
            c.setBackgroundColor(0x7f003fff);
            break;
        default:
            break;
        }
    }

    /**
     * Notify all associated listeners of focus event.
     *
     */
    private void notifyEventListeners(int type, Component c, int direction) {
        // Execute callback on components focused listener
        if (!(c instanceof Focusable) || !((Focusable) c).onKeyboardFocusEvent(this, type, c, direction)) {
            // A Focusable returning true replaces only the default handling; registered focus
            // listeners are still notified.
            handleEvent(type, c, direction);
        }

        // Tell the focus listeners
        int nbrListeners = mFocusListeners != null ? mFocusListeners.size() : 0;
        for (int i = 0; i < nbrListeners; ++i) {
            mFocusListeners.get(i).onKeyboardFocusEvent(type, c, direction);
        }
    }

    /**
     * This method can be used to modify the movement distance
     */
    protected float onChangeDistance(int direction, Component focused, Component branch, float distance) {
        // Override to bias the search. The result is compared against the current best, so
        // returning a larger value makes the candidate less likely to be picked.
        return distance;
    }
}
