package com.velnenor.home.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.sonyericsson.home.R;

import java.util.List;

/**
 * Keeps the listener of the pending request for the search permissions, and tells the user about
 * the permissions that only the system settings can grant any more.
 */
public final class GlobalSearchPermissionManager {

    /**
     * Listener for the end of a request for the search permissions.
     */
    public interface PermissionsRequestListener {
        /**
         * The request is answered and no permission is permanently denied.
         */
        void onRequestCompleted();

        /**
         * The dialog about the permanently denied permissions is closed.
         */
        void onPermanentlyDeniedPermissionsDialogClosed();
    }

    /**
     * The listener of the pending request, or null.
     */
    PermissionsRequestListener mPermissionsRequestListener;

    /**
     * Shows a dialog that names the permanently denied permissions and offers the app's system
     * settings, where they can still be granted.
     *
     * @param activity the activity that shows the dialog
     * @param permissions the permanently denied permissions
     * @param listener told when the dialog closes
     */
    public void showPermissionPermanentlyDeniedDialog(final Activity activity,
            List<String> permissions, final PermissionsRequestListener listener) {
        PackageManager packageManager = activity.getPackageManager();
        StringBuilder message = new StringBuilder(
                activity.getString(R.string.search_permission_permanently_denied_txt));
        for (String permission : permissions) {
            CharSequence label = permission;
            try {
                label = packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // The permission's name is shown instead of its label.
            }
            message.append('\n').append(label);
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.search_permission_settings_button,
                        (dialog, which) -> activity.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(R.string.gui_cancel_txt, null)
                .setOnDismissListener(dialog -> {
                    mPermissionsRequestListener = null;
                    if (listener != null) {
                        listener.onPermanentlyDeniedPermissionsDialogClosed();
                    }
                })
                .show();
    }
}
