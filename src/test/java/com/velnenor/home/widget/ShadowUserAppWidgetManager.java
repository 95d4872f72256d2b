package com.velnenor.home.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host fix, tests only: Robolectric's app widget manager binds a widget only through the calls
 * without a user. The launcher binds for the provider's user; on one user this binds the same.
 */
@Implements(AppWidgetManager.class)
public class ShadowUserAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected boolean bindAppWidgetIdIfAllowed(int appWidgetId, UserHandle user,
            ComponentName provider, Bundle options) {
        return bindAppWidgetIdIfAllowed(appWidgetId, provider, options);
    }
}
