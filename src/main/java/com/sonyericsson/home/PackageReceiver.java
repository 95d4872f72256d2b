package com.sonyericsson.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.home.resourceload.PackageLoader;

/**
 * A Broadcast receiver. This receiver receives the broadcast actions
 * {@link Intent#ACTION_PACKAGE_ADDED}, {@link Intent#ACTION_PACKAGE_REMOVED} and
 * {@link Intent#ACTION_PACKAGE_CHANGED} and tells the {@link PackageLoader}. An update of a
 * package arrives as a removal and an addition, both replacing; it counts as a change.
 */
public class PackageReceiver extends BroadcastReceiver {
    private final PackageLoader mPackageLoader;

    /**
     * @param packageLoader the packageLoader used to update the list of
     *            applications when packages are added, removed or changed
     */
    public PackageReceiver(PackageLoader packageLoader) {
        mPackageLoader = packageLoader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        final String packageName = intent.getData().getSchemeSpecificPart();
        final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        final String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (replacing) {
                mPackageLoader.packageChanged(packageName);
            } else {
                mPackageLoader.packageAdded(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            if (!replacing) {
                mPackageLoader.packageRemoved(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            mPackageLoader.packageChanged(packageName);
        }
    }
}
