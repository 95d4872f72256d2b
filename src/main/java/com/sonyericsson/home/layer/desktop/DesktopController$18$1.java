package com.sonyericsson.home.layer.desktop;

import android.os.SystemClock;

/**
 * Keeps switching panes in the latest direction while a view is held in transfer.
 */
class DesktopController$18$1
  implements Runnable
{
  final DesktopTransferTarget outer;
  
  DesktopController$18$1(DesktopTransferTarget outer)
  {
    this.outer = outer;
  }
  
  public void run()
  {
    // Stops repeating once transfer mode ends or a different view is in transfer, because nothing
    // is reposted on this path.
    if ((outer.mController.mTransferHandler.isInTransferMode()) && (outer.mController.mTransferHandler.isThisViewInTransfer(outer.mController.mViewInTransfer)))
    {
      if ((outer.latestPaneSwitchForward) && (outer.mController.mPaneView.getCurrentPane() < outer.mController.mPaneView.maxPaneIndex())) {
        outer.mController.mPaneView.moveToNextPane();
      } else if (!outer.latestPaneSwitchForward) {
        if (outer.mController.mPaneView.getCurrentPane() > outer.mController.mPaneView.minPaneIndex()) {
          outer.mController.mPaneView.moveToPreviousPane();
        }
      }
      long now = SystemClock.uptimeMillis();
      outer.mSwitchTime = now;
      // Clears any pending copy first, so at most one switch stays queued.
      outer.mController.mPaneView.removeCallbacks(this);
      // Reposts only while strictly between the first and last pane, so reaching either end stops
      // the repeat.
      if ((outer.mController.mPaneView.getCurrentPane() > outer.mController.mPaneView.minPaneIndex()) && (outer.mController.mPaneView.getCurrentPane() < outer.mController.mPaneView.maxPaneIndex())) {
        outer.mController.mPaneView.postDelayed(this, outer.mController.mMinPaneSwitchDuration);
      }
    }
  }
}
