// Stand-in for the platform's runtime theme library (com.sonyericsson.theme), which no registry
// serves. It reads a skin package through the PackageManager: its label, its icon as preview, and
// the live wallpaper it declares; it knows no still wallpaper image inside a skin.
package com.sonyericsson.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;

import java.io.InputStream;
import java.util.List;

/**
 * What a skin package offers to a theme picker.
 */
public class RuntimeThemeInfo {

    private final String mSkinPackage;

    public RuntimeThemeInfo(Context context, String skinPackage) {
        mSkinPackage = skinPackage;
    }

    public String getSkinPackage() {
        return mSkinPackage;
    }

    /** @return the skin package's label, or null if it is not installed */
    public CharSequence loadTitle(PackageManager pm) {
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(mSkinPackage, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** @return the skin package's icon, or null if it is not installed */
    public Drawable loadPreview(PackageManager pm) {
        try {
            return pm.getApplicationIcon(mSkinPackage);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** @return the first live wallpaper service of the skin package, or null if it has none */
    public ComponentName loadLiveWallpaperComponent(PackageManager pm) {
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(mSkinPackage), 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        return new ComponentName(mSkinPackage, services.get(0).serviceInfo.name);
    }

    /** @return the skin's still wallpaper image: null, as this stand-in knows none */
    public InputStream loadWallpaperImageInputStream(PackageManager pm) {
        return null;
    }
}
