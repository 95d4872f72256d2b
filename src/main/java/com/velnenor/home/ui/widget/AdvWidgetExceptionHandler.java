package com.velnenor.home.ui.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.flix.debug.Logx;
import com.velnenor.home.statistics.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An default uncaught exception handler that
 * handles Adw ui thread exceptions.
 */
public final class AdvWidgetExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Observers are notified from a copy of this list, so an observer may add or remove observers
     * while being notified.
     */
    public final List<AdvWidgetExceptionObserver> mAdvWidgetExceptionObservers =
            new ArrayList<AdvWidgetExceptionObserver>();

    /**
     * Must be set before this handler is installed. Every exception is passed on to it, so null
     * here would throw inside the handler.
     */
    public Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    final Handler mHandler;

    /**
     * Constructor.
     * @param handler A Handler.
     */
    public AdvWidgetExceptionHandler(final Handler handler) {
        mHandler = handler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        Looper mMainLooper = Looper.getMainLooper();
        // Only main-thread exceptions reach the observers. Exceptions from every thread still go
        // on to the default handler, so crash behaviour is unchanged.
        if (mMainLooper != null && mMainLooper.getThread() == thread) {
            if (ex instanceof AdvWidgetException || isExceptionFromAdw(ex)) {
                for (AdvWidgetExceptionObserver observer : new ArrayList<AdvWidgetExceptionObserver>(
                        mAdvWidgetExceptionObservers)) {
                    observer.onUncaughtException(ex);
                }
            }
        }

        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    // Checks if the stacktrace contains an Adw package.
    private boolean isExceptionFromAdw(final Throwable ex) {
        boolean isExceptionFromAdw = false;
        StackTraceElement[] stackTraceElements = ex.getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            String className = element.getClassName();
            if (className != null) {
                // Only the top-level throwable's frames are checked, not its causes. Either
                // package prefix counts.
                if (className.startsWith("com.velnenor.advancedwidget")
                        || className.startsWith("com.sonyericsson.advancedwidget")) {
                    isExceptionFromAdw = true;
                    break;
                }
            }
        }
        return isExceptionFromAdw;
    }

    /**
     * Build a short string that serves as description of a widget.
     * @param context   Application context.
     * @param packageName Package name of the widget.
     * @param className Class name of the widget.
     * @return A string with format:
     *     "AdvWidget:{ComponentName#flattenToShortString()},Version:{version}"
     */
    public static String buildWidgetDescription(final Context context, final String packageName,
            final String className) {
        // Example: package "p.q" and class "p.q.Clock" give "AdvWidget:p.q/.Clock,Version:2.0".
        String version = "Version:" + getVersionName(context, packageName);
        ComponentName componentName = new ComponentName(packageName, className);
        return "AdvWidget:" + componentName.flattenToShortString() + "," + version;
    }

    private static String getVersionName(final Context context, final String packageName) {
        // Kept when the package is not installed. A package without a versionName gives null
        // instead.
        String version = "Version_unknown";
        PackageManager pm = context.getPackageManager();
        try {
            version = pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Return "unknown" version if exception is generated.
        }
        return version;
    }

    /**
     * A convenience method for logging exceptions.
     * @param context   Application context.
     * @param packageName Package name of the widget.
     * @param className Class name of the widget.
     * @param msg       Description of what's going on.
     * @param e         An exception.
     */
    public static void logAndTrackException(final Context context,
            final String packageName, final String className, final String msg,
            final Throwable e) {

        String description = buildWidgetDescription(context, packageName, className);
        String msgDescription = description + ": " + msg;
        if (Logx.isLogAllowed(1)) {
            Logx.log(1, Logx.formatMessage(msgDescription, false), e);
        }

        // track exception
        AdvWidgetException ex = new AdvWidgetException(msgDescription, e);
        TrackingUtil.trackNonFatalException(Thread.currentThread(), ex);
    }

}
