/*
 * Decides which customizations to run from a bitmask of completed identifiers kept in private
 * shared preferences. It then runs them once packages have loaded and notifies the registered
 * listeners. CheckCustomizationDone fills the shared mCustomizations list and registers a
 * CustomizationRunner with the package handler, on the background handler. The runner calls every
 * pre hook first. It then clears, applies, stores and marks each customization, and finally calls
 * every post hook. finalizeCustomization later walks the same shared list, and the completed mask
 * is cached in a field after its first read.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.desktop.ManualDesktopCustomization;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageFixedCustomization;
import com.velnenor.home.util.ObserverList;
import com.velnenor.home.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances of this class applies customization of the device.
 */
public final class CustomizationProcess {

    private static final String TAG = "CustomizationProcess";
    private static final String CUST_SHARED_PREFS = "cust_shared_prefs";
    private static final String CUST_COMPLETED = "cust_completed";
    private static final String DYNAMIC_CUSTOMIZATION_TRIGGERED =
            "cust_dynamic_triggered";

    /**
     * Cached completed mask; -1 means it has not yet been read from preferences.
     */
    private int mCustomizationCompleted = -1;

    /**
     * This listener can be added to a {@link CustomizationProcess} instance to
     * get notified of customization progress.
     */
    public interface CustomizeListener {
        /**
         * This method will be called when customization is started.
         */
        void onCustomizationStarted();

        /**
         * Will be called when the customization was done, it may or may not
         * have succeeded.
         *
         * @param success
         *            TRUE to indicate that the customization was successful, or
         *            FALSE otherwise.
         * @param hasCustomized
         *            TRUE to indicate that customization actually have happened
         *            or FALSE if no customization was needed.
         */
        void onCustomizationCompleted(boolean success, boolean hasCustomized);
    }

    public final ObserverList<CustomizeListener> mCustomizationListeners =
            new ObserverList<CustomizeListener>();
    /**
     * Never assigned in this class. It is passed to the package handler as the handler for the
     * runner's callback.
     */
    public Handler mBackgroundHandler;
    public HandlerThread mBackgroundThread;
    /**
     * Pending customizations chosen by CheckCustomizationDone; finalizeCustomization iterates this
     * same list.
     */
    public final ArrayList<Customization> mCustomizations = new ArrayList<Customization>();

    public final class CheckCustomizationDone implements Runnable {

        private final ArrayList<Customization> mCheckCustomizations;
        private final Context mContext;
        private final PackageHandler mPackageHandler;

        public CheckCustomizationDone(Context context, PackageHandler packageHandler,
                List<Customization> customizations) {
            mContext = context;
            mPackageHandler = packageHandler;
            // Copies the caller's list, so later changes to that list do not affect which
            // customizations are selected.
            mCheckCustomizations = new ArrayList<Customization>(customizations.size());
            mCheckCustomizations.addAll(customizations);
        }

        @Override
        public void run() {
            int alreadyTriggeredCusts = getCustomizationsCompleted(mContext);
            // Dynamic customization applies only when the resource flag is on, the system property
            // is non-empty and the triggered flag has not yet been stored. In that case every
            // customization reruns, regardless of the completed mask.
            boolean dynamicIsTriggered =
                    mContext.getResources().getBoolean(
                            R.bool.support_dynamic_customization) &&
                    !TextUtils.isEmpty(SystemUtils.getSystemProperty("ro.semc.version.cust.active", "")) &&
                    !mContext.getSharedPreferences(CUST_SHARED_PREFS, Context.MODE_PRIVATE).
                    getBoolean(DYNAMIC_CUSTOMIZATION_TRIGGERED, false);

            if (dynamicIsTriggered) {
                mCustomizations.addAll(mCheckCustomizations);
            } else if (alreadyTriggeredCusts == 0) {
                // Nothing completed yet, run all customizations
                mCustomizations.addAll(mCheckCustomizations);
            }else {
                // Only run the customizations that are not completed yet
                Customization stageCustomization = null;
                boolean desktopDone = false;
                boolean stageDone = false;

                for (Customization customization : mCheckCustomizations) {
                    // Identifiers act as bit flags. With a mask of 5, identifier 4 gives 5 & 4 = 4
                    // > 0, so it counts as done; identifier 2 gives 0, so it is queued.
                    boolean customizationDone = (getCustomizationsCompleted(mContext) &
                            customization.getCustomizationIdentifier()) > 0;

                    if (customization instanceof ManualDesktopCustomization) {
                        desktopDone = customizationDone;
                    } else if (customization instanceof StageFixedCustomization) {
                        stageCustomization = customization;
                        stageDone = customizationDone;
                    }

                    if (!customizationDone) {
                        mCustomizations.add(customization);
                    }
                }

                // This case applies when the desktop customization already ran, the stage one has
                // not, and the move-items resource flag is set. The stage customization is then
                // dropped from the run and marked complete instead of being applied.
                if (desktopDone && !stageDone &&
                        mContext.getResources().getBoolean(
                                R.bool.move_items_from_desktop_to_stage) &&
                        stageCustomization != null) {
                    mCustomizations.remove(stageCustomization);
                    setCustomizationComplete(mContext, stageCustomization);
                }
            }

            // With nothing pending, listeners are told of success with no customization. Otherwise
            // they hear a start, and the real work waits for the package-loaded callback.
            if (mCustomizations.isEmpty()) {
                notifyListenersComplete(true, false);
            } else {
                CustomizationRunner customizationRunner = new CustomizationRunner(
                        mContext, mCustomizations, dynamicIsTriggered);
                mCustomizationListeners.notifyObservers(new ObserverList.DispatchRunnable() {
                    @Override
                    public void run(Object observer) {
                        ((CustomizeListener) observer).onCustomizationStarted();
                    }
                });
                mPackageHandler.addOnPackagesLoadedListener(customizationRunner,
                        mBackgroundHandler);
            }
        }
    }

    public final class CustomizationRunner implements PackageHandler.OnPackagesLoadedListener {

        private final ArrayList<Customization> mCustomizations;
        private final Context mContext;
        private final int mCustomizationsCompletedMask;
        private final boolean mDynamicCustomizationApplied;

        public CustomizationRunner(Context context,
                ArrayList<Customization> customizations, boolean dynamicCustomization) {
            mContext = context;
            mCustomizations = customizations;
            // Snapshot of the mask before this run. It is passed to each preCustomization call so
            // each one sees what had finished earlier.
            mCustomizationsCompletedMask = getCustomizationsCompleted(mContext);
            mDynamicCustomizationApplied = dynamicCustomization;
        }

        @Override
        public void onPackagesLoaded() {
            boolean success = false;
            try {
                // The three loops must stay in this order: every pre hook runs before any apply,
                // and post hooks run only after all customizations are stored and marked.
                for (Customization customization : mCustomizations) {
                    customization.preCustomization(mCustomizationsCompletedMask);
                }

                for (Customization customization : mCustomizations) {
                    customization.clearData();
                    // A failed apply is only logged. The data is still stored and the
                    // customization is still marked complete, so it is not retried on a later
                    // check.
                    if (!customization.applyCustomization()) {
                        Log.e(TAG, "Couldn't customize " + customization.getName());
                    }
                    customization.storeData();
                    setCustomizationComplete(mContext, customization);
                }

                for (Customization customization : mCustomizations) {
                    customization.postCustomization();
                }

                // Records the dynamic trigger, so the next check falls back to the completed mask
                // instead of rerunning everything.
                if (mDynamicCustomizationApplied) {
                    SharedPreferences prefs = mContext.getSharedPreferences(CUST_SHARED_PREFS,
                            Context.MODE_PRIVATE);
                    boolean result = prefs.edit().putBoolean(DYNAMIC_CUSTOMIZATION_TRIGGERED,
                            true).commit();
                    if (!result) {
                        Log.e(TAG, "setDynamicCustomizationTriggered: Couldn't write preferences");
                    }
                }

                success = true;
            } catch (Throwable t) {
                Log.e(TAG, "Couldn't execute customization", t);
            } finally {
                // Reached on success and after a logged throwable. A throw leaves success false,
                // and customizations marked before the throw stay marked.
                notifyListenersComplete(success, success);
            }
        }
    }

    /* package */ final void notifyListenersComplete(final boolean success, final boolean hasCustomized) {
        ObserverList.DispatchRunnable dispatchRunnable =
                new ObserverList.DispatchRunnable() {
                    @Override
                    public void run(Object obs) {
                        ((CustomizeListener) obs).onCustomizationCompleted(success, hasCustomized);
                    }
                };
        mCustomizationListeners.notifyObservers(dispatchRunnable);
    }

    public final void finalizeCustomization() {
        for (Customization customization: mCustomizations) {
            customization.finalizeCustomization();
        }
    }

    /* package */ final int getCustomizationsCompleted(Context context) {
        if (mCustomizationCompleted == -1) {
            SharedPreferences prefs = context.getSharedPreferences(
                    CUST_SHARED_PREFS, Context.MODE_PRIVATE);
            mCustomizationCompleted = prefs.getInt(CUST_COMPLETED, 0);
        }
        return mCustomizationCompleted;
    }

    /* package */ final void setCustomizationComplete(Context context, Customization customization) {
        int customizationIdentifier = customization.getCustomizationIdentifier();

        SharedPreferences prefs = context.getSharedPreferences(
                CUST_SHARED_PREFS, Context.MODE_PRIVATE);
        if (mCustomizationCompleted == -1) {
            mCustomizationCompleted = prefs.getInt(CUST_COMPLETED, 0);
        }
        // OR-ing keeps the earlier bits: a mask of 1 with identifier 4 becomes 5. commit writes
        // synchronously and reports failure, which is only logged; the cached value keeps the new
        // bit either way.
        mCustomizationCompleted |= customizationIdentifier;

        boolean result = prefs.edit()
                .putInt(CUST_COMPLETED, mCustomizationCompleted)
                .commit();
        if (!result) {
            Log.e(TAG, "Couldn't write preferences");
        }
    }
}
