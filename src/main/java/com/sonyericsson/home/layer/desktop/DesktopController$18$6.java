package com.sonyericsson.home.layer.desktop;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.widget.OnWidgetConfigured;

class DesktopController$18$6
  implements OnWidgetConfigured
{
  final DesktopTransferTarget outer;
  final Renderer renderer;
  
  DesktopController$18$6(DesktopTransferTarget outer, Renderer renderer)
  {
    this.outer = outer;
    this.renderer = renderer;
  }
  
  public boolean onWidgetConfigured(AdvWidgetInfo info)
  {
    DesktopItem newItem = new DesktopItem(info, outer.mController.mDropDesktopRect);
    // The newly configured widget becomes the item allowed to resize.
    outer.mController.mResizeAllowedItem = newItem;
    outer.mController.mModelManager.removeHint();
    outer.mController.addInfo(newItem, false);
    outer.mController.startRenderer(renderer, outer.mController.mDropDesktopRect, outer.mController.mModelManager.indexOf(newItem));
    // Cleared after use so a later drop cannot reuse this rectangle; the item and renderer have
    // already received it.
    outer.mController.mDropDesktopRect = null;
    return true;
  }
}
