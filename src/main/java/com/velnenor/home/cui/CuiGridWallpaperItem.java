package com.velnenor.home.cui;

import android.net.Uri;

import com.velnenor.home.data.Item;

/**
 * Class that holds data for showing wallpapers in the CUI.
 */
public class CuiGridWallpaperItem extends CuiGridItem {

    /**
     * The wallpaper information.
     */
    public final CuiWallpaperInfo mWallpaperInfo;

    final Uri mThumbnailUri;

    /**
     * Constructor.
     *
     * @param gridType the type of the grid that this item is in.
     * @param resource the resource for the icon and label.
     * @param item the data of the item.
     * @param imageUri the full resolution wallpaper image URI, if currently known.
     * @param thumbUri the thumbnail wallpaper image URI, if currently known.
     */
    public CuiGridWallpaperItem(final int gridType, final CuiGridResource resource,
            final Item item, final Uri imageUri, final Uri thumbUri) {
        super(gridType, resource, item,
                1, 1);
        // The wallpaper info is built from the full image URI and the grid type. The thumbnail URI
        // is stored separately, exactly as given.
        mWallpaperInfo = new CuiWallpaperInfo(imageUri, gridType);
        mThumbnailUri = thumbUri;
    }
}
