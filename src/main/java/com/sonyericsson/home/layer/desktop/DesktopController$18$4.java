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
    if ((outer.mController.mPickedUpItem == null) || (outer.mController.mIntersectedItem == null))
    {
      Log.w("DesktopController", "mPickedUpItem or mIntersectedItem is null");
      onCanceled();
      return;
    }
    InfoGroup newInfoGroup = new InfoGroup(folderName);
    // The intersected item is added first, so it comes before the picked-up item in the group.
    outer.mController.mInfoGroupManager.addLast(newInfoGroup, outer.mController.mIntersectedItem.getInfo());
    outer.mController.mInfoGroupManager.addLast(newInfoGroup, outer.mController.mPickedUpItem.getInfo());
    // An existing hint is reused as is; otherwise a hint is placed at mHintDesktopRect and both
    // original items are removed.
    if (!outer.mController.mModelManager.isHinting())
    {
      outer.mController.mModelManager.addHint(outer.mController.mDesktopHintInfo);
      outer.mController.mModelManager.setHint(outer.mController.mDesktopHintInfo, outer.mController.mHintDesktopRect);
      outer.mController.mModelManager.remove(outer.mController.mIntersectedItem);
      outer.mController.mModelManager.remove(outer.mController.mPickedUpItem);
    }
    DesktopItem desktopItem = new DesktopItem(newInfoGroup, new DesktopRect());
    outer.mController.mModelManager.addItemAtHint(desktopItem);
    outer.mController.mRendererFactory.ignoreNextGetDeleteRenderer(1);
    outer.finishDropSuccessful(view, dropListener);
    outer.mController.mCreatingFolder = false;
  }
  
  public void onCanceled()
  {
    outer.finishDropFailure(dropListener);
    outer.mController.mCreatingFolder = false;
    // Only the intersected item is cleared here; mPickedUpItem is left unchanged.
    outer.mController.mIntersectedItem = null;
  }
}
