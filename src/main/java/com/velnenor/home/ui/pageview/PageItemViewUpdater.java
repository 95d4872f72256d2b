/*
 * Holds one set of text and icon styling values and applies them, together with the icon, label
 * and content description of a ResourceItem, to item views. setIconLabelViewValues must be called
 * before updateIconLabelView, because until then every value is zero.
 */
package com.velnenor.home.ui.pageview;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.IconResource;
import com.velnenor.home.presenter.view.IconLabelView;

/**
 * Helper to update {@link IconLabelView} component and use the same values for all items.
 */

public final class PageItemViewUpdater {

    private int mTextColor;

    public int mTextLines;

    public int mTextSize;

    public int mIconSize;

    private int mMaxTextSize;

    public float mIconLabelMargin;

    private int mTextShadowColor;

    public final void setIconLabelViewValues(int textLines, int textSize, int maxTextSize, int textColor,
            int textShadowColor, int iconSize, float iconLabelMargin) {
        mTextLines = textLines;
        mTextSize = textSize;
        mMaxTextSize = maxTextSize;
        mTextColor = textColor;
        mTextShadowColor = textShadowColor;
        mIconSize = iconSize;
        mIconLabelMargin = iconLabelMargin;
    }

    public final void updateIconLabelView(PageItemView pageItemView, ResourceItem resourceItem) {
        // A view that is not an IconLabelView, or a null resource, is skipped without error.
        if (pageItemView instanceof IconLabelView && resourceItem != null) {
            IconLabelView iconLabelView = (IconLabelView) pageItemView;
            if (resourceItem instanceof IconResource) {
                iconLabelView.setIcon(((IconResource) resourceItem).getBitmap());
            } else {
                // Any resource that is not an IconResource throws here, before the label or
                // styling are touched.
                throw new IllegalArgumentException("The given ResourceItem is of a not supported type: "
                        + resourceItem.getClass().toString());
            }
            iconLabelView.setLabel(resourceItem.getLabel(), mTextLines);
            iconLabelView.setContentDescription(resourceItem.getContentDescription());
            iconLabelView.setMaxIconSize(mIconSize);
            iconLabelView.setMaxTextSize(mMaxTextSize);
            iconLabelView.setTextSize(mTextSize);
            iconLabelView.mCenterVertically = true;
            iconLabelView.setTextColor(mTextColor);
            // A shadow color of 0 clears the shadow by passing zero for every argument; any other
            // color is passed with the fixed values 2, 1 and 1.
            if (mTextShadowColor != 0) {
                iconLabelView.setTextShadowLayer(2f, 1f, 1f, mTextShadowColor);
            } else {
                iconLabelView.setTextShadowLayer(0f, 0f, 0f, 0);
            }
            iconLabelView.mTextIconMargin = mIconLabelMargin;
        }
    }
}
