package com.sonyericsson.home.layer.desktop;

class DesktopController$18$5$2
  implements Runnable
{
  final DesktopController$18$5 movementListener;
  
  DesktopController$18$5$2(DesktopController$18$5 movementListener)
  {
    this.movementListener = movementListener;
  }
  
  public void run()
  {
    // Checked again because the pane view may have changed between posting and running; any
    // failure ends the drop.
    if ((!movementListener.outer.mController.isPaneViewMovableAndOperational(movementListener.paneView)) || (!movementListener.paneView.isAddingPaneAllowed()))
    {
      movementListener.outer.finishDropFailure(movementListener.dropListener);
      return;
    }
    movementListener.outer.mController.appendPane(new DesktopController$18$5$2$1(this));
  }
}
