/*
 * Pairs an app widget's id and host view with its provider's package and class names; only the
 * names are fixed at construction.
 */
package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;

public final class AppWidget {
    public int mAppWidgetId;
    public final String mPackageName;
    public final String mClassName;
    public AppWidgetHostView mAppWidgetHostView;

    public AppWidget(final String packageName, final String className) {
        mPackageName = packageName;
        mClassName = className;
    }

    @Override
    public String toString() {
        // Package and class are joined with a dot, so a.b and C print as a.b.C.
        return "AppWidget [WidgetId = " + mAppWidgetId + ", Class = " + mPackageName + "." + mClassName
                + ", HostView = " + mAppWidgetHostView + "]";
    }
}
