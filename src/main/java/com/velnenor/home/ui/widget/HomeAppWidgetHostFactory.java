package com.velnenor.home.ui.widget;

import android.content.Context;

/**
 * Factory class for constructing {@link HomeAppWidgetHost} objects.
 * Non-invasive injection of instances allowing for tests to inject test copied without changing
 * the runtime code.
 */
public final class HomeAppWidgetHostFactory {

    /**
     * Non-null only after injection; then every createInstance call returns this same instance.
     */
    private static HomeAppWidgetHost sInjectedTestAppWidgetHost;

    /**
     * Creates {@link HomeAppWidgetHost} instance.
     * @param context the current application context.
     * @return Newly created or injected {@link HomeAppWidgetHost} object.
     */
    public static synchronized HomeAppWidgetHost createInstance(Context context) {
        return createInstanceInternal(context);
    }

    /**
     * Both methods lock on the class, and the nested call re-enters the lock it already holds.
     */
    private static synchronized HomeAppWidgetHost createInstanceInternal(Context context) {
        if (sInjectedTestAppWidgetHost != null) {
            return sInjectedTestAppWidgetHost;
        }
        return new HomeAppWidgetHost(context);
    }
}
