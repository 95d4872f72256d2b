package com.sonyericsson.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Compat class for android.appwidget.AppWidgetManager
 */
public class AppWidgetManagerCompat {
    private static final Method sBindAppWidgetIdFunc;

    static {
        try {
            // API 16 and later use the IfAllowed variant; earlier versions only have
            // bindAppWidgetId. A false return value is reported below as an exception.
            String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    ? "bindAppWidgetIdIfAllowed"
                    : "bindAppWidgetId";
            sBindAppWidgetIdFunc = AppWidgetManager.class.getMethod(methodName, int.class,
                    ComponentName.class);
        } catch (NoSuchMethodException e) {
            // A missing method fails class initialization, so the first use of this class throws.
            throw new RuntimeException(e);
        }
    }

    /**
     * Prevent instantiation
     */
    private AppWidgetManagerCompat() {
        throw new RuntimeException("Do NOT instantiate this class!");
    }

    /**
     * See: {@link AppWidgetManager#bindAppWidgetIdIfAllowed(int, ComponentName)}.
     *
     * Note that this method might throw... the runtime exception can be an expected exception.
     */
    public static void bindAppWidgetId(AppWidgetManager manager, int appWidgetId,
            ComponentName provider) {
        try {
            // Exceptions thrown by the bind itself arrive as InvocationTargetException. Callers
            // must unwrap the cause twice to reach them.
            Object result = sBindAppWidgetIdFunc.invoke(manager, appWidgetId, provider);
            if (Boolean.FALSE.equals(result)) {
                throw new RuntimeException("Not allowed to bind app widget " + appWidgetId);
            }
            // ok if success
            return;
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
