package com.sonyericsson.home.layer.folder;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.InfoGroupInterface;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.layer.LayerRendererFactory;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.RectPool;

/**
 * The controller for the folder.
 *
 * This class contains logic intended to be shared between the view and the model.
 */
public class FolderFlow {

    private static final String TAG = "Folder";

    private final Rect mSourceRect = new Rect();
    private final FolderModelManager mModelManager;
    private final FolderLocator mFolderLocator;
    private final LayerRendererFactory mRendererFactory;
    private final InfoGroupInterface mInfoGroupInterface;
    private final Presenter mPresenter;

    private FolderListener mFolderListener;

    private int mScrollMargin;

    private boolean mIsOpen;
    private boolean mRenamingFolder;

    private boolean mCopyTransferEnabled;

    private InfoGroup mOpenFolder;
    private Info mPickedUpItem;

    private int mPickedUpPosition;

    /**
     * The view class interface.
     */
    public interface Presenter {
        int SCROLL_STOPPED = 0;
        int SCROLL_UP = 1;
        int SCROLL_DOWN = 2;

        void setLockScrollbarRange(boolean lock);

        void setOpenFolderIcon(InfoGroup folder);

        void setTitle(String title);

        void setScroll(int direction);

        void setPaddingTop(int paddingTop);

        void notifyDataSetChanged();

        void notifyDataSetChanged(boolean repositionView);

        void transferView(View item);

        void show(Rect folderIconBounds, int count, boolean animate);

        void hide(boolean animate);

        int getScrollViewHeight();

        int getScrollOffset();

        Info getItem(int position);

        boolean requestFocus();

        void getFolderGlobalVisibleRect(Rect globalVisibleRect);

        void getContentGlobalVisibleRect(Rect globalVisibleRect);

        int getOpenFolderIconWidth();

        int getOpenFolderIconHeight();
    }

    /**
     * Constructor.
     *
     * @param presenter The view interface.
     * @param modelManager The model manager.
     * @param infoGroupInterface The model data interface.
     */
    public FolderFlow(Presenter presenter, FolderModelManager modelManager,
            FolderLocator folderLocator, InfoGroupInterface infoGroupInterface,
            LayerRendererFactory rendererFactory) {
        mPresenter = presenter;
        mModelManager = modelManager;
        mFolderLocator = folderLocator;
        mInfoGroupInterface = infoGroupInterface;
        mRendererFactory = rendererFactory;
    }

    /**
     * Sets the folder listener.
     * @param folderListener The folder listener.
     */
    public void setFolderListener(FolderListener folderListener) {
        mFolderListener = folderListener;
    }

    /**
     * Sets the height for the scroll margins.
     *
     * @param scrollMargin The scroll margin height.
     */
    public void setScrollMargin(int scrollMargin) {
        mScrollMargin = scrollMargin;
    }

    /**
     * Should be called when an item is clicked.
     *
     * @param globalVisibleRect Rect for the clicked item.
     * @param position The adapter position for the item.
     */
    public void onItemClick(Rect globalVisibleRect, int position) {
        if (mFolderListener != null) {
            Info item = mPresenter.getItem(position);
            mFolderListener.onInfoClicked(item, globalVisibleRect);
        }
    }

    /**
     * Should be called when an item is clicked in edit mode.
     *
     * @param globalVisibleRect The click rect for the clicked view.
     * @param position The position for the item.
     */
    public void onItemClickInEditMode(Rect globalVisibleRect, int position) {
        if (mFolderListener != null) {
            Info item = mPresenter.getItem(position);
            mFolderListener.onInfoClickedInEditMode(item, globalVisibleRect);
        }
    }

    /**
     * Should be called when an item is clicked in share mode.
     *
     * @param globalVisibleRect The click rect for the clicked view.
     * @param position The position for the item.
     */
    public void onItemClickInShareMode(Rect globalVisibleRect, int position) {
        if (mFolderListener != null) {
            Info item = mPresenter.getItem(position);
            mFolderListener.onInfoClickedInShareMode(item, globalVisibleRect);
        }
    }

    /**
     * Should be called when the related grid has animated to a new state and the
     * scroll view needs to be updated to reflect this.
     */
    public void onGridChanged() {
        mPresenter.notifyDataSetChanged(false);
    }

    /**
     * Should be called when the content backdrop is clicked.
     */
    public void onClickFade() {
        closeFolder(true);
    }

    /**
     * Should be called when the title is clicked.
     *
     * @param restore Whether to start renaming even if a rename is already in progress.
     */
    public void onClickTitle(boolean restore) {
        // A new rename starts only when none is running, unless restore forces it. The callback
        // below clears the flag.
        if (mFolderListener != null && (!mRenamingFolder || restore)) {
            mRenamingFolder = true;
            mFolderListener.onRenameFolder(mModelManager.getFolder(),
                    new FolderListener.OnRenameFinishedListener() {
                        @Override
                        public void onRenameFinished() {
                            mRenamingFolder = false;
                        }
                    }, restore);
        }
    }

    /**
     * Should be called when the delete button is clicked.
     */
    public void onClickDelete() {
        if (mFolderListener != null) {
            mFolderListener.onDeleteFolder(getFolder());
        }
    }

    /**
     * Should be called when the content of the model has been updated. This method does not do
     * anything if the folder is closed.
     */
    public void onContentChanged() {
        // Updates arriving while closed are dropped; openFolder passes a fresh count to show().
        if (mIsOpen) {
            mPresenter.notifyDataSetChanged();
        }
    }

    /**
     * Should be called when the folder and all its items has been removed.
     */
    public void onFolderRemoved() {
        // With no folder set, contains() returns false; onAppearanceChanged expects a folder
        // whenever the folder is open.
        closeFolder(false);
        mModelManager.setFolder(null);
        mPresenter.notifyDataSetChanged();
    }

    /**
     * Should be called when the appearance of the model has changed. This method does not do
     * anything if the folder is closed.
     */
    public void onAppearanceChanged() {
        if (mIsOpen) {
            InfoGroup folder = mModelManager.getFolder();
            mPresenter.setTitle(folder.getLabel());
            mPresenter.setOpenFolderIcon(folder);
        }
    }

    /**
     * Should be called when an item is long-clicked.
     *
     * @param view The clicked view.
     * @param position The adapter position for the item.
     * @return Whether the long click is allowed.
     */
    public boolean onItemLongClick(View view, int position) {
        boolean longClickAllowed = false;

        // Ignore calls when folder is not open.
        if (mIsOpen) {
            longClickAllowed = true;
            // Set before the remove below, the one removal this count of 1 is meant to cover.
            mRendererFactory.ignoreNextGetDeleteRenderer(1);
            mOpenFolder = mModelManager.getFolder();
            // The item leaves the model for the whole drag. Its index is kept so a cancel, or a
            // copy transfer, can put it back at the same place.
            mPickedUpItem = mInfoGroupInterface.remove(mOpenFolder, position);
            mPickedUpPosition = position;
            // Locked while the list is one item short during the drag; drop() and cancelHint()
            // unlock it.
            mPresenter.setLockScrollbarRange(true);
            mPresenter.notifyDataSetChanged();

            mPresenter.transferView(view);
            if (mFolderListener != null) {
                mFolderListener.onItemPickedUp();
            }
        }
        return longClickAllowed;
    }

    /**
     * Puts the picked up item back into the folder at its original position and clears the
     * picked up state.
     */
    private void restorePickedUpItem() {
        if (mPickedUpItem != null) {
            InfoGroup group = mModelManager.getFolder();
            mInfoGroupInterface.add(group, mPickedUpPosition, mPickedUpItem);
        }
        // Cleared even when there was no item to restore.
        mPickedUpItem = null;
        mPickedUpPosition = 0;
    }

    /**
     * Should be called when a transfer was canceled.
     * @param view The dragged view.
     * @param renderer The dragged view renderer.
     */
    public void onTransferCanceled(View view, Renderer renderer) {
        Log.d(TAG, "Folder: onTransferCanceled");

        // restore the picked up item to the folder
        restorePickedUpItem();

        mModelManager.stopHinting();
        mPickedUpItem = null;
        mPickedUpPosition = 0;
        mPresenter.notifyDataSetChanged();

        if (mFolderListener != null) {
            mFolderListener.onTransferCanceled(mModelManager.getFolder());
        }
        // mSourceRect holds the open-folder icon rect in folder coordinates, as computed in
        // openFolder().
        view.layout(mSourceRect.left, mSourceRect.top, mSourceRect.right, mSourceRect.bottom);
        if (renderer != null) {
            renderer.sendCommand("reset_closest_vertex", 0, 0, null);
            renderer.sendCommand("set_alpha", 0, 0, null);
        }
    }

    /**
     * Should be called when a transfer completes.
     */
    public void onTransferCompleted() {
        Log.d(TAG, "Folder: onTransferCompleted");

        // When copying on transfer, the picked up item is put back into the folder.
        if (mCopyTransferEnabled && mPickedUpItem != null) {
            restorePickedUpItem();
        }

        mPickedUpItem = null;
        mPickedUpPosition = 0;

        // Notify the listener when the folder the item was picked up from is now empty.
        if (mFolderListener != null && mOpenFolder != null
                &&  mInfoGroupInterface.getInfoCount(mOpenFolder) == 0) {
            mOpenFolder = null;
            mFolderListener.onTransferCompleted();
        }
    }

    /**
     * Should be called when hinting was canceled.
     */
    public void cancelHint() {
        mModelManager.stopHinting();
        mPresenter.setLockScrollbarRange(false);
        mPresenter.setScroll(Presenter.SCROLL_STOPPED);
        mPresenter.notifyDataSetChanged();

        if (mFolderListener != null) {
            mFolderListener.onCancelHint();
        }
    }

    /**
     * Should be called when the item was dropped.
     *
     * @param item The dropped item, used if no item was picked up from this folder.
     * @param renderer Renderer to use for the dropping animation.
     * @param dropListener The drop listener.
     */
    public void drop(Info item, Renderer renderer, TransferTarget.DropListener dropListener) {
        // 1 means accepted, 0 rejected; the value is handed to dropFinished.
        int result = TransferTarget.DropListener.DROP_ACCEPTED_SOURCE;
        // A drag that began in this folder drops its own picked-up item and ignores the argument.
        // Only a drag from elsewhere uses the passed item.
        if (mPickedUpItem == null) {
            mPickedUpItem = item;
        }
        // Only activities and shortcuts may go into a folder.
        if (!isInfoTypeAllowed(mPickedUpItem)) {
            result = TransferTarget.DropListener.DROP_CANCELED;
        }

        if (result == TransferTarget.DropListener.DROP_ACCEPTED_SOURCE) {
            int hintPosition = mModelManager.getHintPosition();
            if (renderer != null) {
                Rect rect = RectPool.obtainRect();
                mPresenter.getContentGlobalVisibleRect(rect);
                // Moves the renderer from screen into scrolled content coordinates. With the
                // content at global (0, 100) and a scroll offset of 300, the shift is (0, +200).
                renderer.offset(-rect.left, -rect.top + mPresenter.getScrollOffset(),
                        SystemClock.uptimeMillis());
                RectPool.recycleRect(rect);

                // Registered before the add so that the animation for the item added at
                // hintPosition uses this renderer.
                mRendererFactory.setNextAddRenderer(renderer, hintPosition);
            }

            InfoGroup group = mModelManager.getFolder();
            mInfoGroupInterface.add(group, hintPosition, mPickedUpItem);
        }

        mPickedUpItem = null;
        mModelManager.stopHinting();
        mPresenter.notifyDataSetChanged();
        mPresenter.setLockScrollbarRange(false);
        mPresenter.setScroll(Presenter.SCROLL_STOPPED);

        if (mFolderListener != null) {
            mFolderListener.onItemDropped();
        }

        dropListener.dropFinished(result);
    }

    /**
     * Should be called when the item is hinted.
     *
     * @param rect Rect to check for hinting.
     * @param y The y coordinate of the touch point.
     */
    public boolean hint(Rect rect, int y) {
        // Shift by the scroll offset so the locator works in content coordinates, not in visible
        // ones.
        rect.offset(0, mPresenter.getScrollOffset());
        int count = mInfoGroupInterface.getInfoCount(mModelManager.getFolder());
        // Capped at the item count, so the furthest hint is the append slot: with 5 items a
        // located 8 becomes 5.
        int position = Math.min(count, mFolderLocator.getHintPosition(rect));
        // Refresh only when setHint reports a change, not on every move.
        if (mModelManager.setHint(position)) {
            mPresenter.notifyDataSetChanged();
        }

        // Touches within mScrollMargin of either edge auto-scroll. With a height of 800 and a
        // margin of 50, y < 50 scrolls up, y > 750 scrolls down, anything else stops.
        if (y < mScrollMargin) {
            mPresenter.setScroll(Presenter.SCROLL_UP);
        } else if (y > mPresenter.getScrollViewHeight() - mScrollMargin) {
            mPresenter.setScroll(Presenter.SCROLL_DOWN);
        } else {
            mPresenter.setScroll(Presenter.SCROLL_STOPPED);
        }

        // Always true, whatever hint position was found.
        return true;
    }

    /**
     * Should be called to open the folder.
     *
     * @param folder The folder to open.
     * @param sourceRect The start rect of the animation.
     * @param animate Whether the folder should be opened with an animation.
     */
    public void openFolder(InfoGroup folder, Rect sourceRect, boolean animate) {
        // A second open is only reported; the state below is reset anyway.
        if (mIsOpen) {
            LogUtil.reportError("FolderController", "openFolder() invoked while folder was already "
                    + "open");
        }

        mIsOpen = true;
        mRenamingFolder = false;
        mModelManager.setFolder(folder);

        mPresenter.setOpenFolderIcon(folder);
        mPresenter.setTitle(folder.getLabel());

        // Copy mode falls back to move on every open; setCopyTransferEnabled must be called after
        // opening.
        mCopyTransferEnabled = false;

        // Correct x and y based on the folder offset.
        int width = mPresenter.getOpenFolderIconWidth();
        int height = mPresenter.getOpenFolderIconHeight();
        mPresenter.getFolderGlobalVisibleRect(mSourceRect);
        int left = sourceRect.left - mSourceRect.left;
        int top = sourceRect.top - mSourceRect.top;
        mSourceRect.set(left, top, left + width, top + height);

        mPresenter.setLockScrollbarRange(false);
        mPresenter.show(mSourceRect, mInfoGroupInterface.getInfoCount(folder), animate);
        mPresenter.requestFocus();
    }

    /**
     * Should be called to close the folder.
     *
     * @param animate Whether the folder should be closed with an animation.
     */
    public void closeFolder(boolean animate) {
        if (mIsOpen) {
            // Cleared before hide, so a repeated close does nothing.
            mIsOpen = false;
            mPresenter.hide(animate);
        }
    }

    /**
     * Indicates whether or not the folder is open.
     *
     * @return True if the folder is open.
     */
    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * @return The folder.
     */
    public InfoGroup getFolder() {
        return mModelManager.getFolder();
    }

    /**
     * Checks whether the folder contains an item.
     *
     * @param info The item.
     * @return True if the folder contains the specified item.
     */
    public boolean contains(Info info) {
        InfoGroup group = mModelManager.getFolder();
        return group != null && mInfoGroupInterface.contains(group, info);
    }

    /**
     * Whether we are copying the items on the folder or moving them on transfer.
     * @param enabled {@code true} if we should copy the items over the transfer.
     */
    public void setCopyTransferEnabled(boolean enabled) {
        mCopyTransferEnabled = enabled;
    }

    private boolean isInfoTypeAllowed(Info info) {
        return info instanceof ActivityInfo
                || info instanceof ShortcutInfo;
    }

    /**
     * Query to see if the folder is being renamed.
     * @return {@code true} if the folder is being renamed.
     */
    public boolean isRenamingFolder() {
        return mRenamingFolder;
    }

    /**
     * Set if we are renaming a folder.
     * @param isRenaming {@code true} if the folder is being renamed.
     */
    public void setRenamingFolder(boolean isRenaming) {
        mRenamingFolder = isRenaming;
    }

    /**
     * Check if we are copying the item over the transfer, or moving it.
     * @return {@code true} if we are copying the item over the transfer.
     */
    public boolean copyOnTransfer() {
        return mCopyTransferEnabled;
    }

    /**
     * Set the padding at the top of the view.
     *
     * @param paddingTop The amount of padding.
     */
    public void setPaddingTop(int paddingTop) {
        mPresenter.setPaddingTop(paddingTop);
    }
}
