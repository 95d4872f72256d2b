package com.sonyericsson.home.layer.desktop;

class DesktopController$18$5$1
  implements Runnable
{
  final DesktopController$18$5 movementListener;
  
  DesktopController$18$5$1(DesktopController$18$5 movementListener)
  {
    this.movementListener = movementListener;
  }
  
  public void run()
  {
    // Checked again because this runs on a later pass, and the pane view may have changed since
    // onMovementEnd checked it.
    if ((!movementListener.outer.mController.isPaneViewMovableAndOperational(movementListener.paneView)) || (!movementListener.paneView.isAddingPaneAllowed()))
    {
      movementListener.outer.finishDropFailure(movementListener.dropListener);
      return;
    }
    movementListener.outer.mController.prependPane(new DesktopController$18$5$1$1(this));
  }
}
