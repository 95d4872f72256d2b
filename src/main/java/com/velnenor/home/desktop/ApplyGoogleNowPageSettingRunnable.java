package com.velnenor.home.desktop;

import com.velnenor.home.GoogleNowPage;

/**
 * Brings the page order and the page indicator in line with the Google Now page setting.
 */
final class ApplyGoogleNowPageSettingRunnable implements Runnable {
    private final DesktopPresenter$3 arg$1;
    private final boolean arg$2;
    private final boolean arg$3;

    ApplyGoogleNowPageSettingRunnable(DesktopPresenter$3 anonymousClass3, boolean moveAllPagesToRight, boolean updateState) {
        this.arg$1 = anonymousClass3;
        this.arg$2 = moveAllPagesToRight;
        this.arg$3 = updateState;
    }

    @Override
    public void run() {
        DesktopPresenter presenter = this.arg$1.this$0;
        boolean moveAllPagesToRight = this.arg$2;
        boolean updateState = this.arg$3;
        boolean googleNowPageOnDesktopEnabled = presenter.mUserSettings.isGoogleNowPageOnDesktopEnabled();
        // Pages move right of the home page only when the setting is on and the caller asked for
        // the move.
        if (googleNowPageOnDesktopEnabled && moveAllPagesToRight) {
            presenter.mDesktopModel.moveAllPagesToRightSideOfHomePage();
        }
        // The indicator shows the Google Now page only if the setting is on and the page reports
        // itself available.
        boolean googleNowPageVisible = googleNowPageOnDesktopEnabled
                && GoogleNowPage.getInstance(presenter.mContext).isAvailable();
        presenter.mPageIndicatorView.updateGoogleNowPageIndicatorVisibility(googleNowPageVisible);
        // The page count is read after any move above, so the indicator matches the new layout.
        presenter.updateNbrOfPages(presenter.mDesktopView.getPageCount(),
                presenter.mDesktopView.getAdjustedScrollPosition());
        if (updateState) {
            // Switching into state 1 returns at once. Only when already in state 1 is the
            // indicator visibility refreshed here.
            if (presenter.mState != 1) {
                presenter.setState(1);
                return;
            }
            presenter.updatePageIndicatorVisibility();
        }
    }
}
