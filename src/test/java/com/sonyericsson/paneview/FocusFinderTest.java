/*
 * Checks the directional focus search over views that are laid out but never attached to the root,
 * and the candidate comparison used for pane switching. Every view is a 100 by 100 square, so only
 * their positions decide which one wins.
 */
package com.sonyericsson.paneview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FocusFinderTest {

    /**
     * Lays out a detached view as a 100 by 100 square with its top-left corner at the given point.
     */
    private static View placed(int left, int top) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(left, top, left + 100, top + 100);
        return view;
    }

    @Test
    public void focusMovesToTheNearestViewInTheSameRowAmongDetachedViews() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        root.layout(0, 0, 600, 400);
        View start = placed(0, 0);
        View sameRow = placed(250, 0);
        // Measured centre to centre from start at 50,50, this view is about 186 away and sameRow
        // is 250 away. It still lies below start's rows, which run from 0 to 100.
        View nearerBelow = placed(110, 150);
        ArrayList<View> focusables =
                new ArrayList<View>(Arrays.asList(start, nearerBelow, sameRow));

        FocusFinder finder = new FocusFinder();
        // Going right, the view that shares start's rows must beat the nearer but lower one.
        assertSame(sameRow, finder.findNextFocus(focusables, root, start, View.FOCUS_RIGHT));
        assertSame(nearerBelow, finder.findNextFocus(focusables, root, start, View.FOCUS_DOWN));
        // With nothing focused, a search to the right starts at the root's left edge.
        assertSame(start, finder.findNextFocus(focusables, root, null, View.FOCUS_RIGHT));
    }

    @Test
    public void aViewBeyondThePaneEdgeLosesToTheEdge() {
        // PaneView's pane-switch test: the edge strip beats a view past it, not one before it.
        Rect source = new Rect(0, 0, 100, 100);
        // A zero-width rect at x 401 that spans the full 400 of the pane's height.
        Rect edge = new Rect(401, 0, 401, 400);
        assertTrue(FocusFinder.isBetterCandidate(View.FOCUS_RIGHT, source, edge,
                new Rect(450, 0, 550, 100)));
        assertFalse(FocusFinder.isBetterCandidate(View.FOCUS_RIGHT, source, edge,
                new Rect(250, 0, 350, 100)));
    }
}
