/*
 * Builds and refreshes icon-and-label page views for activity items. createPageItemView constructs
 * the view only when a resource item is present, then reuses updatePageItemView to apply the icon,
 * label, notification badge and unavailable badge from the ActivityResource. The stored
 * PackageHandler is consulted on every update to decide the unavailable badge.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * ActivityItemViewCreator is intended to create an instance
 * of an ActivityItemView.
 */
public final class ActivityItemViewCreator extends ItemViewCreatorBase {

    private final PackageHandler mPackageHandler;

    /**
     * Constructor
     * @param packageHandler The packageHandler reference.
     * @param userSettings User settings instance
     */
    public ActivityItemViewCreator(PackageHandler packageHandler, UserSettings userSettings) {
        super(userSettings);
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(
            Item item, ResourceItem resourceItem, Scene scene, PageItemViewListener listener) {
        // Stays null when resourceItem is null, so callers of createPageItemView must handle a
        // null view.
        ActivityItemView view = null;
        if (resourceItem != null) {
            view = new ActivityItemView(scene, item, includedLabel(item, scene), listener);
            updatePageItemView(view, item, resourceItem);
        }
        return view;
    }

    @Override
    public void updatePageItemView(
            PageItemView view, Item item, ResourceItem resourceItem) {
        if (view == null || resourceItem == null) {
            Log.e(ActivityItemViewCreator.class.getSimpleName(),
                    "Updating ActivityItemView " + view + " with resource item "
                    + resourceItem + " failed");
            return;
        }
        // Both casts assume an activity view and an ActivityResource; any other type passed here
        // throws ClassCastException.
        IconLabelView iconLabelView = (IconLabelView) view;
        ActivityResource activityResource = (ActivityResource) resourceItem;
        updateIconLabelView(iconLabelView, resourceItem, activityResource.mBitmap);
        iconLabelView.setNotificationBadge(
                activityResource.mBadge, activityResource.mBadgeBitmap);
        // The unavailable badge is shown only when isUnavailable is true and isSuspended is false,
        // so a suspended item never gets it.
        iconLabelView.setUnavailableBadge(
                isUnavailable(item, mPackageHandler)
                        && !isSuspended(item, mPackageHandler));
    }
}
