// Stand-in for the platform's runtime theme library (com.sonyericsson.theme), which no registry
// serves. It asks the PackageManager; on a machine with no skin package installed the list is
// empty.
package com.sonyericsson.theme;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed skin packages.
 */
public class RuntimeThemePackageManager {

    /**
     * The application meta-data by which a package declares itself a skin (it points at the
     * skin's wallpaper-info, which the launcher reads).
     */
    static final String SKIN_META_DATA = "com.velnenor.runtimeskinning.WALLPAPER_INFO";

    private final Context mContext;

    public RuntimeThemePackageManager(Context context) {
        mContext = context;
    }

    /** @return the installed packages that declare themselves skins, in the PackageManager's order */
    public List<PackageInfo> getSkinPackages() {
        List<PackageInfo> skins = new ArrayList<>();
        PackageManager pm = mContext.getPackageManager();
        for (PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo != null && applicationInfo.metaData != null
                    && applicationInfo.metaData.containsKey(SKIN_META_DATA)) {
                skins.add(packageInfo);
            }
        }
        return skins;
    }
}
