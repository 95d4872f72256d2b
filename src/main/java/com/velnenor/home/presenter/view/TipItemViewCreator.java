/*
 * Makes TipItemViews and copies a tip resource's title and info text into them. When the resource
 * item is null, creation returns null and an update only logs an error.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.TipResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Creates and update TipItemView instances.
 */
public final class TipItemViewCreator extends ItemViewCreatorBase {

    /**
     * Creates a TipItemViewCreator.
     *
     * @param userSettings The User Settings for look & feel.
     */
    public TipItemViewCreator(UserSettings userSettings) {
        super(userSettings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener listener) {
        // Stays null when there is no resource, so callers get no view for that item.
        TipItemView view = null;
        if (resourceItem != null) {
            view = new TipItemView(scene, item, listener);
            updatePageItemView(view, item, resourceItem);
        }
        return view;
    }

    @Override
    public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        if (resourceItem != null) {
            // Assumes the resource is a TipResource and the view a TipItemView; any other type
            // throws ClassCastException.
            TipResource tipResource = (TipResource) resourceItem;
            TipItemView tipItemView = (TipItemView) view;
            // The view reads these strings only when it builds label bitmaps during layout, so
            // later updates show once its cached bitmaps are cleared.
            tipItemView.mTitleString = tipResource.mTitleLabel;
            tipItemView.mInfoString = tipResource.mInfoLabel;
        } else {
            Log.e("TipItemViewCreator",
                  "Updating TipItemView " + view + " when resource item is null");
        }
    }
}
