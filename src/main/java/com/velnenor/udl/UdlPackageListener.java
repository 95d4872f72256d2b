/*
 * Forwards package additions and removals to UdlUploadService with the stored context, and every
 * other package, shortcut and widget callback does nothing.
 */
package com.velnenor.udl;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.model.OnPackageChangeListener;

import java.util.ArrayList;

/**
 * Listener for handling received events from the package manager.
 */
public final class UdlPackageListener implements OnPackageChangeListener {

    /**
     * Held for the life of the listener and passed unchanged to each forwarded event.
     */
    final Context context;

    /**
     * Sets up the package listener to use the provided context.
     *
     * @param context used by the listener.
     */
    public UdlPackageListener(Context context) {
        this.context = context;
    }

    @Override
    public void onPackageAdded(String packageName, UserHandle user) {
        // true marks an addition, and onPackageRemoved passes false to the same call; the user
        // handle is not forwarded.
        UdlUploadService.handlePackageManagementEvent(context, packageName, true);
    }

    /**
     * Package changes, like the availability, suspension, shortcut and widget events below, are
     * ignored.
     */
    @Override
    public void onPackageChanged(String packageName, UserHandle user) {
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandle user) {
        UdlUploadService.handlePackageManagementEvent(context, packageName, false);
    }

    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandle user) {
    }

    @Override
    public void onPackagesSuspended(String[] packageNames, UserHandle user) {
    }

    @Override
    public void onPackagesUnavailable(String[] packageNames, UserHandle user) {
    }

    @Override
    public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
    }

    @Override
    public void onShortcutsDeleted(ArrayList items) {
    }

    @Override
    public void onWidgetsAdded(String packageName, UserHandle user) {
    }
}
