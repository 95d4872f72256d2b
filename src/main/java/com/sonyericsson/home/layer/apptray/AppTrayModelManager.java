package com.sonyericsson.home.layer.apptray;

import android.util.Log;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.home.layer.HintView;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.PagedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * A class which builds the app tray model and keeps the state of that model.
 * The app tray model consists of pages containing {@link Info} objects.
 * A model of a number of items.
 */
public class AppTrayModelManager {
    private static final String TAG = "AppTrayModelManager";

    private PagedList<Info> mFreeModel;
    private PagedList<Info> mActivityModel;
    // The model currently in use, either the free or the sorted activity model
    private PagedList<Info> mCurrentModel;
    private ArrayList<AppTrayModelObserver> mObservers;
    private Info mFloatingInfo;
    private int mFloatingInfoPane;

    private int mHolePane = -1;
    private int mHolePaneLocation = -1;
    private int mHintPane = -1;
    private int mHintPaneLocation = -1;
    private HintInfo mHintInfo = new HintInfo();
    private InfoGroupManager mInfoGroupManager;
    private PagedList.Location mPageLocation = new PagedList.Location();
    private boolean mHinting;

    private Info mPickedUpItem;
    private int mOriginalPickedUpItemPane;
    private int mOriginalPickedUpItemPaneLocation;

    /**
     * Adds go to the activity model, and to the free model only when the info is not inside a
     * folder. Removals clear every reference to the info before taking it out of both models.
     */
    private final SyncHelper.Syncable mSyncable = new SyncHelper.Syncable() {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean addDuringSync(Info newInfo) {
            addNew(newInfo);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean removeDuringSync(Info uninstalledInfo) {
            // Observers are told first, while the info is still present in the models.
            notifyObserversInfoRemoved(uninstalledInfo);
            // The floating info is forgotten rather than put back, because it is already outside
            // the model.
            if (uninstalledInfo.equals(mFloatingInfo)) {
                mFloatingInfo = null;
                mFloatingInfoPane = -1;
            }
            // The hint is cleared before the removals below. While hinting, the intersected info
            // sits outside the free model with HintInfo in its place. Clearing puts it back so
            // mFreeModel.remove can find it.
            if (mHinting
                    && uninstalledInfo.equals(mHintInfo.getIntersectedInfo())) {
                clearHint();
            }
            // This also drops the hole. The picked item is already out of the free model.
            if (uninstalledInfo.equals(getPickedUpItem())) {
                clearPickedUpItem();
            }
            mFreeModel.remove(uninstalledInfo);
            mActivityModel.remove(uninstalledInfo);
            return true;
        }
    };

    /**
     * Class that contains a pane and a location of an item.
     */
    public static class PaneLocation {
        /**
         * The pane
         */
        public int pane;
        /**
         * The location.
         */
        public int location;

        /**
         * Creates a new Pane location.
         * @param page The page
         * @param index The index
         */
        public PaneLocation(int page, int index) {
            this.pane = page;
            this.location = index;
        }

        /**
         * Creates a new Pane Location.
         */
        public PaneLocation() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "PaneLocation [page=" + pane + ", location=" + location + "]";
        }
    }

    /**
     * Constructor.
     * @param infoGroupManager The current InfoGroupManager
     */
    public AppTrayModelManager(InfoGroupManager infoGroupManager) {
        mInfoGroupManager = infoGroupManager;
    }

    /**
     * Get Syncable for SyncHelper.
     * @return the syncable
     */
    public SyncHelper.Syncable getSyncable() {
        return mSyncable;
    }

    /**
     * Sets the free model where all items are free floating.
     * @param freemodel The free model.
     */
    public void setFreeModel(PagedList<Info> freemodel) {
        mFreeModel = freemodel;
        // The activity model uses the same page size and lists every activity in free-model order.
        // Folders are expanded into their contents, and a folder with no list adds nothing.
        mActivityModel = new PagedList<Info>(freemodel.getMaxPageSize());
        for (Info info: mFreeModel) {
            if (info instanceof InfoGroup) {
                List<Info> infos = mInfoGroupManager.getInfos((InfoGroup)info);
                if (infos != null) {
                    for (Info temp: infos) {
                        mActivityModel.addLast(temp);
                    }
                }
            } else {
                mActivityModel.addLast(info);
            }
        }
        mCurrentModel = mFreeModel;
        // This must follow the assignment, because it prunes the current model.
        removeEmptyPanes();
    }

    /**
     * Gets the model based on the current sort order.
     * @return The model.
     */
    public PagedList<Info> getModel() {
        return mCurrentModel;
    }

    /**
     * Gets a new list of the free positioned apps, with a possible hint replaced by the
     * info it intersects.
     * @return a copy of the free model.
     */
    public PagedList<Info> getFreeModel() {
        // The hint placeholder is swapped for the info it covers, so callers see the real item.
        // The location is null when no placeholder is present.
        PagedList<Info> result = new PagedList<Info>(mFreeModel);
        PagedList.Location location = result.getLocation(mHintInfo);
        if (location != null) {
            result.set(location.pageIndex, location.pageLocation, mHintInfo.getIntersectedInfo());
        }
        // no else action needed.
        return result;
    }

    /**
     * Gets the activity model, containing all activities including those in folders.
     * @return the activity model
     */
    public PagedList<Info> getActivityModel() {
        return mActivityModel;
    }

    /**
     * Registers an observer.
     * @param observer The observer.
     */
    public void registerObserver(AppTrayModelObserver observer) {
        if (mObservers == null) {
            mObservers = new ArrayList<AppTrayModelObserver>();
        }
        // no else action needed.
        mObservers.add(observer);
    }

    /**
     * Unregisters an observer.
     * @param observer The observer to de-register.
     */
    public void unregisterObserver(AppTrayModelObserver observer) {
        if (mObservers != null) {
            mObservers.remove(observer);
        }
        // no else action needed.
    }

    /**
     * Informs all observers that the model has changed.
     */
    public void notifyObservers() {
        if (mObservers != null) {
            int len = mObservers.size();
            for (int i = 0; i < len; i++) {
                AppTrayModelObserver observer = mObservers.get(i);
                observer.onChanged();
            }
            // no else action needed.
        }
        // no else action needed.
    }

    /**
     * Notifies the observers that the a item was removed.
     * @param info the removed info.
     */
    protected void notifyObserversInfoRemoved(Info info) {
        if (mObservers != null) {
            int len = mObservers.size();
            for (int i = 0; i < len; i++) {
                AppTrayModelObserver observer = mObservers.get(i);
                observer.onRemoved(info);
            }
            // no else action needed.
        }
        // no else action needed.
    }

    /**
     * Returns the number of panes.
     * @return the number of panes.
     */
    public int getNumberOfPanes() {
        return mCurrentModel.getNumberOfPages();
    }

    /**
     * Returns true if the page is full.
     * @param paneNumber The page number.
     * @return True if the page is full.
     */
    public boolean isPaneFull(int paneNumber) {
        return mCurrentModel.isPageFull(paneNumber);
    }

    /**
     * Returns true if the page is empty.
     * @param pane The page index.
     * @return True if the page is empty.
     */
    public boolean isPaneEmpty(int pane) {
        return mCurrentModel.getPageSize(pane) == 0;
    }

    /**
     * Adds an empty pane at the end.
     */
    public void addEmptyPane() {
        mCurrentModel.addPageLast();
    }

    /**
     * Remove all trailing panes that are empty.
     * Will never remove the first pane.
     */
    public void removeTrailingEmptyPanes() {
        // The bound i > 0 always keeps pane 0. The loop stops at the first non-empty pane from the
        // end. Example: sizes [0,5,0,0] become [0,5].
        int numberOfPages = mCurrentModel.getNumberOfPages() - 1;
        for (int i = numberOfPages;
                i > 0  && mCurrentModel.getPageSize(i) == 0;
                i--) {
            mCurrentModel.removePage(i);
        }
    }

    /**
     * Removes all empty panes.
     * @return true if empty panes have been removed
     */
    public boolean removeEmptyPanes() {
        boolean found = false;
        int i = 0;
        // The index advances only when a pane is kept, because a removal shifts the next pane into
        // slot i. The count check always leaves one pane. Example: [0,0,3] becomes [3], and [0,0]
        // becomes [0].
        while (i < mCurrentModel.getNumberOfPages()
                && mCurrentModel.getNumberOfPages() > 1) {
            if (mCurrentModel.getPageSize(i) == 0) {
                mCurrentModel.removePage(i);
                found = true;
            } else {
                i++;
            }
        }
        return found;
    }

    /**
     * Removes an empty pane.
     * @param pane the pane to remove.
     */
    public void removeEmptyPane(int pane) {
        if (pane < mCurrentModel.getNumberOfPages()
                && mCurrentModel.getPageSize(pane) == 0) {
            mCurrentModel.removePage(pane);
        }
        // no else action needed.
    }

    /**
     * Gets the number of items.
     * @return the number of items.
     */
    public int getNumberOfItems() {
        return mCurrentModel.size();
    }

    /**
     * Gets the max location
     * @param pane The pane index.
     * @return the max location.
     */
    public int getMaxLocation(int pane) {
        // The pane with the hole has one extra slot. Example: a pane of 4 items with the hole
        // gives 5.
        int maxLocation = mCurrentModel.getPageSize(pane);
        if (pane == mHolePane) {
            maxLocation++;
        }
        // no else action needed.

        return maxLocation;
    }

    /**
     * Gets app model info.
     * @param position The position in the model.
     * @return app model info, or null if there is no info.
     */
    public Info getInfo(int position) {
        // The position is a flat index across all pages. mPageLocation is scratch space shared
        // with getItemPaneLocation and pickUpItem.
        mCurrentModel.mapLocation(position, mPageLocation);
        return mCurrentModel.get(mPageLocation.pageIndex, mPageLocation.pageLocation);
    }

    /**
     * Gets app model info.
     * @param pane The pane.
     * @param location The location
     * @return app model info.
     */
    public Info getInfo(int pane, int location) {
        // Locations here include the hole. The hole slot is empty, and later slots in that pane
        // read one index back. Example: with the hole at 2, location 3 reads model index 2 and
        // location 2 returns null.
        if (pane == mHolePane && location == mHolePaneLocation) {
            return null;
        }
        // no else action needed.

        if (pane == mHolePane && location > mHolePaneLocation) {
            location--;
        }
        // no else action needed.
        if (location < mCurrentModel.getPageSize(pane)) {
            return mCurrentModel.get(pane, location);
        } else {
            return null;
        }
    }

    /**
     * Locates the info in the current model.
     * Note: The location includes the possible hint and might not math the real location.
     * @param info The info to find.
     * @return The location
     */
    public PagedList.Location getLocation(Info info) {
        // This is null until setFreeModel has run.
        return mCurrentModel != null ? mCurrentModel.locate(info) : null;
    }

    /**
     * Gets the pane and location.
     * @param position The position in the model.
     * @param out the out argument.
     */
    public void getItemPaneLocation(int position, int[] out) {
        mCurrentModel.mapLocation(position, mPageLocation);
        out[0] = mPageLocation.pageIndex;
        out[1] = mPageLocation.pageLocation;
        out[2] = 0;
        Info info = mCurrentModel.get(out[0], out[1]);
        // The hint placeholder reports the pane and location given to setHint, not its model slot.
        // out[2] is 1 for the placeholder and 0 otherwise, so out needs at least three entries.
        if (info instanceof HintInfo) {
            out[0] = mHintPane;
            out[1] = mHintPaneLocation;
            out[2] = 1;
        } else if (out[0] == mHolePane
                && out[1] >= mHolePaneLocation) {
            out[1]++;
        }
        // no else action needed.
    }

    /**
     * Picks up an item.
     * @param position The position in the model that's picked up.
     * @return the info that was picked up.
     */
    public Info pickUpItem(int position) {
        mCurrentModel.mapLocation(position, mPageLocation);

        // The hole starts where the item was. The original slot is saved so restorePickedUpItem
        // can put the item back.
        mHolePane = mPageLocation.pageIndex;
        mHolePaneLocation = mPageLocation.pageLocation;
        mOriginalPickedUpItemPane = mHolePane;
        mOriginalPickedUpItemPaneLocation = mHolePaneLocation;

        // The picked item stays out of the free model until it is dropped or restored. The
        // activity model keeps it. The position was mapped in the current model, so it must refer
        // to the free model.
        mPickedUpItem = mFreeModel.remove(mHolePane, mHolePaneLocation);

        return mPickedUpItem;
    }

    /**
     * Gets the picked up item.
     * @return The picked up item or null if there is none.
     */
    public Info getPickedUpItem() {
        return mPickedUpItem;
    }

    /**
     * Sets the hole location.
     * @param pane the pane to set.
     * @param location the location to set.
     * @return true if location changed.
     */
    public boolean setHoleLocation(int pane, int location) {
        // Location may equal the page size, meaning the slot after the last item. Example: in a
        // pane of 3 items, location 7 becomes 3.
        pane = MathUtil.clamp(pane, 0, mCurrentModel.getNumberOfPages() - 1);
        location = MathUtil.clamp(location, 0, mCurrentModel.getPageSize(pane));

        boolean changed = false;
        if (pane != mHolePane
                || location != mHolePaneLocation) {
            mHolePane = pane;
            mHolePaneLocation = location;
            changed = true;
        }
        return changed;
    }

    /**
     * Gets the hole position.
     * @return the hole position
     */
    public int getHolePosition() {
        return getPosition(mHolePane, mHolePaneLocation);
    }

    /**
     * Gets the position.
     * @param pane the pane
     * @param location the location
     * @return the position
     */
    private int getPosition(int pane, int location) {
        // Only items in earlier panes of the current model are counted. The hole is not. Example:
        // with pane sizes [12,12], pane 1 location 3 gives 15.
        int position = location;
        for (int i = 0; i < pane; i++) {
            position += mCurrentModel.getPageSize(i);
        }
        return position;
    }

    /**
     * Gets the hole location.
     * @param out the out argument
     */
    public void getHoleLocation(PaneLocation out) {
        out.pane = mHolePane;
        out.location = mHolePaneLocation;
    }

    /**
     * Gets the original position for the picked up item.
     * @return the position.
     */
    public int getOriginalPickedUpPosition() {
        verifyPickedUpState();
        return getPosition(mOriginalPickedUpItemPane, mOriginalPickedUpItemPaneLocation);
    }

    /**
     * Drops the picked up item.
     * @return true if successful.
     */
    public boolean dropPickedUpItem() {
        verifyPickedUpState();
        // On failure the item stays picked up, so it can still be restored.
        boolean ret = dropItem(mPickedUpItem);
        if (ret) {
            mPickedUpItem = null;
        }
        // no else action needed.

        return ret;
    }

    /**
     * Drops an item. The item will be inserted at the hole's location.
     * If there's no hole the item will not be added.
     * @param item The item to drop.
     * @return true if successful.
     */
    public boolean dropItem(Info item) {
        // A hole pane of -1 means there is no hole. In that case nothing is added and the caller
        // keeps the item.
        boolean ret = mHolePane != -1;
        if (ret) {
            // Room is made first so the insert never overfills the pane. Later panes may gain
            // items, or a new last pane may be added.
            permanentlyMakeRoom(mHolePane);
            mFreeModel.add(mHolePane, mHolePaneLocation, item);
            mHolePane = -1;
            mHolePaneLocation = -1;
        }
        // no else action needed.

        return ret;
    }

    /**
     * Restores the picked up item to the original position.
     * @return true if successful.
     */
    public boolean restorePickedUpItem() {
        verifyPickedUpState();
        // The saved slot is clamped against the current pane sizes. The drop happens whether or
        // not the hole moved.
        setHoleLocation(mOriginalPickedUpItemPane, mOriginalPickedUpItemPaneLocation);
        return dropPickedUpItem();
    }

    /**
     * Removes a picked up item.
     */
    public void clearPickedUpItem() {
        // The item is not put back anywhere. The caller is left holding it.
        mHolePane = -1;
        mHolePaneLocation = -1;
        mPickedUpItem = null;
    }

    /**
     * Gets all available infos from the activity model.
     * @return all available infos from model.
     */
    public Collection<Info> getAllActivityInfos() {
        ArrayList<Info> infos = new ArrayList<Info>(mActivityModel.size());
        for (Info info : mActivityModel) {
            infos.add(info);
        }
        return infos;
    }

    /**
     * Gets all available infos.
     * @return all available infos.
     */
    public Collection<Info> getAllInfos() {
        ArrayList<Info> infos = new ArrayList<Info>(mCurrentModel.size());
        for (Info info : mCurrentModel) {
            infos.add(info);
        }
        return infos;
    }

    /**
     * Makes sure there is a temporary space available in the specified pane.
     * If the pane is full its last item is held aside until the room is removed
     * or room is made in another pane.
     * @param pane The pane.
     * @return true if the pane was full and space was made.
     */
    public boolean temporarilyMakeRoom(int pane) {
        // A floating item from another pane is returned to its own pane first, so at most one item
        // is held aside at a time.
        if (mFloatingInfo != null && mFloatingInfoPane != pane) {
            mCurrentModel.addToPage(mFloatingInfoPane, mFloatingInfo);
            mFloatingInfo = null;
            mFloatingInfoPane = -1;
        }

        boolean ret;
        if (isPaneFull(pane)) {
            mFloatingInfoPane = pane;
            // The last item of a full pane is taken out of the current model until the room is
            // removed or moved.
            mFloatingInfo = mCurrentModel.get(pane, mCurrentModel.getPageSize(pane) - 1);
            mCurrentModel.remove(mFloatingInfo);
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Removes a temporary space, if any.
     * @return true if space was removed.
     */
    public boolean removeTemporaryRoom() {
        boolean retval = false;
        if (mFloatingInfo != null) {
            mCurrentModel.addToPage(mFloatingInfoPane, mFloatingInfo);
            mFloatingInfo = null;
            mFloatingInfoPane = -1;
            retval = true;
        }
        return retval;
    }

    /**
     * Makes sure there is space available in the specified pane.
     * Any temporary room is removed first. If the pane is full, the item in its last
     * position is moved to the first position of the next pane, recursing down the panes
     * until one with space is found. A new last pane is added when needed.
     * @param pane The pane index in the grid.
     */
    public void permanentlyMakeRoom(int pane) {
        // The floating item goes back first, so the fullness check counts the pane's real
        // contents.
        if (mFloatingInfo != null) {
            mCurrentModel.addToPage(mFloatingInfoPane, mFloatingInfo);
            mFloatingInfo = null;
            mFloatingInfoPane = -1;
        }
        if (isPaneFull(pane)) {
            // Pushing out of the last pane needs a new pane to receive the item.
            boolean lastPage = pane == mCurrentModel.getNumberOfPages() - 1;
            if (lastPage) {
                mCurrentModel.addPageLast();
            }
            // The last item leaves the full pane, the next pane is made room for recursively, and
            // then the item goes to its front. Example with page size 4 and panes [4,4,2], making
            // room in pane 0 moves pane 1's last item into pane 2 (giving 3), then pane 0's last
            // item to the front of pane 1.
            Info info = mCurrentModel.get(pane, mCurrentModel.getPageSize(pane) - 1);
            mCurrentModel.remove(info);
            permanentlyMakeRoom(pane + 1);
            mCurrentModel.add(pane + 1, 0, info);
        }
    }

    /**
     * Sorts the model based on the comparator.
     * @param comparator the comparator.
     */
    public void sort(Comparator<Info> comparator) {
        // Each sort rewrites the activity model in sorted order and leaves the free model
        // unchanged. A null comparator returns to the free order.
        if (comparator != null) {
            ArrayList<Info> infos = getInfosFromModel(mActivityModel);
            Collections.sort(infos, comparator);
            setInfosToModel(mActivityModel, infos);
            mCurrentModel = mActivityModel;
        } else {
            mCurrentModel = mFreeModel;
        }
    }

    /**
     * Checks whether an <code>Info</code> is uninstallable, i.e. it can be uninstalled or
     * is not installed.
     * @param packageLoader the current PackageLoader
     * @param info the Info to test
     * @return true if it is uninstallable
     */
    public static boolean isUninstallable(PackageLoader packageLoader, Info info) {
        // Only an ActivityInfo can be uninstallable, and it also counts as uninstallable when its
        // activity is not installed. Folders and other infos always give false.
        if (info instanceof ActivityInfo) {
            ActivityInfo ai = (ActivityInfo) info;
            final boolean uninstallable = packageLoader.isUninstallable(ai);
            if (uninstallable || !packageLoader.isActivityInstalled(ai)) {
                return true;
            }
            // no else action needed.
        }
        // no else action needed.
        return false;
    }

    /**
     * Adds a new item.
     * @param newInfo the new item.
     */
    private void addNew(Info newInfo) {
        mActivityModel.addLast(newInfo);
        // An info inside a folder goes to the activity model only.
        if (!isInFolder(newInfo)) {
            mFreeModel.addLast(newInfo);
        }
        // no else action needed.
    }

    /**
     * Checks if an info is in a folder.
     * @param info the Info to check.
     * @return true if the Info is in a folder.
     */
    private boolean isInFolder(Info info) {
        boolean isInFolder = false;
        // This scans the folders in the free model. Loose items are not checked.
        for (Info old : mFreeModel) {
            if (old instanceof InfoGroup) {
                final InfoGroup folder = (InfoGroup) old;
                if (mInfoGroupManager.contains(folder, info)) {
                    isInFolder = true;
                    break;
                }
            }
            // no else action needed.
        }
        return isInFolder;
    }

    /**
     * Verify that the state is in picked up state.
     * @throws IllegalStateException If there is no picked up item.
     */
    private void verifyPickedUpState() {
        if (mPickedUpItem == null) {
            throw new IllegalStateException("Was not in picked up state");
        }
        // no else action needed.
    }

    /**
     * Converts the PagedList into a ArrayList.
     * @param model the PagedList
     * @return the converted ArrayList.
     */
    private ArrayList<Info> getInfosFromModel(PagedList<Info> model) {
        ArrayList<Info> infos = new ArrayList<Info>(model.size());
        int nbrOfPages = model.getNumberOfPages();
        for (int i = 0; i < nbrOfPages; i++) {
            infos.addAll(model.getPage(i));
        }
        return infos;
    }

    /**
     * Writes from the ArrayList to the PagedList.
     * @param infoList the PagedList, cleared before writing
     * @param infos The ArrayList
     */
    private void setInfosToModel(PagedList<Info> infoList, ArrayList<Info> infos) {
        // Infos are repacked so that every page is full except the last. Example: page size 4 and
        // 10 infos give pages of 4, 4 and 2. An empty list leaves one empty page.
        infoList.clear();
        infoList.addPageLast();
        int pageCounter = 0;
        int nbrOfInfos = infos.size();
        for (int i = 0; i < nbrOfInfos; i++) {
            if (infoList.isPageFull(pageCounter)) {
                infoList.addPageLast();
                pageCounter++;
            }
            // no else action needed.

            infoList.addToPage(pageCounter, infos.get(i));
        }
    }

    /**
     * Sets the location where there is a hint.
     * @param intersectedInfo the Info that the drag shadow intersects with.
     * @param pane the pane of the hint.
     * @param location the location of the hint.
     */
    public void setHint(Info intersectedInfo, int pane, int location) {
        // The intersected info is replaced only at the end of this method, because the undo steps
        // below must read the previous one to put it back.
        mHintInfo.setHintType(HintView.HINT_TYPE_FOLDER);
        mHintPane = pane;
        mHintPaneLocation = location;
        // A negative location or a null info turns the hint off.
        if (location >= 0 && intersectedInfo != null) {
            PagedList.Location loc;
            if (mHinting) {
                // Undo previous hint.
                loc = mFreeModel.getLocation(mHintInfo);
                mFreeModel.set(loc.pageIndex, loc.pageLocation, mHintInfo.getIntersectedInfo());
            }
            // no else action needed.

            // Show new hint by putting the hint info in place of the intersected info.
            int locationIndex = getPanePosition(pane, location);
            // The placeholder takes the intersected info's slot in the free model. The location is
            // mapped past the hole first.
            mFreeModel.set(pane, locationIndex, mHintInfo);
            mHinting = true;
        } else if (mHinting) {
            // Undo hint.
            PagedList.Location loc = mFreeModel.getLocation(mHintInfo);
            if (loc != null) {
                mFreeModel.set(loc.pageIndex, loc.pageLocation, mHintInfo.getIntersectedInfo());
            }
            mHinting = false;
        }
        // no else action needed.

        mHintInfo.setIntersectedInfo(intersectedInfo);
    }

    /**
     * Get the position of the Hint in the free model.
     * @return adjusted position index or -1 if there is no hint.
     */
    public int getHintPosition() {
        int positionIndex = -1;
        if (mHinting) {
            PagedList.Location loc = mFreeModel.getLocation(mHintInfo);
            if (loc != null) {
                positionIndex = getPosition(loc.pageIndex, loc.pageLocation);
            }
            // no else action needed.
        }
        // no else action needed.
        return positionIndex;
    }

    /**
     * Gets the position in the pane.
     * @param pane the pane.
     * @param location the location in the pane.
     * @return the position in the pane
     */
    private int getPanePosition(int pane, int location) {
        // Example: with the hole at location 1 of this pane, location 3 maps to model index 2.
        int locationIndex = location;
        // The hole is not part of the model, so locations after it in the same pane
        // are one step back in the model.
        if (pane == mHolePane
                && location > mHolePaneLocation) {
            locationIndex--;
        }
        // no else action needed.
        return locationIndex;
    }

    /**
     * Clears the hints.
     * @return true if any hint were removed.
     */
    public boolean clearHint() {
        boolean retval = false;
        if (mHinting) {
            // A null info with location -1 undoes the placeholder and clears mHinting.
            setHint(null, -1, -1);
            retval = true;
        }
        // no else action needed.
        return retval;
    }

    /**
     * Checks if the model is hinting.
     * @return true if hinting.
     */
    public boolean isHinting() {
        return mHinting;
    }

    /**
     * Adds the info to the location of the hint, pushes all items on or after the
     * location to the right.
     * @param info the info to add.
     */
    public void addItemAtHint(Info info) {
        // This inserts into the current model at the hint's slot mapped past the hole, and later
        // items shift right.
        int positionIndex = getPanePosition(mHintPane, mHintPaneLocation);
        mCurrentModel.add(mHintPane, positionIndex, info);
    }

    /**
     * Adds the info to the location of the hint, does not push any items just replaces to the info
     * at the hint location.
     * @param info the info to add.
     */
    public void setItemAtHint(Info info) {
        // This replaces the placeholder itself. Nothing happens when no placeholder is in the free
        // model.
        PagedList.Location loc = mFreeModel.getLocation(mHintInfo);
        if (loc != null) {
            mFreeModel.set(loc.pageIndex, loc.pageLocation, info);
        }
    }

    /**
     * Removes the info from all models.
     * @param info the info to remove.
     */
    public void remove(Info info) {
        // Folder contents are not touched.
        mFreeModel.remove(info);
        mActivityModel.remove(info);
    }

    /**
     * Adds the Info at first available location.
     * @param info the info to add.
     */
    public void addInFirstAvailableLocation(Info info) {
        mActivityModel.addLast(info);
        if (!isInFolder(info)) {
            // The activity model always appends. The free model fills its first free slot.
            mFreeModel.addInFirstAvailableLocation(info);
        }
        // no else action needed.
    }

    /**
     * Removes the hole if there is one.
     * @return true if a hole was removed.
     */
    public boolean removeHole() {
        boolean retVal = false;
        if (mHolePane != -1) {
            mHolePane = -1;
            mHolePaneLocation = -1;
            retVal = true;
        }
        // no else action needed.
        return retVal;
    }

    /**
     * Removes all gaps in the models.
     */
    public void removeGaps() {
        mFreeModel.removeGaps();
        mActivityModel.removeGaps();
    }

    /**
     * Removes all empty folders from the models.
     */
    public void removeEmptyFolders() {
        // Empty folders are collected during the scan and taken out of the free model after it.
        // Their group entries are removed right away.
        ArrayList<Info> folders = new ArrayList<Info>();
        for (Info old : mFreeModel) {
            if (old instanceof InfoGroup) {
                final InfoGroup folder = (InfoGroup) old;
                final int size = mInfoGroupManager.getInfoCount(folder);
                if (size == 0) {
                    folders.add(folder);
                    mInfoGroupManager.remove(folder);
                }
                // no else action needed.
            }
            // no else action needed.
        }
        for (Info info : folders) {
            mFreeModel.remove(info);
        }
    }

    /**
     * Removes an empty folder from the models.
     * @param folderUUID the {@link UUID} of the folder
     * @return true if removed.
     */
    public boolean removeEmptyFolder(UUID folderUUID) {
        boolean removed = false;
        // This walks the hint-resolved result of getFreeModel, but removes from the live models.
        // Only the first matching empty folder is removed.
        PagedList<Info> freeModel = getFreeModel();
        for (Info info : freeModel) {
            if (info instanceof InfoGroup) {
                InfoGroup group = (InfoGroup) info;
                if (group.getUuid().equals(folderUUID)) {
                    final int size = mInfoGroupManager.getInfoCount(group);
                    if (size == 0) {
                        remove(info);
                        mInfoGroupManager.remove(group);
                        removeEmptyPanes();
                        removed = true;
                        break;
                    }
                    // no else action needed.
                }
                // no else action needed
            }
            // no else action needed.
        }
        return removed;
    }

    /**
     * Empty a folder that is being shown in the App Tray by moving all apps from that folder
     * to the end of the App Tray.
     * @param infoGroup the folder to empty
     */
    public void emptyFolderInAppTray(InfoGroup infoGroup) {
        // The Info instances to add to AppTray.
        List<Info> infos = mInfoGroupManager.getInfos(infoGroup);
        if (infos != null) {
            // Walking a copy keeps the loop independent of the removals from the group. The
            // activity model already holds these items, so only the free model gains them.
            final List<Info> infosCopy = new ArrayList<Info>(infos);
            for (Info item : infosCopy) {
                mInfoGroupManager.remove(infoGroup, item);
                mFreeModel.addLast(item);
            }
            // no else action needed.
        }
        // no else action needed.
    }

    /**
     * Makes sure the free and activity model match. Only used for debugging.
     */
    public void debugVerifyModel() {
        ArrayList<Info> infos = new ArrayList<Info>(mActivityModel.size());
        // Folders are expanded so both sides list activities. Together the containsAll and
        // removeAll checks require the same set of infos, but duplicate entries are not detected.
        for (Info info : mFreeModel) {
            if (info instanceof InfoGroup) {
                infos.addAll(mInfoGroupManager.getInfos(((InfoGroup)info)));
            } else {
                infos.add(info);
            }
        }
        Collection<Info> allInfos = getAllActivityInfos();
        if (!allInfos.containsAll(infos)) {
            Log.d(TAG, "Model verification failed!!\n" + "free: " + infos + "\nsorted: " + allInfos);
            throw new IllegalStateException("Free and sorted models don't macth!!");
        }
        allInfos.removeAll(infos);
        if (allInfos.size() > 0) {
            Log.d(TAG, "Model verification failed!!\n" + "free: " + infos + "\nsorted: " + allInfos);
            throw new IllegalStateException("Free and sorted models don't macth!!");
        }
    }

    /**
     * AppTrayModelObserver interface, which must be implemented by classes which want to
     * observe the app tray model
     */
    public interface AppTrayModelObserver {
        /**
         * Called when app tray model is changed.
         */
        void onChanged();

        /**
         * Called when an app is removed.
         * @param info the removed info.
         */
        void onRemoved(Info info);
    }
}
