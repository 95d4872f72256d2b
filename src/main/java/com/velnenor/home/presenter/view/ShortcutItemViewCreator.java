/*
 * Builds and refreshes the page item views of shortcuts. createPageItemView makes a
 * ShortcutItemView and fills it through updatePageItemView. That method sets the icon and label
 * from the ShortcutResource, its notification badge, and an unavailable badge that the package
 * handler decides. Clicking the view launches the shortcut with a launch animation that starts
 * from the view's bounds on screen.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.resource.ShortcutResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Creates the item views of shortcuts, which start their shortcut when clicked.
 */
public final class ShortcutItemViewCreator extends ItemViewCreatorBase {

    /**
     * Consulted on each update to tell whether the item is unavailable or suspended.
     */
    private final PackageHandler mPackageHandler;

    /**
     * @param packageHandler The package handler.
     * @param userSettings User settings instance
     */
    public ShortcutItemViewCreator(PackageHandler packageHandler, UserSettings userSettings) {
        super(userSettings);
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(
            Item item, ResourceItem resourceItem, Scene scene, PageItemViewListener listener) {
        ShortcutItemView view = null;
        // Without a resource item no view is made, and null is returned.
        if (resourceItem != null) {
            view = new ShortcutItemView(scene, item, includedLabel(item, scene), listener);
            updatePageItemView(view, item, resourceItem);
        }
        return view;
    }

    @Override
    public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        // A missing view or resource is only logged, and the view keeps its current look.
        if (view == null || resourceItem == null) {
            Log.e(ShortcutItemViewCreator.class.getSimpleName(), "Updating ShortcutItemView "
                    + view + " with resource item " + resourceItem + " failed");
            return;
        }
        // The casts assume an IconLabelView and a ShortcutResource; any other type throws
        // ClassCastException.
        IconLabelView iconLabelView = (IconLabelView) view;
        ShortcutResource resource = (ShortcutResource) resourceItem;
        updateIconLabelView(iconLabelView, resource, resource.mBitmap);
        iconLabelView.setNotificationBadge(resource.mBadge, null);
        // The unavailable badge shows only for items that are unavailable and not suspended, so a
        // suspended item gets no such badge.
        iconLabelView.setUnavailableBadge(isUnavailable(item, mPackageHandler)
                && !isSuspended(item, mPackageHandler));
    }

    /**
     * Item view of a shortcut.
     */
    static final class ShortcutItemView extends IconLabelView {

        ShortcutItemView(Scene scene, Item item, boolean withLabel,
                PageItemViewListener listener) {
            super(scene, item, withLabel, listener);
        }

        @Override
        public boolean doHandleClick(Context context) {
            // The same screen bounds feed both the launch animation and the launch call.
            Rect itemBounds = getScreenBounds();
            Bundle options = HomeAnimationUtils.makeLaunchAnimation(getScene(), itemBounds);
            ShortcutUtils.launchShortcut((ShortcutItem) mItem, options, itemBounds, context);
            // Returns true to report the click as handled.
            return true;
        }
    }
}
