/*
 * Builds the data model for the wallpaper grid. A worker task gathers live wallpapers, a
 * photo-picker entry, recent album pictures, static wallpapers and third-party set-wallpaper
 * activities; its finish step then appends them to mGridItems in a fixed order and queues each one
 * for asynchronous thumbnail loading. The thumbnail target size is computed once in the
 * constructor from the grid cell size, with the spacing taken off one axis. Third-party setters
 * stay hidden behind a single button until replaceShowMoreButtonWith3rdPartyWallpaperSetters swaps
 * them in, which needs load to have finished first.
 */
package com.velnenor.home.cui;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * CUI data model for wallpaper grid.
 */
public final class CuiGridWallpaperModel extends CuiGridModel {

    /**
     * Shared by load and by the replace method, which both queue items on it. onDestroy closes it,
     * so no items should be queued after destroy.
     */
    final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * Assigned only in the task's finish step, so it stays null until load has completed.
     */
    List<CuiGridWallpaperItem> mWallpaperSetters;

    /**
     * Appended to the grid only when at least one third-party setter exists, and removed from it
     * when the setters are shown.
     */
    CuiGridWallpaperItem mShowPickersButtonItem;

    /**
     * Constructor.
     * @param context the context.
     * @param packageHandler the package handler.
     */
    public CuiGridWallpaperModel(final Context context, final PackageHandler packageHandler) {
        // Uses the same constant that getType returns.
        super(context, CuiGridHandler.getGrid(4, context), packageHandler);

        int spacing = context.getResources().getDimensionPixelSize(
                R.dimen.cui_wallpaper_thumbnail_spacing);
        int targetWidthPixels;
        int targetHeightPixels;
        boolean portraitLayoutinLandscape = context.getResources().getBoolean(
                R.bool.portrait_layout_in_landscape);
        // Spacing is taken off the height in landscape, unless the portrait-layout resource flag
        // is set, and off the width otherwise. For example, a 200x300 cell with spacing 10 gives
        // 200x290 in landscape and 190x300 in the other case.
        if (LayoutUtils.isLandscapeOrientation(context) && !portraitLayoutinLandscape) {
            targetWidthPixels = mGrid.mCellWidth;
            targetHeightPixels = mGrid.mCellHeight - spacing;
        } else {
            targetWidthPixels = mGrid.mCellWidth - spacing;
            targetHeightPixels = mGrid.mCellHeight;
        }

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(final CuiGridItem object) {
                CuiGridItem item = object;
                Bitmap bitmap = null;
                // Wallpaper thumbnail item
                if (item.mGridItemType == 14) {
                    CuiGridWallpaperItem wallpaperItem = (CuiGridWallpaperItem) item;
                    Uri uri = wallpaperItem.mThumbnailUri;
                    // A preview URI is preferred. Without one, the full wallpaper at
                    // mWallpaperInfo.uri is decoded down to the target size.
                    if (uri != null) {
                        bitmap = WallpaperProvider.getWallpaperPreview(
                                context, uri, targetWidthPixels, targetHeightPixels);
                    } else {
                        bitmap = IconUtilities.decodeLargeBitmap(context, wallpaperItem
                                .mWallpaperInfo.uri, targetWidthPixels, targetHeightPixels);
                    }
                } else if (item instanceof CuiGridLiveWallpaperItem) {
                    WallpaperInfo wallpaperInfo = ((CuiGridLiveWallpaperItem) item)
                            .mLiveWallpaperInfo;
                    Drawable thumb = wallpaperInfo.loadThumbnail(context.getPackageManager());
                    // Falls back to the application icon of the live wallpaper's package. If that
                    // is also null, the bitmap stays null.
                    if (thumb == null) {
                        thumb = IconUtilities.loadApplicationIcon(
                                context, wallpaperInfo.getPackageName(),
                                context.getResources().getDisplayMetrics().densityDpi, true);
                    }
                    if (thumb != null) {
                        bitmap = IconUtilities.getBitmapFromDrawable(
                                thumb, targetWidthPixels, targetHeightPixels);
                        // The drawable is first rendered at the target size, then scaled and
                        // cropped so the final bitmap matches the thumbnail bounds.
                        if (bitmap != null) {
                            Bitmap scaled = IconUtilities.createScaledAndCroppedBitmap(bitmap,
                                    targetWidthPixels, targetHeightPixels);
                            bitmap = scaled;
                        }
                    }
                } else {
                    // Pickers, setters and the show-more button use the icon bitmap already held
                    // by their resource.
                    bitmap = item.mResource.getBitmap1();
                }

                Bitmap labelBitmap = createBitmapFromLabel(item.mResource.getLabel(), 2);
                return new BitmapLoaderItem(bitmap, labelBitmap);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(final boolean isFlipped) {
        // The grid index follows row position exactly when the grid is flipped.
        return isFlipped;
    }

    @Override
    public void load() {
        // onExecute fills only this task's private fields. onFinish is the only step that writes
        // the model's fields and grid list, so the model is left unchanged while data is gathered.
        mWorker.post(new Worker.Task() {
            private List<CuiGridWallpaperItem> latestAlbumPictures;
            private List<CuiGridWallpaperItem> wallpaperSetters;
            private List<CuiGridWallpaperItem> staticWallpapers;
            private List<CuiGridWallpaperItem> liveWallpaperGridItems;
            private CuiGridWallpaperItem photoPicker;
            private CuiGridWallpaperItem showPickersButtonItem;

            @Override
            public void onExecute() {
                WallpaperProvider wallPaperProvider = new WallpaperProvider(mContext);
                LiveWallpaperProvider liveWallpaperProvider = new LiveWallpaperProvider(mContext);
                liveWallpaperGridItems = liveWallpaperProvider.getAllLiveWallpaperItems();

                // Button that shows the third party wallpaper setters
                {
                    String label = wallPaperProvider.mContext.getString(
                            R.string.home_cui_wallpapers_label);
                    Bitmap icon = BitmapFactory.decodeResource(
                            wallPaperProvider.mContext.getResources(), R.drawable.cui_menu_more);
                    CuiGridLabelAndIconResource resource
                            = new CuiGridLabelAndIconResource(null, label, icon, null);
                    showPickersButtonItem =
                            new CuiGridWallpaperItem(
                                    16,
                                    resource, null, null, null);
                }

                // Third party wallpaper setters
                {
                    PackageManager pm = wallPaperProvider.mContext.getPackageManager();
                    // Finds every activity that handles ACTION_SET_WALLPAPER. The list is sized to
                    // the query result, although some entries are filtered out.
                    Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
                    List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                    wallpaperSetters = new ArrayList<CuiGridWallpaperItem>(list.size());
                    // One decoded icon is shared by all setter resources.
                    Bitmap icon = BitmapFactory.decodeResource(
                            wallPaperProvider.mContext.getResources(), R.drawable.cui_menu_more);
                    for (ResolveInfo info : list) {
                        String packageName = info.activityInfo.packageName;
                        // Skips three fixed packages and this app's own package. One of those
                        // packages is the one the photo-picker entry below uses.
                        if (!"com.sonyericsson.wallpaperpicker".equals(packageName)
                            && !"com.android.wallpaper.livepicker".equals(packageName)
                            && !"com.sonyericsson.album".equals(packageName)
                            && !wallPaperProvider.
                                mContext.getPackageName().equals(packageName)) {
                            CharSequence label = info.loadLabel(pm);
                            // An empty label is used when loadLabel returns null.
                            String labelString = label != null
                                        ? label.toString() : "";
                            String className = info.activityInfo.name;
                            CuiGridLabelAndIconResource resource
                                = new CuiGridLabelAndIconResource(null, labelString, icon, null);
                            ActivityItem item = new ActivityItem(packageName, className);
                            CuiGridWallpaperItem gridItem =
                                    new CuiGridWallpaperItem(
                                            13,
                                            resource, item, null, null);
                            wallpaperSetters.add(gridItem);
                        }
                    }
                }

                // Photo picker
                {
                    Bitmap icon = BitmapFactory.decodeResource(
                            wallPaperProvider.mContext.getResources(),
                            R.drawable.cust_bar_wallpapers_photos);
                    String label = wallPaperProvider.mContext.getString(
                            R.string.home_cui_wallpapers_photo_picker);
                    CuiGridLabelAndIconResource resource
                            = new CuiGridLabelAndIconResource(null, label, icon, null);
                    // The class name is left empty, so only the package name identifies the target
                    // here.
                    ActivityItem item = new ActivityItem("com.sonyericsson.album", "");
                    photoPicker =
                            new CuiGridWallpaperItem(
                                    17, resource, item,
                                    null, null);
                }

                // Latest album pictures
                latestAlbumPictures = wallPaperProvider.getTwoLatestAlbumPictures();

                // Static wallpapers
                staticWallpapers = wallPaperProvider.loadStaticWallpapersSync();

            }

            @Override
            public void onFinish() {
                mShowPickersButtonItem = showPickersButtonItem;
                mGridItems.add(photoPicker);
                // Moves the first live wallpaper from one fixed package to the position right
                // after the photo picker. The loop breaks straight after the removal, so the list
                // is not iterated again once it has been modified.
                for (CuiGridWallpaperItem wallpaper : liveWallpaperGridItems) {
                    if (wallpaper.mItem.getPackageName().equals(
                            "com.velnenor.xperiaxlivewallpaper")) {
                        mGridItems.add(wallpaper);
                        liveWallpaperGridItems.remove(wallpaper);
                        break;
                    }
                }
                // The resulting order is: photo picker, then that live wallpaper if one was found,
                // album pictures, static wallpapers, the remaining live wallpapers, and finally
                // the show-more button.
                mGridItems.addAll(latestAlbumPictures);
                mGridItems.addAll(staticWallpapers);
                mGridItems.addAll(liveWallpaperGridItems);
                mWallpaperSetters = wallpaperSetters;
                if (wallpaperSetters.size() > 0) {
                    mGridItems.add(showPickersButtonItem);
                }
                // Every item is queued, including the button, with this model receiving the
                // results.
                for (CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridWallpaperModel.this);
                }
                // Marked loaded only after all items have been added and queued.
                setLoaded();
            }
        });
    }

    /**
     * Replaces the show more-button in the model, with the actual 3:rd party wallpaper setters.
     */
    public void replaceShowMoreButtonWith3rdPartyWallpaperSetters() {
        // The setters are appended at the end rather than in the button's old position. Each call
        // appends the setter list again, even when the button has already been removed.
        mGridItems.remove(mShowPickersButtonItem);
        mGridItems.addAll(mWallpaperSetters);
        for (CuiGridItem gridItem : mWallpaperSetters) {
            mAsyncBitmapLoader.load(gridItem, CuiGridWallpaperModel.this);
        }
        // Only the appended setters are reported, not the whole list.
        notifyItemsAppended(mWallpaperSetters);
    }
}
