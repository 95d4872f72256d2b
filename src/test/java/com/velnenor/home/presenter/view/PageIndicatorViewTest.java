/*
 * Tests PageIndicatorView on a bare Scene holding a plain View, without starting the launcher. The
 * cases cover page-count changes, how a fractional position shares alpha between neighbouring
 * selected icons, how a touch x maps to a page offset, and the auto-hide visibility rules. setUp
 * builds a new indicator for each test, so no state carries between them.
 */
package com.velnenor.home.presenter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.velnenor.flix.components.Scene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
public class PageIndicatorViewTest {

    private PageIndicatorView mIndicator;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        Scene scene = new Scene();
        scene.setContext(context);
        scene.setView(new View(context));
        mIndicator = new PageIndicatorView(scene);
    }

    @Test
    public void positionSelectsTheIconsAroundIt() {
        // setNbrPages returns true only when the count changes; setting the same 3 again returns
        // false.
        assertTrue(mIndicator.setNbrPages(3));
        assertFalse(mIndicator.setNbrPages(3));

        // Position 1.25 lies a quarter of the way from page 1 to page 2: selected icon 1 gets
        // alpha 1 - 0.25 = 0.75, icon 2 gets 0.25 and icon 0 gets 0, while deselected icon 1 gets
        // 0.25, the complement of its selected alpha.
        mIndicator.setIndicatorPosition(1.25f);

        assertEquals(0f, mIndicator.mSelected.getChild(0).getAlpha(), 0.001f);
        assertEquals(0.75f, mIndicator.mSelected.getChild(1).getAlpha(), 0.001f);
        assertEquals(0.25f, mIndicator.mSelected.getChild(2).getAlpha(), 0.001f);
        assertEquals(0.25f, mIndicator.mDeselected.getChild(1).getAlpha(), 0.001f);
    }

    @Test
    public void touchPositionMapsToIconOffset() {
        mIndicator.setNbrPages(4);
        // With 4 pages, the touch x at the centre of the first icon must map to offset 0 and the
        // centre of the last icon to offset 3, both measured from the touch padding.
        float half = mIndicator.mDeselectedTemplate.getWidth() / 2;
        float first = mIndicator.mTouchPaddingX + half;
        float last = mIndicator.mTouchPaddingX + mIndicator.getWidth() - half;

        assertEquals(0f, mIndicator.calculateTouchPosition(first), 0.001f);
        assertEquals(3f, mIndicator.calculateTouchPosition(last), 0.001f);
    }

    @Test
    public void autoHideHidesUntilAnInteractionShowsIt() {
        mIndicator.setAutoHideAndUpdateVisibility(true);
        assertFalse(mIndicator.isSetToVisible());

        mIndicator.showPageIndicatorIfAutoHidingIsEnabled();
        assertTrue(mIndicator.isSetToVisible());

        // With showing disallowed and the indicator hidden, showPageIndicatorIfAllowed must leave
        // it hidden, unlike the auto-hide show call above.
        mIndicator.mShowAllowed = false;
        mIndicator.hidePageIndicator(0);
        mIndicator.showPageIndicatorIfAllowed();
        assertFalse(mIndicator.isSetToVisible());
    }
}
