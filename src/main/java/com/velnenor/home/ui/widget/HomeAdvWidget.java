/*
 * Wraps one advanced widget for the home screen. It loads the widget's class from the provider
 * package, builds a proxy from that class and a host view sized from the grid span, then moves the
 * proxy through a numbered life cycle. Every life-cycle method reads and writes mLifeCycleState.
 * Forward steps such as onFocus first run any earlier steps the widget has not reached, and
 * teardown steps such as onRemove first run the later teardown steps, so a caller can jump
 * straight to a target state. The intended order is createClazz, then createProxy, then
 * createHostView, then the life-cycle calls, because each step uses the field the step before it
 * set. An exception caught from the proxy, or reported by the host view through onException, moves
 * the widget to state 6. After that, the life-cycle and configuration methods return without
 * calling the proxy.
 */
package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;
import com.velnenor.flix.debug.Logx;
import com.velnenor.grid.GridSpan;

import java.util.UUID;

/**
 * The representation of an advanced widget from a host perspective.
 *
 */
public final class HomeAdvWidget implements AdvWidgetHostView.AdvWidgetExceptionCallback {

    /**
     * Used to create the widget's package context, to build the host view and to configure the
     * proxy; it is also the context given when failures are tracked.
     */
    private final Context mHostContext;

    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    public final AdvWidgetProviderInfo mAdvWidgetProviderInfo;

    /**
     * Set only by createClazz and left null when loading fails, which makes createProxy return
     * false.
     */
    private Class<?> mClazz;

    /**
     * Passed to the proxy's init in onInit; this class never assigns it.
     */
    AdvWidgetHost mHost;

    public AdvWidgetProxy mProxy;

    public AdvWidgetHostView mHostView;

    /**
     * This class hands it to the proxy only inside createProxy, so its value at that moment is
     * what the proxy receives.
     */
    Activity mHostActivity;

    /**
     * Package context created with CONTEXT_INCLUDE_CODE; its class loader loads mClazz, and it is
     * later passed to the proxy's onCreate.
     */
    private Context mWidgetContext;

    /**
     * Given to the proxy in createProxy and captured in each exception notification.
     */
    public UUID mId;

    /**
     * 0 initial, 1 initialized, 2 created, 3 started, 4 resumed, 5 focused, 6 exception.
     */
    public int mLifeCycleState;

    /**
     * Read from the proxy during onInit; toString prints it in hex, so 258 appears as 102.
     */
    public int mFwkVersion;



    /**
     * Only stores its arguments; nothing is loaded until createClazz runs.
     */
    public HomeAdvWidget(Context context, AdvWidgetExceptionHandler advWidgetExceptionHandler,
            AdvWidgetProviderInfo info) {
        mAdvWidgetProviderInfo = info;
        mHostContext = context;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
    }

    /**
     * Returns null when the provider info has no component.
     */
    public final String getPackageName() {
        String name = null;
        if (mAdvWidgetProviderInfo.provider != null) {
            name = mAdvWidgetProviderInfo.provider.getPackageName();
        }
        return name;
    }

    public final String getClassName() {
        String name = null;
        if (mAdvWidgetProviderInfo.provider != null) {
            name = mAdvWidgetProviderInfo.provider.getClassName();
        }
        return name;
    }

    /**
     * Clearing the old view's callback stops a replaced view from reporting exceptions into this
     * widget, and removing its children empties it. A null argument just releases the current
     * view.
     */
    private void setHostView(AdvWidgetHostView hostView) {
        if (mHostView != null) {
            mHostView.setExceptionCallback(null);
            mHostView.removeAllViews();
        }
        mHostView = hostView;
    }

    /**
     * Creates reference to the Advanced widget java code.
     */
    public final void createClazz() {
        String packageName = getPackageName();
        String className = getClassName();
        Exception exception = null;
        try {
            mWidgetContext = mHostContext.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE);
            ClassLoader classLoader = mWidgetContext.getClassLoader();
            mClazz = classLoader.loadClass(className);
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            exception = e;
        } catch (ClassNotFoundException e) {
            exception = e;
            // On eng build types a missing class is only logged as a warning and is not tracked,
            // because the exception is cleared.
            if ("eng".equals(Build.TYPE)) {
                Log.w("HomeAdvWidget", "Advanced widgets are currently not supported "
                        + "in eng builds.");
                exception = null;
            }
        }
        // Failures are logged and tracked but not thrown, and the life-cycle state is left
        // unchanged; mClazz stays null.
        if (exception != null) {
            AdvWidgetExceptionHandler
                    .logAndTrackException(mHostContext, packageName, className,
                            "Failed to create advanced widget class", exception);
        }
    }

    public final boolean createProxy() {
        String packageName = getPackageName();
        String className = getClassName();

        try {
            // With no loaded class this returns false without logging anything.
            if (mClazz != null) {
                AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(mClazz);
                if (proxy != null) {
                    mProxy = proxy;
                    // The proxy receives its id and activity only after the factory returns a
                    // non-null proxy; otherwise mProxy keeps its previous value.
                    proxy.setId(mId);
                    proxy.setActivity(mHostActivity);
                    return true;
                } else {
                    Logx.Short.w("Failed to create AdvWidgetProxy for " + className);
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException here is tracked but does not put the widget into state 6.
            AdvWidgetExceptionHandler
                    .logAndTrackException(mHostContext, packageName, className,
                            "Failed to create proxy for advanced widget", e);
        }
        return false;
    }

    public final boolean createHostView(int spanX, int spanY) {
        GridSpan gridSpan = null;

        AdvWidgetProxy proxy = mProxy;
        AdvWidgetProviderInfo providerInfo = mAdvWidgetProviderInfo;
        int specWidth;
        int specHeight;

        // The span arguments are scaled by the provider's minimum spans. For example, spanX 100
        // and spanY 120 with minimum spans of 2 by 3 give a 200 by 360 layout; without valid
        // minimums the 1 by 1 fallback gives 100 by 120.
        if (providerInfo != null && providerInfo.minSpanX > 0 && providerInfo.minSpanY > 0) {
            gridSpan = new GridSpan(providerInfo.minSpanX, providerInfo.minSpanY);
        }

        if (gridSpan == null) {
            Logx.Short.w("getGridSpan could not get widget size");
            gridSpan = new GridSpan(1, 1);
        }

        specWidth = spanX * gridSpan.columns;
        specHeight = spanY * gridSpan.rows;

        boolean result = true;
        try {
            AdvWidgetHostView hostView =
                    new AdvWidgetHostView(mHostContext, proxy,
                            mAdvWidgetProviderInfo.isScrollable);
            // Routes exceptions raised inside the view to handleException through onException.
            hostView.setExceptionCallback(this);
            hostView.setLayoutParams(new ViewGroup.LayoutParams(specWidth, specHeight));
            setHostView(hostView);
        } catch (IllegalStateException e) {
            // Clearing the host view also detaches any previous view, so after a failure mHostView
            // is null.
            result = false;
            setHostView(null);
        }

        if (!result) {
            Log.e("HomeAdvWidget",
                    "createHostView failed: " + mAdvWidgetProviderInfo.provider);
        }

        return result;
    }

    public final boolean onCustomize(Bundle options) {
        // In state 6 the result matches the failure result used when the proxy throws.
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            return mProxy.customize(options);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    public final int onConfigure() {
        if (mLifeCycleState == 6) {
            return -1;
        }
        try {
            return mProxy.configure(mHostContext);
        } catch (Exception e) {
            handleException(e);
            return -1;
        }
    }

    public final void onConfigurationSuccess() {
        if (mLifeCycleState == 6) {
            return;
        }
        try {
            // The configuration result, 1 for success and -1 for failure, reaches the proxy only
            // before it has started, that is in states below 3; later results are dropped.
            if (mLifeCycleState < 3) {
                mProxy.onConfigured(1);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    public final void onConfigurationFail() {
        if (mLifeCycleState == 6) {
            return;
        }
        try {
            if (mLifeCycleState < 3) {
                mProxy.onConfigured(-1);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    public final boolean onInit() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // Init runs only from state 0, so a repeat call returns false without calling the
            // proxy.
            if (mLifeCycleState == 0) {
                mProxy.init(mHost);
                mFwkVersion = mProxy.getFrameworkVersion();
                mLifeCycleState = 1;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    public final boolean onCreate() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState <= 0) {
                // If onInit fails, the state stays 0 or becomes 6, so the check below fails and
                // this returns false.
                onInit();
            }
            if (mLifeCycleState == 1) {
                mProxy.onCreate(mWidgetContext);
                mLifeCycleState = 2;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    public final boolean onStart() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState < 2) {
                onCreate();
            }
            if (mLifeCycleState == 2) {
                mProxy.onStart();
                mLifeCycleState = 3;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    public final boolean onResume() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState < 3) {
                onStart();
            }
            if (mLifeCycleState == 3) {
                mProxy.onResume();
                mLifeCycleState = 4;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    public final boolean onFocus() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // From state 0 this chain runs init, create, start and resume, moving through states 1
            // to 4, before focusing to reach 5. An exception in a nested step sets state 6 inside
            // that step, so the check below fails.
            if (mLifeCycleState < 4) {
                onResume();
            }
            if (mLifeCycleState == 4) {
                mProxy.onFocus();
                mLifeCycleState = 5;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    public final boolean onDefocus() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // Only a focused widget is defocused, moving from 5 back to 4; any other state returns
            // false.
            if (mLifeCycleState == 5) {
                mProxy.onDefocus();
                mLifeCycleState = 4;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    public final boolean onPause() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // Here this means state 5, since state 6 returned earlier.
            if (mLifeCycleState >= 5) {
                onDefocus();
            }
            if (mLifeCycleState == 4) {
                mProxy.onPause();
                mLifeCycleState = 3;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    public final boolean onStop() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState >= 4) {
                onPause();
            }
            if (mLifeCycleState == 3) {
                mProxy.onStop();
                mLifeCycleState = 2;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    /**
     * When already destroyed return false. mLifeCycleState is unaffected
     * @return true if onDestroy is actually called, false otherwise.
     */
    public final boolean onDestroy() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // Destroy drops the state to 1, not 0, so a later onCreate can recreate the widget
            // without running init again.
            if (mLifeCycleState >= 3) {
                onStop();
            }
            if (mLifeCycleState >= 2) {
                mProxy.onDestroy();
                mLifeCycleState = 1;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        } finally {
            // The host view is released on every path through the try, including failures, but not
            // when the method returns early in state 6.
            setHostView(null);
        }
        return false;
    }

    /**
     * Causes mLifeCycleState to be set to the initial state.
     * @return true if remove is actually called, false otherwise.
     */
    public final boolean onRemove() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState >= 2) {
                onDestroy();
            }
            // Remove resets the state to 0, which lets onInit run again.
            if (mLifeCycleState > 0) {
                mProxy.remove();
                mLifeCycleState = 0;
                return true;
            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public final String toString() {
        return getClass().getName() + "[" + getPackageName() + "/" + getClassName()
                + "] : mLifeCycleState=" + mLifeCycleState + ", mID=" + mId
                + ", mFrwkVersion="
                + Integer.toHexString(mFwkVersion);
    }

    @Override
    public final void onException(Exception e) {
        handleException(e);
    }

    /**
     * Enters the exception state and propagates to the exception handler to track.
     *
     * @param exception the exception to get the stack trace from
     */
    public final void handleException(Exception exception) {
        // Only the first exception is handled; later ones return here, so at most one notification
        // is posted per widget.
        if (mLifeCycleState == 6) {
            return;
        }

        mLifeCycleState = 6;

        if (mHostView != null) {
            mHostView.enterExceptionState();
        }

        AdvWidgetExceptionHandler exceptionHandler = mAdvWidgetExceptionHandler;
        UUID id = mId;
        // The notification is posted to the handler rather than run in this call, with the id
        // captured at the moment of failure.
        exceptionHandler.mHandler.post(new AdvWidgetCaughtExceptionNotifier(exceptionHandler, exception, id));
    }
}
