package com.velnenor.home.presenter.resource;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.UUID;

/**
 * Loads resources for {@link AdvWidgetItem}
 */
public final class AdvWidgetResourceLoader implements ResourceLoader {
    /**
     * Gets the resource loader identifier.
     * @return the identifier.
     * @see ResourceLoader#getLoaderId()
     */
    @Override
    public int getLoaderId() {
        return R.id.advwidget_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader holder) {
        // The cast is unchecked, so the item must be an AdvWidgetItem.
        AdvWidgetItem widgetItem = (AdvWidgetItem) item;
        String label = getLabel(context, widgetItem);

        // The manager is a static field and may be null. The widget is then not loaded, a warning
        // is logged, and null is returned.
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        HomeAdvWidget widget;
        if (advWidgetManager != null) {
            widget = getHomeAdvWidget(widgetItem.mPackageName, widgetItem.mClassName,
                    widgetItem.mAdvWidgetId, context, advWidgetManager);
        } else {
            Log.w("AdvWidgetResourceLoader", "get adv widget resource failed, advWidgetManager is"
                + " null: " + widgetItem);
            widget = null;
        }

        if (widget != null) {
            return new AdvWidgetResource(widget, label, false);
        } else {
            // Null signals a failed load (no manager, or loadWidgetSync threw), so a non-default
            // resource always holds a widget.
            return null;
        }
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // The placeholder holds no widget and an empty label.
        return new AdvWidgetResource(null, "", true);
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
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;

        // remove() returns null if the widget was already unregistered, so onDestroy runs at most
        // once per registration. The method returns true even without a manager.
        if (advWidgetManager != null) {
            // Unregister the widget and destroy it if it was still registered
            HomeAdvWidget model = advWidgetManager.mRegisteredWidgets
                                                  .remove(advWidgetItem.mAdvWidgetId);

            if (model != null) {
                model.onDestroy();
            }
        }
        return true;
    }

    @Override
    public boolean deleteResource(Item item,
                                  ResourceItem resourceItem, ResourcePreloader holder) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;

        if (advWidgetManager != null) {
            // Deleting goes through removeWidget for the id rather than the registration map used
            // by releaseResource.
            advWidgetManager.removeWidget(advWidgetItem.mAdvWidgetId);
        }
        return true;
    }

    /**
     * Loads the label for the given widget item.
     * @param context The context to use for loading widget info.
     * @param item The item to load label for.
     * @return the label for the given widget.
     */
    private static String getLabel(Context context, Item item) {
        String label;
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(
            advWidgetItem.mPackageName, advWidgetItem.mClassName);
        // If the component cannot be found, the class name serves as the label.
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(component, 0);
            label = activityInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e("AdvWidgetResourceLoader", "Failed fetching widget activity info for "
                    + advWidgetItem.mClassName);
            label = advWidgetItem.mClassName;
        }
        return label;
    }

    /**
     * Loads the model for the given widget synchronously.
     *
     * @param packageName the widget package name.
     * @param widgetClassName the widget class name.
     * @param advWidgetId the widget id.
     * @param context the context to use.
     * @param advWidgetManager the adv widget manager to load with.
     * @return the model or null.
     */
    private static HomeAdvWidget getHomeAdvWidget(String packageName,
            String widgetClassName, UUID advWidgetId, Context context, HomeAdvWidgetManager advWidgetManager) {
        HomeAdvWidget model = null;
        try {
            model = advWidgetManager.loadWidgetSync(
                    packageName, widgetClassName, advWidgetId);
        } catch (Exception e) {
            AdvWidgetExceptionHandler.logAndTrackException(context, packageName,
                                                           widgetClassName,
                                                           "Error loading advanced widget", e);
        }
        return model;
    }
}
