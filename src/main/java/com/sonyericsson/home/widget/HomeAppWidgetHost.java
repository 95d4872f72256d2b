package com.sonyericsson.home.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * Home's {@link AppWidgetHost}: its widget views are {@link HomeAppWidgetHostView}s.
 */
public class HomeAppWidgetHost extends AppWidgetHost {

    public HomeAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        return new HomeAppWidgetHostView(context);
    }

    /**
     * Forgets every widget view made so far, so that they receive no more updates.
     */
    public void removeAllViews() {
        clearViews();
    }
}
