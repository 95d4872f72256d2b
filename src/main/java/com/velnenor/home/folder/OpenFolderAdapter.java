package com.velnenor.home.folder;

import android.content.Context;
import android.os.Handler;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter providing the item views of an open folder on a single page.
 */
public final class OpenFolderAdapter extends PageViewBaseAdapter implements FolderManager.FolderChangeListener {
    /**
     * Filled from the model in the constructor and refilled only by onModelChanged and
     * onModelOrderChanged, so between those calls it can differ from the model.
     */
    public final OpenFolderModel mModel;
    final Context mContext;
    final ArrayList<Item> mFolderItems = new ArrayList<Item>();
    final Scene mScene;
    private final ArrayList<FolderDataObserver> mFolderDataObservers = new ArrayList<FolderDataObserver>();
    public PageItemView mOpenFolderHintView;
    private final PageItemViewFactory mViewFactory;
    private final PageItemViewListener mPageItemViewListener;
    public final UserSettings.UserSettingsListener mUserSettingsListener;
    public final UserSettings mUserSettings;
    final PageItemViewUpdater mPageItemViewUpdater;
    /**
     * -1 means there is no hole. Otherwise it lies in 0..mFolderItems.size(), as set by setHole,
     * and clearPickup resets it.
     */
    int mHolePosition = -1;
    /**
     * Index of the picked-up item in mFolderItems, or -1 when nothing is picked up. The view at
     * this index is always mOpenFolderHintView.
     */
    int mOriginalPosition = -1;
    Grid mGrid;

    /**
     * @param scene the Flix scene
     * @param model used for fetching folder items
     * @param pageItemViewListener called when item views are clicked and long pressed
     * @param userSettings the user settings instance to get various user preferences from
     */
    public OpenFolderAdapter(Scene scene, OpenFolderModel model,
            PageItemViewListener pageItemViewListener, UserSettings userSettings) {
        mScene = scene;
        mContext = mScene.getContext();
        mModel = model;
        mFolderItems.addAll(mModel.getItems());
        mViewFactory = PageItemViewFactory.getFactory();
        mPageItemViewListener = pageItemViewListener;
        mModel.addModelObserver(this);

        mUserSettings = userSettings;
        mPageItemViewUpdater = new PageItemViewUpdater();

        // Of all the settings callbacks, only an icon size change affects this adapter. It
        // triggers a full content refresh.
        mUserSettingsListener = new UserSettings.UserSettingsListener() {
            @Override
            public void onIconSizeChanged() {
                mObservable.notifyContentChanged();
            }

            @Override
            public void onResourcesChanged() {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            @Override
            public void onIconScalingChanged() {
            }

            @Override
            public void onShowLabelsInStageChanged() {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(boolean isOn, boolean isAvailable) {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onUserSettingsLoaded() {
            }

            @Override
            public void onGridSizeChanged() {
            }

            @Override
            public void onAutoArrangeItemsChanged() {
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean enabled) {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean hide) {
            }

            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
            }

            @Override
            public void onAllowRotateChanged() {
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

        // One shared view is reused for the picked-up item's slot, so getItemView returns this
        // same instance every time the index equals mOriginalPosition.
        mOpenFolderHintView = new IconLabelView(mScene, "", mPageItemViewListener);
        // The no-argument Handler binds to the Looper of the constructing thread, so the adapter
        // must be created on a thread that has one.
        mModel.addFolderChangeListener(this, new Handler());
    }

    @Override
    public int getPageCount() {
        // The folder always shows as exactly one page, at position 0.
        return 1;
    }

    @Override
    public int getHomePagePosition() {
        return 0;
    }

    @Override
    public int getDefaultPagePosition() {
        return 0;
    }

    @Override
    public int getMaximumNumberOfPages() {
        return 1;
    }

    @Override
    public void getLocation(int position, PageLocation dest) {
    }

    @Override
    public PageItemView getItemView(int index) {
        // The index must be within 0..getItemCount()-1. Returns null when the model has no
        // resource for the item, so callers must handle a null view.
        Item item = mFolderItems.get(index);
        ResourceItem resourceItem = mModel.getResource(item);
        if (resourceItem == null) {
            return null;
        }

        final PageItemView view;
        if (mOriginalPosition == index) {
            view = mOpenFolderHintView;
        } else {
            view = mViewFactory.createPageItemView(item, resourceItem, mScene, mPageItemViewListener);
        }
        mPageItemViewUpdater.updateIconLabelView(view, resourceItem);
        return view;
    }

    @Override
    public void releaseView(PageItemView view) {
    }

    @Override
    public void updateItemView(PageItemView view, int index) {
        Item item = mFolderItems.get(index);
        if (item == null) {
            return;
        }
        // The hint view is not rebuilt from the item's data. Only its visibility is updated below.
        if (mOriginalPosition != index) {
            ResourceItem resourceItem = mModel.getResource(item);
            mViewFactory.updatePageItemView(view, item, resourceItem);
            mPageItemViewUpdater.updateIconLabelView(view, resourceItem);
        }
        // Hidden while the item is picked up or while its drop is being animated.
        view.setVisible(!isItemPickedUp(item) && !isItemDropAnimated(item));
    }

    @Override
    public int getItemCount() {
        return mFolderItems.size();
    }

    @Override
    public boolean isPageEmpty(int index) {
        return mModel.isPageEmpty(index);
    }

    @Override
    public int[] getPagePositions() {
        final int[] resultList = {
            0
        };
        return resultList;
    }

    @Override
    public long getItemId(int position) {
        return mFolderItems.get(position).mUniqueId;
    }

    @Override
    public int getIndex(long itemId) {
        // Returns -1 when no item has this id. The first match wins.
        int index = -1;
        for (Item item : mFolderItems) {
            if (item.mUniqueId == itemId) {
                index = mFolderItems.indexOf(item);
                break;
            }
        }

        return index;
    }

    /**
     * Remove all the holes in the {@link Item} list by shifting all the {@link Item}'s to the
     * left.
     * @return A copy of the item list with the updated locations.
     */
    public List<Item> removeHoles() {
        // The list is a copy, but the Item objects are shared. The locations written below
        // therefore also apply to mFolderItems.
        ArrayList<Item> items = new ArrayList<Item>(mFolderItems);

        for (int i = 0; i < items.size(); i++) {
            Item item = mFolderItems.get(i);
            item.mLocation.page = 0;
            // Positions become the list indices. For example, items stored at 0, 2 and 5 become 0,
            // 1 and 2, all on page 0.
            item.mLocation.position = i;
        }
        return items;
    }

    /**
     * Moves a hole to a certain position from an item. If another hole exists, it will be moved.
     * Will do nothing if the hole is already at the position.
     * @param holePosition The absolute position (not page and hole) where the hole will be moved.
     */
    public void makeRoom(int holePosition) {
        // Observers are notified only when the hole actually moves.
        if (setHole(holePosition)) {
            mObservable.notifyPageItemOrderChanged();
        }
    }

    /**
     * Sets or moves a hole to a certain position from an item. There can only be one hole at
     * a time.
     * @param position The absolute position (not page and hole) where the hole will be moved.
     * @return True if the hole was moved otherwise false.
     */
    public boolean setHole(int position) {
        // The upper bound is size, not size - 1, so the hole can sit after the last item. With 5
        // items, setHole(9) places it at 5.
        position = MathUtil.clamp(position, 0, mFolderItems.size());
        if (position != mHolePosition) {
            mHolePosition = position;
            return true;
        }
        return false;
    }

    /**
     * Clears the hole and the original position of the picked up item.
     */
    public void clearPickup() {
        mHolePosition = -1;
        mOriginalPosition = -1;
    }

    /**
     * Checks if the item is picked up.
     * @param item The item to check against.
     * @return True if the item is picked up.
     */
    @Override
    public boolean isItemPickedUp(Item item) {
        // This matches by stored location rather than by identity. It relies on item positions
        // equalling list indices, which removeHoles maintains.
        return mHolePosition != -1 && item.mLocation.position == mOriginalPosition;
    }

    /**
     * Drops the item at the current hole and removes the hole.
     * @param item the item that will be dropped and remove the holes
     * @return true if the drop position is different that the start position
     */
    public boolean dropItem(Item item) {
        // With no hole, the item drops back at its original position and itemMoved is false.
        final int pos = mHolePosition == -1 ? mOriginalPosition : mHolePosition;
        boolean itemMoved = pos != mOriginalPosition;

        // When both positions are -1, the list is left untouched.
        if (pos != -1) {
            int itemCount = mFolderItems.size();
            // The original position can lie past the end after the model shrank. In that case the
            // last entry is replaced by the dropped item at the end. For example, with 4 items and
            // mOriginalPosition 4, index 3 is removed and the item is appended.
            if (mOriginalPosition < itemCount) {
                mFolderItems.remove(mOriginalPosition);
                mFolderItems.add(Math.min(pos, mFolderItems.size()), item);
            } else {
                mFolderItems.remove(itemCount - 1);
                mFolderItems.add(item);
            }
            clearPickup();
        }

        return itemMoved;
    }

    @Override
    public void onModelChanged() {
        // The count before the refresh, used to detect whether items were added or removed.
        final int numberOfItems = mFolderItems.size();
        // This must run before mFolderItems is replaced, because it compares the old list against
        // the model.
        if (mOriginalPosition > 0) {
            updateOriginalHolePosition();
        }
        mFolderItems.clear();
        mFolderItems.addAll(mModel.getItems());

        // Locations are renumbered only when the item count changed.
        if (mFolderItems.size() != numberOfItems) {
            removeHoles();
        }
        mObservable.notifyContentChanged();

        // Observers hear about this after the content notification, on every model change that
        // leaves the folder below the minimum.
        if (Model.isBelowMinimumNumberOfItemsInFolder(mFolderItems.size())) {
            for (FolderDataObserver observer : mFolderDataObservers) {
                observer.onBelowMinimumNumberOfFolderItems();
            }
        }
    }

    @Override
    public void onFolderAdded(String activeFolderId) {
    }

    @Override
    public void onFolderChanged(long folderId) {
    }

    @Override
    public void onFolderNameChanged(long folderId, String newName) {
        for (FolderDataObserver observer : mFolderDataObservers) {
            observer.onFolderNameChanged();
        }
    }

    @Override
    public void onFolderItemsReplaced(long folderId) {
    }

    @Override
    public void onModelItemChanged(Item item) {
        for (Item folderItem : mFolderItems) {
            if (folderItem.equals(item)) {
                // The notification uses the unique id of the adapter's own instance that equals
                // the changed item.
                notifyPageItemChanged(folderItem.mUniqueId);
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
        // Same ordering as in onModelChanged: the position is adjusted against the old list before
        // the refresh.
        if (mOriginalPosition > 0) {
            updateOriginalHolePosition();
        }
        mFolderItems.clear();
        mFolderItems.addAll(mModel.getItems());
        // Renumbered unconditionally, since a reorder leaves stored positions stale.
        removeHoles();
        mObservable.notifyPageItemOrderChanged();
    }

    /**
     * Updates the original position of the picked up item when the model holds fewer items
     * than the adapter.
     */
    private void updateOriginalHolePosition() {
        // Acts only when the model now holds fewer items than the adapter. The result defaults to
        // the last model index, for example 3 when the model has 4 items. It is replaced by the
        // model index of the picked-up item's id, which is the old index when that id still sits
        // there.
        List<Item> modelItems = mModel.getItems();
        int modelItemCount = modelItems.size();
        if (mFolderItems.size() > modelItemCount) {
            int updatedOriginalPosition = modelItemCount - 1;
            if (mOriginalPosition < modelItemCount) {
                long originalItemId = mFolderItems.get(mOriginalPosition).mUniqueId;
                if (originalItemId == modelItems.get(mOriginalPosition).mUniqueId) {
                    updatedOriginalPosition = mOriginalPosition;
                } else {
                    for (int i = 0; i < modelItemCount; i++) {
                        if (modelItems.get(i).mUniqueId == originalItemId) {
                            updatedOriginalPosition = i;
                        }
                    }
                }
            }
            mOriginalPosition = updatedOriginalPosition;
        }
    }

    /**
     * @return The name of the current open folder.
     */
    protected String getFolderName() {
        return mModel.mClosedFolderItem.mName;
    }

    /**
     * Register a {@link FolderDataObserver} to get callbacks when the folder data changes.
     * @param observer the observer to register.
     */
    public void registerFolderDataObserver(FolderDataObserver observer) {
        // Duplicates are not checked, so registering the same observer twice delivers each
        // callback twice.
        mFolderDataObservers.add(observer);
    }

    /**
     * Unregister a currently added {@link FolderDataObserver}.
     * @param observer the observer to unregister.
     */
    public void unregisterFolderDataObserver(FolderDataObserver observer) {
        mFolderDataObservers.remove(observer);
    }

    /**
     * Listener used for callbacks when certain folder data changes.
     */
    public interface FolderDataObserver {
        /**
         * Called when the number of items in the folder is below the minimum.
         */
        void onBelowMinimumNumberOfFolderItems();

        /**
         * Called when the name of the folder changes.
         */
        void onFolderNameChanged();
    }
}
