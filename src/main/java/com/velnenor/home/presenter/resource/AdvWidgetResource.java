package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.ui.widget.HomeAdvWidget;

/**
 * Holder of adv widget resources.
 */
public final class AdvWidgetResource implements ResourceItem {
    public final HomeAdvWidget mWidget;
    public final boolean mIsDefault;
    private final String mLabel;

    /**
     * @param widget the adv widget.
     * @param label the widget label.
     * @param isDefault if this is a default resource.
     */
    public AdvWidgetResource(HomeAdvWidget widget, String label, boolean isDefault) {
        mWidget = widget;
        // A null label is stored as "", so neither getLabel nor getContentDescription returns
        // null.
        if (label != null) {
            mLabel = label;
        } else {
            mLabel = "";
        }
        mIsDefault = isDefault;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        // The content description is the same string as the label.
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
