package com.sonyericsson.paneview;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Finds the view that focus moves to in a direction, among a given list of focusable views.
 * Unlike android.view.FocusFinder, the views need not be attached below the root: a view with
 * no parent is taken to be placed in the root's coordinates already.
 */
public class FocusFinder {

    private final Rect mSourceRect = new Rect();

    private final Rect mCandidateRect = new Rect();

    private final Rect mBestRect = new Rect();

    /**
     * @param focusables The views to choose from.
     * @param root The view whose coordinates the search uses.
     * @param focused The focused view, or null to start from the root's edge that the direction
     *            moves away from.
     * @param direction View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP or FOCUS_DOWN.
     * @return The next view to focus, or null.
     */
    public View findNextFocus(ArrayList<View> focusables, ViewGroup root, View focused,
            int direction) {
        if (focused != null) {
            focused.getFocusedRect(mSourceRect);
            offsetToRoot(root, focused, mSourceRect);
        } else {
            final int left = root.getScrollX();
            final int top = root.getScrollY();
            if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_DOWN) {
                mSourceRect.set(left, top, left, top);
            } else {
                mSourceRect.set(left + root.getWidth(), top + root.getHeight(),
                        left + root.getWidth(), top + root.getHeight());
            }
        }
        return findBest(focusables, root, focused, mSourceRect, direction);
    }

    /**
     * @param focusables The views to choose from.
     * @param root The view whose coordinates the search uses.
     * @param focusedRect The rect that focus moves from, in the root's coordinates.
     * @param direction View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP or FOCUS_DOWN.
     * @return The next view to focus, or null.
     */
    public View findNextFocusFromRect(ArrayList<View> focusables, ViewGroup root,
            Rect focusedRect, int direction) {
        mSourceRect.set(focusedRect);
        return findBest(focusables, root, null, mSourceRect, direction);
    }

    private View findBest(ArrayList<View> focusables, ViewGroup root, View focused,
            Rect source, int direction) {
        View best = null;
        for (View candidate : focusables) {
            if (candidate == focused || candidate == root) {
                continue;
            }
            candidate.getFocusedRect(mCandidateRect);
            offsetToRoot(root, candidate, mCandidateRect);
            if (best == null ? isCandidate(source, mCandidateRect, direction)
                    : isBetterCandidate(direction, source, mCandidateRect, mBestRect)) {
                best = candidate;
                mBestRect.set(mCandidateRect);
            }
        }
        return best;
    }

    /**
     * Moves a rect from the view's coordinates to the root's, going up the parents until the
     * root or a view with no parent.
     */
    private static void offsetToRoot(ViewGroup root, View view, Rect rect) {
        View current = view;
        while (current != root) {
            rect.offset(current.getLeft() - current.getScrollX(),
                    current.getTop() - current.getScrollY());
            final ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            current = (View)parent;
        }
    }

    /**
     * @param direction View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP or FOCUS_DOWN.
     * @param source The rect focus moves from.
     * @return True if focus moving from source in the direction should rather go to rect1 than
     *         to rect2.
     */
    public static boolean isBetterCandidate(int direction, Rect source, Rect rect1, Rect rect2) {
        if (!isCandidate(source, rect1, direction)) {
            return false;
        }
        if (!isCandidate(source, rect2, direction)) {
            return true;
        }
        final boolean inBeam1 = beamsOverlap(direction, source, rect1);
        final boolean inBeam2 = beamsOverlap(direction, source, rect2);
        if (inBeam1 != inBeam2) {
            return inBeam1;
        }
        return weightedDistance(direction, source, rect1)
                < weightedDistance(direction, source, rect2);
    }

    /**
     * @return True if dest lies in the direction from source.
     */
    private static boolean isCandidate(Rect source, Rect dest, int direction) {
        switch (direction) {
            case View.FOCUS_LEFT:
                return (source.right > dest.right || source.left >= dest.right)
                        && source.left > dest.left;
            case View.FOCUS_RIGHT:
                return (source.left < dest.left || source.right <= dest.left)
                        && source.right < dest.right;
            case View.FOCUS_UP:
                return (source.bottom > dest.bottom || source.top >= dest.bottom)
                        && source.top > dest.top;
            case View.FOCUS_DOWN:
                return (source.top < dest.top || source.bottom <= dest.top)
                        && source.bottom < dest.bottom;
            default:
                throw new IllegalArgumentException("direction must be one of "
                        + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
    }

    /**
     * @return True if rect overlaps source across the direction: in the same row for a move
     *         left or right, in the same column for a move up or down.
     */
    private static boolean beamsOverlap(int direction, Rect source, Rect rect) {
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            return rect.bottom >= source.top && rect.top <= source.bottom;
        }
        return rect.right >= source.left && rect.left <= source.right;
    }

    /**
     * A distance in which the gap along the direction counts more than the offset across it.
     */
    private static long weightedDistance(int direction, Rect source, Rect dest) {
        final long major;
        final long minor;
        switch (direction) {
            case View.FOCUS_LEFT:
                major = source.left - dest.right;
                minor = source.centerY() - dest.centerY();
                break;
            case View.FOCUS_RIGHT:
                major = dest.left - source.right;
                minor = source.centerY() - dest.centerY();
                break;
            case View.FOCUS_UP:
                major = source.top - dest.bottom;
                minor = source.centerX() - dest.centerX();
                break;
            default:
                major = dest.top - source.bottom;
                minor = source.centerX() - dest.centerX();
                break;
        }
        final long gap = Math.max(0, major);
        return 13 * gap * gap + minor * minor;
    }
}
