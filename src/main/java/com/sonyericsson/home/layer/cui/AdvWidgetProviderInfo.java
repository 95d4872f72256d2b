package com.sonyericsson.home.layer.cui;

import android.appwidget.AppWidgetProviderInfo;

/**
 * Holds additional info about a widget.
 */
public class AdvWidgetProviderInfo extends AppWidgetProviderInfo {

    /**
     * Description on use.
     */
    public String description;

    /**
     * Widget type.
     */
    public String type;
}
