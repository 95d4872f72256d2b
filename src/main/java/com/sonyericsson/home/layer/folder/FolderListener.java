package com.sonyericsson.home.layer.folder;

import android.graphics.Rect;

import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;

/**
 * Interface that should be implemented by the objects that want to be notified
 * of folder events.
 */
public interface FolderListener {

    /**
     * Called when an Info object within the folder is clicked.
     * @param info The clicked info object.
     * @param sourceRect The source rectangle that the info object was clicked
     *            from. Assumed to be in application coordinates.
     */
    void onInfoClicked(Info info, Rect sourceRect);

    /**
     * Called when an item is dragged up from a folder and the folder closes.
     */
    void onItemPickedUp();

    /**
     * Called when an item is dropped on to the normal view, after having been
     * dragged from a folder.
     */
    void onItemDropped();

    /**
     * Called when a folder should be deleted.
     * @param infoGroup The folder to delete.
     */
    void onDeleteFolder(InfoGroup infoGroup);

    /**
     * Called when a drag is started with the edit view showing.
     * @param info The clicked info object.
     * @param sourceRect The source rectangle relative that the info object was
     *            clicked from.
     */
    void onInfoClickedInEditMode(Info info, Rect sourceRect);

    /**
     * Called when a drag is started with the share view showing.
     * @param info The clicked info object.
     * @param sourceRect The source rectangle relative that the info object was
     *            clicked from.
     */
    void onInfoClickedInShareMode(Info info, Rect sourceRect);

    /**
     * Called when the folder name rename view is opened.
     * @param folder The {@link InfoGroup} object.
     * @param use An {@link OnRenameFinishedListener} that shall be notified
     *            once the rename is finished.
     * @param selectAll Whether the entire folder name shall be selected for
     *            editing or not.
     */
    void onRenameFolder(InfoGroup folder, OnRenameFinishedListener use,
            boolean selectAll);

    /**
     * Called when the transfer of items has been completed.
     */
    void onTransferCompleted();

    /**
     * Called when the transfer of items has been canceled.
     * @param folder The folder used in the transfer.
     */
    void onTransferCanceled(InfoGroup folder);

    /**
     * Called to hide the hint that is showing.
     */
    void onCancelHint();

    /**
     * Used to notify when the renaming of the folder is complete.
     */
    public static interface OnRenameFinishedListener {

        /**
         * Should be called when the renaming of the folder is finished.
         */
        void onRenameFinished();
    }
}
