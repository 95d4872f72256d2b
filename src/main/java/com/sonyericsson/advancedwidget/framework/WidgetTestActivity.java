package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.UUID;

/**
 * Test Activity which forwards all events to AdvWidget.
 *
 */
public abstract class WidgetTestActivity extends Activity {
    private RelativeLayout mRoot;
    private RelativeLayout mPlaceholder;
    private boolean mConfigPending = false;
    private AdvWidgetProxy mWidget;

    /**
     * For Unittesting. If this is true then nothing is registered or posted to the system.
     */
    private boolean mDummy = false;

    /**
     * Host callbacks from the widget. Full-screen effects go into the placeholder, which sits
     * above the widget content.
     */
    private final AdvWidgetHost mHost = new AdvWidgetHost() {
        @Override
        public void removeFullScreenEffect(final View view) {
            mPlaceholder.removeView(view);
        }

        @Override
        public void addFullScreenEffect(final View view) {
            mPlaceholder.addView(view);
        }

        @Override
        public void onConfigured(final int resultCode) {
            // A result is handled only while configuration is pending. The flag is cleared first,
            // so a repeated or late call does nothing.
            if (mConfigPending) {
                mConfigPending = false;
                mWidget.onConfigured(resultCode);
                // 1 means the configuration succeeded
                if (resultCode == 1) {
                    addWidget();
                } else {
                    mWidget.remove();
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Every super call is skipped in dummy mode, so the view setup below must not rely on
        // Activity state.
        final Context context = getContext();
        if (!mDummy) {
            super.onCreate(savedInstanceState);
        }

        mRoot = new RelativeLayout(context);
        mPlaceholder = new RelativeLayout(context);
        mRoot.addView(mPlaceholder);

        final String packageName = context.getPackageName();
        mWidget = AdvWidgetProxy.createAdvWidgetProxy(context, packageName);
        if (mWidget == null) {
            // Every lifecycle method below dereferences mWidget, so a missing proxy fails here
            // instead.
            throw new RuntimeException("createAdvWidgetProxy failed!");
        }
        mWidget.setId(UUID.randomUUID());
        // The widget gets its host before configure runs, so a pending configuration can report
        // back through mHost.onConfigured.
        mWidget.init(mHost);
        mWidget.setActivity(this);
        mWidget.onCreate(context);
        final int ret = mWidget.configure(context);
        // -1: canceled, 0: pending, 1: configured
        switch (ret) {
            case -1:
                mWidget.remove();
                if (!mDummy) {
                    finish();
                }
                break;
            case 0:
                // The widget is added later, when mHost.onConfigured reports result 1.
                mConfigPending = true;
                break;
            case 1:
                addWidget();
                break;
            default:
                // Adw returned an error!
                throw new IllegalArgumentException(
                        "Unknown configuration return value from widget.");
        }
        if (!mDummy) {
            setContentView(mRoot);
        }
    }

    /**
     * Subclasses should implement this to provide a context that the test case
     * has access to (which is normally just itself, unless it's mocking).
     *
     * @return A Context used by the widget.
     */
    protected Context getContext() {
        return this;
    }

    /**
     * Get class name of the widget to test.
     *
     * @return Class name of the widget.
     */
    protected abstract String getWidgetClassName();

    private void addWidget() {
        final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        final int[] span = getSpanXY(getContext(), getWidgetClassName());
        // The span is scaled to a 4 by 5 cell grid of the screen. For example, span 2x1 on
        // 1080x1920 gives 2*1080/4 = 540 by 1*1920/5 = 384 pixels.
        final int widgetWidth = (span[0] * dm.widthPixels / 4);
        final int widgetHeight = (span[1] * dm.heightPixels / 5);
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
        // Index 0 puts the widget before the placeholder, so the placeholder draws on top of it.
        mRoot.addView(mWidget.getContentView(), 0, lp);
    }

    @Override
    protected void onPause() {
        if (!mDummy) {
            super.onPause();
        }
        mWidget.onPause();
    }

    @Override
    protected void onResume() {
        if (!mDummy) {
            super.onResume();
        }
        mWidget.onResume();
    }

    @Override
    protected void onStop() {
        if (!mDummy) {
            super.onStop();
        }
        mWidget.onStop();
    }

    @Override
    protected void onStart() {
        if (!mDummy) {
            super.onStart();
        }
        mWidget.onStart();
    }

    @Override
    protected void onDestroy() {
        if (!mDummy) {
            super.onDestroy();
        }
        mWidget.onDestroy();
        // The widget gets onDestroy before it is removed.
        mWidget.remove();
    }

    /**
     * Returns an array of two integers, where the first one is the x span and
     * the other on is the y span for the specified adw.
     *
     * @param context Context to access package manager.
     * @param className Class name of the widget to query about.
     * @return An array of two integers (position 0 is span x and position 1 is
     *         span y). If the adws activity info can't be found, -1 is
     *         returned for both spans.
     */
    private static int[] getSpanXY(final Context context, final String className) {
        int valueWidth = -1;
        int valueHeight = -1;
        final PackageManager pm = context.getPackageManager();

        try {
            final ActivityInfo ai = pm.getActivityInfo(new ComponentName(context.getPackageName(),
                    className), PackageManager.GET_META_DATA);
            final Bundle metaData = ai.metaData;
            // The span defaults to 1 when the key is absent.
            valueWidth = metaData.getInt("com.sonyericsson.advwidget.defaultspanx", 1);
            valueHeight = metaData.getInt("com.sonyericsson.advwidget.defaultspany", 1);

            /* First check if span-settings are referred to xml */
            if (valueWidth > 4 && valueHeight > 4) {
                final Resources res = pm.getResourcesForApplication(ai.applicationInfo);
                valueWidth = res.getInteger(valueWidth);
                valueHeight = res.getInteger(valueHeight);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w("WidgetTestActivity", "Failed fetching widget activity info for " + className);
        }
        return new int[] {
                valueWidth, valueHeight
        };
    }

}
