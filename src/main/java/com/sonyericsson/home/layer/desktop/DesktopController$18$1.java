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
    if ((outer.this$0.mTransferHandler.isInTransferMode()) && (outer.this$0.mTransferHandler.isThisViewInTransfer(outer.this$0.mViewInTransfer)))
    {
      if ((outer.latestPaneSwitchForward) && (outer.this$0.mPaneView.getCurrentPane() < outer.this$0.mPaneView.maxPaneIndex())) {
        outer.this$0.mPaneView.moveToNextPane();
      } else if (!outer.latestPaneSwitchForward) {
        if (outer.this$0.mPaneView.getCurrentPane() > outer.this$0.mPaneView.minPaneIndex()) {
          outer.this$0.mPaneView.moveToPreviousPane();
        }
      }
      long now = SystemClock.uptimeMillis();
      outer.mSwitchTime = now;
      // Clears any pending copy first, so at most one switch stays queued.
      outer.this$0.mPaneView.removeCallbacks(this);
      // Reposts only while strictly between the first and last pane, so reaching either end stops
      // the repeat.
      if ((outer.this$0.mPaneView.getCurrentPane() > outer.this$0.mPaneView.minPaneIndex()) && (outer.this$0.mPaneView.getCurrentPane() < outer.this$0.mPaneView.maxPaneIndex())) {
        outer.this$0.mPaneView.postDelayed(this, outer.this$0.mMinPaneSwitchDuration);
      }
    }
  }
}
