/*
 * Lists installed live wallpaper services as sortable grid items and reads preview images from a
 * skin package's metadata. `getAllLiveWallpaperItems` queries every service that answers the
 * wallpaper service intent. It drops those marked hidden or whose wallpaper info cannot be parsed,
 * wraps the rest as live wallpaper grid items, and sorts them by label with a locale collator.
 * `getWallpaperPreviewFromSkin` follows a metadata resource id to an XML document and looks for a
 * "wallpaper-info" tag that names both preview drawables. It scales each drawable with
 * `createBitmapFromDrawableAndScaleToFit`, and any exception along the way yields null.
 */
package com.velnenor.home.cui;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.velnenor.flix.util.Utils;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides subsystem related functionality to the UI.
 */
public final class LiveWallpaperProvider {

    private final Context mContext;

    public LiveWallpaperProvider(Context context) {
        mContext = context;
    }

    /**
     * Fetches an ordered list of all available Live Wallpapers.
     */
    public List<CuiGridWallpaperItem> getAllLiveWallpaperItems() {
        final List<CuiGridWallpaperItem> wallpaperItems = new ArrayList<>();
        PackageManager packageManager = mContext.getPackageManager();
        // `GET_META_DATA` is needed so `serviceInfo.metaData` is filled in for the visibility
        // check below.
        List<ResolveInfo> wallpaperServices = packageManager.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        for (ResolveInfo info : wallpaperServices) {
            WallpaperInfo wallpaperInfo;
            Bundle metaData = info.serviceInfo.metaData;
            // A service is hidden only when it has metadata and the visibility value equals
            // "hidden"; a missing key keeps it listed.
            boolean isHidden = metaData != null &&
                    "hidden".equals(metaData.getString(
                            "com.velnenor.runtimeskinning.LIVE_WALLPAPER_VISIBILITY"));

            if (!isHidden) {
                try {
                    // Building `WallpaperInfo` parses the service's wallpaper description; a parse
                    // or IO failure skips just this service.
                    wallpaperInfo = new WallpaperInfo(mContext, info);
                } catch (XmlPullParserException | IOException e) {
                    Log.w("LiveWallpaperProvider", "Skip live wallpaper:" + info.serviceInfo, e);
                    continue;
                }
                CharSequence label = wallpaperInfo.loadLabel(packageManager);
                // A missing label is stored as an empty string, and the item keeps the service's
                // package and class as its activity item.
                CuiGridWallpaperItem wallpaperItem = new CuiGridLiveWallpaperItem(
                        new CuiGridLabelAndIconResource(
                                null, (label != null) ? label.toString() : "", null, null),
                        new ActivityItem(
                                wallpaperInfo.getPackageName(), wallpaperInfo.getServiceName()),
                        wallpaperInfo);
                wallpaperItems.add(wallpaperItem);
            }
        }
        // The collator orders labels by the current locale's rules rather than by raw character
        // codes; one instance serves the whole sort.
        Collections.sort(wallpaperItems, new Comparator<CuiGridWallpaperItem>() {
            final Collator mCollator = Collator.getInstance();

            @Override
            public int compare(CuiGridWallpaperItem lhs, CuiGridWallpaperItem rhs) {
                return mCollator.compare(lhs.mResource.getLabel(), rhs.mResource.getLabel());
            }
        });
        return wallpaperItems;
    }

    /**
     * Tries to extract a preview wallpaper from the skin.
     *
     * @return A wallpaper preview, or <code>null</code> if none was found.
     */
    public static WallpaperPreview getWallpaperPreviewFromSkin(Context context, String applicationId,
            int expectedWidth, int expectedHeight) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(applicationId,
                    PackageManager.GET_META_DATA);
            // -1 marks "no entry", both when metadata is absent and when the key is missing from
            // it.
            int drawablesResId = -1;
            if (appInfo.metaData != null) {
                drawablesResId =
                        appInfo.metaData.getInt("com.velnenor.runtimeskinning.WALLPAPER_INFO", -1);
            }
            if (drawablesResId != -1) {
                Resources res = manager.getResourcesForApplication(applicationId);
                // Try-with-resources closes the parser on the early return and on exceptions as
                // well.
                try (XmlResourceParser xml = res.getXml(drawablesResId)) {
                    // Walks the parse events up to the end; the first "wallpaper-info" tag
                    // carrying both preview attributes wins, and tags missing either one are
                    // passed over.
                    while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                        if (xml.getEventType() == XmlResourceParser.START_TAG &&
                                "wallpaper-info".equals(xml.getName())) {
                            int defaultPreviewResId = xml.getAttributeResourceValue(null,
                                    "defaultPreview", -1);
                            int lockscreenPreviewResId = xml.getAttributeResourceValue(null,
                                    "lockedPreview", -1);
                            if (defaultPreviewResId != -1 && lockscreenPreviewResId != -1) {
                                Drawable defaultDrawable = res.getDrawable(defaultPreviewResId);
                                Drawable lockScreenDrawable = res.getDrawable(lockscreenPreviewResId);
                                return new WallpaperPreview(
                                        createBitmapFromDrawableAndScaleToFit(defaultDrawable, expectedWidth, expectedHeight),
                                        createBitmapFromDrawableAndScaleToFit(lockScreenDrawable, expectedWidth, expectedHeight));
                            }
                        }
                        xml.next();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unknown package or a bad resource, is logged and the method
            // falls through to return null.
            Log.w("LiveWallpaperProvider", "Could not extract wallpaper image from " +
                    applicationId, e);
        }
        return null;
    }

    public static Bitmap createBitmapFromDrawableAndScaleToFit(Drawable defaultDrawable,
            int expectedWidth, int expectedHeight) {
        // Both output sides come from one scale factor and are truncated to int; for example, a
        // scale of 0.5 on a width of 1081 gives 540.
        float scale = Utils.calculateScalingToFit(defaultDrawable.getIntrinsicWidth(),
                defaultDrawable.getIntrinsicHeight(), expectedWidth, expectedHeight, true);
        int outputWidth = (int) (defaultDrawable.getIntrinsicWidth() * scale);
        int outputHeight = (int) (defaultDrawable.getIntrinsicHeight() * scale);
        return IconUtilities.createBitmapFromDrawable(
                defaultDrawable, outputWidth, outputHeight, 0);
    }

    /**
     * Pairs the home screen and lock screen preview bitmaps read from one skin.
     */
    public static final class WallpaperPreview {
        public final Bitmap homeScreenBitmap;
        public final Bitmap lockScreenBitmap;

        public WallpaperPreview(Bitmap homeScreenBitmap, Bitmap lockScreenBitmap) {
            this.homeScreenBitmap = homeScreenBitmap;
            this.lockScreenBitmap = lockScreenBitmap;
        }
    }
}
