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
    outer.this$0.mConfig.setNumberOfPanes(outer.this$0.mNumberOfPanes);
    outer.this$0.writeToStorageAsync(null);
    outer.mIsCreatingPane = false;
  }
}
