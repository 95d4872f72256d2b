/*
 * Records that a touch on a scrollable view was consumed by setting mWasTouchOnScrollableConsumed
 * to true, which this class never clears.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.presenter.view.TouchListeningViewWrapper;

public final class DesktopTouchConsumedHandler implements TouchListeningViewWrapper.TouchOnScrollableConsumedListener {
    boolean mWasTouchOnScrollableConsumed;

    @Override
    public final void onTouchOnScrollableConsumed() {
        this.mWasTouchOnScrollableConsumed = true;
    }
}
