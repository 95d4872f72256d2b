package com.sonyericsson.home.layer.desktop;

import com.sonyericsson.paneview.DesktopPaneView;

class DesktopController$18$5$2$1
  implements DesktopPaneView.OnPaneAppendListener
{
  final DesktopController$18$5$2 appendTask;
  
  DesktopController$18$5$2$1(DesktopController$18$5$2 appendTask)
  {
    this.appendTask = appendTask;
  }
  
  public void onPaneAppended()
  {
    DesktopController$18$5 movementListener = appendTask.movementListener;
    // Same staleness check as the prepend case: no preview or a replaced pane view fails the drop.
    if ((!movementListener.outer.mController.mPreview) || (movementListener.outer.mController.isPaneViewChanged(movementListener.paneView)))
    {
      movementListener.outer.finishDropFailure(movementListener.dropListener);
      return;
    }
    // The hint pane index is left unchanged, since appending does not shift existing pane indexes.
    movementListener.outer.mController.mConfig.setNumberOfPanes(movementListener.outer.mController.mNumberOfPanes);
    movementListener.outer.dropItemToCurrentPane(movementListener.info, movementListener.view, movementListener.renderer, movementListener.dropListener, movementListener.isItemPickedFromDesktop);
  }
}
