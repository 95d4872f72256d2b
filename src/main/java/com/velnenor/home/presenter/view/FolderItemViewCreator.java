/*
 * Creates folder page item views and fills them from a FolderResource: the icon from getBitmap,
 * the label, the content description and the notification badge. Creation returns null when there
 * is no resource item, and an update with a missing view or resource only logs an error.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.FolderResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Creates Folder IconLabelViews.
 */
public final class FolderItemViewCreator extends ItemViewCreatorBase {

    /**
     * @param userSettings instance of UserSettings.
     */
    public FolderItemViewCreator(final UserSettings userSettings) {
        super(userSettings);
    }

    @Override
    public PageItemView createPageItemView(final Item item, final ResourceItem resourceItem,
            final Scene scene, final PageItemViewListener listener) {

        // Stays null when resourceItem is null, so callers must handle a null view.
        PageItemView pageItemView = null;
        if (resourceItem != null) {
            FolderItemView folderView = new FolderItemView(scene, item,
                    includedLabel(item, scene), listener);
            // Fills the new view through the same path as later updates.
            updatePageItemView(folderView, item, resourceItem);
            pageItemView = folderView;
        }

        return pageItemView;
    }

    @Override
    public void updatePageItemView(final PageItemView pageItemView,
            final Item item, final ResourceItem resourceItem) {

        if (pageItemView != null && resourceItem != null) {
            IconLabelView iconLabelView = (IconLabelView) pageItemView;
            // The casts throw ClassCastException if the view is not an IconLabelView or the
            // resource is not a FolderResource.
            FolderResource resource = (FolderResource) resourceItem;
            updateIconLabelView(iconLabelView, resource, resource.getBitmap());
            iconLabelView.setNotificationBadge(resource.mBadge, null);
        } else {
            // A null view or resource is logged and left as it is, without throwing.
            Log.e("FolderItemViewCreator",
                    "Updating FolderItemView " + pageItemView + " with resource item "
                            + resourceItem + " failed");
        }
    }
}
