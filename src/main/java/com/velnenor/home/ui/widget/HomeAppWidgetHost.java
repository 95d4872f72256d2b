package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.velnenor.home.model.PackageHandler;

/**
 * The launcher's app widget host. Its views are {@link HomeAppWidgetHostView}s.
 */
public class HomeAppWidgetHost extends AppWidgetHost {

    /** The package handler, set by {@link HomeWidgetManagerFactory} while the manager exists. */
    public PackageHandler mPackageHandler;

    /**
     * Uses the host id that AppWidgetRestoredReceiver accepts restores for.
     */
    public HomeAppWidgetHost(Context context) {
        super(context, 171808569);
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
