/*
 * Holds process-wide volatile references to the widget managers; setting a new app widget manager
 * moves the package handler from the old manager's host to the new one.
 */
package com.velnenor.home.ui.widget;

import android.annotation.SuppressLint;

import com.velnenor.home.model.PackageHandler;

public final class HomeWidgetManagerFactory {
    @SuppressLint("StaticFieldLeak")
    public static volatile HomeAdvWidgetManager sHomeAdvWidgetManager;
    @SuppressLint("StaticFieldLeak")
    public static volatile HomeAppWidgetManager sHomeAppWidgetManager;

    public static void setHomeAppWidgetManagerInstance(HomeAppWidgetManager manager, PackageHandler packageHandler) {
        if (sHomeAppWidgetManager != null) {
            // The old host loses its handler so only the current manager's host keeps one.
            sHomeAppWidgetManager.mHomeAppWidgetHost.mPackageHandler = null;
        }
        if (manager != null) {
            manager.mHomeAppWidgetHost.mPackageHandler = packageHandler;
        }
        sHomeAppWidgetManager = manager;
    }
}
