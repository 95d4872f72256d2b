package com.sonyericsson.home.layer.stage;

import android.graphics.Rect;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.home.layer.HintView;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.paneview.PaneLocation;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.MathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * A class containing a data model for the stage.
 */
public class StageModelManager {

    /** The number of items the stage is capable of holding. */
    public static final int STAGE_SIZE = 4;

    /**
     * Fixed-length list of STAGE_SIZE slots where null marks an empty slot. A "position" counts
     * only occupied slots, while an "index" is the slot number in this list.
     */
    private ArrayList<Info> mInfos;

    private HintInfo mHintInfo;

    /**
     * Model index of the slot under the current hint, or -1 when no hint location has been set.
     */
    private int mHintLocation = -1;

    private boolean mLandscapeOrientation;

    private boolean mIsScreenExtraLarge;

    private int mCellWidth;

    private int mCellHeight;

    private Info mIntersectedInfo;

    private InfoGroupManager mInfoGroupManager;

    /**
     * Creates an instance of StageModelManager.
     * <p/>
     * Note that the manager starts with all the stage items being empty.
     *
     * @param landscapeOrientation Current orientation that is being displayed. True id landscape.
     * @param isScreenExtraLarge True if the view port size is equivalent to a extra large screen.
     * @param cellWidth The cell width.
     * @param cellHeight The cell height.
     * @param infoGroupManager Manager handling InfoGroup.
     */
    public StageModelManager(boolean landscapeOrientation, boolean isScreenExtraLarge, int cellWidth,
            int cellHeight, InfoGroupManager infoGroupManager) {
        // Neither cell size may be zero, because getIndexFromCoordinate divides by both.
        mLandscapeOrientation = landscapeOrientation;
        mIsScreenExtraLarge = isScreenExtraLarge;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mInfoGroupManager = infoGroupManager;
        int size = StageModelManager.STAGE_SIZE;
        // The capacity argument does not create elements, so the slots are filled with null below;
        // set() and get() on indexes 0 to STAGE_SIZE - 1 depend on that.
        mInfos = new ArrayList<Info>(size);
        for (int i = 0; i < size; i++) {
            mInfos.add(null);
        }
    }

    /**
     * Set the model for the stage. Takes into account that the size of the
     * stage model should be the size of the stage size and not anything else.
     * This is the only method that are allowed to take in a list of Info
     * objects and exchange the current ones.
     *
     * @param infos The list of Info objects.
     */
    public void setModel(ArrayList<Info> infos) {
        // Pads or truncates the caller's own list in place, then keeps that list as the model.
        // Truncation drops the items at the end.
        while (infos.size() < STAGE_SIZE) {
            LogUtil.reportError("StageModelManager", "Adding null");
            infos.add(null);
        }
        while (infos.size() > STAGE_SIZE) {
            LogUtil.reportError("StageModelManager", "Removing info");
            infos.remove(infos.size() - 1);
        }
        mInfos = infos;
    }

    /**
     * Returns the model. Do not modify this collection! Use other access
     * methods if elements must be modified. This method is only provided for
     * efficient usage to draw and layout the stage.
     *
     * @return The model. Do not modify!
     * @see #addItem(Info, int)
     * @see #remove(int)
     */
    public ArrayList<Info> getModel() {
        return mInfos;
    }

    /**
     * Removes the provided Info from the stage. Does nothing of the item was not
     * found.
     *
     * @param infoToRemove The Info item to remove.
     * @return <code>true</code> if the item was removed.
     * @see Info#getUniqueId()
     */
    public boolean remove(Info infoToRemove) {
        if (infoToRemove == null) {
            return false;
        }
        // Matches by unique id rather than by identity, and clears only the first matching slot.
        long uniqueId = infoToRemove.getUniqueId();
        for (int i = 0; i < mInfos.size(); i++) {
            Info info = mInfos.get(i);
            if (info != null && info.getUniqueId() == uniqueId) {
                // The slot is emptied rather than removed, so the list keeps its length and other
                // items keep their indexes.
                mInfos.set(i, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the Info at the specified position.
     *
     * @param position required position, starting at 0 for the first Info.
     * @return the removed item.
     */
    public Info remove(int position) {
        // The position must name an existing item. Otherwise the index is -1 and get() throws
        // IndexOutOfBoundsException.
        int index = getIndexFromPosition(position);
        Info removedInfo = mInfos.get(index);
        mInfos.set(index, null);
        return removedInfo;
    }

    /**
     * Gets the Info at the provided position. The position is directly
     * corresponding to the {@link com.sonyericsson.paneview.PaneView
     * PaneView}'s position implementation.
     *
     * @param position A position between 0 and {@link #STAGE_SIZE}.
     * @return The Info, or <code>null</code> of position specifies an empty
     *         slot.
     */
    public Info get(int position) {
        int index = getIndexFromPosition(position);
        // A position equal to the number of items maps to the hint. With items in slots 0 and 2,
        // positions 0, 1 and 2 give slot 0, slot 2 and the hint.
        return (index == -1) ? mHintInfo : mInfos.get(index);
    }

    /**
     * Finds the position where an Info item is located.
     *
     * @param infoToLookFor The info to look for.
     * @return The position of the item, or -1 if not found.
     */
    public int positionOf(Info infoToLookFor) {
        int position = 0;
        for (Info info : mInfos) {
            if (info == null) {
                continue;
            }
            // Compares by identity, unlike remove(Info), which compares unique ids. Empty slots
            // are skipped, so the result is a position and not an index.
            if (info == infoToLookFor) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Get all non-null infos on the stage.
     *
     * @return All the infos on the stage.
     */
    public Collection<Info> getAllInfos() {
        ArrayList<Info> infos = new ArrayList<Info>(STAGE_SIZE);
        for (Info info : mInfos) {
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * @return The number of Items in the stage.
     */
    public int size() {
        int size = 0;
        for (Info info : mInfos) {
            if (info != null) {
                size++;
            }
        }
        // The hint counts as an item, so this can be one more than getHintPosition().
        if (mHintInfo != null) {
            size++;
        }
        return size;
    }

    /**
     * Calculate the location rectangle that the Info item will take up when
     * placed at the provided position. This method can be thought of as the
     * inverse method to {@link #getIndexFromCoordinate(int, int)}.
     *
     * @param position The position to calculate the coordinates from.
     * @param outLocation Outparam that will be filled with the resulting
     *            location. Must not be <code>null</code>.
     */
    public void getLocation(int position, PaneLocation outLocation) {
        int index = getIndexFromPosition(position);
        // The position just past the last item is the hint, which is drawn at the slot it hovers.
        if (index == -1) {
            index = mHintLocation;
        }
        setupRect(index, outLocation.drawRect);
        outLocation.pane = 0;
    }

    /**
     * Setup the rect that will contain an Info.
     *
     * @param index Where on the stage the stage item will.
     * @param outRect The rect to setup.
     */
    public void setupRect(int index, Rect outRect) {
        // Except on extra large screens, slots at index STAGE_SIZE / 2 and above skip one cell,
        // leaving an empty middle cell. Indexes 0, 1, 2 and 3 go to cells 0, 1, 3 and 4.
        int location = (mIsScreenExtraLarge) ? index : index
                + ((index >= STAGE_SIZE / 2) ? 1 : 0);
        if (mIsScreenExtraLarge || !mLandscapeOrientation) {
            outRect.left = location * mCellWidth;
            outRect.right = outRect.left + mCellWidth;
            outRect.top = 0;
            outRect.bottom = mCellHeight;
        } else {
            // Landscape stacks the cells vertically from the bottom. Cell 0 gets top = 4 *
            // mCellHeight and cell 4 gets top = 0.
            location = STAGE_SIZE - location;
            outRect.left = 0;
            outRect.right = mCellWidth;
            outRect.top = location * mCellHeight;
            outRect.bottom = outRect.top + mCellHeight;
        }
    }

    /**
     * Finds the index of the Info item at the provided point.
     *
     * @param x The x coordinate relative to the stage view, in pixels.
     * @param y The y coordinate relative to the stage view, in pixels.
     * @return The index of the Info item within the model, clamped to the
     *         bounds of the stage.
     * @see #positionOf(Info)
     */
    public int getIndexFromCoordinate(int x, int y) {
        // Counts the empty middle cell, so cells 0 to 4 exist outside extra large screens.
        int stageSize = STAGE_SIZE + ((mIsScreenExtraLarge) ? 0 : 1);
        int index;
        if (mIsScreenExtraLarge || !mLandscapeOrientation) {
            index = x / mCellWidth;
        } else {
            index = STAGE_SIZE - y / mCellHeight;
        }
        // Outside extra large screens, cells 0, 1, 2, 3 and 4 become indexes 0, 1, 1, 2 and 3, so
        // the middle cell counts as the slot to its left. In landscape, y in the top cell gives 4
        // - 0 = 4, which becomes 3.
        index = (!mIsScreenExtraLarge && index >= stageSize / 2) ? index - 1 : index;
        // Points outside the stage still return a valid slot.
        index = MathUtil.clamp(index, 0, STAGE_SIZE - 1);
        return index;
    }

    /**
     * Sets mHintInfo. Returns the hint view's position.
     *
     * @param hintInfo A HintInfo object on which a dragged environment object is put.
     * @return The hint view's position.
     */
    public int addHint(HintInfo hintInfo) {
        mHintInfo = hintInfo;
        // The hint's position equals the number of items, which is the position get() maps to the
        // hint.
        return getHintPosition();
    }

    /**
     * Accepts location input and toggles showing of a hint. The view
     * representing the hint will be moved to the indicated location.
     *
     * @param info The Info that is currently hinting (currently dragged Info
     *            that is hovering a hint).
     * @param location The location on the stage to hint on.
     * @return true if change of hint and/or position has occured, false
     *         otherwise.
     */
    public boolean setHint(Info info, int location) {
        if (mHintInfo == null) {
            LogUtil.reportError("StageModelManager.setHint(Info, int)",
                    "mHintInfo is null");
            return false;
        }
        // Returns true only when the location changes, so repeated calls for the same slot leave
        // the hint type as it is. The location must be a model index from 0 to STAGE_SIZE - 1.
        if (mHintLocation != location) {
            mHintLocation = location;
            mIntersectedInfo = mInfos.get(mHintLocation);
            if (mIntersectedInfo == null) {
                // Type 0 for an empty slot, 2 for an actable group, 5 for another actable item
                // (recorded on the hint), and 1 for an item that cannot be acted on.
                mHintInfo.setHintType(HintView.HINT_TYPE_FREE);
            } else {
                if (isInfoActable(info, mIntersectedInfo)) {
                    if (mIntersectedInfo instanceof InfoGroup) {
                        mHintInfo.setHintType(HintView.HINT_TYPE_ACTION);
                    } else {
                        mHintInfo.setHintType(HintView.HINT_TYPE_FOLDER);
                        mHintInfo.setIntersectedInfo(mIntersectedInfo);
                    }
                } else {
                    mHintInfo.setHintType(HintView.HINT_TYPE_OCCUPIED);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if an Info can have an action done to another Info
     * (i.e it is actable).
     *
     * @param infoToCheck Info that should be checked if it is actable.
     * @param infoToAct Info being hovered when it is possible to replace another Info.
     * @return True if there can be an action done to the Info being hovered.
     */
    public boolean isInfoActable(Info infoToCheck, Info infoToAct) {
        // The dragged item must be an ActivityInfo or ShortcutInfo. The target may also be an
        // InfoGroup.
        if (infoToCheck == null
                || (!(infoToCheck instanceof ActivityInfo) && !(infoToCheck instanceof ShortcutInfo))) {
            return false;
        }
        if (infoToAct == null) {
            return false;
        }
        return infoToAct instanceof ActivityInfo
                || infoToAct instanceof ShortcutInfo
                || infoToAct instanceof InfoGroup;
    }

    /**
     * Removes the hint.
     * Also resets indexes, i.e. any hint (previous) positions,
     * including mHintLocation.
     */
    public void removeHint() {
        if (mHintInfo == null) {
            LogUtil.reportError("StageModelManager.removeHint()", "mHintInfo is null");
            return;
        }
        mHintInfo = null;
        // Resetting the location makes the next setHint count as a change for any slot.
        mHintLocation = -1;
    }

    /**
     * Returns a boolean indicating whether currently hinting.
     *
     * @return <code>true</code> if currently hinting, <code>false</code>
     *         otherwise.
     */
    public boolean isHinting() {
        return mHintInfo != null;
    }

    /**
     * Returns the hint type of the hint. (see HintInfo.HINT_TYPE_...).
     *
     * @return The hint type.
     */
    public int getHintType() {
        if (mHintInfo == null) {
            LogUtil.reportError("StageModelManager.getHintType()", "mHintInfo is null");
            // Returns 1 with no hint present, which makes getItemAtHint throw.
            return 1;
        }
        return mHintInfo.getHintType();
    }

    /**
     * Returns the dragged Info that is hovering an Info that can have an action done to it.
     *
     * @return The Info that is being hinted on.
     */
    public Info getItemAtHint() {
        int hintType = getHintType();
        if ((hintType != HintView.HINT_TYPE_ACTION)
                && (hintType != HintView.HINT_TYPE_FOLDER)) {
            // Valid only while the hint is over an actable item, meaning type 2 or 5.
            throw new IllegalStateException();
        }
        return mIntersectedInfo;
    }

    /**
     * Adds an Info when dropped on a hint.
     *
     * @param info Info that has been added to the hint.
     */
    public void addItemAtHint(Info info) {
        if (mHintInfo == null) {
            LogUtil.reportError("StageModelManager.addItemAtHint(Info)", "mHintInfo is null");
            return;
        }
        // Overwrites whatever occupies the slot. setHint must have set a location first, because
        // -1 throws here.
        mInfos.set(mHintLocation, info);
    }

    /**
     * Converts a position to an index within the model.
     *
     * @param position The position, which should be between 0 and
     *            {@link #STAGE_SIZE} - 1.
     * @return The index of the hit Info item, or -1 if no item was hit.
     */
    public int getIndexFromPosition(int position) {
        // Returns the slot of the (position + 1)-th item. For [A, null, B, null], position 1 gives
        // slot 2. A negative position gives 0, and a position at or past the item count gives -1.
        for (int i = 0; i < mInfos.size(); i++) {
            if (mInfos.get(i) != null) {
                position--;
            }
            if (position < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds an Info to the model. The provided index must match the
     * <b>model</b> index, and not the index within the stage view.
     *
     * @param info The info to be added.
     * @param index The model based index to add the info at.
     * @return <code>true</code> if the info was added, <code>false</code> if
     *         something prevented the Info to be added at that specific index.
     */
    public boolean addItem(Info info, int index) {
        // The index is a model index from 0 to STAGE_SIZE - 1. An occupied slot is never replaced.
        if (mInfos.get(index) == null) {
            mInfos.set(index, info);
            return true;
        }
        return false;
    }

    /**
     * Gets the hint position, i.e. the order in which the hint should appear.
     *
     * @return The hint position - the number of items currently on the stage.
     */
    public int getHintPosition() {
        int index = 0;
        for (Info info : mInfos) {
            if (info != null) {
                index++;
            }
        }
        return index;
    }

    /**
     * Checks whether the provided info is currently on the stage.
     *
     * @param infoToLookFor The Info to look for.
     * @return <code>true</code> if the provided info is currently on the stage.
     */
    public boolean contains(Info infoToLookFor) {
        // Uses equals(). With at least one empty slot, contains(null) returns true.
        return mInfos.contains(infoToLookFor);
    }

    /**
     * Removes and delete all empty folders from the stage.
     *
     * @return True if at least one empty folder has been removed and deleted.
     */
    public boolean removeEmptyFolders() {
        boolean res = false;
        for (int i = mInfos.size() - 1; i >= 0; i--) {
            Info info = mInfos.get(i);
            if (!(info instanceof InfoGroup)) {
                continue;
            }
            InfoGroup folder = (InfoGroup) info;
            // Emptiness is taken from the InfoGroupManager, not from the group itself.
            if (mInfoGroupManager.getInfoCount(folder) != 0) {
                continue;
            }

            // Clears the stage slot before deleting the folder from the manager.
            mInfos.set(i, null);
            mInfoGroupManager.remove(folder);
            res = true;
        }
        return res;
    }

    /**
     * Removes and deletes the folder with the given id from the stage, if it is empty.
     *
     * @param folderUUID The unique id of the folder.
     * @return <code>true</code> if the folder could be removed.
     */
    public boolean removeEmptyFolder(UUID folderUUID) {
        for (int i = mInfos.size() - 1; i >= 0; i--) {
            Info info = mInfos.get(i);
            if (!(info instanceof InfoGroup)) {
                continue;
            }
            InfoGroup folder = (InfoGroup) info;
            // getUuid() must not return null.
            if (!folder.getUuid().equals(folderUUID)) {
                continue;
            }

            // A matching folder that is not empty is left alone, and the search goes on.
            if (mInfoGroupManager.getInfoCount(folder) != 0) {
                continue;
            }

            mInfos.set(i, null);
            mInfoGroupManager.remove(folder);
            return true;
        }
        return false;
    }
}
