/*
 * Applies the desktop setting for the GoogleNowPage to the presenter reached through the enclosing
 * reference of the settings listener. It can first move all pages to the right of the home page,
 * then updates that page's indicator and the page count, and, when asked, settles the presenter
 * state.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.GoogleNowPage;

final class ApplyGoogleNowPageSettingRunnable implements Runnable {
    private final DesktopPresenter$3 mSettingsListener;
    private final boolean mMoveAllPagesToRight;
    private final boolean mUpdateState;

    ApplyGoogleNowPageSettingRunnable(DesktopPresenter$3 settingsListener, boolean moveAllPagesToRight, boolean updateState) {
        this.mSettingsListener = settingsListener;
        this.mMoveAllPagesToRight = moveAllPagesToRight;
        this.mUpdateState = updateState;
    }

    @Override
    public void run() {
        DesktopPresenter presenter = this.mSettingsListener.this$0;
        boolean googleNowPageOnDesktopEnabled = presenter.mUserSettings.isGoogleNowPageOnDesktopEnabled();
        // Pages move only when the setting is on and the caller asked for it; turning the setting
        // off never moves pages back here.
        if (googleNowPageOnDesktopEnabled && this.mMoveAllPagesToRight) {
            presenter.mDesktopModel.moveAllPagesToRightSideOfHomePage();
        }
        // The page counts as visible only when the setting is on and the GoogleNowPage instance
        // reports itself available.
        boolean googleNowPageVisible = googleNowPageOnDesktopEnabled
                && GoogleNowPage.getInstance(presenter.mContext).isAvailable();
        presenter.mPageIndicatorView.updateGoogleNowPageIndicatorVisibility(googleNowPageVisible);
        presenter.updateNbrOfPages(presenter.mDesktopView.getPageCount(),
                presenter.mDesktopView.getAdjustedScrollPosition());
        if (this.mUpdateState) {
            // In a state other than 1, the runnable switches to 1 and returns without calling
            // updatePageIndicatorVisibility; only a presenter already in state 1 refreshes the
            // indicator here.
            if (presenter.mState != 1) {
                presenter.setState(1);
                return;
            }
            presenter.updatePageIndicatorVisibility();
        }
    }
}
