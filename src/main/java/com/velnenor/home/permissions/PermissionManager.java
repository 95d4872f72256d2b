package com.velnenor.home.permissions;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.badge.NotificationListener;

/**
 * Requests runtime permissions through the active Home activity and calls back the requester
 * once HomeActivity.onRequestPermissionsResult hands the result back.
 */
public final class PermissionManager {

    private static final String TAG = "PermissionManager";

    private static PermissionManager sInstance;

    private final Context mContext;

    private PermissionsRequestResultListener mPendingListener;

    /**
     * Called when a requested permission is granted.
     */
    public interface PermissionsRequestResultListener {
        void onRequestGranted();
    }

    private PermissionManager(Context context) {
        mContext = context;
    }

    /**
     * @return the per process instance.
     */
    public static synchronized PermissionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return the grant result of the permission in a permission request result, or
     *         PERMISSION_DENIED (-1) when the result doesn't hold it.
     */
    public static int getPermissionStatusFromResult(String[] permissions, int[] grantResults,
            String permission) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i];
            }
        }
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Calls the listener at once if the permission is held; else asks for it through the active
     * Home activity, whose result comes back with the request code.
     */
    public void requestPermission(PermissionsRequestResultListener listener, String permission,
            int requestCode) {
        if (mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onRequestGranted();
            return;
        }
        Activity activity = HomeFragment.getActiveActivity();
        if (activity != null) {
            mPendingListener = listener;
            activity.requestPermissions(new String[] {permission}, requestCode);
        }
    }

    /**
     * Handles a denied permission: when the user has turned off further requests, a toast tells
     * that the permission can now be allowed only in the app settings.
     */
    public void handleDeniedDialog(String permission) {
        Activity activity = HomeFragment.getActiveActivity();
        if (activity != null && !activity.shouldShowRequestPermissionRationale(permission)) {
            Toast.makeText(mContext, R.string.home_permission_denied_txt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calls the pending listener if the status is PERMISSION_GRANTED, and drops it in any case.
     */
    public void handleCallToResultListener(int status) {
        PermissionsRequestResultListener listener = mPendingListener;
        mPendingListener = null;
        if (listener != null && status == PackageManager.PERMISSION_GRANTED) {
            listener.onRequestGranted();
        }
    }

    /**
     * Grants Home's notification listener access to the notifications, which needs a privileged
     * app; elsewhere the system refuses and this only logs.
     */
    public static void enableNotificationAccessPermission(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        ComponentName listener = new ComponentName(context, NotificationListener.class);
        try {
            if (nm != null && !nm.isNotificationListenerAccessGranted(listener)) {
                nm.setNotificationListenerAccessGranted(listener, true);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Notification access can't be granted", e);
        }
    }
}
