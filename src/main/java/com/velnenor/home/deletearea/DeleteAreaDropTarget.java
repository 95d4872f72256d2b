/*
 * Handles drag-and-drop onto the delete area. While an item hovers, its snapshot and the zone's
 * icon and label are tinted with the view's shared color filter, and an accessibility announcement
 * is made; exit undoes the tint. A drop sets mIsDropped so that exit leaves the zone's reset to
 * the drop path. Folder drops, unless bit 8 of the animation hint is set, first wait on a
 * confirmation dialog whose OK runs finishDeleteDrop and whose cancel reports an unfinished drop.
 * finishDeleteDrop plays the view's shrink-and-fade animation, resets the zone, then reports
 * completion through the DropCallback.
 */
package com.velnenor.home.deletearea;

import android.graphics.Paint;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.folder.FolderDeleteDialogFragment;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * A drop target for deleting items.
 */
public final class DeleteAreaDropTarget implements DropTarget {
    /** Handler used to show dialogs */
    final DialogHandler mDialogHandler;
    /**
     * True from a drop until the next enter; exit reads it to decide whether it must reset the
     * zone's tint itself.
     */
    private boolean mIsDropped;
    /** The delete drop zone view */
    final DeleteDropZoneView mDeleteAreaView;
    /**
     * Folder confirmation dialog that is currently showing, or null; cleared when either button is
     * pressed or exit dismisses it.
     */
    FolderDeleteDialogFragment mFolderDeleteDialogFragment;

    /**
     * Creates a new DeleteAreaDropTarget instance.
     *
     * @param deleteAreaView The delete drop zone view
     * @param dialogHandler Handler used to show dialogs
     */
    public DeleteAreaDropTarget(DeleteDropZoneView deleteAreaView, DialogHandler dialogHandler) {
        mDeleteAreaView = deleteAreaView;
        mDialogHandler = dialogHandler;
    }

    @Override
    public boolean enter(Transferable transferable, final Image transferImage, TransferEvent event) {
        Paint snapShotPaint = transferImage.getPaint();
        // Dims the dragged snapshot while it hovers; exit restores full alpha 0xff.
        snapShotPaint.setAlpha(0x88);
        // An existing filter on the snapshot is kept, but exit later clears whatever filter is
        // present.
        if (snapShotPaint.getColorFilter() == null) {
            snapShotPaint.setColorFilter(mDeleteAreaView.getColorFilter());
        }
        DeleteDropZoneView view = mDeleteAreaView;
        // Reaches the view's package-private icon and label so both share the same tint as the
        // snapshot; DeleteDropZoneView.exit removes it.
        view.mRemoveLabel.getPaint().setColorFilter(view.getColorFilter());
        view.mDeleteIcon.getPaint().setColorFilter(view.getColorFilter());

        // Each new hover starts as not dropped, so a later exit without a drop resets the zone.
        mIsDropped = false;

        Scene scene = mDeleteAreaView.getScene();
        Accessibility accessibilityService = scene.getAccessibility();
        if (accessibilityService.isEnabled()) {
            accessibilityService.sendEvent(
                    AccessibilityEvent.TYPE_ANNOUNCEMENT,
                    scene.getContext().getString(R.string.home_accessibility_Drop_to_delete)
            );
        }
        // Always accepts the hovering item.
        return true;
    }

    @Override
    public void over(Transferable transferable, TransferView transferView, TransferEvent event) {
    }

    @Override
    public boolean yield(TransferEvent event) {
        // Never yields the drag to another target.
        return false;
    }

    @Override
    public void exit(final Image transferImage) {
        // A folder dialog still open when the drag leaves is dismissed and forgotten, so its
        // buttons no longer matter here.
        if (mFolderDeleteDialogFragment != null) {
            mFolderDeleteDialogFragment.dismiss();
            mFolderDeleteDialogFragment = null;
        }
        Paint snapShotPaint = transferImage.getPaint();
        snapShotPaint.setAlpha(0xff);
        if (snapShotPaint.getColorFilter() != null) {
            snapShotPaint.setColorFilter(null);
        }
        // After a drop, the zone is reset by finishDeleteDrop or by the dialog's cancel handler
        // instead.
        if (!mIsDropped) {
            mDeleteAreaView.exit(null);
        }
    }

    @Override
    public void drop(Transferable transferable, int animationHint, final Image transferImage,
            final DropCallback dropCallback) {
        final Component dropped = transferable.getComponent();
        // Set before any dialog is shown, so an exit arriving during confirmation skips the zone
        // reset.
        mIsDropped = true;
        // show folder delete dialog
        if (transferable.getItem() instanceof FolderItem) {
            // When bit 8 of animationHint is set, a folder is deleted without confirmation, just
            // like any other item.
            if ((animationHint & 8) != 8) {
                mFolderDeleteDialogFragment =
                        FolderDeleteDialogFragment.newInstance(
                                new FolderDeleteDialogFragment.DialogListener() {
                            @Override
                            public void onOk() {
                                finishDeleteDrop(transferImage, dropCallback, dropped);
                                mFolderDeleteDialogFragment = null;
                            }

                            @Override
                            public void onCancel() {
                                // Reports the drop with 0 and no event, and untints the zone
                                // without playing the delete animation.
                                dropCallback.dropFinished(0, null);
                                mDeleteAreaView.exit(null);
                                mFolderDeleteDialogFragment = null;
                            }
                    }, mDialogHandler);
                DialogFactory.showDialog(DialogFactory.Action.DELETE_FOLDER.mDialogTag,
                        mFolderDeleteDialogFragment);
                // Returns early; the delete now only happens if the user presses OK.
                return;
            }
        }
        finishDeleteDrop(transferImage, dropCallback, dropped);
    }

    void finishDeleteDrop(final Image transferImage, final DropCallback dropCallback,
            final Component dropped) {
        // Only page items get the "trashed" announcement, formatted with the component's name.
        if (dropped instanceof PageItemView) {
            Scene scene = mDeleteAreaView.getScene();
            Accessibility accessibilityService = scene.getAccessibility();
            if (accessibilityService.isEnabled()) {
                accessibilityService.sendEvent(
                        AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        String.format(
                                scene.getContext().getString(R.string.home_accessibility_item_trashed),
                                dropped.getName()
                        )
                        );
            }
        }
        // The callback chain is ordered: shrink-and-fade animation, then zone reset, then
        // dropFinished. DeleteDropZoneView.exit calls its listener at once, and dropItem does too
        // when the snapshot has no bitmap, so in that case the callback fires inside this call.
        mDeleteAreaView.dropItem(transferImage, new Animation.Listener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Animation animation) {
                mDeleteAreaView.exit(new Animation.Listener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        // Reports a completed drop with 1 and a DropEvent built from 2.
                        dropCallback.dropFinished(1, new DropEvent(2));
                    }
                });
            }
        });
    }
}
