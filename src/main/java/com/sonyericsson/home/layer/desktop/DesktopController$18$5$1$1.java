package com.sonyericsson.home.layer.desktop;

import com.sonyericsson.paneview.DesktopPaneView;

class DesktopController$18$5$1$1
  implements DesktopPaneView.OnPanePrependListener
{
  final DesktopController$18$5$1 prependTask;
  
  DesktopController$18$5$1$1(DesktopController$18$5$1 prependTask)
  {
    this.prependTask = prependTask;
  }
  
  public void onPanePrepended()
  {
    DesktopController$18$5 movementListener = prependTask.movementListener;
    // The prepend completes later, so if preview mode has ended or the pane view was replaced, the
    // drop fails instead of landing in a stale view.
    if ((!movementListener.outer.mController.mPreview) || (movementListener.outer.mController.isPaneViewChanged(movementListener.paneView)))
    {
      movementListener.outer.finishDropFailure(movementListener.dropListener);
      return;
    }
    movementListener.outer.mController.mConfig.setNumberOfPanes(movementListener.outer.mController.mNumberOfPanes);
    // A prepended pane is the first pane, so the hint is moved to pane 0.
    movementListener.outer.mController.mHintDesktopRect.pane = 0;
    movementListener.outer.dropItemToCurrentPane(movementListener.info, movementListener.view, movementListener.renderer, movementListener.dropListener, movementListener.isItemPickedFromDesktop);
  }
}
