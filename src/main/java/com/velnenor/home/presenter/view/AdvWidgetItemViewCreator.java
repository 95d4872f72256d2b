/*
 * Creates and refreshes AdvWidgetItemView instances from AdvWidgetResource data, passing the
 * widget, its default flag and the PackageHandler safe-mode flag to setAdvancedWidget. Unlike the
 * activity creator, creation always returns a view: a missing resource gives a view without a
 * widget, which shows the error placeholder, and the failure is logged and tracked through
 * AdvWidgetExceptionHandler. Updates with a null view or resource are logged and ignored.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.AdvWidgetResource;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;

/**
 * AdvWidgetItemViewCreator is intended to create an instance
 * of an AdvWidgetItemView.
 */
public final class AdvWidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    private final HomeAdvWidgetManager mAdvWidgetManager;
    private final PackageHandler mPackageHandler;

    /**
     * @param advWidgetManager The advanced widget manager for the home screen.
     * @param packageHandler   PackageHandler
     */
    public AdvWidgetItemViewCreator(HomeAdvWidgetManager advWidgetManager,
            PackageHandler packageHandler) {
        mAdvWidgetManager = advWidgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(
            Item item, ResourceItem resourceItem, Scene scene, PageItemViewListener listener) {
        AdvWidgetItemView newPageItemView;
        if (resourceItem != null) {
            // The resource must be an AdvWidgetResource; another type throws ClassCastException.
            AdvWidgetResource advWidgetResource = (AdvWidgetResource)resourceItem;
            newPageItemView = new AdvWidgetItemView(scene, item, listener);
            newPageItemView.setAdvancedWidget(
                    advWidgetResource.mWidget,
                    mAdvWidgetManager, advWidgetResource.mIsDefault, mPackageHandler.mIsSafeMode);
        } else {
            newPageItemView = new AdvWidgetItemView(scene, item, listener);
            // With a null widget and isDefault false, setAdvancedWidget shows the generic error
            // placeholder. The item is cast to AdvWidgetItem to get the package and class names
            // for the report.
            newPageItemView.setAdvancedWidget(null, mAdvWidgetManager, false,
                    mPackageHandler.mIsSafeMode);
            AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
            AdvWidgetExceptionHandler.logAndTrackException(
                    scene.getContext(),
                    advWidgetItem.mPackageName,
                    advWidgetItem.mClassName,
                    "Error creating advanced widget item view",
                    new RuntimeException("resourceItem is null"));
        }
        return newPageItemView;
    }

    @Override
    public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        if (resourceItem == null || view == null) {
            Log.e("AdvWidgetItemViewCreat",
                    "Updating AdvWidgetItemView " + view + " with resource item "
                        + resourceItem + " failed");
            return;
        }
        // Reuses the existing view; setAdvancedWidget keeps the current component when the host
        // view is unchanged and rebuilds it otherwise.
        AdvWidgetResource advWidgetResource = (AdvWidgetResource)resourceItem;
        ((AdvWidgetItemView)view).setAdvancedWidget(
                advWidgetResource.mWidget,
                mAdvWidgetManager, advWidgetResource.mIsDefault, mPackageHandler.mIsSafeMode);
    }
}
