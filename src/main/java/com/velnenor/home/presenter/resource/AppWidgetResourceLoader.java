/*
 * Supplies AppWidget resources for widget items by asking the shared HomeAppWidgetManager, when
 * one exists, for an already registered widget or by creating one. getResource also builds a
 * content description, badged for items of another user, and for one search widget package it
 * pushes circular-corner options. releaseResource destroys the widget, while deleteResource
 * removes it; both report success even when there is no manager.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;

import com.sonyericsson.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * Loads resources for {@link WidgetItem}
 */
public final class AppWidgetResourceLoader implements ResourceLoader {

    /**
     * The user this process runs as; a widget whose item belongs to any other user gets a badged
     * content description.
     */
    private final UserHandle mMainUser;

    /**
     * Creates a new loader.
     */
    public AppWidgetResourceLoader() {
        mMainUser = android.os.Process.myUserHandle();
    }

    /**
     * Gets the resource loader identifier.
     * @return the identifier.
     * @see ResourceLoader#getLoaderId()
     */
    @Override
    public int getLoaderId() {
        return R.id.appwidget_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader holder) {
        WidgetItem widgetItem = (WidgetItem) item;
        AppWidgetResource resource = null;
        // A null item, a missing manager or a widget that cannot be created all yield null instead
        // of a resource.
        if (widgetItem != null) {
            String widgetClassName = widgetItem.mClassName;
            int appWidgetId = widgetItem.mAppWidgetId;
            String packageName = widgetItem.mPackageName;
            UserHandle user = widgetItem.mUser;

            HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (appWidgetManager != null) {
                // A widget already registered under this id is reused, so repeated loads do not
                // create it again.
                AppWidget widget = appWidgetManager.mRegisteredWidgets.get(appWidgetId);
                if (widget == null) {
                    widget = appWidgetManager.createAppWidget(packageName, widgetClassName, appWidgetId);
                }

                if (widget != null) {
                    String contentDescription;
                    CharSequence label = appWidgetManager.loadWidgetLabel(appWidgetId);
                    // The content description comes from the loaded widget label and falls back to
                    // the class name when there is no label.
                    if (label == null) {
                        contentDescription = widgetClassName;
                    } else if (user != null && !user.equals(mMainUser)) {
                        contentDescription = context.getPackageManager()
                                .getUserBadgedLabel(label, user).toString();
                    } else {
                        contentDescription = label.toString();
                    }

                    // Handle special case for Google Search widget for figuring out if the widget
                    // should use the normal rectangular corners or the more round corners.
                    String googleWidget = "com.google.android.googlequicksearchbox";
                    // Only for that package, and only when the resource flag enables it, the
                    // circular-corner options are put into a fresh bundle and sent to the platform
                    // widget manager for this id.
                    if (googleWidget.equals(packageName) && context.getResources()
                            .getBoolean(R.bool.enable_circular_google_search_widget)) {

                        Bundle widgetExtras = new Bundle();
                        HomeAppWidgetManager.addCircularGoogleSearchWidgetOptions(widgetExtras);

                        appWidgetManager.mAppWidgetManager.updateAppWidgetOptions(appWidgetId,
                                widgetExtras);
                    }

                    // The resource label is the widget class name, while the loaded label feeds
                    // only the content description.
                    resource = new AppWidgetResource(widget, widgetClassName, contentDescription);
                }
            }
        }

        return resource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Placeholder with empty texts and no widget, marked default.
        return new AppWidgetResource();
    }

    @Override
    public ResourceItem updateResource(Item item, ResourceItem resourceItem) {
        return resourceItem;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
    }

    @Override
    public void resourceSuspended(ResourceItem resourceItem) {
    }

    @Override
    public boolean releaseResource(boolean forced, Item item,
            ResourceItem resourceItem, ResourcePreloader holder) {
        // Release ignores forced: whenever a manager exists it destroys the widget for this id,
        // and it returns true either way.
        WidgetItem widgetItem = (WidgetItem) item;
        HomeAppWidgetManager appWidgetManager =
            HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (appWidgetManager != null) {
            appWidgetManager.destroyAppWidget(widgetItem.mAppWidgetId);
        }
        return true;
    }

    @Override
    public boolean deleteResource(Item item,
            ResourceItem resourceItem, ResourcePreloader holder) {
        // Deletion calls removeAppWidget instead of destroyAppWidget and also always returns true.
        WidgetItem widgetItem = (WidgetItem) item;
        HomeAppWidgetManager appWidgetManager =
            HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (appWidgetManager != null) {
            appWidgetManager.removeAppWidget(widgetItem.mAppWidgetId);
        }
        return true;
    }
}
