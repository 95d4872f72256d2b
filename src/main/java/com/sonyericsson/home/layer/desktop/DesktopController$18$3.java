package com.sonyericsson.home.layer.desktop;

import com.sonyericsson.paneview.DesktopPaneView;

class DesktopController$18$3
  implements DesktopPaneView.OnPaneAppendListener
{
  final DesktopTransferTarget outer;
  
  DesktopController$18$3(DesktopTransferTarget outer)
  {
    this.outer = outer;
  }
  
  public void onPaneAppended()
  {
    // As with prepend: store the pane count, save it, then clear the creating flag.
    outer.mController.mConfig.setNumberOfPanes(outer.mController.mNumberOfPanes);
    outer.mController.writeToStorageAsync(null);
    outer.mIsCreatingPane = false;
  }
}
