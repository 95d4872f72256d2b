/*
 * Handles a dialog result by deleting a desktop page. It acts only on the DELETE_PAGE action code
 * with a non-null bundle, looks up the page at the stored position, and hands the page to the
 * presenter.
 */
package com.velnenor.home.desktop;

import android.os.Bundle;

import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.ui.pageview.PageView;

final class DeletePageDialogListener implements DialogActionResultHandler.DialogActionListener {
    private final DesktopPresenter mDesktopPresenter;

    DeletePageDialogListener(DesktopPresenter desktopPresenter) {
        this.mDesktopPresenter = desktopPresenter;
    }

    @Override
    public void onDialogActionPerformed(int dialogActionCode, Bundle dialogData) {
        if (dialogActionCode == DialogFactory.Action.DELETE_PAGE.mDialogActionCode && dialogData != null) {
            // Integer.MIN_VALUE is the default for a missing "pagePosition" key, so a bundle
            // without that key deletes nothing.
            int pagePosition = dialogData.getInt("pagePosition", Integer.MIN_VALUE);
            if (pagePosition != Integer.MIN_VALUE) {
                PageView pageView = this.mDesktopPresenter.mDesktopView.findPage(pagePosition);
                // The lookup yields null when no page exists at that position, and then nothing is
                // deleted.
                if (pageView != null) {
                    this.mDesktopPresenter.deletePage(pageView);
                }
            }
        }
    }
}
