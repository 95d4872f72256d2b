/*
 * Lists wallpaper choices for the customization grid and applies the one the user picks. Static
 * wallpapers come from scanning two configured directories for "_small" thumbnails that have a
 * matching full image, in an order set by configured priorities. The latest album pictures are
 * read from files named by the LatestAlbumPictureHandler storage prefix plus a slot index. Picking
 * a photo asks for permission first, then launches a content picker whose result comes back by
 * request code to a WallpaperPickerResultListener. Applying a wallpaper runs on a background
 * thread, either as the raw stream (SetWallpaperTask) or cropped to JPEG and also kept as a latest
 * album picture (CropWallpaperTask).
 */
package com.velnenor.home.cui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.permissions.PermissionManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.HomeUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class WallpaperProvider {

    private static final String TAG = "WallpaperProvider";

    /**
     * THUMBNAIL_FILE_SUFFIX is built from these entries by index, so adding an extension here also
     * needs a matching suffix entry there.
     */
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "webp"};

    /**
     * This is the length of "_small", used to cut that marker out of a thumbnail name; for example
     * "sea_small.jpg" has the marker at index 3, and joining substring(0, 3) with substring(9)
     * gives "sea.jpg".
     */
    private static final int SMALL_SUFFIX_LENGTH = 6;

    /**
     * Names are lowercased before they are compared, so these suffixes must stay lowercase to
     * match upper-case files as well.
     */
    private static final String[] THUMBNAIL_FILE_SUFFIX = {
            "_small." + IMAGE_EXTENSIONS[0],
            "_small." + IMAGE_EXTENSIONS[1],
            "_small." + IMAGE_EXTENSIONS[2],
            "_small." + IMAGE_EXTENSIONS[3]
    };
    final Context mContext;

    /**
     * Supplies the storage prefix that locates the latest album picture files.
     */
    private final LatestAlbumPictureHandler mLatestAlbumPictureHandler;

    public WallpaperProvider(Context context) {
        mContext = context;
        mLatestAlbumPictureHandler = new LatestAlbumPictureHandler(context);
    }

    /**
     * Scans both directories on the calling thread and puts the higher-priority list first. Equal
     * priorities put the product list first. A missing resource is thrown before anything is
     * added, so that case returns an empty list.
     */
    public final List<CuiGridWallpaperItem> loadStaticWallpapersSync() {
        List<CuiGridWallpaperItem> wallpapers = new ArrayList<>();
        Resources resources = mContext.getResources();
        try {
            String productPath = resources.getString(R.string.wallpaper_product_path);
            String cdfPath = resources.getString(R.string.wallpaper_cdf_path);
            int cdfPriority = resources.getInteger(R.integer.wallpaper_cdf_priority);
            int productPriority = resources.getInteger(R.integer.wallpaper_product_priority);
            List<CuiGridWallpaperItem> cdfWallpapers = getWallpaperItems(cdfPath);
            List<CuiGridWallpaperItem> productWallpapers = getWallpaperItems(productPath);
            if (cdfPriority > productPriority) {
                wallpapers.addAll(cdfWallpapers);
                wallpapers.addAll(productWallpapers);
            } else {
                wallpapers.addAll(productWallpapers);
                wallpapers.addAll(cdfWallpapers);
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource not found " + e.getMessage());
        }
        return wallpapers;
    }

    /**
     * Each thumbnail is paired with its full image; a full image that has no thumbnail is never
     * listed.
     */
    private static List<CuiGridWallpaperItem> getWallpaperItems(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            Log.w(TAG, path + " is not a valid directory!");
            return Collections.emptyList();
        }
        // File.list returns null when the directory cannot be read, which is handled the same as
        // having no files.
        String[] fileNames = dir.list();
        if (fileNames == null) {
            Log.w(TAG, path + " doesn't have any files");
            return Collections.emptyList();
        }
        // Starts at half the file count because each listed wallpaper uses two files, a thumbnail
        // and its image.
        List<CuiGridWallpaperItem> wallpapers = new ArrayList<>(fileNames.length / 2);

        for (String fileName : fileNames) {
            if (isThumbnailFile(fileName)) {
                String lowerCaseName = fileName.toLowerCase(Locale.US);
                // The index is found in the lowercased name so "_SMALL" also matches, and the cut
                // is then made on the original name so the image's own casing is kept.
                int nameToRemoveIndex = lowerCaseName.lastIndexOf("_small");
                String imageName = null;
                if (nameToRemoveIndex != -1) {
                    imageName = fileName.substring(0, nameToRemoveIndex) + fileName
                            .substring(nameToRemoveIndex + SMALL_SUFFIX_LENGTH);
                } else {
                    Log.e(TAG, "The thumb file doesn't have the suffix :_small");
                }
                if (imageName == null) {
                    Log.e(TAG, "Failed to get image from " + fileName);
                } else {
                    File imageFile = new File(dir, imageName);
                    // The item is added only when the paired full image actually exists; it holds
                    // no icon or label, only the image and thumbnail URIs.
                    if (imageFile.exists()) {
                        Uri uri = Uri.fromFile(imageFile);
                        Uri uriThumbnail = Uri.fromFile(new File(dir, fileName));
                        CuiGridLabelAndIconResource icon = new CuiGridLabelAndIconResource(
                                null, null, null, null);
                        CuiGridWallpaperItem item = new CuiGridWallpaperItem(
                                14, icon, null, uri, uriThumbnail);
                        wallpapers.add(item);
                    }
                }
            }
        }
        return wallpapers;
    }

    private static boolean isThumbnailFile(String file) {
        String lowerCaseName = file.toLowerCase(Locale.US);
        for (String thumbnailSuffix : THUMBNAIL_FILE_SUFFIX) {
            if (lowerCaseName.endsWith(thumbnailSuffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns between zero and two items: an empty list when no storage prefix is set, and any
     * slot without a file is skipped.
     */
    public final List<CuiGridWallpaperItem> getTwoLatestAlbumPictures() {
        if (mLatestAlbumPictureHandler.mStorageFileNamePrefix == null) {
            return Collections.emptyList();
        }
        List<CuiGridWallpaperItem> wallpapers = new ArrayList<>(2);

        for (int i = 0; i < 2; i++) {
            CuiGridWallpaperItem albumPicture = getWallpaper(i);
            if (albumPicture != null) {
                wallpapers.add(albumPicture);
            }
        }
        return wallpapers;
    }

    private CuiGridWallpaperItem getWallpaper(int index) {
        // Only slots 0 and 1 exist, matching the two pictures read by getTwoLatestAlbumPictures.
        if (index < 0 || index >= 2) {
            throw new IllegalArgumentException();
        }

        // The slot file path is the prefix with the index appended, for example the prefix
        // followed by "1" for the second slot.
        final String wallpaperPath = mLatestAlbumPictureHandler.mStorageFileNamePrefix + index;
        final File wallpaperFile = new File(wallpaperPath);
        CuiGridWallpaperItem wallpaper = null;
        if (wallpaperFile.exists()) {
            Uri uri = Uri.fromFile(wallpaperFile);
            String thumbnailFileName =
                    LatestAlbumPictureHandler.getThumbnailNameFromImageFile(wallpaperFile);

            File thumbnailFile = new File(thumbnailFileName);
            Uri uriThumbnail;
            // The thumbnail is optional: without it the item still gets the full-image URI but a
            // null thumbnail URI.
            if (thumbnailFile.exists()) {
                uriThumbnail = Uri.fromFile(thumbnailFile);
            } else {
                uriThumbnail = null;
            }
            CuiGridLabelAndIconResource icon = new CuiGridLabelAndIconResource(null, null,
                    null, null);
            wallpaper = new CuiGridWallpaperItem(
                    14, icon, null, uri, uriThumbnail);
        }

        return wallpaper;
    }

    public interface WallpaperPickerResultListener {
        /**
         * Called when updating the wallpaper
         *
         * @param wallpaperInfo Information about the wallpaper to update.
         */
        void onWallpaperPicked(CuiWallpaperInfo wallpaperInfo);
    }

    public static void startWallpaperSetter(IntentHandler intentHandler,
                                      CuiGridWallpaperItem item) {
        // The item's payload is read as an ActivityItem; a null payload launches nothing.
        ActivityItem activityItem = (ActivityItem) item.mItem;
        if (activityItem != null) {
            // The intent is explicit, so the wallpaper setter starts directly in the named package
            // and class.
            Intent launchIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
            launchIntent.setClassName(
                    activityItem.mPackageName,
                    activityItem.mClassName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentHandler.launchActivity(launchIntent);
        }
    }

    /**
     * Starts the photo picker.
     *
     * @param context the context
     * @param intentHandler the intent handler
     * @param packageHandler the package handler
     * @param listener the wallpaper result listener
     */
    public static void startPhotoPicker(final Context context,
                                        final IntentHandler intentHandler,
                                        final PackageHandler packageHandler,
                                        final WallpaperPickerResultListener listener) {
        // In test mode a mocked photo is passed to the listener at once, skipping both the
        // permission request and the picker.
        if (HomeFragment.isTestMode()) {
            Uri uri = MockAlbumImagePicker.createMockedPhoto(context);
            if (uri != null) {
                listener.onWallpaperPicked(new CuiWallpaperInfo(uri, 17));
            }
            return;
        }

        // The picker is launched only from the granted callback, so nothing happens until storage
        // read permission is granted.
        PermissionManager.getInstance(context).requestPermission(
               new PermissionManager.PermissionsRequestResultListener(){
                   @Override
                   public void onRequestGranted() {
                       Intent intent = getStartAlbumImagePickerIntent(packageHandler);
                       // A fresh request code lets the listener react only to this picker's result
                       // and ignore other activity results.
                       final int pickerRequestCode = intentHandler.generateUniqueRequestCode();
                       ActivityResultHandler.ActivityResultListener activityResultListener
                               = new ActivityResultHandler.ActivityResultListener() {
                           @Override
                           public void onActivityResult(int requestCode, int resultCode,
                                                        Intent data) {
                               // A cancelled pick, a result for another request, or a result with
                               // no data or no URI never reaches the listener.
                               if (requestCode == pickerRequestCode
                                       && resultCode == Activity.RESULT_OK
                                       && data != null) {
                                   Uri uri = data.getData();
                                   if (uri != null) {
                                       listener.onWallpaperPicked(new CuiWallpaperInfo(uri, 17));
                                   }
                               }
                           }
                       };
                       // The result listener is registered before the launch so the result has a
                       // listener waiting when it arrives.
                       intentHandler.addActivityResultListener(pickerRequestCode
                               , activityResultListener);
                       // The string passed here is the message used when no activity can handle
                       // the picker intent.
                       intentHandler.launchActivityForResult(intent, pickerRequestCode,
                               context.getString(R.string.home_error_activity_not_found_txt));
                   };
               }, Manifest.permission.READ_EXTERNAL_STORAGE
               , 2);
    }

    /**
     * Asks for any image type. The intent is tied to one album package when that package is
     * enabled for the main user; otherwise the system picks a handler.
     */
    static Intent getStartAlbumImagePickerIntent(PackageHandler packageHandler) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (packageHandler.isPackageEnabled(
                "com.sonyericsson.album", packageHandler.mMainUser)) {
            i.setPackage("com.sonyericsson.album");
        }
        return i;
    }

    /**
     * Shows a preview of the selected wallpaper.
     *
     * @param uriPath content from gallery or null means background should be empty.
     * @param previewWidth preview image width.
     * @param previewHeight preview image height.
     * @return the preview of wallpaper image cropped and scaled.
     */
    public static Bitmap getWallpaperPreview(Context context, Uri uriPath,
                                             int previewWidth, int previewHeight) {

        Bitmap bitmap = null;
        // Try-with-resources closes the stream. Any failure to open or decode is reported as a
        // non-fatal exception, and the method returns null.
        try (InputStream input = context.getContentResolver().openInputStream(uriPath)) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception exception) {
            TrackingUtil.trackNonFatalException(Thread.currentThread(), exception);
        }

        if (bitmap != null) {
            // Only a decoded bitmap is scaled and cropped to the preview size.
            bitmap = IconUtilities.createScaledAndCroppedBitmap(bitmap, previewWidth, previewHeight);
        }
        return bitmap;
    }

    /**
     * Writes the content of the given URI straight to the system wallpaper service, with no crop
     * or re-encoding.
     */
    public static final class SetWallpaperTask extends AsyncTask<Uri, Void, Void> {
        private final HomeWallpaperManager mHomeWallpaperManager;
        private final int mWallpaperType;

        public SetWallpaperTask(Context context, int wallpaperType) {
            mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(context);
            mWallpaperType = wallpaperType;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // Only the first URI passed to execute is used.
            Uri uri = params[0];
            try (InputStream stream = mHomeWallpaperManager.mContext.getContentResolver()
                    .openInputStream(uri)) {
                if (stream != null) {
                    // From API N on, the wallpaper type chooses the target, and a return of 0
                    // means the service did not set it. Before N the plain setStream can only set
                    // the system wallpaper, so a request without the system flag does nothing
                    // there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (mHomeWallpaperManager.mWallpaperManager.setStream(stream, null, true,
                                mWallpaperType) == 0) {
                            Log.e("HomeWallpaperManager", "Unable to set wallpaper.");
                        }
                    } else if (HomeUtils.hasFlag(mWallpaperType, WallpaperManager.FLAG_SYSTEM)) {
                        mHomeWallpaperManager.mWallpaperManager.setStream(stream);
                    }
                }
            } catch (IOException e) {
                Log.e("HomeWallpaperManager", "Failed to set wallpaper", e);
            }
            return null;
        }
    }

    /**
     * Crops and rotates the chosen picture, sets it as the wallpaper, and saves it as a latest
     * album picture.
     */
    public static final class CropWallpaperTask extends AsyncTask<Void, Void, Void> {
        private final HomeWallpaperManager mWallpaperManager;
        @SuppressLint("StaticFieldLeak")
        private final Context mContext;
        private final CuiWallpaperInfo mWallpaperInfo;
        private final int mWallpaperType;
        public CropWallpaperTask(Context context, CuiWallpaperInfo wallpaperInfo,
                                 int wallpaperType) {
            mWallpaperManager = HomeApplication.getHomeWallpaperManager(context);
            // The application context is kept so that the task, which outlives the calling screen,
            // holds no activity.
            mContext = context.getApplicationContext();
            mWallpaperInfo = wallpaperInfo;
            mWallpaperType = wallpaperType;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return cropAndSave();
        }

        private Void cropAndSave() {
            // The wallpaper service's desired minimum height is the target height for the crop.
            int height = mWallpaperManager.mWallpaperManager.getDesiredMinimumHeight();
            Bitmap bitmap = BitmapUtils.createCroppedBitmap(mContext, mWallpaperInfo.uri,
                    mWallpaperInfo.cropInfo, mWallpaperInfo.degreesRotation, height);
            if (bitmap != null) {
                // The same JPEG bytes are used both to set the wallpaper and to store the picture.
                byte[] bitmapByteArray = BitmapUtils.convertBitmapToJpegByteArray(bitmap);
                if (bitmapByteArray != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(bitmapByteArray);
                    try {
                        // The version split matches SetWallpaperTask: before N, only a type that
                        // includes the system flag is set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mWallpaperManager.mWallpaperManager.setStream(stream, null, true,
                                    mWallpaperType);
                        } else if (HomeUtils.hasFlag(mWallpaperType, WallpaperManager.FLAG_SYSTEM)) {
                            mWallpaperManager.mWallpaperManager.setStream(stream);
                        }
                    } catch (IOException e) {
                        Log.w("HomeWallpaperManager", "Failed to set wallpaper", e);
                    }
                    // The picture is stored even when setting the wallpaper threw an IOException,
                    // because this code runs after the catch.
                    LatestAlbumPictureHandler handler = new LatestAlbumPictureHandler(mContext);
                    handler.addWallpaper(bitmap, bitmapByteArray);
                }
            }
            return null;
        }
    }
}
