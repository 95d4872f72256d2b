/*
 * Lays out each page on a circular arc that curves around the viewer. Each page's offset from the
 * scroll position becomes an angle of 45 degrees per page (180 * off / 4) on an arc whose radius
 * is 1.3 times the scrollable width. If a list is given, a copy of each page's properties is
 * appended to it; otherwise the properties are applied straight to the page. The shared
 * mTmpProperties object is cleared after every page.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.LayoutUtils;

import java.util.List;

/**
 * Transition where non-fringe pages warp around the viewer.
 */
public final class PageTransitionConcave extends DesktopPageTransition {

    public PageTransitionConcave(DesktopView desktopView) {
        super(desktopView);
    }

    @Override
    public void setPageProperties(List<PageProperties> pageProperties) {
        boolean sceneLandscape = LayoutUtils.isLandscapeScene(mDesktopView.getScene());
        boolean widgetViewLandscape = LayoutUtils.useLandscapeLayout(mDesktopView.getScene());
        boolean zoomed = mDesktopView.isZoomed();

        // start and maxToFadeOut bound the angle band over which edit buttons fade. In portrait
        // the two values are equal.
        float start;
        float maxToFadeOut;
        if (sceneLandscape) {
            start = 30;
            maxToFadeOut = zoomed ? 50 : 44;
        } else {
            // Saves angle where edit buttons fadeout should start
            start = zoomed ? 55 : 44;
            // Saves maximum angle where edit buttons should fadeout
            maxToFadeOut = zoomed ? 55 : 44;
        }


        /*
         * Places the pages on a circle arc with the given radius, rotated by their angle
         * on the arc.
         */

        float x1;
        float zScale;
        float z1;

        // A larger radius gives a flatter arc; the same factor is used by the convex transition.
        float radius = mDesktopView.getScrollableWidth() * 1.3f;

        // Pages within ±55 degrees count as on screen, which is an offset of about ±1.22 pages.
        float limit = 55;

        int childCount;
        childCount = mDesktopView.getPages().getNbrChildren();
        for (int i = 0; i < childCount; i++) {
            PageView child = mDesktopView.getPages().getChild(i);
            float off = child.getOffsetPagePosition() - mDesktopView.getScrollPosition();
            // For example, off = 1 gives 45 degrees and off = -0.5 gives -22.5 degrees.
            float degs = 180 * off / 4;

            boolean onScreen = (degs > -limit) && (degs < limit);
            mTmpProperties.mOnScreen = onScreen;
            if (onScreen) {
                // Page alpha is 1 unless the landscape widget layout applies, in which case
                // DesktopView computes it from the page's position.
                float alpha = 1;

                if (widgetViewLandscape) {
                    alpha = mDesktopView.calculateDescendantAlphaForPageViewBasedOnPosition(child);
                }
                mTmpProperties.mAlpha = alpha;

                if (mDesktopView.mFadePageButtons && !widgetViewLandscape) {
                    // Fade out editing buttons.
                    float absDegs = Math.abs(degs);
                    if (absDegs > start) {
                        float diff = maxToFadeOut - start;
                        // Landscape and not zoomed (start 30, max 44): at 37 degrees alpha = 1 -
                        // 7/14 = 0.5, and the transparency passed on is 3 - 1/0.5 = 1. This local
                        // alpha only drives the buttons, because mAlpha was already set above.
                        alpha = 1 - ((absDegs - start) / (diff));
                        // Make transparency exponential
                        DesktopView.updateEditButtonsTransparency(child, 3 - 1 / alpha);
                    } else {
                        DesktopView.updateEditButtonsTransparency(child, 1);
                    }
                }

            }

            // Pages up to two positions away get geometry even when they are off screen, but
            // mOnScreen stays false for them.
            boolean visible = onScreen || Math.abs(off) <= 2;

            if (visible) {
                // 0.017453292 converts degrees to radians. zScale is radius - radius*cos: 0 for
                // the centred page and about 0.29 * radius at 45 degrees.
                z1 = radius * (float) Math.cos(degs * 0.017453292f);
                x1 = radius * (float) Math.sin(degs * 0.017453292f);
                zScale = -z1 + radius;

                mTmpProperties.mValid = true;

                // Remap x values
                mTmpProperties.mX = x1;

                // Non-fringe page
                mTmpProperties.mY = 0;
                mTmpProperties.mZ = zScale;
                // Rotates about the Y axis by the negative arc angle.
                mTmpProperties.setRotation(0, -degs, 0);
            }

            // Copies are needed because mTmpProperties is cleared and reused for the next page.
            if (pageProperties != null) {
                pageProperties.add(new PageProperties(mTmpProperties));
            } else {
                child.setTransitionProperties(mTmpProperties);
            }

            // Clearing ensures a page that gets no values in the next iteration ends up invalid,
            // zeroed and off screen.
            mTmpProperties.clear();
        }
    }
}
