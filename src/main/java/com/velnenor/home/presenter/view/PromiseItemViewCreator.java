/*
 * Builds and refreshes the page item views of items that are still being installed.
 * createPageItemView makes a PromiseItemView and fills it through updatePageItemView. That method
 * sets the icon and label from the PromiseResource and then the install progress. The view keeps a
 * progress bar laid out along the bottom of its icon.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.PromiseResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.promiseicon.PromiseIconProgressBar;

/**
 * Creates the item views of apps being installed: the icon and label with the install progress
 * below the icon.
 */
public class PromiseItemViewCreator extends ItemViewCreatorBase {

    /**
     * @param userSettings User settings instance
     */
    public PromiseItemViewCreator(UserSettings userSettings) {
        super(userSettings);
    }

    @Override
    public PageItemView createPageItemView(
            Item item, ResourceItem resourceItem, Scene scene, PageItemViewListener listener) {
        // No view is made without a resource item, so the caller gets null in that case.
        PromiseItemView view = null;
        if (resourceItem != null) {
            view = new PromiseItemView(scene, item, includedLabel(item, scene), listener);
            // A new view is filled through the same path as later refreshes, so new and updated
            // views end up alike.
            updatePageItemView(view, item, resourceItem);
        }
        return view;
    }

    @Override
    public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        // A missing view or resource is only logged, and the view keeps its current look.
        if (view == null || resourceItem == null) {
            Log.e(PromiseItemViewCreator.class.getSimpleName(), "Updating PromiseItemView "
                    + view + " with resource item " + resourceItem + " failed");
            return;
        }
        // Both casts assume the view came from this creator and the resource is a PromiseResource;
        // any other type throws ClassCastException.
        PromiseItemView promiseView = (PromiseItemView) view;
        PromiseResource resource = (PromiseResource) resourceItem;
        updateIconLabelView(promiseView, resource, resource.mBitmap);
        // Progress is set after the icon and label, and the bar's layout reads the icon view's
        // width.
        promiseView.setProgress(resource.mProgress);
    }

    /**
     * Icon and label view with an install progress bar.
     */
    static final class PromiseItemView extends IconLabelView {

        final PromiseIconProgressBar mProgressBar;

        PromiseItemView(Scene scene, Item item, boolean withLabel, PageItemViewListener listener) {
            super(scene, item, withLabel, listener);
            mProgressBar = new PromiseIconProgressBar(scene);
            addChild(mProgressBar);
        }

        /**
         * @param progress The install progress, from 0 to 1.
         */
        void setProgress(float progress) {
            mProgressBar.mProgress = progress;
            layoutProgressBar();
        }

        @Override
        public void onLayout(int width, int top, int bottom, int offscreenHint) {
            super.onLayout(width, top, bottom, offscreenHint);
            // This runs after the base layout, so the bar is sized from the icon's new width.
            layoutProgressBar();
        }

        private void layoutProgressBar() {
            // The bar spans 80 percent of the icon width, so a 100 px icon gives an 80 px bar.
            mProgressBar.setSize(mIconView.getWidth() * 0.8f, 0);
            // The same anchor fractions, 0.5 and 1, are given for the bar and the icon.
            Layouter.place(mProgressBar, 0.5f, 1f, mIconView, 0.5f, 1f);
            // Invalidates the view so the new size and progress are drawn.
            getScene().invalidateComponent(this);
        }
    }
}
