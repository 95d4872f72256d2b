package com.velnenor.home.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Html;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Utility methods for backwards and forwards compatibility.
 */
@SuppressLint("NewApi")
public final class CompatUtils {

    /**
     * Checks for internet connection.
     * @param context Currently active context.
     * @return True if user has internet connection, otherwise false.
     */
    @SuppressLint("InlinedApi")
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // From M on, the active network must also be validated, not just connected. A connected
        // network that has not passed validation counts as no internet. Older versions only check
        // the connected state.
        if (hasMarshmallowOrHigher()) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            // No active network gives null capabilities and so false.
            return networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Null network info means no active network and gives false.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    /**
     * Check if device is Marshmallow version or higher.
     * @return True if user is using at least version 23.
     */
    public static boolean hasMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Check if device is Nougat version or higher.
     * @return True if user is using at least version 24.
     */
    public static boolean hasNougatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Check if device is Nougat MR1 version or higher.
     * @return True if user is using at least version 25.
     */
    public static boolean hasNougatMR1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * Check if device is Oreo version or higher.
     * @return True if user is using at least version 26.
     */
    public static boolean hasOreoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Checks if user is unlocked on device.
     * Will always return true on pre N devices.
     * @param userManager An instance of a UserManager.
     * @param userHandle A handle to the target user.
     * @return True if user is unlocked, false otherwise.
     */
    public static boolean isUserUnlocked(UserManager userManager, UserHandle userHandle) {
        // Short-circuit: before N, isUserUnlocked is never called and the user counts as unlocked.
        return !hasNougatOrHigher() || userManager.isUserUnlocked(userHandle);
    }

    /**
     * Checks if the specified activity is in split-screen mode.
     * @param activity the activity to check.
     * @return true if the activity is in split-screen mode.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean isInMultiWindowMode(Activity activity) {
        return (hasNougatOrHigher()&& activity != null && activity.isInMultiWindowMode());
    }

    /**
     * Uses the correct method to get a formatted styled string from a string with
     * simple HTML tags.
     * @param text the HTML-formatted string.
     * @return the Spanned object represented by the string.
     */
    public static Spanned fromHtml(String text) {
        if (hasNougatOrHigher()) {
            // FROM_HTML_MODE_LEGACY gives the same result as the single-argument call used before
            // N.
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }

    private static final class NoShareActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the action mode start.
            return true;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Removes the system share item from the text action menu. Returning true tells the
            // framework the menu was changed.
            menu.removeItem(android.R.id.shareText);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
