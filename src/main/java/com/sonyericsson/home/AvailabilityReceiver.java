package com.sonyericsson.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.home.resourceload.PackageLoader;

/**
 * A Broadcast receiver. This receiver receives the broadcast action
 * {@link Intent#ACTION_EXTERNAL_APPLICATIONS_AVAILABLE} and
 * {@link Intent#ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE}
 */
public class AvailabilityReceiver extends BroadcastReceiver {
    private PackageLoader mPackageLoader;

    /**
     * @param packageLoader the packageLoader used to update the list of
     *            applications when packages are available/unavailable
     */
    public AvailabilityReceiver(PackageLoader packageLoader) {
        mPackageLoader = packageLoader;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // These literals are the values of the Intent action constants named above. Both checks
        // run, so an intent with any other action does nothing.
        if (intent.getAction().equals("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE")) {
            // This is the changed-package-list extra. A missing list is ignored rather than passed
            // on.
            String[] packagesList = intent.getExtras().getStringArray(
                    "android.intent.extra.changed_package_list");
            if (packagesList != null) {
                mPackageLoader.packagesAvailable(packagesList);
            }
        }
        if (intent.getAction().equals("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE")) {
            String[] packagesList = intent.getExtras().getStringArray(
                    "android.intent.extra.changed_package_list");
            if (packagesList != null) {
                // Packages on removed external storage are reported so the loader can update its
                // application list.
                mPackageLoader.packagesUnavailable(packagesList);
            }
        }
    }
}
