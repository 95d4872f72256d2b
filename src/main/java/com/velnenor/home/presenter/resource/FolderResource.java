package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.util.FolderIconUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder class for folder resources that contain folder icons, badges,
 * and {@link Item} objects.
 */
public final class FolderResource implements ResourceItem, IconResource {

    /**
     * The folder name.
     */
    private final String mLabel;

    /**
     * The whole folder icon.
     */
    private Bitmap mBitmap;

    /**
     * The bitmaps of the folder items, used to generate the folder icon.
     */
    private List<Bitmap> mFolderItemBitmaps;

    /**
     * Whether the folder icon has been generated from the item bitmaps.
     */
    private boolean mHasGeneratedIcon = false;

    /**
     * The folder badge.
     */
    public BadgeData mBadge = null;

    /**
     * If the resource is for the default folder.
     */
    private final boolean mIsDefaultResource;

    /**
     * The items in the folder.
     */
    final List<Item> mFolderItems;

    /**
     * Accessibility text is built once from the label, so it does not change after construction.
     */
    private final String mContentDescription;

    private final FolderIconUtils mFolderIconUtils;

    /**
     * Default resource: the given icon is used as is. Without item bitmaps, getBitmap never
     * generates an icon, and the item list stays empty.
     */
    public FolderResource(Context context, String label, Bitmap folderIcon) {
        mLabel = label;
        mContentDescription = String.format(
                context.getString(R.string.home_accessibility_folder_tapped), label);
        mBitmap = folderIcon;
        mIsDefaultResource = true;
        mFolderItems = new ArrayList<>();
        mFolderIconUtils = FolderIconUtils.getInstance(context);
    }

    /**
     * The items are copied into a list owned by this resource, so later changes to the caller's
     * list have no effect. A null list becomes an empty list. The icon starts as a copy of the
     * default folder background.
     */
    public FolderResource(Context context, String label, List<Bitmap> folderItemBitmaps,
            List<Item> folderItems, BadgeData badge) {
        mLabel = label;
        mContentDescription = String.format(
                context.getString(R.string.home_accessibility_folder_tapped), label);
        mBadge = badge;
        mFolderItemBitmaps = folderItemBitmaps;
        mFolderIconUtils = FolderIconUtils.getInstance(context);
        if (folderItems != null) {
            mFolderItems = new ArrayList<>(folderItems.size());
            mFolderItems.addAll(folderItems);
        } else {
            mFolderItems = new ArrayList<>();
        }
        mBitmap = mFolderIconUtils.getDefaultFolderBackgroundCopy();
        mIsDefaultResource = false;
    }

    @Override
    public final String getLabel() {
        return mLabel;
    }

    @Override
    public final String getContentDescription() {
        return mContentDescription;
    }

    @Override
    public final BadgeData getBadgeData() {
        return mBadge;
    }

    @Override
    public final Bitmap getBitmap() {
        // The icon is generated lazily, on the first call only. Item bitmaps are dropped
        // afterwards. If generation returns null, the background copy is kept and generation is
        // not retried.
        if (!mHasGeneratedIcon && mFolderItemBitmaps != null) {
            Bitmap folderIcon = mFolderIconUtils.generateFolderIcon(mFolderItemBitmaps);
            if (folderIcon != null) {
                mBitmap = folderIcon;
            }
            mHasGeneratedIcon = true;
            mFolderItemBitmaps = null;
        }
        return mBitmap;
    }

    @Override
    public final boolean isDefault() {
        return mIsDefaultResource;
    }
}
