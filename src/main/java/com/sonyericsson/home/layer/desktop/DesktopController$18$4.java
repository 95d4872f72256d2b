package com.sonyericsson.home.layer.desktop;

import android.util.Log;
import android.view.View;

import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.transfer.TransferTarget;

class DesktopController$18$4
  implements DesktopController.DesktopControllerListener.OnCreateFolderCompletedListener
{
  final DesktopTransferTarget outer;
  final View view;
  final TransferTarget.DropListener dropListener;
  
  DesktopController$18$4(DesktopTransferTarget outer, View view, TransferTarget.DropListener dropListener)
  {
    this.outer = outer;
    this.view = view;
    this.dropListener = dropListener;
  }
  
  public void onConfirmed(String folderName)
  {
    // Either item may have been cleared before confirmation arrives, so that case is handled as a
    // cancel rather than building a half-filled folder.
    if ((outer.this$0.mPickedUpItem == null) || (outer.this$0.mIntersectedItem == null))
    {
      Log.w("DesktopController", "mPickedUpItem or mIntersectedItem is null");
      onCanceled();
      return;
    }
    InfoGroup newInfoGroup = new InfoGroup(folderName);
    // The intersected item is added first, so it comes before the picked-up item in the group.
    outer.this$0.mInfoGroupManager.addLast(newInfoGroup, outer.this$0.mIntersectedItem.getInfo());
    outer.this$0.mInfoGroupManager.addLast(newInfoGroup, outer.this$0.mPickedUpItem.getInfo());
    // An existing hint is reused as is; otherwise a hint is placed at mHintDesktopRect and both
    // original items are removed.
    if (!outer.this$0.mModelManager.isHinting())
    {
      outer.this$0.mModelManager.addHint(outer.this$0.mDesktopHintInfo);
      outer.this$0.mModelManager.setHint(outer.this$0.mDesktopHintInfo, outer.this$0.mHintDesktopRect);
      outer.this$0.mModelManager.remove(outer.this$0.mIntersectedItem);
      outer.this$0.mModelManager.remove(outer.this$0.mPickedUpItem);
    }
    DesktopItem desktopItem = new DesktopItem(newInfoGroup, new DesktopRect());
    outer.this$0.mModelManager.addItemAtHint(desktopItem);
    outer.this$0.mRendererFactory.ignoreNextGetDeleteRenderer(1);
    outer.finishDropSuccessful(view, dropListener);
    outer.this$0.mCreatingFolder = false;
  }
  
  public void onCanceled()
  {
    outer.finishDropFailure(dropListener);
    outer.this$0.mCreatingFolder = false;
    // Only the intersected item is cleared here; mPickedUpItem is left unchanged.
    outer.this$0.mIntersectedItem = null;
  }
}
