/*
 * After the page-delete animation ends, deletes the page a drag added during a page switch at the
 * given index, but only if that page is still empty.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.ui.pageview.PageView;

final class EmptyPageDeleter implements DesktopView.DeletePageAnimationFinishedListener {
    private final DesktopDropTarget target;
    private final int pageIndex;

    EmptyPageDeleter(DesktopDropTarget target, int pageIndex) {
        this.target = target;
        this.pageIndex = pageIndex;
    }

    @Override
    public void onAnimationFinished() {
        final PageView emptyPageViewAddedOnPageSwitch = this.target
                .getEmptyPageViewAddedOnPageSwitch(this.pageIndex);
        if (emptyPageViewAddedOnPageSwitch != null) {
            // The deletion is posted to the main-thread handler rather than run inside the
            // animation callback.
            this.target.mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    target.mDesktopPresenter.deletePage(emptyPageViewAddedOnPageSwitch);
                }
            });
        }
    }
}
