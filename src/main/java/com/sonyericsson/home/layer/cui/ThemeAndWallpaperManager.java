/*
 * Reads theme and wallpaper choices and applies them, using the runtime theme library and
 * Android's wallpaper service through the shared Context. Themes come from the installed skin
 * packages, and a theme's accent color is looked up by resource name inside that package. Static
 * wallpapers come from scanning one fixed customization directory for thumbnail and image pairs. A
 * theme is applied in three separate steps (skin package, live wallpaper component, wallpaper
 * image), each returning a success flag and logging the checked exceptions it expects instead of
 * throwing them. Callers choose which steps to run.
 */
package com.sonyericsson.home.layer.cui;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.theme.RuntimeThemeConfiguration;
import com.sonyericsson.theme.RuntimeThemeInfo;
import com.sonyericsson.theme.RuntimeThemePackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ThemeAndWallpaperManager {

    private static final String TAG = "Home_ThemeAndWallpaperManager";
    private Context mContext;
    private static final String THUMBNAIL_SUFFIX = "_small";
    private static final String[] IMAGE_EXTENSIONS = new String[] {
            "jpg", "jpeg", "png"
    };
    /**
     * Built from IMAGE_EXTENSIONS, giving "_small.jpg", "_small.jpeg" and "_small.png". File names
     * are lowercased before they are compared with these, so the extension's case does not matter.
     */
    private static final String[] THUMBNAIL_FILE_SUFFIX = new String[] {
            THUMBNAIL_SUFFIX + "." + IMAGE_EXTENSIONS[0],
            THUMBNAIL_SUFFIX + "." + IMAGE_EXTENSIONS[1],
            THUMBNAIL_SUFFIX + "." + IMAGE_EXTENSIONS[2]
    };

    private static final String WALLPAPER_PATH =
            "/etc/customization/content/com/sonyericsson/wallpaperpicker/wallpapers/";
    private static final String ACCENT_COLOR_RES_NAME = "semc_theme_accent_color";
    private static final String ACCENT_COLOR_RES_TYPE = "color";

    public ThemeAndWallpaperManager(Context context) {
        mContext = context;
    }

    /**
     * Builds one RuntimeThemeInfo per skin package, in the order the package manager returns them.
     * The list is empty when no skins are installed.
     */
    public List<RuntimeThemeInfo> loadThemeInfo() {
        List<RuntimeThemeInfo> lisThemeInfos = new ArrayList<RuntimeThemeInfo>();
        RuntimeThemePackageManager rtpm = new RuntimeThemePackageManager(mContext);
        List<PackageInfo> list = rtpm.getSkinPackages();
        for (PackageInfo packageInfo : list) {
            RuntimeThemeInfo info = new RuntimeThemeInfo(mContext, packageInfo.packageName);
            lisThemeInfos.add(info);
        }
        return lisThemeInfos;
    }

    /**
     * Returns null if the theme service call fails with a RemoteException.
     */
    public RuntimeThemeInfo loadCurrentTheme() {
        RuntimeThemeInfo info = null;
        try {
            String theme = RuntimeThemeConfiguration.getDefault().getActiveSkinPackage();
            info = new RuntimeThemeInfo(mContext, theme);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException " + e.getMessage());
        }
        return info;
    }

    /**
     * Returns 0 when the theme package cannot be found or does not define the accent color, so a
     * result of 0 means no color was read.
     */
    public int getThemeColor(RuntimeThemeInfo runtimeThemeInfo) {
        int themeColor = 0;
        String packageName = runtimeThemeInfo.getSkinPackage();
        try {
            // CONTEXT_IGNORE_SECURITY allows a context to be created for another package so that
            // its resources can be read.
            Context context = mContext.createPackageContext(packageName,
                    Context.CONTEXT_IGNORE_SECURITY);
            Resources res = context.getResources();
            // Make sure that the color exists within the resources
            int colorId = res.getIdentifier(ACCENT_COLOR_RES_NAME,
                    ACCENT_COLOR_RES_TYPE, packageName);
            // getIdentifier returns 0 when no such resource exists. Passing 0 to getColor would
            // throw Resources.NotFoundException.
            if (colorId != 0) {
                // return color
                themeColor = res.getColor(colorId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException " + e.getMessage());
        }
        return themeColor;
    }

    /**
     * Only thumbnail files drive the scan. An entry is added only when the matching full image
     * also exists. For example, "Beach_small.JPG" maps to "Beach.JPG", and if that file is missing
     * the thumbnail is skipped. The result follows the order of File.list(), which is unspecified,
     * and is empty when the directory is missing or unreadable.
     */
    public List<StaticWallpaperInfo> loadStaticWallpapers() {
        List<StaticWallpaperInfo> staticWallpaperInfos = new ArrayList<StaticWallpaperInfo>();
        File wallpaperPath = new File(WALLPAPER_PATH);
        if (!wallpaperPath.isDirectory()) {
            Log.e(TAG,
                    WALLPAPER_PATH + " is not a valid directory!");
        } else {
            // Get the files from specified path
            String[] wallpaperList = wallpaperPath.list();
            // File.list() returns null on an I/O error even if the path is a directory.
            if (wallpaperList == null) {
                Log.e(TAG, WALLPAPER_PATH + " doesn't have any files");
            } else {
                for (String thubnailFileName : wallpaperList) {
                    // Only thumbnail files are considered
                    if (isThumbnailFile(thubnailFileName)) {
                        // Get the name of the image file
                        String imageFileName = getImageFileName(thubnailFileName);
                        if (imageFileName == null) {
                            Log.e(TAG, "Failed to get image from "
                                    + thubnailFileName);
                        } else {
                            File imageFile = new File(
                                    WALLPAPER_PATH +
                                            imageFileName);
                            // The existence check uses the constant path string, but the stored
                            // paths are built from the absolute path so they are independent of
                            // the working directory.
                            if (imageFile.exists()) {
                                String thumbPath = wallpaperPath.getAbsolutePath() + "/"
                                        + thubnailFileName;
                                String imagePath = wallpaperPath.getAbsolutePath() + "/"
                                        + imageFileName;
                                // Create the wallpaper info from the paths
                                StaticWallpaperInfo staticWallpaperInfo =
                                        new StaticWallpaperInfo(thumbPath, imagePath);
                                staticWallpaperInfos.add(staticWallpaperInfo);
                            }
                        }
                    }
                }
            }
        }
        return staticWallpaperInfos;
    }

    private boolean isThumbnailFile(String fileName) {
        fileName = fileName.toLowerCase();
        for (String postFix : THUMBNAIL_FILE_SUFFIX) {
            if (fileName.endsWith(postFix)) {
                return true;
            }
        }
        return false;
    }

    private String getImageFileName(String thubnailFileName) {
        String imageFileName;
        // Searching the lowercased name makes the match case-insensitive. lastIndexOf removes only
        // the final occurrence. For "a_small_small.png", indexStart is 7, and "a_small" plus
        // ".png" gives "a_small.png".
        int indexStart = thubnailFileName.toLowerCase().lastIndexOf(THUMBNAIL_SUFFIX);
        if (indexStart != -1) {
            imageFileName = thubnailFileName.substring(0, indexStart)
                    + thubnailFileName.substring(indexStart + THUMBNAIL_SUFFIX.length());
        } else {
            Log.e(TAG, "The thumb file doesn't have the suffix :" + THUMBNAIL_SUFFIX);
            imageFileName = null;
        }
        return imageFileName;
    }

    /**
     * Returns false and changes nothing when the theme has no live wallpaper component.
     */
    public boolean setLiveWallpaperPart(RuntimeThemeInfo info) {
        boolean success = false;
        if (info != null) {
            try {
                ComponentName component =
                        info.loadLiveWallpaperComponent(mContext.getPackageManager());
                if (component != null) {
                    WallpaperManager wallpaperManager =
                            WallpaperManager.getInstance(mContext);
                    // The call goes through the wallpaper service's binder interface, which is why
                    // RemoteException must be caught. IllegalArgumentException from the service is
                    // caught as well.
                    wallpaperManager.getIWallpaperManager().setWallpaperComponent(
                            component);
                    success = true;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "IllegalArgumentException " + e.getMessage());
            }
        }
        return success;
    }

    public boolean setSkinPackagePart(RuntimeThemeInfo info) {
        boolean success = false;
        // Succeeds only when both the runtime configuration and the theme are present and the
        // remote call does not throw.
        RuntimeThemeConfiguration runtimeThemeConf = RuntimeThemeConfiguration.getDefault();
        if (runtimeThemeConf != null && info != null) {
            try {
                runtimeThemeConf.setActiveSkinPackage(info.getSkinPackage());
                success = true;
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException " + e.getMessage());
            }
        }
        return success;
    }

    /**
     * The theme's image stream is handed whole to the wallpaper service. Success is set only after
     * setStream returns, and the finally block closes the stream whether or not writing succeeded.
     */
    public boolean setWallpaperPart(RuntimeThemeInfo info) {
        boolean success = false;
        if (info != null) {
            InputStream inputStream = info.loadWallpaperImageInputStream(
                    mContext.getPackageManager());
            if (inputStream != null) {
                try {
                    WallpaperManager wm = (WallpaperManager)
                            mContext.getSystemService(Context.WALLPAPER_SERVICE);
                    if (wm != null) {

                        // setStream reads the stream and may throw IOException. In that case
                        // success stays false.
                        wm.setStream(inputStream);
                        success = true;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error reading from stream " + e.getMessage());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.w(TAG, "Error closing stream " + e.getMessage());
                        }
                    }
                }
            }
        }
        return success;
    }
}
