package com.velnenor.home.desktop;

import com.velnenor.flix.components.Typed;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.LayoutUtils;

import java.util.List;

/**
 * Describes the position, rotation, etc for each page in the DesktopView
 * in a specific step during a desktop scroll animation where the scroll
 * rotates like a ferris wheel.
 */
public final class PageTransitionWindmill extends DesktopPageTransition {

    public PageTransitionWindmill(DesktopView desktop) {
        super(desktop);
    }

    @Override
    public final void setPageProperties(List<PageProperties> out) {

        boolean useLandscapePageAlpha = LayoutUtils.useLandscapeLayout(mDesktopView.getScene());

        // Radius of the wheel the pages rotate on.
        float radius = 2.4f * mDesktopView.getPageWidth() + 0.5f * mDesktopView.getPageHeight();

        // Position comes from the leftmost position plus the child index, not from each page's own
        // offset. Child order must therefore match page order without gaps.
        int currentPageIndex = mDesktopView.getLeftmostPagePosition();

        // Iterate over all children PageViews and calculate their positions.
        Typed.Group<PageView> pages = mDesktopView.getPages();
        final int totalNbrOfPages = pages.getNbrChildren();
        for (int i = 0; i < totalNbrOfPages; i++) {
            PageView pageView = pages.getChild(i);
            float position = (currentPageIndex + i) - mDesktopView.getScrollPosition();
            // Seven pages span 180 degrees, so position 1 is about 25.7 degrees. The 55 degree
            // limit keeps pages with |position| below about 2.14 on screen.
            float angle = 180.0f * position / 7.0f;

            // Only show center pages.
            boolean onScreen = angle > - 55.0f && angle < 55.0f;
            mTmpProperties.mOnScreen = onScreen;

            // Only update pages that are on screen or at most two pages away.
            if (onScreen || Math.abs(position) <= 2) {
                mTmpProperties.mValid = true;

                double radians = 0.017453292f * angle;
                float sin = (float) Math.sin(radians);
                float cos = (float) Math.cos(radians);

                mTmpProperties.mX = sin * radius;
                // Zero at the centre, and growing as pages swing out. At 25.7 degrees, Y is about
                // 0.099 * radius.
                mTmpProperties.mY = -cos * radius + radius;
                mTmpProperties.mZ = 0;
                // The page rolls about Z by the same angle it has moved round the wheel.
                mTmpProperties.setRotation(0, 0, -angle);

                float alpha = 1;
                // Outside the landscape layout, every page stays fully opaque.
                if (useLandscapePageAlpha) {
                    alpha = mDesktopView.calculateDescendantAlphaForPageViewBasedOnPosition(pageView);
                }
                mTmpProperties.mAlpha = alpha;
                DesktopView.updateEditButtonsTransparency(pageView, alpha);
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
