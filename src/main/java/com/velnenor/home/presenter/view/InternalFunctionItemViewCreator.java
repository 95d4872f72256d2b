/*
 * Creates InternalFunctionView page item views and fills their icon, label and content description
 * from an InternalFunctionResource. createPageItemView returns null when there is no resource
 * item; otherwise it builds the view, which sets the click and long-press behaviour and, for the
 * "apptray" type, the id and accessibility text. It then applies updatePageItemView. Updates with
 * a missing view or resource only log an error.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.InternalFunctionResource;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

import java.util.ArrayList;

/**
 * Creates Internal Function IconLabelViews.
 */
public final class InternalFunctionItemViewCreator extends ItemViewCreatorBase {

    private final ArrayList<Object> mCreateListeners =
            new ArrayList<Object>();

    /**
     * @param userSettings instance of UserSettings.
     */
    public InternalFunctionItemViewCreator(final UserSettings userSettings) {
        super(userSettings);
    }

    @Override
    public PageItemView createPageItemView(final Item item, final ResourceItem resourceItem,
            final Scene scene, final PageItemViewListener listener) {
        // Stays null when resourceItem is null, so callers must handle a null view.
        PageItemView pageItemView = null;
        if (resourceItem != null) {
            // The item is cast to InternalFunctionItem, so any other Item type throws
            // ClassCastException here.
            InternalFunctionView internalFunctionView = new InternalFunctionView(
                    scene,
                    (InternalFunctionItem) item,
                    includedLabel(item, scene),
                    listener);

            // Applies the icon and texts through the same path used for later updates.
            updatePageItemView(internalFunctionView, item, resourceItem);

            for (Object createListener : mCreateListeners) {
            }

            pageItemView = internalFunctionView;
        }

        return pageItemView;
    }

    @Override
    public void updatePageItemView(final PageItemView pageItemView, final Item item,
            final ResourceItem resourceItem) {

        if (pageItemView != null && resourceItem != null) {
            IconLabelView iconLabelView = (IconLabelView) pageItemView;
            // The resource is cast only to read mBitmap; the label and description are read
            // through the ResourceItem interface.
            InternalFunctionResource resource = (InternalFunctionResource) resourceItem;
            updateIconLabelView(iconLabelView, resourceItem, resource.mBitmap);
        } else {
            // A null view or resource is logged and left as it is, without throwing.
            Log.e("IntFuncItemViewCreator",
                    "Updating InternalFunctionView " + pageItemView + " with resource item "
                            + resourceItem + " failed");
        }
    }
}
