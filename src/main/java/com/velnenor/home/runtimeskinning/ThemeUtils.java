package com.velnenor.home.runtimeskinning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.runtimeskinning.RuntimeSkinningException;
import com.velnenor.runtimeskinning.RuntimeSkinningHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ThemeUtils {

    /**
     * Three fixed threads with an unbounded queue, so extra calls wait instead of being rejected.
     */
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(3, 3, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static final Intent THEME_PICKER_INTENT;

    static {
        // Lets even core threads exit after 30 s idle, so the pool holds no threads between calls.
        sExecutor.allowCoreThreadTimeOut(true);

        THEME_PICKER_INTENT = new Intent("com.sonyericsson.theme.intent.action.SET_RUNTIME_THEME");
        // The picker is started from non-activity contexts as well, which needs NEW_TASK.
        THEME_PICKER_INTENT
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        THEME_PICKER_INTENT.putExtra("com.velnenor.runtimeskinning.picker.intent.extra.SOURCE",
                "home");
    }

    /**
     * Check if themes are enabled.
     *
     * @param context The context.
     * @return true if themes are enabled, otherwise false.
     */
    public static boolean isThemesEnabled(Context context) {
        // Themes count as enabled only if the config flag is on and a picker activity exists to
        // handle the intent.
        return context.getResources().getBoolean(R.bool.cui_main_menu_enable_themes)
                && THEME_PICKER_INTENT.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Get primary color used for the current theme.
     *
     * @param context The context.
     * @param fallbackColor The color to return if the primary color can't be resolved.
     * @return The primary color of the theme, or {@code fallbackColor} if it can't be resolved.
     */
    public static int getPrimaryColor(Context context, int fallbackColor) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        if (theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)) {
            return typedValue.data;
        } else {
            return fallbackColor;
        }
    }

    /**
     * Get accent color for the current theme.
     *
     * @param context The context.
     * @return  The accent color.
     */
    @SuppressLint("InlinedApi")
    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The resolve result is ignored. If the attribute is missing, the value is the fresh
        // TypedValue's data, which is 0.
        theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * Get package name of current theme.
     *
     * @param context The context.
     * @return The package name of the current theme, null if failed somehow.
     */
    public static String getCurrentThemePackageName(Context context) {
        // The lookup runs on the pool so the caller's wait can be capped at 10 s.
        Future<String> result = sExecutor.submit(() -> getThemePackageName(context));
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interruption is only logged, not reported to tracking.
            result.cancel(true);
            Thread.currentThread().interrupt();
            Log.e("ThemeUtils", "getThemePackageName failed", e);
        } catch (ExecutionException|TimeoutException e) {
            // Cancels with interrupt so a hung lookup does not keep a pool thread. The method then
            // returns null.
            result.cancel(true);
            Log.e("ThemeUtils", "getThemePackageName failed", e);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
        return null;
    }

    private static String getThemePackageName(Context context) {
        RuntimeSkinningHelper helper = new RuntimeSkinningHelper();
        String packageName = null;
        try {
            PackageInfo packageInfo = helper.getCurrentSkin(context);
            if (packageInfo != null) {
                packageName = packageInfo.packageName;
            }
        } catch (RemoteException|NullPointerException e) {
            Log.w("ThemeUtils", "Failed to get current theme package name");
        }
        return packageName;
    }

    /**
     * Get resources object using RuntimeSkinningHelper.
     *
     * @param context The context.
     * @return The current skinned resources, base resources if failing.
     */
    public static Resources createSkinnedResources(Context context) {
        RuntimeSkinningHelper helper = new RuntimeSkinningHelper();
        Context appContext = context.getApplicationContext();
        Resources resources;
        try {
            // The helper must be initialised before skinned resources can be requested.
            helper.init(appContext);
            resources = helper.getSkinnedResourcesForCurrentSkin("com.sonyericsson.home",
                    appContext);
        } catch (RuntimeSkinningException | RemoteException | IllegalArgumentException e) {
            Log.e("ThemeUtils", "Reading skinned resources failed. " + e);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            // On failure the unskinned application resources are used, so callers always get
            // non-null resources.
            resources = appContext.getResources();
        }
        // Runs after both the success path and the caught-failure path.
        helper.reset();
        return resources;
    }
}
