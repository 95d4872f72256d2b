package com.sonyericsson.home.layer.desktop;

import com.sonyericsson.paneview.DesktopPaneView;

class DesktopController$18$2
  implements DesktopPaneView.OnPanePrependListener
{
  final DesktopTransferTarget outer;
  
  DesktopController$18$2(DesktopTransferTarget outer)
  {
    this.outer = outer;
  }
  
  public void onPanePrepended()
  {
    // Stores and saves the pane count only after the prepend completes, then allows another pane
    // to be created.
    outer.mController.mConfig.setNumberOfPanes(outer.mController.mNumberOfPanes);
    outer.mController.writeToStorageAsync(null);
    outer.mIsCreatingPane = false;
  }
}
