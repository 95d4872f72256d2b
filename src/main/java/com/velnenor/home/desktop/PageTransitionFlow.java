package com.velnenor.home.desktop;

import com.velnenor.flix.components.Typed;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.ui.pageview.PageView;

import java.util.List;

/**
 * Describes the position, rotation, etc for each page in the DesktopView
 * in a specific step during a desktop scroll animation where all pages rotates
 * along a circle to the screen.
 */
public final class PageTransitionFlow extends DesktopPageTransition {

    public PageTransitionFlow(DesktopView desktop) {
        super(desktop);
    }

    @Override
    public final void setPageProperties(List<PageProperties> out) {

        // Radius of the circle the pages rotate along.
        float radius = mDesktopView.getScrollableWidth() * 1.5f;

        // Iterate over all children PageViews and calculate their positions.
        Typed.Group<PageView> pages = mDesktopView.getPages();
        final int totalNbrOfPages = pages.getNbrChildren();
        for (int i = 0; i < totalNbrOfPages; i++) {
            PageView pageView = pages.getChild(i);
            float position = pageView.getOffsetPagePosition() - mDesktopView.getScrollPosition();
            // Four pages span 180 degrees, so position 1 maps to 45 degrees. Only pages with
            // |position| < 1 count as on screen.
            float angle = 180.0f * position / 4.0f;

            // Only show center pages.
            boolean onScreen = angle > - 45.0f && angle < 45.0f;
            mTmpProperties.mOnScreen = onScreen;

            // Only update pages that are on screen or at most two pages away.
            if (onScreen || Math.abs(position) <= 2) {
                mTmpProperties.mValid = true;

                // Converts the angle from degrees to radians for Math.sin and Math.cos.
                double radians = 0.017453292f * angle;
                float sin = (float) Math.sin(radians);
                float cos = (float) Math.cos(radians);

                mTmpProperties.mX = sin * radius;
                mTmpProperties.mY = 0;
                // Zero at the centre, and negative as pages swing out. At 45 degrees cos is about
                // 0.707, so Z is about -0.29 * radius.
                mTmpProperties.mZ = cos * radius - radius;
                mTmpProperties.setRotation(0, -angle, 0);

                // Alpha is 1 at the centre and 0 at ±45 degrees (position ±1). At 22.5 degrees it
                // is 0.75.
                float alpha = 1.0f - Math.abs(angle * angle) / (45.0f * 45.0f);
                alpha = Utils.clamp(alpha, 0.0f, 1.0f);
                mTmpProperties.mAlpha = alpha;
                // In this transition the edit buttons stay fully opaque whatever the page alpha
                // is.
                DesktopView.updateEditButtonsTransparency(pageView, 1.0f);
            }

            // Either add the new properties to the out list
            // or to the real PageView.
            if (out != null) {
                out.add(new PageProperties(mTmpProperties));
            } else {
                pageView.setTransitionProperties(mTmpProperties);
            }
            mTmpProperties.clear();
        }
    }
}
