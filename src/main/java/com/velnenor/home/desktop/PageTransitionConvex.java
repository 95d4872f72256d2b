/*
 * Lays out each page on a convex arc: the angle is 45 degrees per page of offset from the scroll
 * position, on a radius of 1.3 times the scrollable width. Pages inside the end angle are placed
 * on the arc, rotated by that angle and pushed back in depth; their alpha fades between the start
 * and end angles. Fringe pages up to two positions away are laid out flat at x = radius * off.
 * Results go either into the given list as copies or straight to each page, and the shared
 * mTmpProperties is cleared after every page.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.LayoutUtils;

import java.util.List;

/**
 * Transition where non-fringe pages warp around the viewer.
 */
public final class PageTransitionConvex extends DesktopPageTransition {

    public PageTransitionConvex(DesktopView desktopView) {
        super(desktopView);
    }

    @Override
    public void setPageProperties(List<PageProperties> pageProperties) {
        // One page of offset maps to 45 degrees, so two pages map to 90.
        float angleForPosTwoInDegrees = 45;
        float angleToStartRotationInDegrees;
        float angleToEndRotationInDegrees;

        float radius = mDesktopView.getScrollableWidth() * 1.3f;

        boolean sceneLandscape = LayoutUtils.isLandscapeScene(mDesktopView.getScene());
        boolean widgetViewLandscape = LayoutUtils.useLandscapeLayout(mDesktopView.getScene());
        boolean zoomed = mDesktopView.isZoomed();

        // These angles set when a page and its edit buttons begin to fade and when they are fully
        // faded. In portrait, start and end are equal.
        if (sceneLandscape) {
            // Set angle where edit buttons should start fading.
            angleToStartRotationInDegrees = 30;
            if (zoomed) {
                // Set maximum angle where edit buttons should fade out
                angleToEndRotationInDegrees = 50;
            } else {
                // Set maximum angle where edit buttons should fade out
                angleToEndRotationInDegrees = 44;

            }
        } else {
            // Set angle where edit buttons should start fading.
            angleToStartRotationInDegrees = zoomed ? 55 : 44;
            // Set maximum angle where edit buttons should fade out
            angleToEndRotationInDegrees = zoomed ? 55 : 44;
        }

        // Iterate all pages and change their x, y, z, rotationY values
        float off;
        float degs; // In degrees
        int numOfChildren;
        numOfChildren = mDesktopView.getPages().getNbrChildren();
        for (int i = 0; i < numOfChildren; i++) {
            PageView child = mDesktopView.getPages().getChild(i);
            off = child.getOffsetPagePosition() - mDesktopView.getScrollPosition();

            // For example, off = 0.5 gives 22.5 degrees.
            degs = angleForPosTwoInDegrees * off;

            // Landscape and not zoomed: pages count as on screen while |degs| < 44, which is |off|
            // < about 0.98.
            if (Math.abs(degs) < angleToEndRotationInDegrees) {
                // On screen
                mTmpProperties.mOnScreen = true;

                float rad = degs * 0.017453292f;
                float z1 = radius * (float) Math.cos(rad);
                float x1 = radius * (float) Math.sin(rad);

                mTmpProperties.mValid = true;

                mTmpProperties.mY = 0;
                // z1 - radius is 0 for the centred page and grows more negative as the angle
                // grows, pushing the page back.
                mTmpProperties.mZ = z1 - radius;

                // Remap x values
                mTmpProperties.mX = x1;

                // Unlike the concave transition, the rotation uses the positive angle.
                mTmpProperties.setRotation(0, degs, 0);

                // Landscape and zoomed (start 30, end 50): at 40 degrees alpha = 1 - 10/20 = 0.5,
                // and the button transparency is 3 - 1/0.5 = 1.
                if (Math.abs(degs) > angleToStartRotationInDegrees) {
                    float alpha;
                    if (widgetViewLandscape) {
                        alpha = mDesktopView.calculateDescendantAlphaForPageViewBasedOnPosition(child);
                    } else {
                        // Fade out with respect to the angle.
                        float diff = angleToEndRotationInDegrees - angleToStartRotationInDegrees;
                        alpha = 1 - ((Math.abs(degs) - angleToStartRotationInDegrees) / (diff));
                    }
                    mTmpProperties.mAlpha = alpha;

                    if (mDesktopView.mFadePageButtons && !widgetViewLandscape) {
                        float transparency = 3 - (1 / alpha); // Make transparency exponential
                        DesktopView.updateEditButtonsTransparency(child, transparency);
                    }
                } else {
                    float alpha;
                    if (widgetViewLandscape) {
                        alpha = mDesktopView.calculateDescendantAlphaForPageViewBasedOnPosition(child);
                    } else {
                        // Inside the start angle the page stays fully opaque, and the same value
                        // of 1 goes to the edit buttons.
                        alpha = 1;
                    }
                    mTmpProperties.mAlpha = alpha;
                    if (mDesktopView.mFadePageButtons && !widgetViewLandscape) {
                        DesktopView.updateEditButtonsTransparency(child, alpha);
                    }
                }
            } else if (Math.abs(off) <= 2) {
                // Off screen fringe pages rotation
                float zScale = radius * (float) Math.cos(angleForPosTwoInDegrees * off * 0.017453292f);
                // Fringe branch: depth uses the same 45-degrees-per-page cosine. At off = 2, cos
                // 90° = 0, so mZ = -radius.
                mTmpProperties.mY = 0;
                mTmpProperties.mZ = zScale - radius;

                // Remap x values
                mTmpProperties.mX = radius * off;
                // Fringe pages get no rotation, and this branch sets neither mValid nor mOnScreen.
                mTmpProperties.setRotation(0, 0, 0);
            }

            if (pageProperties != null) {
                pageProperties.add(new PageProperties(mTmpProperties));
            } else {
                child.setTransitionProperties(mTmpProperties);
            }

            // Resetting here means the next page starts from zeroed, invalid properties.
            mTmpProperties.clear();
        }
    }
}
