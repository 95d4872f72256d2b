package com.sonyericsson.home.layer.cui;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;

import java.util.ArrayList;

/**
 * Information about a category.
 */
public class CategoryInfo extends WidgetInfo {

    private final String mCategoryName;

    private final ArrayList<ComponentName> mWidgetProviders;

    /**
     * The label, icon resource id and icon package stay null or 0 until their setters are called.
     */
    private String mLabel;

    private int mIconResourceId;

    private String mIconPackageName;

    /**
     * Widget providers belonging to this category.
     */
    public final ArrayList<AppWidgetProviderInfo> mProviders;

    /**
     * Standard constructor, sets up the CategoryInfo with a category name.
     *
     * @param categoryName The name of the category
     */
    public CategoryInfo(final String categoryName) {
        // The base gets 0 and null because the label and icon getters below are overridden to
        // return this category's own fields.
        super(0, null);
        mCategoryName = categoryName;
        mWidgetProviders = new ArrayList<ComponentName>();
        mProviders = new ArrayList<AppWidgetProviderInfo>();
    }

    /**
     * Get the category name.
     *
     * @return mCategoryName
     */
    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * Set the category label
     *
     * @param label the string for the label
     */
    public void setLabel(final String label) {
        mLabel = label;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getIconPackageName() {
        return mIconPackageName;
    }

    /**
     * Sets package name for the icon.
     *
     * @param iconPackageName package name for the icon to load
     */
    public void setIconPackageName(final String iconPackageName) {
        mIconPackageName = iconPackageName;
    }

    @Override
    public int getIconResourceId() {
        return mIconResourceId;
    }

    /**
     * Sets the category icon
     *
     * @param iconResourceId the resource id for the icon in the iconPackageName
     */
    public void setIconResourceId(final int iconResourceId) {
        mIconResourceId = iconResourceId;
    }

    /**
     * Gets widget providers.
     *
     * @return the widgetProviders array
     */
    public ComponentName[] getAdvWidgetProviders() {
        // Each call returns a new array, so changing it does not affect the category. An empty
        // category gives a zero-length array.
        return mWidgetProviders.toArray(new ComponentName[0]);
    }

    /**
     * Adds a widget provider
     *
     * @param provider the component name for the provider
     */
    public void addAdvWidgetProvider(final ComponentName provider) {
        // Providers are appended in call order. Duplicates and null are not filtered out.
        mWidgetProviders.add(provider);
    }
}
