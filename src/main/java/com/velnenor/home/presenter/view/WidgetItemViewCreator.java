/*
 * Makes AppWidgetItemViews and binds them to the AppWidget carried in an AppWidgetResource.
 * Binding passes the shared HomeAppWidgetManager and the package handler's safe-mode flag.
 * createPageItemView returns a view in every branch, even when the resource or its widget is null;
 * such a view is left unbound, so a later updatePageItemView can bind it. FindBlockingContainer
 * adds no behaviour, and code can tell it apart from other ViewWrapper containers only by its
 * type.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.AppWidgetResource;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;

/**
 * Creates and updates AppWidgetItemView instances.
 */
public final class WidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    /**
     * Read at each bind, so the current safe-mode flag is used instead of the one seen at
     * construction.
     */
    private final PackageHandler mPackageHandler;
    private final HomeAppWidgetManager mAppWidgetManager;

    /**
     * Creates a WidgetItemViewCreator.
     *
     * @param appWidgetManager the HomeAppWidgetManager
     * @param packageHandler the PackageHandler
     */
    public WidgetItemViewCreator(HomeAppWidgetManager appWidgetManager,
            PackageHandler packageHandler) {
        mAppWidgetManager = appWidgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener listener) {
        // The same view is built in all three branches; only when the resource and its widget are
        // both non-null does it get a content description and a widget.
        AppWidgetItemView view;
        if (resourceItem != null) {
            AppWidgetResource widgetResource = (AppWidgetResource) resourceItem;
            AppWidget appWidget = widgetResource.mWidget;
            if (appWidget != null) {
                view = new AppWidgetItemView(scene, item, listener, mAppWidgetManager);
                view.mContentDescription = widgetResource.mContentDescription;
                view.setAppWidget(appWidget, mAppWidgetManager, widgetResource.mIsDefault,
                        mPackageHandler.mIsSafeMode);
            } else {
                view = new AppWidgetItemView(scene, item, listener, mAppWidgetManager);
            }
        } else {
            view = new AppWidgetItemView(scene, item, listener, mAppWidgetManager);
        }
        return view;
    }

    @Override
    public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        // Casting null is allowed, so the null check can follow the cast; a non-AppWidgetResource
        // throws ClassCastException.
        AppWidgetResource widgetResource = (AppWidgetResource) resourceItem;
        if (widgetResource != null) {
            AppWidgetItemView widgetView = (AppWidgetItemView) view;
            widgetView.mContentDescription = widgetResource.mContentDescription;
            // Unlike createPageItemView, this passes mWidget to setAppWidget even when it is null.
            widgetView.setAppWidget(widgetResource.mWidget, mAppWidgetManager,
                    widgetResource.mIsDefault, mPackageHandler.mIsSafeMode);
        } else {
            // The view is left unchanged when there is no resource.
            Log.e("WidgetItemViewCreator",
                    "Updating WidgetItemView: " + view + " when resource item is null");
        }
    }

    /**
     * Marker subclass of {@link ViewWrapper.ViewWrapperContainer}.
     */
    public static final class FindBlockingContainer extends ViewWrapper.ViewWrapperContainer {

        /**
         * Creates a FindBlockingContainer.
         *
         * @param context the context
         */
        public FindBlockingContainer(Context context) {
            super(context);
        }

    }
}
