/*
 * Loads the global customization flags on a worker task at construction and lets callers queue
 * work until loading finishes. The callback list doubles as the loaded flag: it is non-null while
 * loading and set to null once values are copied in. Callbacks added after that run immediately on
 * the caller's thread.
 */
package com.sonyericsson.home;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.util.Worker;

import java.util.LinkedList;

public class GlobalCustomizationManager {
    private static final Uri CUSTOM_SETTINGS_PROVIDER = Uri
            .parse("content://com.sonyericsson.provider.customization/settings/com.sonyericsson.home/custom_settings_global.xml");
    private static final String PRODUCT_DEFAULT_SETTINGS_FILE =
            "/etc/customization/settings/com/sonyericsson/home/default_settings_global.xml";

    private static final String TAG = "global";

    /**
     * Non-null only until onCustomizationLoaded runs; isCustomizationAvailable relies on this.
     */
    private LinkedList<Runnable> mCallbacks;
    /**
     * Until loading finishes, the getters return these defaults of true.
     */
    private boolean mIsAppShareEnabled = true;
    private boolean mIsStkUSIMNameDisplayEnabled = true;

    public GlobalCustomizationManager(Context context) {
        mCallbacks = new LinkedList<Runnable>();
        Worker.obtain(10).postTask(new GlobalCustomizationTask(context));
    }

    private void onCustomizationLoaded(GlobalCustomization customization) {
        mIsAppShareEnabled = customization.isAppShareEnabled();
        mIsStkUSIMNameDisplayEnabled = customization.isStkUSIMNameDisplayEnabled();

        LinkedList<Runnable> callbacks = mCallbacks;
        // The field is cleared before the callbacks run, so a callback that adds another callback
        // has it run at once instead of appending to the list being iterated.
        mCallbacks = null;
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    public void addCustomizationCallback(Runnable callback) {
        if (isCustomizationAvailable()) {
            callback.run();
        } else {
            mCallbacks.add(callback);
        }
    }

    public boolean isCustomizationAvailable() {
        return mCallbacks == null;
    }

    public boolean isAppShareEnabled() {
        return mIsAppShareEnabled;
    }

    public boolean isUsimStkNameDisplayEnabled() {
        return mIsStkUSIMNameDisplayEnabled;
    }

    private class GlobalCustomizationTask extends Worker.Task {
        GlobalCustomization mCustomization;

        private Context mContext;

        public GlobalCustomizationTask(Context context) {
            super("GlobalCustomizationTask");
            mContext = context;
        }

        @Override
        public void execute() {
            // Each layer has a bundled resource fallback when its primary source does not apply:
            // the product default file or the default resource first, then the provider's custom
            // settings or the custom resource, applied on top of the defaults.
            mCustomization = new GlobalCustomization(mContext, TAG);
            if (!mCustomization.applyCustomization(PRODUCT_DEFAULT_SETTINGS_FILE, false)) {
                mCustomization.applyCustomization(R.xml.default_settings_global, false);
            }
            if (!mCustomization.applyCustomization(CUSTOM_SETTINGS_PROVIDER, false)) {
                mCustomization.applyCustomization(R.xml.custom_settings_global, false);
            }
        }

        @Override
        public void postExecute() {
            // The loaded customization is applied only here, so flag updates and queued callbacks
            // wait until execute has finished both layers.
            onCustomizationLoaded(mCustomization);
        }
    }
}
