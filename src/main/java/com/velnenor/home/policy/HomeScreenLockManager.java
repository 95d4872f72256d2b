package com.velnenor.home.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.velnenor.home.settings.UserSettings;

/**
 * Locks the screen for double tap to sleep: through PowerManager.goToSleep when Home holds
 * DEVICE_POWER, else through the device administrator HomeDeviceAdminReceiver, whose enrolment it
 * asks for when it is not active yet.
 */
public final class HomeScreenLockManager {

    private static final String TAG = "HomeScreenLockManager";

    private static HomeScreenLockManager sInstance;

    private final Context mContext;

    private final UserSettings mUserSettings;

    private HomeScreenLockManager(Context context, UserSettings userSettings) {
        mContext = context;
        mUserSettings = userSettings;
    }

    /**
     * @return the per process instance.
     */
    public static synchronized HomeScreenLockManager getInstance(Context context,
            UserSettings userSettings) {
        if (sInstance == null) {
            sInstance = new HomeScreenLockManager(context.getApplicationContext(), userSettings);
        }
        return sInstance;
    }

    /**
     * Locks the screen if double tap to sleep is on.
     *
     * @return true if the screen was locked or the device administrator enrolment was started.
     */
    public boolean lockScreen() {
        if (mUserSettings == null || !UserSettings.isDoubleTapToSleepEnabled()) {
            return false;
        }
        if (hasPowerManagerSleepPermission(mContext)) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            try {
                PowerManager.class.getMethod("goToSleep", long.class)
                        .invoke(pm, SystemClock.uptimeMillis());
                return true;
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "goToSleep failed", e);
            }
        }
        DevicePolicyManager dpm = getDevicePolicyManager(mContext);
        ComponentName admin = new ComponentName(mContext, HomeDeviceAdminReceiver.class);
        if (dpm != null && dpm.isAdminActive(admin)) {
            dpm.lockNow();
            return true;
        }
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No device administrator enrolment", e);
            return false;
        }
    }

    /**
     * Turns double tap to sleep off, for when Home stops being a device administrator.
     */
    public static void disableDoubleTapToSleep(Context context) {
        UserSettings.writeValue(context, UserSettings.Setting.DOUBLE_TAP_TO_SLEEP,
                UserSettings.Source.USER, false);
    }

    /**
     * @return true if Home may put the device to sleep itself (DEVICE_POWER).
     */
    public static boolean hasPowerManagerSleepPermission(Context context) {
        return context.checkSelfPermission("android.permission.DEVICE_POWER")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true if Home can lock the screen now: with DEVICE_POWER or as an active device
     *         administrator.
     */
    public static boolean isScreenLockSupported(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return hasPowerManagerSleepPermission(context) || (dpm != null
                && dpm.isAdminActive(new ComponentName(context, HomeDeviceAdminReceiver.class)));
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
