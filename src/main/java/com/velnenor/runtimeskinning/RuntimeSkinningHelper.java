package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.RemoteException;

import com.sonyericsson.theme.RuntimeThemeConfiguration;

import java.lang.reflect.InvocationTargetException;

/**
 * Gives the skin package that the platform has active, and the resources of a package as that
 * skin changes them ({@link SkinnedResources}). Call init first and reset when done.
 */
public final class RuntimeSkinningHelper {

    /** The platform's own package, active when no skin is. */
    private static final String NO_SKIN = "android";

    private Context mContext;

    public RuntimeSkinningHelper() {
    }

    public void init(Context context) {
        mContext = context;
    }

    public void reset() {
        mContext = null;
    }

    /**
     * @return the active skin package, or null when no skin is active or it isn't installed.
     */
    public PackageInfo getCurrentSkin(Context context) throws RemoteException {
        String skinPackage = RuntimeThemeConfiguration.getDefault().getActiveSkinPackage();
        if (skinPackage == null || NO_SKIN.equals(skinPackage)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(skinPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @param packageName the package whose resources are skinned.
     * @return the package's resources as the active skin changes them; its own resources when no
     *         skin is active.
     * @throws RuntimeSkinningException if init was not called or the package is not installed.
     */
    public Resources getSkinnedResourcesForCurrentSkin(String packageName, Context context)
            throws RuntimeSkinningException, RemoteException {
        if (mContext == null) {
            throw new RuntimeSkinningException("RuntimeSkinningHelper is not initialised");
        }
        PackageManager pm = context.getPackageManager();
        Resources base;
        try {
            base = packageName.equals(context.getPackageName()) ? context.getResources()
                    : pm.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeSkinningException(packageName + " is not installed");
        }
        PackageInfo skin = getCurrentSkin(context);
        if (skin == null) {
            return base;
        }
        AssetManager assets = AssetManagerUtils.getAssetManager();
        try {
            if (AssetManagerUtils.sAddAssetPath == null) {
                AssetManagerUtils.sAddAssetPath =
                        AssetManager.class.getMethod("addAssetPath", String.class);
            }
            AssetManagerUtils.sAddAssetPath.invoke(assets, skin.applicationInfo.sourceDir);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            RemoteException exception = new RemoteException();
            exception.initCause(e);
            throw exception;
        }
        Resources skinResources = new Resources(assets, base.getDisplayMetrics(),
                base.getConfiguration());
        return new SkinnedResources(base, skinResources, skin.packageName);
    }
}
