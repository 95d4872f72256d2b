package com.sonyericsson.home.layer.desktop;

import android.view.View;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.paneview.DesktopPaneView;
import com.sonyericsson.paneview.PaneView;

/**
 * Finishes a drop when the pane view stops moving. Moving one step past either end adds a pane
 * there before dropping.
 */
class DesktopController$18$5
  implements PaneView.PaneMovementListener
{
  final DesktopTransferTarget outer;
  final View view;
  final DesktopPaneView paneView;
  final TransferTarget.DropListener dropListener;
  final Renderer renderer;
  final boolean isItemPickedFromDesktop;
  final Info info;
  
  DesktopController$18$5(DesktopTransferTarget outer, View view1, DesktopPaneView desktopPaneView, TransferTarget.DropListener listener, Renderer renderer, boolean itemPickedFromDesktop)
  {
    this.outer = outer;
    view = view1;
    paneView = desktopPaneView;
    dropListener = listener;
    this.renderer = renderer;
    isItemPickedFromDesktop = itemPickedFromDesktop;
    // Info is read from the view once, at construction, and every later step uses that value.
    info = AdapterHelper.getInfoFromView(view);
  }
  
  public void onMovementEnd(int pane)
  {
    // A replaced pane view means the drop target no longer exists.
    if (outer.mController.isPaneViewChanged(paneView))
    {
      outer.finishDropFailure(dropListener);
      return;
    }
    if ((pane < 0) || (pane >= outer.mController.mNumberOfPanes))
    {
      // -1 is left of the first pane, mNumberOfPanes is right of the last one
      if (-1 == pane)
      {
        if (!paneView.isAddingPaneAllowed())
        {
          outer.finishDropFailure(dropListener);
          return;
        }
        // Posted rather than run directly, so the pane is added after this movement callback
        // returns.
        paneView.post(new DesktopController$18$5$1(this));
      }
      else if (pane == outer.mController.mNumberOfPanes)
      {
        if (!paneView.isAddingPaneAllowed())
        {
          outer.finishDropFailure(dropListener);
          return;
        }
        paneView.post(new DesktopController$18$5$2(this));
      }
      // For -1 and mNumberOfPanes, the posted task finishes the drop later.
      return;
    }
    outer.dropItemToCurrentPane(info, view, renderer, dropListener, isItemPickedFromDesktop);
  }
}
