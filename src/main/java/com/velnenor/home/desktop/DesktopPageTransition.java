package com.velnenor.home.desktop;

import java.util.List;

/**
 * Contains the means to calculate page properties for a transition
 * of the desktop pages.
 */
public abstract class DesktopPageTransition {

    /**
     * A tmp instance containing properties for a transition
     * of the desktop view. This could contain stale values and should
     * always be updated before used with a transition.
     */
    protected final PageProperties mTmpProperties = new PageProperties();

    /**
     * The desktop view with pages.
     */
    protected final DesktopView mDesktopView;

    /**
     * Creates the desktop page view transition handler.
     *
     * @param desktopView The view holding desktop pages.
     */
    public DesktopPageTransition(DesktopView desktopView) {
        // The view is kept for the lifetime of the transition. Subclasses fill mTmpProperties from
        // it before each use.
        mDesktopView = desktopView;
    }

    /**
     * Sets the desktop page view properties for a page transition
     * at a specified position.
     *
     * @param properties The properties to set on the desktop view.
     */
    public abstract void setPageProperties(
            List<PageProperties> properties);

}
