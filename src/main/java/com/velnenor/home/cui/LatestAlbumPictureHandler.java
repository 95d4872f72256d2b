/*
 * Keeps the two most recent album pictures, each with a JPEG thumbnail, in the app's private
 * "wallpaper" directory as files named prefix plus slot index. `addWallpaper` first writes the new
 * image and its thumbnail as "temporary" files. It then deletes slot 1, moves slot 0 to slot 1,
 * and finally renames the temporary pair to slot 0. Each failure is logged and ends the call at
 * that step, leaving the files as they are at that point. A missing storage directory leaves the
 * prefix null, which turns `addWallpaper` into a no-op.
 */
package com.velnenor.home.cui;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.statistics.TrackingUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Manages adding and storing the latest album picture stored in the wallpaper folder.
 */
public final class LatestAlbumPictureHandler {
    private final Context mContext;

    /** The base name of storage file. */
    final String mStorageFileNamePrefix;

    public LatestAlbumPictureHandler(Context context) {
        mContext = context;
        File storageDirectory = mContext.getDir("wallpaper", Context.MODE_PRIVATE);

        if (storageDirectory == null) {
            Log.e("LatestAlbumPicture", "Could not find storage directory.");
            mStorageFileNamePrefix = null;
        } else {
            mStorageFileNamePrefix =
                storageDirectory.getPath() + File.separatorChar + "album_picture_" ;
        }
    }

    /**
     * Add a new wallpaper and thumbnail to the album store.
     */
    public void addWallpaper(Bitmap bitmap, byte[] compressed) {
        if (mStorageFileNamePrefix == null) {
            return;
        }
        // Saving the new picture first means the existing slots are only changed once the new
        // files are on disk.
        boolean success = createTemporaryImageAndThumbnailFile(bitmap, compressed);
        if (!success) {
            Log.w("LatestAlbumPicture", "Creating temporary files failed.");
            return;
        }

        // Slot 1 holds the oldest picture; removing it and its thumbnail frees that name for the
        // shift below.
        File toBeReplacedFile = new File(mStorageFileNamePrefix + "1");
        if (toBeReplacedFile.exists() && !toBeReplacedFile.delete()) {
            success = false;
        }
        File toBeReplacedThumb = new File(getThumbnailNameFromImageFile(toBeReplacedFile));
        if (toBeReplacedThumb.exists() && !toBeReplacedThumb.delete()) {
            success = false;
        }

        if (!success) {
            Log.w("LatestAlbumPicture", "Deleting oldest files failed.");
            return;
        }
        // The loop counts down so each target name is freed before something is renamed into it;
        // with 2 files it runs once, for i = 1, moving slot 0 to slot 1.
        final int filesCount = 2;
        for (int i = filesCount - 1; i > 0; --i) {
            // from 0 ... n. (filesCount)
            File fromFile = new File(mStorageFileNamePrefix + (i - 1));
            // from 1 ... n+1
            File toFile = new File(mStorageFileNamePrefix + i);
            // A missing source counts as success, as on the first add when slot 0 does not exist
            // yet.
            success =
                    !fromFile.exists() || fromFile.renameTo(toFile);

            File fromThumb = new File(getThumbnailNameFromImageFile(fromFile));
            File toThumb = new File(getThumbnailNameFromImageFile(toFile));
            success = success &&
                    (!fromThumb.exists() || fromThumb.renameTo(toThumb));

            if (!success) {
                Log.w("LatestAlbumPicture", "Moving from index " + (i - 1) + " to " + i + " failed.");
                return;
            }
        }

        // Both temporary files must exist, and the thumbnail is renamed only if the image rename
        // succeeded.
        File from = new File(mStorageFileNamePrefix + "temporary");
        File fromThumb = new File(getThumbnailNameFromImageFile(from));
        success =
                from.exists() && fromThumb.exists();
        File to = new File(mStorageFileNamePrefix + "0");
        success = success &&
                from.renameTo(to);
        File toThumb = new File(getThumbnailNameFromImageFile(to));
        success = success &&
                (fromThumb.exists() && fromThumb.renameTo(toThumb));

        if (!success) {
            Log.w("LatestAlbumPicture", "Renaming of temporary file failed.");
        }
    }

    /**
     * The thumbnail file name is composed by the image file path and "_thumbnail".
     * @param imageFile The image file whose thumbnail name is composed.
     */
    static String getThumbnailNameFromImageFile(File imageFile) {
        // For example, ".../album_picture_0" gives ".../album_picture_0_thumbnail".
        return imageFile.getAbsolutePath() + "_thumbnail";
    }

    /**
     * Creates a new, temporary file with the image and a thumbnail of it.
     * @param compressedData The byte array containing the compressed image.
     * @return True if both files were created successfully.
     */
    private boolean createTemporaryImageAndThumbnailFile(Bitmap originalBitmap,
            byte[] compressedData) {
        boolean success = true;
        // The wallpaper manager supplies the desired wallpaper size that the thumbnail dimensions
        // are derived from.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
        if (wallpaperManager == null) {
            return false;
        }
        File from = new File(mStorageFileNamePrefix + "temporary");
        try (FileOutputStream os = new FileOutputStream(from)) {
            // The caller's already compressed bytes are stored unchanged; only the thumbnail is
            // encoded here.
            os.write(compressedData);
        } catch (IOException e) {
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            success = false;
        }

        if (!success) {
            return false;
        }

        // Each thumbnail side is the desired minimum wallpaper side divided by 4.5 and rounded;
        // for example, 1080 / 4.5 = 240.
        Bitmap resizedBitmap = IconUtilities.createScaledBitmap(
                originalBitmap,
                Math.round(wallpaperManager.getDesiredMinimumWidth() / 4.5f),
                Math.round(wallpaperManager.getDesiredMinimumHeight() / 4.5f));

        success = true;
        File fromThumb = new File(getThumbnailNameFromImageFile(from));
        try (OutputStream ostream = new BufferedOutputStream(new FileOutputStream(fromThumb))) {
            // Thumbnails are encoded as JPEG at quality 95.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, ostream);
        } catch (IOException e) {
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            success = false;
        }

        return success;
    }
}
