/*
 * Lists widget providers installed for a user profile, either all of them or those from one
 * package. On platform versions before O, the per-package list is built by filtering the full list
 * by provider package name.
 */
package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

public final class HomeAppWidgetProviderLoader {
    private final AppWidgetManager mAppWidgetManager;

    public HomeAppWidgetProviderLoader(Context context) {
        mAppWidgetManager = AppWidgetManager.getInstance(context);
    }

    public final List<AppWidgetProviderInfo> getAppWidgetProviderInfoList(UserHandle profile) {
        return mAppWidgetManager.getInstalledProvidersForProfile(profile);
    }

    public final List<AppWidgetProviderInfo> getAppWidgetProviderInfoListForPackage(String packageName, UserHandle profile) {
        List<AppWidgetProviderInfo> providers = new ArrayList<>();
        // Before O the platform has no per-package query, so the full list is filtered here
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            providers = mAppWidgetManager.getInstalledProvidersForPackage(packageName, profile);
        } else {
            for (AppWidgetProviderInfo appWidgetProviderInfo : getAppWidgetProviderInfoList(profile)) {
                if(packageName.equals(appWidgetProviderInfo.provider.getPackageName())) {
                    providers.add(appWidgetProviderInfo);
                }
            }
        }
        return providers;
    }
}
