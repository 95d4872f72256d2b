package com.velnenor.home.desktop;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.presenter.view.PageIndicatorView;

/**
 * Page indicator view for Home desktop.
 */
public final class DesktopPageIndicatorView extends PageIndicatorView {

    private final int mResIdDeselected;
    private final int mResIdSelected;
    private final Image mDeselectedHomepage;
    private final Image mSelectedHomepage;
    /**
     * Stays Integer.MIN_VALUE until setHomePageIndex is first called. It is stored with the Google
     * Now shift already added.
     */
    private int mHomePageIndex = Integer.MIN_VALUE;
    private boolean mShowHomepage = false;
    private boolean mShowGoogleNowIndicatorIcon = false;

    /**
     * Initializes the pager indicator view.
     *
     * @param desktopScene The desktop scene.
     */
    public DesktopPageIndicatorView(Scene desktopScene) {
        super(desktopScene);
        mResIdDeselected = R.drawable.home_pagination_deselected_v2;
        mResIdSelected = R.drawable.home_pagination_selected_v2;
        mDeselectedHomepage = new Image(desktopScene, R.drawable.home_pane_pagination_deselected);
        mSelectedHomepage = new Image(desktopScene, R.drawable.home_pane_pagination_selected);
    }

    /**
     * Add the homepage icons to the page indicator.
     */
    private void addHomepageIcon() {
        // An index outside the current icons is kept as is. setNbrPages applies it later through
        // this method once the icons exist.
        if (exists(mHomePageIndex)) {
            ((Image) mSelected.getChild(mHomePageIndex)).setBitmap(mSelectedHomepage.getBitmap());
            ((Image) mDeselected.getChild(mHomePageIndex)).setBitmap(mDeselectedHomepage.getBitmap());
        }
    }

    /**
     * Sets which of the pager icons that should be drawn differently to be a clue for which
     * is the "homepage".
     *
     * @param homePage Which of the pages to be used as "homepage" in the different form.
     */
    public void setHomePageIndex(int homePage) {
        // The Google Now icon takes slot 0, so page indexes shift by one. setNbrPages and
        // setIndicatorPosition apply the same shift, and all three must stay in step.
        int index = homePage;
        if (mShowGoogleNowIndicatorIcon) {
            index++;
        }
        if (mShowHomepage) {
            // Must run before mHomePageIndex is overwritten, since it restores the template
            // bitmaps at the old index.
            if (exists(mHomePageIndex)) {
                // Restore the template icons on the previous home page index
                ((Image) mSelected.getChild(mHomePageIndex)).setBitmap(mSelectedTemplate.getBitmap());
                ((Image) mDeselected.getChild(mHomePageIndex)).setBitmap(mDeselectedTemplate.getBitmap());
            }
            mHomePageIndex = index;
            addHomepageIcon();
            getScene().invalidateComponent(this);
        } else {
            // Only records the index; the bitmaps change once homepage icons are shown.
            mHomePageIndex = index;
        }
    }

    /**
     * Updates the visibility of the Google Now indicator icon.
     * @param showIcon If the Google Now indicator icon should be added.
     */
    public void updateGoogleNowPageIndicatorVisibility(boolean showIcon) {
        // The stored home page index is not re-shifted here. Callers need to call setHomePageIndex
        // and setNbrPages again after toggling.
        mShowGoogleNowIndicatorIcon = showIcon;

        if (mShowGoogleNowIndicatorIcon) {
            // The same drawable for both states keeps the first icon unchanged when selected.
            setFirstIconDrawable(R.drawable.home_pagination_google, R.drawable.home_pagination_google);
        } else {
            setFirstIconDrawable(mResIdDeselected, mResIdSelected);
        }
    }

    /**
     * Sets the number of pages.
     *
     * @param nbrPages The number of pages.
     * @return <code>true</code> if number of icons was added or removed; <code>false</code> if
     *         nothing changed.
     */
    @Override
    public boolean setNbrPages(int nbrPages) {
        int size = nbrPages;
        if (mShowGoogleNowIndicatorIcon) {
            size++;
        }
        if (super.setNbrPages(size)) {
            if (mShowHomepage) {
                // Re-applies the homepage bitmaps whenever the icon count changes.
                addHomepageIcon();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the position of the selected page indicator.
     *
     * @param position The position of the selected page indicator.
     */
    @Override
    public void setIndicatorPosition(float position) {
        float newPosition = position;
        if (mShowGoogleNowIndicatorIcon) {
            // Moves the indicator past the Google Now slot. Position 0 maps to icon 1.
            newPosition += 1;
        }
        super.setIndicatorPosition(newPosition);
    }
}
