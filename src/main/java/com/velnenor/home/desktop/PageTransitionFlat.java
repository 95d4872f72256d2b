package com.velnenor.home.desktop;

import com.velnenor.flix.components.Typed;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.LayoutUtils;

import java.util.List;

/**
 * Describes the position, rotation, etc for each page in the DesktopView
 * in a specific step during a desktop scroll animation where rotation
 * and depth is completely removed.
 */
public final class PageTransitionFlat extends DesktopPageTransition {

    /**
     * The desktop whose pages are laid out. Its size, scroll position and modifiers are read again
     * on every call.
     */
    public PageTransitionFlat(DesktopView desktop) {
        super(desktop);
    }

    /**
     * Writes one entry per page into out when out is non-null, otherwise applies it to the page
     * itself. mTmpProperties is shared by all pages and cleared after each one.
     */
    @Override
    public final void setPageProperties(List<PageProperties> out) {

        float desktopWidth = mDesktopView.getWidth();
        float visibleDistancePerPage;
        float screenFractionPerPage;

        if (mDesktopView.isZoomed()) {
            visibleDistancePerPage = mDesktopView.mZoomedVisibleDistancePerPageModifier;
            // Pixels of horizontal shift per page of position. For example, a width of 1080 and a
            // modifier of 0.5 give 540 px.
            screenFractionPerPage = desktopWidth * mDesktopView.mZoomedScreenFractionPerPageModifier;
        } else {
            visibleDistancePerPage = mDesktopView.mVisibleDistancePerPageModifier;
            screenFractionPerPage = desktopWidth * mDesktopView.mScreenFractionPerPageModifier;
        }

        // Iterate over all children PageViews and calculate their positions.
        Typed.Group<PageView> pages = mDesktopView.getPages();
        final int totalNbrOfPages = pages.getNbrChildren();
        for (int i = 0; i < totalNbrOfPages; i++) {
            PageView pageView = pages.getChild(i);
            // Distance from the scroll position in pages: 0 is centred, and ±1 is one page to
            // either side.
            float position = pageView.getOffsetPagePosition() - mDesktopView.getScrollPosition();
            float absPosition = Math.abs(position);
            boolean onScreen = absPosition < visibleDistancePerPage;
            mTmpProperties.mOnScreen = onScreen;

            // Only update pages that are on screen or at most two pages away.
            if (onScreen || absPosition <= 2) {
                mTmpProperties.mValid = true;

                // Very simple flat desktop that only shifts each page x positions.
                mTmpProperties.mZ = 0;
                mTmpProperties.mY = 0;
                mTmpProperties.setRotation(0, 0, 0);
                mTmpProperties.mX = position * screenFractionPerPage;

                // Set alpha values.
                float alpha = 1;
                if (onScreen &&
                        LayoutUtils.isLandscapeScene(mDesktopView.getScene())) {
                    // Determine actual page alpha. To get a more smooth fade the
                    // position is "scaled up" a bit.
                    alpha = Math.min(1.2f - absPosition, 1);
                }
                mTmpProperties.mAlpha = alpha;
                // An alpha of 1 gives 2 here, and an alpha of 0.7 gives about 1.57.
                DesktopView.updateEditButtonsTransparency(pageView, 3 - (1 / alpha));
            }

            // Either add the new properties to the out list
            // or to the real PageView.
            if (out != null) {
                out.add(new PageProperties(mTmpProperties));
            } else {
                pageView.setTransitionProperties(mTmpProperties);
            }
            // Pages outside the range check still get an entry, carrying whatever clear() leaves.
            mTmpProperties.clear();
        }
    }
}
