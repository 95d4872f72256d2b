package com.velnenor.home.util;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.velnenor.home.HomeFragment;

/**
 * Util class for providing compatible haptic feedback.
 */
public final class HapticUtil {

    /**
     * A class containing field, provided for use in older devices where haptic feedback using
     * {@link View#performHapticFeedback(int)} isn't supported, and the old way has to be used.
     */
    private static final class LegacyHapticUtil {

        /**
         * The vibrator instance that is needed for performing haptic feedback on phones lower than Oreo.
         */
        private static Vibrator sVibrator;
    }

    /**
     * Calls {@link View#performHapticFeedback(int)} on the main view if haptic feedback
     * is allowed. Will use {@link Vibrator} for older devices.
     */
    public static void vibrate() {
        HomeFragment fragment = HomeFragment.getActiveInstance();
        // A null activity means haptic feedback counts as disabled and nothing happens.
        if (fragment != null && hapticFeedbackEnabled(fragment.getActivity())) {
            // From Oreo on, feedback goes through the main view. A null view gives no feedback.
            if (CompatUtils.hasOreoOrHigher()) {
                View mainView = fragment.mMainView;
                if (mainView != null) {
                    mainView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            } else {
                // The vibrator is looked up once from the active fragment and then reused from the
                // static cache.
                Vibrator vibrator = LegacyHapticUtil.sVibrator == null ? getVibrator() : LegacyHapticUtil.sVibrator;
                if (vibrator != null) {
                    // A single 40 ms pulse.
                    vibrator.vibrate(40L);
                }
            }
        }
    }

    /**
     * Checks the system settings for {@link Settings.System#HAPTIC_FEEDBACK_ENABLED}
     * @param context The context
     * @return True if haptic feedback is enabled, false otherwise
     */
    private static boolean hapticFeedbackEnabled(Context context) {
        // A missing setting defaults to 0. Only a value of exactly 1 counts as enabled.
        return context != null && Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
    }

    /**
     * Using {@link HomeFragment} to retrieve the vibrator service and caches it.
     * @return The vibrator or null if the HomeFragment could not be retrieved
     */
    private static Vibrator getVibrator() {
        HomeFragment fragment = HomeFragment.getActiveInstance();
        if (fragment == null) {
            return null;
        }
        // The result is cached so later calls skip the system service lookup.
        LegacyHapticUtil.sVibrator = (Vibrator) (fragment.getActivity()).getSystemService(Context.VIBRATOR_SERVICE);
        return LegacyHapticUtil.sVibrator;
    }
}
