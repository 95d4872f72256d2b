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
    DesktopItem newItem = new DesktopItem(info, outer.this$0.mDropDesktopRect);
    // The newly configured widget becomes the item allowed to resize.
    outer.this$0.mResizeAllowedItem = newItem;
    outer.this$0.mModelManager.removeHint();
    outer.this$0.addInfo(newItem, false);
    outer.this$0.startRenderer(renderer, outer.this$0.mDropDesktopRect, outer.this$0.mModelManager.indexOf(newItem));
    // Cleared after use so a later drop cannot reuse this rectangle; the item and renderer have
    // already received it.
    outer.this$0.mDropDesktopRect = null;
    return true;
  }
}
