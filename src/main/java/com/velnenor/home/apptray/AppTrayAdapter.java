package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;
import com.velnenor.home.util.PagedList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link PageViewBaseAdapter} for the App Tray PageView.
 * <p>
 * This adapter provides access to Items contained in a {@link AppTrayModel}
 * and also adds the functionality of a "Hole" which tracks where an Item
 * could be dropped in the PageView.
 */
public final class AppTrayAdapter extends PageViewBaseAdapter {
    /**
     * Tells if an item is enabled in the adapter.
     */
    public interface AdapterEnabledChecker {
        /**
         * @param item the item
         * @return true if the item is enabled
         */
        boolean isEnabled(Item item);
    }

    /**
     * Underlying data store
     */
    PagedList<Item> mPagedList;
    /**
     * Page and position where the picked up Item would be placed.
     */
    int mHolePosition = -1, mHolePage = -1;
    /**
     * Page and position where the picked up Item originated from.
     */
    int mOriginalPosition = -1, mOriginalPage = -1;
    /**
     * The Item which has been picked up in the PageView.
     */
    Item mPickedUpItem = null;
    /**
     * The items as last set from the model.
     */
    final List<Item> mOriginalItems = new ArrayList<>();

    private final Context mContext;
    private final Scene mScene;
    private final AppTrayModel mModel;
    private final PageItemViewUpdater mPageItemViewUpdater;
    private final PageItemViewListener mPageItemViewListener;
    private final UserSettings mUserSettings;
    private int mDefaultIconSize;
    private int mDefaultTextSize;
    private Grid mGrid;

    /**
     * Constructor for the App Tray adapter.
     *
     * @param userSettings The {@link UserSettings} to retrieve settings from.
     * @param scene The {@link Scene} to use when creating {@link PageItemView}s.
     * @param model The {@link AppTrayModel} to store data in.
     * @param pageItemViewListener Listener for input callbacks from the views.
     */
    public AppTrayAdapter(UserSettings userSettings, Scene scene, AppTrayModel model,
            PageItemViewListener pageItemViewListener) {
        mScene = scene;
        mUserSettings = userSettings;
        mContext = mScene.getContext();
        mModel = model;
        // A page size of 0 means setModelItems places no items until it is given a positive page
        // size.
        mPagedList = new PagedList<Item>(0);
        mPageItemViewListener = pageItemViewListener;
        mPageItemViewUpdater = new PageItemViewUpdater();

        // Fetch values and update the updater
        updateIconLabelViewValues();
    }

    /**
     * Set the items from the model to the adapter.
     *
     * @param items All the items
     * @param pageSize The desired size of the pages.
     * @param append {@code false} if the items must be inserted according to their page/position.
     */
    public void setModelItems(List<Item> items, int pageSize, boolean append) {
        // A negative page size, or the current one, reuses the existing list and keeps its page
        // size. Any other value replaces the list, so references to the old mPagedList no longer
        // see updates.
        if (pageSize < 0 || pageSize == mPagedList.mMaxPageSize) {
            int pageCount = mPagedList.mPages.size();
            for (int i = 0; i < pageCount; i++) {
                mPagedList.mPages.get(i).clear();
            }
            mPagedList.mPages.clear();
        } else {
            mPagedList = new PagedList<Item>(pageSize);
        }

        // mOriginalItems always records the full input, even when nothing could be placed because
        // the page size is 0.
        mOriginalItems.clear();
        if (items != null) {
            mOriginalItems.addAll(items);

            if (mPagedList.mMaxPageSize > 0) {
                //Add the items either at the end (1) OR at their own page/position (2)
                if (append) { //1
                    for (Item item : items) {
                        mPagedList.addLast(item);
                    }
                } else { //2
                    int page;
                    for (Item item : items) {
                        ItemLocation location = item.mLocation;

                        // Pages up to the item's page are created and filled with nulls to the
                        // full page size, so set() can address any cell. For example, page 2 with
                        // a page size of 20 creates pages 0 to 2 with 20 nulls each. removeGaps
                        // then compacts the remaining nulls.
                        while (mPagedList.mPages.size() <= location.page) {
                            page = mPagedList.addPageLast();
                            for (int i = 0; i < mPagedList.mMaxPageSize; i++) {
                                mPagedList.addToPage(page, null);
                            }
                        }

                        mPagedList.set(location.page, location.position, item);
                    }
                    mPagedList.removeGaps();
                }
            }
        }

        // An item being dragged is taken out of the reloaded pages so it is not shown twice.
        // dropItem puts it back.
        if (mPickedUpItem != null && mPagedList.mMaxPageSize > 0) {
            mPagedList.remove(mPickedUpItem);
        }
    }

    /**
     * Removes {@code null} (holes) from the pages.
     *
     * @return A new list containing the new items and their respective locations.
     */
    public List<Item> removeHoles() {
        // Rewrites each item's own ItemLocation in place to its current page and index. The
        // returned list is in page order.
        final int pageCount = mPagedList.mPages.size();
        List<Item> newItems = new ArrayList<>(mPagedList.size());
        for (int i = 0; i < pageCount; i++) {
            int itemsOnPage = mPagedList.getPageSize(i);

            for (int j = 0; j < itemsOnPage; j++) {
                final Item item = mPagedList.get(i, j);
                item.mLocation.page = i;
                item.mLocation.position = j;
                newItems.add(item);
            }
        }

        return newItems;
    }

    /**
     * Update the pageView.
     *
     * @param grid The {@link Grid} that will be used.
     */
    public void updateConfiguration(Grid grid) {
        mGrid = grid;
        updateIconLabelViewValues();
    }

    /**
     * Updates the values for the {@link PageItemViewUpdater}.
     */
    protected void updateIconLabelViewValues() {
        Resources res = mContext.getResources();
        mDefaultIconSize = res.getDimensionPixelSize(R.dimen.apptray_icon_image_size);
        mDefaultTextSize = res.getDimensionPixelSize(R.dimen.apptray_icon_label_text_size);
        // The margin resource is read as a plain float with getFloat, not as a dimension, so it
        // must be declared as a float value and is not converted to pixels.
        TypedValue textAlpha = new TypedValue();

        final int maxLines = res.getInteger(R.integer.apptray_item_text_lines);
        final int textColor = ContextCompat.getColor(mContext, R.color.apptray_text_color);
        final int shadowColor = ContextCompat.getColor(mContext, R.color.apptray_text_shadow_color);
        res.getValue(R.dimen.apptray_icon_label_margin, textAlpha, true);
        final float margin = textAlpha.getFloat();
        final GridSizeSetting gridSizeSetting = mUserSettings.getGridSize();
        // mGrid is still null when this runs from the constructor. updateConfiguration sets it and
        // runs this again.
        final int iconSize = getIconSize();
        boolean isLandscape = LayoutUtils.isLandscapeScene(mScene);
        final int textSize =
                AppTrayIconLabelViewValueCalculator.getTextSize(mGrid, gridSizeSetting,
                        mDefaultTextSize, res, isLandscape);
        final int textSizeNarrow =
                AppTrayIconLabelViewValueCalculator.getMaxTextSize(mGrid, gridSizeSetting, res,
                        isLandscape);

        mPageItemViewUpdater.setIconLabelViewValues(maxLines, textSize, textSizeNarrow, textColor,
                shadowColor, iconSize, margin);
    }

    /**
     * Calculates the iconsize the for the specific grid.
     *
     * @return the optimal iconSize for the grid.
     */
    public int getIconSize() {
        // The user icon scaling is applied before rounding. For example, 96 px × 1.1 = 105.6,
        // which rounds to 106.
        return Math.round(AppTrayIconLabelViewValueCalculator.getIconSize(mGrid,
                mUserSettings.getGridSize(), mDefaultIconSize, LayoutUtils.isLandscapeScene(mScene))
                * mUserSettings.mIconScaling);
    }

    /**
     * Calculates the text size the for the specific grid.
     *
     * @return the optimal text size for the grid.
     */
    public int getTextSize() {
        return AppTrayIconLabelViewValueCalculator.getTextSize(mGrid, mUserSettings.getGridSize(),
                mDefaultTextSize, mScene.getContext().getResources(),
                LayoutUtils.isLandscapeScene(mScene));
    }

    /**
     * @return Whether the page with {@code pageIndex} has no items on it.
     */
    @Override
    public boolean isPageEmpty(int pageIndex) {
        return getNumberOfItemsOnPage(pageIndex) == 0;
    }

    /**
     * Stops the dragging of an Item.
     *
     * @param item The Item that's being dragged.
     * @return Whether the Item was moved to a different location.
     */
    public boolean dropItem(Item item) {
        // With no hole set, the item goes back to where it was picked up.
        int page = mHolePage;
        int position = mHolePosition;
        if (page == -1 && position == -1) {
            page = mOriginalPage;
            position = mOriginalPosition;
        }

        // Missing pages are appended so a hole on a page beyond the last one still has a target
        // page.
        while (page >= mPagedList.mPages.size()) {
            mPagedList.addPageLast();
        }

        // The drop position is capped at the page's item count, so the item is appended rather
        // than placed past the end. For example, position 7 on a page with 5 items becomes 5.
        if (position > mPagedList.getPageSize(page)) {
            position = mPagedList.getPageSize(page);
        }
        // This is compared after the position is capped, so dropping back on the original cell
        // reports false.
        boolean moved = (position != mOriginalPosition || page != mOriginalPage);

        boolean itemAdded = false;
        // If the item is already on a page, it is not inserted a second time.
        Iterator<? extends List<Item>> listIterator = mPagedList.mPages.iterator();
        while (listIterator.hasNext()) {
            List<Item> list = listIterator.next();

            if (list.contains(item)) {
                itemAdded = true;
                break;
            }
        }

        if (!itemAdded) {
            mPagedList.insert(page, position, item);
        }

        // Gaps are removed first, so pages left empty by the drag are then dropped.
        mPagedList.removeGaps();
        removeEmptyPages();

        // After this, both the hole and the origin are -1 and hasOriginalPickupPosition returns
        // false.
        clearPickup();
        clearOriginalPickupPosition();

        return moved;
    }

    /**
     * Clears all variables used in regards to the dragging of an Item.
     */
    public void clearPickup() {
        clearHoleLocation();
        mPickedUpItem = null;
    }

    /**
     * Clears the location for the hole.
     */
    public void clearHoleLocation() {
        mHolePage = -1;
        mHolePosition = -1;
    }

    /**
     * Clears the location for the origin of a dragged Item.
     */
    public void clearOriginalPickupPosition() {
        mOriginalPage = -1;
        mOriginalPosition = -1;
    }

    /**
     * @return Whether a dragged Item is being held.
     */
    public boolean hasOriginalPickupPosition() {
        return mOriginalPage != -1 && mOriginalPosition != -1;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return mPickedUpItem != null && mPickedUpItem.mUniqueId == item.mUniqueId;
    }

    /**
     * Move the {@link Item} in the model to the empty position.
     *
     * @param page The page index for the empty position.
     * @param position The position for the empty position.
     * @return The Item that may have been pushed out of the page to make room for the hole, or
     * {@code null} if no item was pushed out.
     */
    public Item makeRoom(int page, int position) {
        // This is checked before the hole is set. On a full page, the hole shifts the last item to
        // index mMaxPageSize, outside the page, and that item is returned. It stays in the list.
        boolean isFull = getNumberOfItemsOnPage(page) == mPagedList.mMaxPageSize;
        boolean set = setHole(page, position);

        Item item = null;
        if (set) {
            if (isFull) {
                item = mPagedList.get(page, mPagedList.mMaxPageSize - 1);
            }
            // Listeners are only notified when the hole actually moved.
            mObservable.notifyContentChanged();
        }

        return item;
    }

    /**
     * Removes all empty pages.
     */
    public void removeEmptyPages() {
        for (int i = 0; i < mPagedList.mPages.size(); i++) {
            if (isPageEmpty(i)) {
                // Step back so the page that moves into this index is checked too
                mPagedList.mPages.remove(i--);
            }
        }
    }

    /**
     * Sets the position for the hole.
     *
     * @param page The index for the hole's page.
     * @param position The position for the hole.
     * @return {@code true} if the hole moved to a different position.
     */
    public boolean setHole(int page, int position) {
        // The position may equal the item count, so the hole can sit just after the last item.
        page = MathUtil.clamp(page, 0, mPagedList.mPages.size() - 1);
        position = MathUtil.clamp(position, 0, mPagedList.getPageSize(page));
        if (page == mHolePage && position == mHolePosition) {
            return false;
        }

        mHolePage = page;
        mHolePosition = position;
        return true;
    }

    /**
     * Maps a cell, as displayed with the hole, to a list item. The hole cell itself is empty, and
     * cells after it on the same page are shifted back by one. For example, with the hole at 3,
     * cell 5 shows item 4.
     */
    public Item getItemAtLocation(int page, int position) {
        if (page == mHolePage && position == mHolePosition) {
            return null;
        }

        if (page == mHolePage && position >= mHolePosition) {
            // Arguments are evaluated left to right, so both bounds use the already decremented
            // position.
            position = MathUtil.clamp(--position, 0, position);
        }

        if (mPagedList.mPages.size() <= page) {
            return null;
        }

        if (mPagedList.getPageSize(page) <= position) {
            return null;
        }

        return mPagedList.get(page, position);
    }

    @Override
    public void onModelItemChanged(Item forItem) {
        // Every entry equal to the changed item is notified, not only the first.
        for (Item item : mPagedList) {
            if (item.equals(forItem)) {
                notifyPageItemChanged(item.mUniqueId);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mPagedList.size();
    }

    @Override
    public int getMaximumNumberOfPages() {
        // The App Tray has no page limit.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getPageCount() {
        return mPagedList.mPages.size();
    }

    @Override
    public PageItemView getItemView(int position) {
        // The position is a flat index across all pages. Out-of-range indexes yield null.
        if (position >= 0 && position < mPagedList.size()) {
            PagedList.Location location = new PagedList.Location();
            mPagedList.mapLocation(position, location);
            Item item = mPagedList.get(location.pageIndex, location.pageLocation);
            ResourceItem resource = mModel.getResource(item);

            PageItemViewFactory factory = PageItemViewFactory.getFactory();
            PageItemView itemView = factory.createPageItemView(item, resource, mScene,
                    mPageItemViewListener);

            // Update the view before returning
            mPageItemViewUpdater.updateIconLabelView(itemView, resource);

            return itemView;
        }

        return null;
    }

    @Override
    public void updateItemView(PageItemView itemView, int position) {
        if (position >= 0 && position < mPagedList.size()) {
            PagedList.Location location = new PagedList.Location();
            mPagedList.mapLocation(position, location);
            Item item = mPagedList.get(location.pageIndex, location.pageLocation);
            ResourceItem resource = mModel.getResource(item);

            PageItemViewFactory factory = PageItemViewFactory.getFactory();
            factory.updatePageItemView(itemView, item, resource);

            // Update the view
            mPageItemViewUpdater.updateIconLabelView(itemView, resource);
            // The view stays hidden while its drop animation runs.
            itemView.setVisible(!isItemDropAnimated(item));
        }
    }

    /**
     * Release, or unregister, resources from a view.
     *
     * @param itemView The view of which to release.
     */
    @Override
    public void releaseView(PageItemView itemView) {
        if (itemView != null) {
            itemView.release();
        }
    }

    @Override
    public void getLocation(int position, PageLocation out) {
        PagedList.Location location = new PagedList.Location();

        mPagedList.mapLocation(position, location);

        int page = location.pageIndex;
        int index = location.pageLocation;
        // This is the inverse of getItemAtLocation: items at or after the hole move one cell
        // forward.
        if (page == mHolePage && index >= mHolePosition) {
            index++;
        }
        out.page = page;
        // Requires updateConfiguration to have set mGrid. With 4 columns, index 6 is row 1, column
        // 2. An item pushed past a full page lands on a row below the grid.
        out.col = index % mGrid.mCols;
        out.row = index / mGrid.mCols;
        out.colSpan = 1;
        out.rowSpan = 1;
    }

    @Override
    public int[] getPagePositions() {
        final int pageCount = getPageCount();
        final int[] positions = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // Page positions are simply the page indexes.
            positions[i] = i;
        }

        return positions;
    }

    @Override
    public long getItemId(int position) {
        PagedList.Location out = new PagedList.Location();
        mPagedList.mapLocation(position, out);

        Item item = mPagedList.get(out.pageIndex, out.pageLocation);

        if (item != null) {
            return item.mUniqueId;
        }

        // -1 is returned when the mapped cell holds null.
        return -1;
    }

    /**
     * @return The default page to show when App Tray is opened.
     */
    @Override
    public int getDefaultPagePosition() {
        // Default page position is the first page (home page) for app tray.
        return 0;
    }

    /**
     * @return The position of the App Tray's home page, first page of the App Tray.
     */
    @Override
    public int getHomePagePosition() {
        return 0;
    }

    /**
     * Get the number of items on a page.
     *
     * @param pageIndex Page to check.
     * @return Number of items on the page.
     */
    int getNumberOfItemsOnPage(int pageIndex) {
        return mPagedList.getPageSize(pageIndex);
    }

    /**
     * @return The index of the Item with the ID {@code itemId}.
     */
    @Override
    public int getIndex(long itemId) {
        // This is a linear scan that maps each index again, so the cost grows with the item count.
        for (int i = 0; i < mPagedList.size(); i++) {
            if (getItemId(i) == itemId) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onModelChanged() {
        mObservable.notifyContentChanged();
    }

    @Override
    public void onModelOrderChanged() {
        mObservable.notifyPageItemOrderChanged();
    }
}
