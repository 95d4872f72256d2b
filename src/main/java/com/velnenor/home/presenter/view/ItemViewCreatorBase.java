package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.util.LayoutUtils;

/**
 * The base item view creator class.
 */
public abstract class ItemViewCreatorBase implements PageItemViewFactory.ItemViewCreator {

    private final UserSettings mUserSettings;

    public ItemViewCreatorBase(final UserSettings userSettings) {
        mUserSettings = userSettings;
    }

    /**
     * Get whether the view shall include a label or not.
     *
     * @param item the item
     * @param scene the scene the label is for
     * @return the view shall include a label or not
     */
    protected boolean includedLabel(final Item item, final Scene scene) {
        // Labels are dropped on "stage" when user settings hide them, and on a landscape "desktop"
        // when the grid size disallows them. A null grid size keeps them.
        String view = item.getPageViewName();

        if (!UserSettings.shouldShowLabelsInStage() && "stage".equals(view)) {
            return false;
        }

        if (LayoutUtils.isLandscapeScene(scene) && "desktop".equals(view)) {
            GridSizeSetting gridSize = mUserSettings.getGridSize();
            if (gridSize != null && !gridSize.allowDesktopTextLabelsInLandscape()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The icon is passed separately because each resource type supplies its bitmap differently.
     */
    protected static void updateIconLabelView(final IconLabelView iconLabelView,
            final ResourceItem resourceItem, final Bitmap icon) {

        iconLabelView.setIcon(icon);
        iconLabelView.setLabel(resourceItem.getLabel());
        iconLabelView.setContentDescription(resourceItem.getContentDescription());
    }

    /**
     * Checks if the application from which the item is from is in unavailable state.
     */
    protected static boolean isUnavailable(final Item item, final PackageHandler packageHandler) {
        // Items without a package name are never unavailable, and the check is per item user.
        String packageName = item.getPackageName();
        return packageName != null && packageHandler.isPackageUnavailable(packageName,
                item.getUser());
    }

    protected static boolean isSuspended(final Item item, final PackageHandler packageHandler) {
        String packageName = item.getPackageName();
        return packageName != null && packageHandler.isPackageSuspended(packageName,
                item.getUser());
    }
}
