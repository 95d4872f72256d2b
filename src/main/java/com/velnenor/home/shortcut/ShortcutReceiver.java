/*
 * Accepts INSTALL_SHORTCUT broadcasts, adds the shortcut to the desktop through ShortcutManager
 * and shows a toast with the outcome. goAsync keeps the broadcast pending while the work runs
 * through the application's customize step and the desktop model's addOnLoadedRunnable.
 */
package com.velnenor.home.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.PackageManagerUtils;

/**
 * Receiver for shortcuts created through the install shortcut broadcast.
 */
public class ShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Broadcasts with another action, without activity permission or without extras are
        // ignored, and goAsync is never called for them.
        if (intent != null && "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()) &&
                PackageManagerUtils.hasPermissionForActivity(context, intent, null)) {
            final Bundle extras = intent.getExtras();

            if (extras != null) {
                // For CREATED, the pending result is finished by the write-completed callback
                // passed to installShortcut. Any other status finishes it right after the toast.
                final PendingResult result = goAsync();
                final HomeApplication applicationContext = (HomeApplication) context.getApplicationContext();
                applicationContext.customize(() -> {
                    final DesktopModel desktopModel = applicationContext.getDesktopModel();
                    desktopModel.addOnLoadedRunnable(() -> {
                        ShortcutManager shortcutManager = StorageManager.getShortcutManager(applicationContext, applicationContext.mPackageHandler);
                        ShortcutManager.CreationStatus status = shortcutManager.installShortcut(extras, desktopModel, result::finish);
                        ShortcutUtils.displayShortcutToast(applicationContext, status);
                        if (status != ShortcutManager.CreationStatus.CREATED) {
                            result.finish();
                        }
                    });
                });
            }
        }
    }
}
