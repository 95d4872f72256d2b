package com.velnenor.home.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Factory for {@link HomeAdvWidget}.
 */
public final class HomeAdvWidgetFactory {

    @SuppressLint("StaticFieldLeak")
    private static HomeAdvWidget sInjectedTestAdvWidget;

    /**
     * Creates a new {@link HomeAdvWidget} instance.
     *
     * @param context The context
     * @param exceptionHandler The exception handler
     * @param info The provider info
     * @return The newly allocated object
     */
    public static synchronized HomeAdvWidget createInstance(
            Context context, AdvWidgetExceptionHandler exceptionHandler, AdvWidgetProviderInfo info) {
        // An injected instance is returned for every call, whatever the arguments.
        if (sInjectedTestAdvWidget != null) {
            return sInjectedTestAdvWidget;
        }
        // The application context keeps the widget from holding an Activity context.
        return new HomeAdvWidget(context.getApplicationContext(), exceptionHandler, info);
    }

}
