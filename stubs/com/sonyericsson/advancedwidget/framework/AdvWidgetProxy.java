// Stand-in for the platform's advanced-widget framework library
// (com.sonyericsson.advancedwidget.framework), which Maven Central does not serve.
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * The host's handle on one advanced widget: a class loaded from another installed package,
 * instantiated here and driven through its life cycle. Each call goes to the widget's public
 * method of the same name and parameters; a widget leaves out what it does not need, and the
 * call then does nothing or gives the default named on it. What the widget throws reaches the
 * caller.
 */
public class AdvWidgetProxy {

    private static final String TAG = "AdvWidgetProxy";

    private static final Class<?>[] NONE = new Class<?>[0];

    private final Object mWidget;

    private UUID mId;

    private AdvWidgetProxy(Object widget) {
        mWidget = widget;
    }

    /**
     * Creates the proxy of the widget class that a package holds under the default name
     * {@code <package>.SemcWidget}, for instance a widget's own test activity.
     *
     * @param context a context of that package
     * @param packageName the package
     * @return the proxy, or null when the class can't be loaded or made
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Context context, String packageName) {
        Class<?> clazz = createAdvWidgetClass(context, packageName + ".SemcWidget");
        return clazz == null ? null : createAdvWidgetProxy(clazz);
    }

    /**
     * Loads, makes and initiates a widget of another package.
     *
     * @return the proxy, or null when any step fails
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Activity activity, AdvWidgetHost host,
            String packageName, String className, UUID id) {
        Context widgetContext = createAdvWidgetContext(activity, packageName);
        Class<?> clazz = widgetContext == null ? null
                : createAdvWidgetClass(widgetContext, className);
        AdvWidgetProxy proxy = clazz == null ? null : createAdvWidgetProxy(clazz);
        if (proxy != null) {
            try {
                proxy.initiate(widgetContext, activity, host, id);
            } catch (RuntimeException e) {
                Log.w(TAG, "Failed initiating " + className, e);
                proxy = null;
            }
        }
        return proxy;
    }

    /**
     * Makes an instance of a loaded widget class through its public no-argument constructor.
     *
     * @return the proxy, or null when the class can't be instantiated
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Class<?> clazz) {
        try {
            return new AdvWidgetProxy(clazz.getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Failed instantiating " + clazz.getName(), e);
            return null;
        }
    }

    /**
     * @return a context of the widget's package that holds its code, or null when the package
     *         isn't installed
     */
    public static Context createAdvWidgetContext(Activity activity, String packageName) {
        try {
            return activity.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            Log.w(TAG, "No context for " + packageName, e);
            return null;
        }
    }

    /**
     * @return the class loaded through the widget context's class loader, or null
     */
    public static Class<?> createAdvWidgetClass(Context widgetContext, String className) {
        try {
            return widgetContext.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "No class " + className, e);
            return null;
        }
    }

    /**
     * Sets the id, activity and host, then creates the widget.
     */
    public void initiate(Context widgetContext, Activity activity, AdvWidgetHost host, UUID id) {
        setId(id);
        setActivity(activity);
        init(host);
        onCreate(widgetContext);
    }

    /**
     * Hands the widget its host. Calls from the widget reach the host with this widget's id as
     * the host's {@link AdvWidgetHost#getId()}, so that one host can serve several widgets.
     */
    public void init(final AdvWidgetHost host) {
        AdvWidgetHost widgetHost = new AdvWidgetHost() {
            @Override
            public void onConfigured(int result) {
                host.mId = mId;
                host.onConfigured(result);
            }

            @Override
            public void addFullScreenEffect(View view) {
                host.mId = mId;
                host.addFullScreenEffect(view);
            }

            @Override
            public void removeFullScreenEffect(View view) {
                host.mId = mId;
                host.removeFullScreenEffect(view);
            }

            @Override
            public void showWidgetPicker(String packageName, String title, String[] subtitles,
                    String[] descriptions) {
                host.mId = mId;
                host.showWidgetPicker(packageName, title, subtitles, descriptions);
            }
        };
        widgetHost.mId = mId;
        call("init", new Class<?>[] {AdvWidgetHost.class}, widgetHost);
    }

    public void setId(UUID id) {
        mId = id;
        call("setId", new Class<?>[] {UUID.class}, id);
    }

    public void setActivity(Activity activity) {
        call("setActivity", new Class<?>[] {Activity.class}, activity);
    }

    public void onCreate(Context widgetContext) {
        call("onCreate", new Class<?>[] {Context.class}, widgetContext);
    }

    /**
     * @return -1 when canceled, 0 when the result comes later through the host, 1 when
     *         configured (also for a widget that needs no configuration)
     */
    public int configure(Context context) {
        Object result = call("configure", new Class<?>[] {Context.class}, context);
        return result instanceof Integer ? (Integer) result : 1;
    }

    public void onConfigured(int result) {
        call("onConfigured", new Class<?>[] {int.class}, result);
    }

    public void remove() {
        call("remove", NONE);
    }

    /**
     * @return the widget's view, or null
     */
    public View getContentView() {
        return (View) call("getContentView", NONE);
    }

    public void onStart() {
        call("onStart", NONE);
    }

    public void onResume() {
        call("onResume", NONE);
    }

    public void onPause() {
        call("onPause", NONE);
    }

    public void onStop() {
        call("onStop", NONE);
    }

    public void onDestroy() {
        call("onDestroy", NONE);
    }

    public void onFocus() {
        call("onFocus", NONE);
    }

    public void onDefocus() {
        call("onDefocus", NONE);
    }

    public void onMoved() {
        call("onMoved", NONE);
    }

    public void onTrimMemory(int level) {
        call("onTrimMemory", new Class<?>[] {int.class}, level);
    }

    /**
     * @return the span in cells, x then y, or null when the widget doesn't tell
     */
    public int[] getSpanXY() {
        return (int[]) call("getSpanXY", NONE);
    }

    public void onWidgetPicked(int position) {
        call("onWidgetPicked", new Class<?>[] {int.class}, position);
    }

    /**
     * @return true when the widget took the options; false also when it takes none
     */
    public boolean customize(Bundle options) {
        return Boolean.TRUE.equals(call("customize", new Class<?>[] {Bundle.class}, options));
    }

    /**
     * @return the widget's own picture of itself, or null
     */
    public Bitmap getSnapshot() {
        return (Bitmap) call("getSnapshot", NONE);
    }

    /**
     * @return the widget's type, 0 when it doesn't tell
     */
    public int getType() {
        Object type = call("getType", NONE);
        return type instanceof Integer ? (Integer) type : 0;
    }

    /**
     * @return the framework version the widget was built for, 0 when it doesn't tell
     */
    public int getFrameworkVersion() {
        Object version = call("getFrameworkVersion", NONE);
        return version instanceof Integer ? (Integer) version : 0;
    }

    /**
     * Calls the widget's public method, if it has one.
     *
     * @return what the method returned; null when the widget has no such method
     */
    private Object call(String name, Class<?>[] types, Object... args) {
        Method method;
        try {
            method = mWidget.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
        try {
            return method.invoke(mWidget, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
