package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.ui.widget.AppWidget;

/**
 * Holder of app widget resources.
 */
public final class AppWidgetResource implements ResourceItem {

    public final AppWidget mWidget;
    private final String mLabel;
    /**
     * True only for the no-argument placeholder.
     */
    public final boolean mIsDefault;
    public final String mContentDescription;

    /**
     * @param widget the app widget.
     * @param label the widget label.
     * @param contentDescription contentDescription for the widget, may be null
     */
    public AppWidgetResource(AppWidget widget, String label, String contentDescription) {
        mLabel = label;
        mWidget = widget;
        mIsDefault = false;
        mContentDescription = contentDescription;
    }

    /**
     * The placeholder constructor sets no widget, an empty label and description, and the default
     * flag.
     */
    public AppWidgetResource() {
        mLabel = "";
        mContentDescription = "";
        mWidget = null;
        mIsDefault = true;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
