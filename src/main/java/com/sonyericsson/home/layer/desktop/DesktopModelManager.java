package com.sonyericsson.home.layer.desktop;

import android.content.Context;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.home.layer.HintView;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;
import com.sonyericsson.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A model representing the items on the Desktop.
 */
public class DesktopModelManager {
    private Context mContext;
    private GridSize mGridSize;
    private InfoGroupManager mInfoGroupManager;
    private int mNumberOfPanes;

    /**
     * List order is drawing order, so items added later sit on top. The hint and the resize frame
     * live in this list too, but are kept out of storage and out of getItemsOnPane.
     */
    private ArrayList<DesktopItem> mItems = new ArrayList<DesktopItem>();
    private DesktopItem mHintDesktopItem;
    /**
     * Set by setHint(Info, DesktopRect) to the first non-hint item under the hint. It is read by
     * getItemAtHint only for hint types 2 and 5.
     */
    private DesktopItem mIntersectedItem;

    /**
     * The item holding the resize frame, null if no resize frame is in the model.
     */
    private DesktopItem mResizeFrameItem;

    /**
     * A syncable that removes widgets that are no longer installed.
     */
    private SyncHelper.Syncable mWidgetSyncable = new SyncHelper.Syncable() {
        // Never adds anything during a sync; this syncable only prunes.
        @Override
        public boolean addDuringSync(Info info) {
            return false;
        }

        // Only widget infos are removed and reported as handled. Every other info returns false,
        // so this syncable leaves it alone.
        @Override
        public boolean removeDuringSync(Info info) {
            boolean removed;
            if ((info instanceof WidgetInfo) || (info instanceof AdvWidgetInfo)) {
                DesktopModelManager.this.remove(info);
                removed = true;
            } else {
                removed = false;
            }
            return removed;
        }
    };

    /**
     * A syncable that removes items from the desktop that are no longer available.
     */
    private SyncHelper.Syncable mSyncable = new SyncHelper.Syncable() {
        // Never adds anything during a sync.
        @Override
        public boolean addDuringSync(Info info) {
            return false;
        }

        // Removes any info it is handed and always reports it as removed. remove(Info) takes away
        // only the first item holding that info.
        @Override
        public boolean removeDuringSync(Info info) {
            DesktopModelManager.this.remove(info);
            return true;
        }
    };

    /**
     * Creates a DesktopModel.
     *
     * @param context The Context
     * @param gridSize The {@link GridSize}
     * @param numberOfPanes The number of panes on the desktop
     * @param infoGroupManager The InfoGroupManager
     */
    public DesktopModelManager(Context context, GridSize gridSize, int numberOfPanes,
            InfoGroupManager infoGroupManager) {
        mContext = context;
        mGridSize = gridSize;
        mNumberOfPanes = numberOfPanes;
        mInfoGroupManager = infoGroupManager;
    }

    /**
     * @return the widget {@link SyncHelper.Syncable}
     */
    public SyncHelper.Syncable getWidgetSyncable() {
        return mWidgetSyncable;
    }

    /**
     * @return the {@link SyncHelper.Syncable}
     */
    public SyncHelper.Syncable getSyncable() {
        return mSyncable;
    }

    /**
     * Sets the model.
     *
     * @param items The model
     */
    public void setModel(ArrayList<DesktopItem> items) {
        // The given list becomes the model itself, not a copy, so later changes through this
        // manager also change the caller's list.
        mItems = items;
    }

    /**
     * Returns if an item is items that should be stored to persistent storage.
     * @param position The position of the item in question
     * @return True if the item at given position should be stored
     */
    public boolean isStorableItem(int position) {
        // The position must be a valid index; otherwise ArrayList.get throws
        // IndexOutOfBoundsException.
        final DesktopItem item = mItems.get(position);
        return (item != mHintDesktopItem) && (item != mResizeFrameItem);
    }

    /**
     * Returns the current model but only with items that should be stored to persistent storage.
     * @return The persisted part of the model
     */
    public ArrayList<DesktopItem> getStorableModel() {
        // Works on a copy so the hint and the resize frame stay in the live model.
        final ArrayList<DesktopItem> storableModel = new ArrayList<DesktopItem>(mItems);
        storableModel.remove(mHintDesktopItem);
        storableModel.remove(mResizeFrameItem);
        return storableModel;
    }

    /**
     * Returns a list with all the items on the given pane
     * @param pane The pane
     * @return The items on the pane
     */
    public ArrayList<DesktopItem> getItemsOnPane(int pane) {
        final ArrayList<DesktopItem> itemsOnPane = new ArrayList<DesktopItem>();
        for (DesktopItem item : mItems) {
            // The hint and the resize frame are skipped even when they sit on this pane.
            if (item != mHintDesktopItem
                    && item != mResizeFrameItem
                    && item.getLocation().pane == pane) {
                itemsOnPane.add(item);
            }
        }
        return itemsOnPane;
    }

    /**
     * Returns the number of panes
     * @return The number of panes
     */
    public int getNbrOfPanes() {
        return mNumberOfPanes;
    }

    /**
     * Adds the resize frame to the model on the given pane.
     *
     * @param info The Info representing the resize frame
     * @param pane The pane
     * @return The resize frame position in the model
     */
    public int addResizeFrame(Info info, int pane) {
        // Only the pane is set. The cell fields keep the DesktopRect defaults until the caller
        // moves the frame.
        final DesktopRect desktopRect = new DesktopRect();
        desktopRect.pane = pane;
        mResizeFrameItem = new DesktopItem(info, desktopRect);
        // Appended last, so the frame is drawn above every other item and its index is size - 1.
        mItems.add(mResizeFrameItem);
        return mItems.size() - 1;
    }

    /**
     * Removes the resize frame from the model.
     */
    public void removeResizeFrame() {
        mItems.remove(mResizeFrameItem);
        mResizeFrameItem = null;
    }

    /**
     * @return The DesktopItem with the resize frame
     */
    public DesktopItem getResizeFrameItem() {
        return mResizeFrameItem;
    }



    /**
     * Adds the hint to the model. The hint item is cached
     * and returned by getHintItem.
     *
     * @param info The Info representing the hint
     * @return The hint position in the model
     */
    public int addHint(Info info) {
        // A fresh DesktopRect has pane -1, so the new hint overlaps no item until setHint gives it
        // a real location.
        mHintDesktopItem = new DesktopItem(info, new DesktopRect());
        mItems.add(mHintDesktopItem);
        return mItems.size() - 1;
    }

    /**
     * Sets the hint at a specified location as a free hint (type 0).
     *
     * @param desktopRect The position of the hint in the model
     */
    public void setFreeHint(DesktopRect desktopRect) {
        setHint(desktopRect, HintView.HINT_TYPE_FREE);
    }

    /**
     * Sets the hint at a specified location as an indicator hint (type 4).
     *
     * @param desktopRect The position of the hint in the model
     */
    public void setIndicatorHint(DesktopRect desktopRect) {
        setHint(desktopRect, HintView.HINT_TYPE_INDICATOR);
    }

    /**
     * Sets the hint at a specified location.
     *
     * @param desktopRect The position of the hint in the model
     * @param type The hint type
     */
    public void setHint(DesktopRect desktopRect, int type) {
        if (mHintDesktopItem == null) {
            throw new IllegalStateException();
        }
        // Copies the values; the caller's rect is not kept.
        mHintDesktopItem.getLocation().set(desktopRect);
        final HintInfo hintInfo = (HintInfo) mHintDesktopItem.getInfo();
        hintInfo.setHintType(type);
    }

    /**
     * Sets the hint at a specified location.
     *
     * @param info The Info that will be moved
     * @param desktopRect The position of the hint in the model
     * @return true if the hint was set or false if the hint is the same as the current hint.
     */
    public boolean setHint(Info info, DesktopRect desktopRect) {
        if (mHintDesktopItem == null) {
            throw new IllegalStateException();
        }
        boolean changed = false;
        final HintInfo hintInfo = (HintInfo) mHintDesktopItem.getInfo();
        // An indicator hint (type 4) is always re-evaluated, even at an unchanged location. Any
        // other type is left as it is when the location has not changed, and false is returned.
        if (hintInfo.getHintType() == HintView.HINT_TYPE_INDICATOR
                || !desktopRect.equals(mHintDesktopItem.getLocation())) {
            mHintDesktopItem.getLocation().set(desktopRect);
            // Cleared first so that a stale item from an earlier position cannot survive when
            // nothing overlaps now.
            mIntersectedItem = null;
            // Only the first overlapping item in list order is taken. The resize frame counts like
            // any other item.
            for (DesktopItem item : mItems) {
                if (item != mHintDesktopItem && item.getLocation().overlaps(desktopRect)) {
                    mIntersectedItem = item;
                    break;
                }
            }
            // Nothing under the hint makes it a free hint.
            if (mIntersectedItem == null) {
                hintInfo.setHintType(HintView.HINT_TYPE_FREE);
            } else {
                // An intersected item that can't act with the moved info
                // marks the hint as overlapped.
                final Info otherInfo = mIntersectedItem.getInfo();
                if (isInfoActable(info, otherInfo)) {
                    // Folders get type 2. Any other actable item gets type 5 and is recorded on
                    // the hint as the item to merge with.
                    if (otherInfo instanceof InfoGroup) {
                        hintInfo.setHintType(HintView.HINT_TYPE_ACTION);
                    } else {
                        hintInfo.setHintType(HintView.HINT_TYPE_FOLDER);
                        hintInfo.setIntersectedInfo(otherInfo);
                    }
                } else {
                    hintInfo.setHintType(HintView.HINT_TYPE_OCCUPIED);
                }
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Checks if two item, when placed at same position, can be used by each other.
     * @param info The info being moved
     * @param otherInfo The info the first info is hovering over
     * @return True if both objects are ActivityInfo/ShortcutInfo.
     *      Or first is ActivityInfo/ShortcutInfo and otherInfo is InfoGroup
     */
    public boolean isInfoActable(Info info, Info otherInfo) {
        // A null on either side gives false. An InfoGroup may be the target but never the moved
        // info.
        boolean isActable = false;
        if (info != null && (info instanceof ActivityInfo || info instanceof ShortcutInfo)) {
            if (otherInfo != null
                    && (otherInfo instanceof ActivityInfo
                            || otherInfo instanceof ShortcutInfo
                            || otherInfo instanceof InfoGroup)) {
                isActable = true;
            }
        }
        return isActable;
    }

    /**
     * Removes the hint from the model.
     */
    public void removeHint() {
        if (mHintDesktopItem == null) {
            // Only reported; the removal and the reset below still run.
            LogUtil.reportError("DesktopModelManager",
                    "Remove hint called when no hint was taking place");
        }
        mItems.remove(mHintDesktopItem);
        mHintDesktopItem = null;
    }

    /**
     * Checks if a hinting is taking place
     * @return True if a hint is added to the model
     */
    public boolean isHinting() {
        return mHintDesktopItem != null;
    }

    /**
     * Checks if the hint is a hint that overlaps another item.
     * @return True if the hint overlaps another item
     */
    public boolean isHintOverlapped() {
        boolean overlapped = false;
        if (mHintDesktopItem != null) {
            // Types 1 and 4 count as overlapped; 0, 2 and 5 do not.
            int hintType = getHintType();
            overlapped = hintType == HintView.HINT_TYPE_OCCUPIED
                    || hintType == HintView.HINT_TYPE_INDICATOR;
        }
        return overlapped;
    }

    /**
     * Checks the hintType set on the hint.
     * @return The type of hint
     */
    public int getHintType() {
        if (mHintDesktopItem == null) {
            throw new IllegalStateException();
        }
        return ((HintInfo) mHintDesktopItem.getInfo()).getHintType();
    }

    /**
     * The position of the hint in the model
     * @return The position of the hint
     */
    public int getHintPosition() {
        return mItems.indexOf(mHintDesktopItem);
    }

    /**
     * @return The hint DesktopItem, null if no hint is in the model
     */
    public DesktopItem getHintItem() {
        return mHintDesktopItem;
    }

    /**
     * @return The item at a hint. The hint has to be a folder or merge hint.
     */
    public DesktopItem getItemAtHint() {
        // Throws IllegalStateException both when there is no hint and when the hint is neither
        // type 2 nor type 5.
        final int hintType = getHintType();
        if (hintType == HintView.HINT_TYPE_ACTION
                || hintType == HintView.HINT_TYPE_FOLDER) {
            return mIntersectedItem;
        }
        throw new IllegalStateException();
    }

    /**
     * Adds the DesktopItem item at hint position.
     *
     * @param item The new item
     * @return The position of the item
     */
    public int addItemAtHint(DesktopItem item) {
        if (mHintDesktopItem == null) {
            throw new IllegalStateException();
        }
        // Takes a copy of the hint's location. Unlike addItem there is no bounds or overlap check,
        // and the hint stays in the model.
        item.getLocation().set(mHintDesktopItem.getLocation());
        mItems.add(item);
        return mItems.size() - 1;
    }

    /**
     * Removes a DesktopItem from the model.
     *
     * @param item The DesktopItem
     * @return true if an item was removed
     */
    public boolean remove(DesktopItem item) {
        return mItems.remove(item);
    }

    /**
     * Removes an item from the model given position.
     *
     * @param position The position
     * @return The removed DesktopItem
     */
    public DesktopItem remove(int position) {
        return mItems.remove(position);
    }

    /**
     * A loop performed to remove an item with given {@link Info}.
     *
     * If not found, null is returned.
     *
     * @param info The Info
     * @return The first DesktopItem
     */
    public DesktopItem remove(Info info) {
        // Returning right after the removal keeps the for-each loop from advancing over a modified
        // list, which would throw ConcurrentModificationException. Only the first match is
        // removed.
        for (DesktopItem item : mItems) {
            if (item.getInfo().equals(info)) {
                mItems.remove(item);
                return item;
            }
        }
        return null;
    }

    /**
     * Removes all items with the given Info.
     * @param info The Info to remove
     * @return The number of items removed
     */
    public int removeAll(Info info) {
        final ArrayList<DesktopItem> items = mItems;
        int size = items.size();
        int nbrRemoved = 0;
        int i = 0;
        // The index is not advanced after a removal because the next item shifts into slot i.
        // Example: removing A from [A, A, B] removes at index 0 twice, keeps B, and returns 2.
        while (i < size) {
            final Info infoInItem = items.get(i).getInfo();
            if (infoInItem.equals(info)) {
                items.remove(i);
                size--;
                nbrRemoved++;
            } else {
                i++;
            }
        }
        return nbrRemoved;
    }

    /**
     * Adds an item to the model. The new item is added last in the model (on top).
     *
     * @param desktopItem The desktopItem
     * @return True if the item was added to the model
     */
    public boolean addItem(DesktopItem desktopItem) {
        final DesktopRect layout = desktopItem.getLocation();
        // The span must end inside the grid. Example: with 4 columns, col 3 and colSpan 2 end at 5
        // and are rejected. The pane is not range checked.
        if (layout.col < 0 || layout.col + layout.colSpan > mGridSize.cols ||
                layout.row < 0 || layout.row + layout.rowSpan > mGridSize.rows) {
            return false;
        }

        // Any overlap rejects the item, including an overlap with the hint or the resize frame.
        for (DesktopItem item : mItems) {
            if (item.getLocation().overlaps(layout)) {
                return false;
            }
        }

        return mItems.add(desktopItem);
    }

    /**
     * The model size
     * @return The size
     */
    public int size() {
        return mItems.size();
    }

    /**
     * The DesktopItem at given position.
     * @param position The position
     * @return The DesktopItem
     */
    public DesktopItem get(int position) {
        return mItems.get(position);
    }

    /**
     * The DesktopItem of given Info.
     *
     * @param info The Info
     * @return The DesktopItem, null if not found
     */
    public DesktopItem get(Info info) {
        final ArrayList<DesktopItem> items = mItems;
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            DesktopItem item = items.get(i);
            if (item.getInfo().equals(info)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the nearest free rect given pixel position.<br>
     * The desktopRect must have proper colSpan, rowSpan and pane.
     *
     * @param pixelX The x position
     * @param pixelY The y position
     * @param grid The {@link Grid}
     * @param desktopRect The DesktopRect
     * @return True if a free location was found
     */
    public boolean getNearestLocation(int pixelX, int pixelY, Grid grid, DesktopRect desktopRect) {
        // Highest start cell that keeps the span inside the grid. Example: 4 columns and colSpan 2
        // allow start columns 0 to 2. A span wider than the grid makes this negative, so the loops
        // never run and false is returned.
        final int MAX_CELL_X = mGridSize.cols - desktopRect.colSpan;
        final int MAX_CELL_Y = mGridSize.rows - desktopRect.rowSpan;
        boolean isLocationFound = false;
        int minDistance = Integer.MAX_VALUE;

        // One scratch rect is reused for every cell instead of allocating one per cell.
        final DesktopRect dummyRect = new DesktopRect();

        for (int i = 0; i <= MAX_CELL_Y; i++) {
            for (int j = 0; j <= MAX_CELL_X; j++) {
                boolean freeLocation = true;
                dummyRect.col = j;
                dummyRect.row = i;
                dummyRect.colSpan = desktopRect.colSpan;
                dummyRect.rowSpan = desktopRect.rowSpan;
                dummyRect.pane = desktopRect.pane;
                for (DesktopItem item : mItems) {
                    // The hint is ignored so the cell it currently covers can be chosen. The
                    // resize frame still blocks.
                    if (item != mHintDesktopItem && item.getLocation().overlaps(dummyRect)) {
                        freeLocation = false;
                        break;
                    }
                }
                if (freeLocation) {
                    int distance = grid.calculateDistance(pixelX, pixelY, dummyRect);
                    // The strict comparison keeps the earliest cell in row-major order on a tie.
                    // desktopRect is only written on an improvement, so on false it is unchanged.
                    if (minDistance > distance) {
                        minDistance = distance;
                        desktopRect.set(dummyRect);
                        isLocationFound = true;
                    }
                }
            }
        }

        return isLocationFound;
    }

    /**
     * Returns the first free rect given wanted spans.
     *
     * @param colSpan The number of columns
     * @param rowSpan The number of rows
     * @param wantedPane The wanted pane
     * @param desktopRect The result rect
     * @return true if a location was found
     */
    public boolean getFirstEmptyLocation(int colSpan, int rowSpan, int wantedPane,
            DesktopRect desktopRect) {
        final int MAX_CELL_X = mGridSize.cols - colSpan;
        final int MAX_CELL_Y = mGridSize.rows - rowSpan;

        // desktopRect is overwritten while scanning, so on false its fields do not describe a free
        // location.
        desktopRect.colSpan = colSpan;
        desktopRect.rowSpan = rowSpan;

        // Row-major scan: the result is the leftmost fitting cell in the topmost row that has one.
        // Unlike getNearestLocation, the hint also blocks cells here.
        for (int i = 0; i <= MAX_CELL_Y; i++) {
            for (int j = 0; j <= MAX_CELL_X; j++) {
                boolean freeLocation = true;
                desktopRect.col = j;
                desktopRect.row = i;
                desktopRect.pane = wantedPane;
                for (DesktopItem item : mItems) {
                    if (item.getLocation().overlaps(desktopRect)) {
                        freeLocation = false;
                        break;
                    }
                }
                if (freeLocation) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the index of supplied desktopItem in this Model.
     *
     * @param desktopItem The desktopItem to be checked for
     * @return The index of the desktopItem
     */
    public int indexOf(DesktopItem desktopItem) {
        return mItems.indexOf(desktopItem);
    }

    /**
     * Gets a collection with all Infos.
     *
     * @return A collection containing all the Infos in this Model.
     */
    public Collection<Info> getAllInfos() {
        // Includes the infos of the hint and the resize frame when they are in the model.
        final ArrayList<Info> infos = new ArrayList<Info>(mItems.size());

        for (DesktopItem desktopItem : mItems) {
            infos.add(desktopItem.getInfo());
        }

        return infos;
    }

    /**
     * Checks if the model contains any widgets.
     *
     * @return True if the model contains a widget
     */
    public boolean hasWidgets() {
        for (DesktopItem desktopItem : mItems) {
            final Info info = desktopItem.getInfo();
            if (info instanceof WidgetInfo || info instanceof AdvWidgetInfo) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether this location is empty or not.
     *
     * @param desktopRect The desktop rectangle to check
     * @return true if location is empty
     */
    public boolean isLocationEmpty(DesktopRect desktopRect) {
        for (int i = 0, size = mItems.size(); i < size; i++) {
            DesktopItem desktopItem = mItems.get(i);
            // Every item counts here, including the hint and the resize frame.
            if (desktopItem.getLocation().overlaps(desktopRect)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the model contains an Info.
     *
     * @param info The Info.
     * @return True if found in the Model
     */
    public boolean contains(Info info) {
        final ArrayList<DesktopItem> items = mItems;
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            final DesktopItem item = items.get(i);
            if (item.getInfo().equals(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the Node Tree to a file.
     */
    public void writeToStorage() {
        final Root root = new Root("desktop");
        root.put("version", 1);
        // Only the storable model is written, so the hint and the resize frame never reach
        // storage.
        final ArrayList<DesktopItem> model = getStorableModel();
        root.addChild(model.getClass(), NodeManager.toNode(model));

        Storage.write(mContext, root, true);
    }

    /**
     * Checks whether a given pane has items.
     *
     * @param paneId The pane number
     * @return True if the pane has items
     */
    public boolean hasItemsOnPane(int paneId) {
        for (DesktopItem item : mItems) {
             if (item != null) {
                if (item.getLocation().pane == paneId) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Removes items from given pane.
     *
     * @param paneId The pane to remove from
     * @return removed elements from the model
     */
    public List<DesktopItem> removeItemsOnPane(int paneId) {
        List<DesktopItem> removedData = new ArrayList<DesktopItem>();
        // Iterator.remove lets the list shrink during the walk. The pane numbers of other items
        // and the pane count are not changed.
        for (Iterator<DesktopItem> iterator = mItems.iterator(); iterator.hasNext();) {
             DesktopItem item = iterator.next();
             if (item != null) {
                 if (item.getLocation().pane == paneId) {
                     iterator.remove();
                     removedData.add(item);
                 }
            }
        }
        return removedData;
    }

    /**
     * Removes all empty folders.
     *
     * @return True if anything changed
     */
    public boolean removeEmptyFolders() {
        boolean res = false;
        // Walking backwards means removing index i never shifts an item that has not been visited
        // yet.
        for (int i = mItems.size() - 1; i >= 0; --i) {
            Info info = mItems.get(i).getInfo();
            if (info instanceof InfoGroup) {
                InfoGroup folder = (InfoGroup) info;
                if (mInfoGroupManager.getInfoCount(folder) == 0) {
                    // The folder is dropped from both the desktop list and the InfoGroupManager.
                    mItems.remove(i);
                    mInfoGroupManager.remove(folder);
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Removes given folder if empty.
     *
     * @param folderUUID The folder UUID
     * @return True if anything changed
     */
    public boolean removeEmptyFolder(UUID folderUUID) {
        for (DesktopItem item : mItems) {
            Info info = item.getInfo();
            if (info instanceof InfoGroup) {
                InfoGroup folder = (InfoGroup) info;
                if (folder.getUuid().equals(folderUUID)
                        && mInfoGroupManager.getInfoCount(folder) == 0) {
                    // Returning right after the removal keeps the for-each loop from touching the
                    // changed list. Only the first empty folder with this UUID is removed.
                    mItems.remove(item);
                    mInfoGroupManager.remove(folder);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the given pane.
     *
     * @param index the pane index to remove
     */
    public void removePane(int index) {
        for (Iterator<DesktopItem> iterator = mItems.iterator(); iterator.hasNext();) {
             DesktopItem item = iterator.next();
             if (item != null) {
                 // Only items on higher panes move down one; items still on the removed pane keep
                 // its index. Example: removing pane 1 of 3 moves pane-2 items to pane 1.
                 if (item.getLocation().pane > index) {
                    item.getLocation().pane--;
                }
            }
        }
        mNumberOfPanes--;
    }

    /**
     * Prepends a pane to the desktop.
     */
    public void prependPane() {
        for (Iterator<DesktopItem> iterator = mItems.iterator(); iterator.hasNext();) {
            DesktopItem item = iterator.next();
            if (item != null) {
                // Every item, including the hint and the resize frame, shifts up one, leaving pane
                // 0 empty.
                item.getLocation().pane++;
            }
       }
       mNumberOfPanes++;
    }

    /**
     * Appends a pane to the desktop.
     */
    public void appendPane() {
        // Existing items keep their panes; the new pane gets the highest index.
        mNumberOfPanes++;
    }
}
