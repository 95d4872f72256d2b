/*
 * Carries out shortcut install and uninstall requests that two broadcast receivers forward to this
 * service under private actions, copying the broadcast's extras. The work only runs if this app
 * resolves as the home activity, and then only after the desktop controller's sync completes. An
 * install is added asynchronously, and AutoStopService stops the request's start id once storage
 * has written the change. An uninstall is done synchronously and the request is stopped right
 * away.
 */
package com.sonyericsson.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.sonyericsson.home.layer.desktop.DesktopController;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;

/**
 * ShortcutService adds shortcuts to Home from Intents.
 * It also handles remove shortcut intents.
 */
public class ShortcutService extends Service {

    /**
     * These actions are set only by the two receivers below and tell onStartCommand which
     * operation was requested.
     */
    private static final String ACTION_INSTALL_SHORTCUT =
            "ShortcutService.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL_SHORTCUT =
            "ShortcutService.UNINSTALL_SHORTCUT";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final DesktopController desktopController =
                ((HomeApplication)getApplication()).getDesktopController();
        if (isActiveHome(this)) {
            desktopController.addOnSyncCompletedCallback(new Runnable() {
                @Override
                public void run() {
                    boolean stop = true;
                    if (intent.getAction().equals(ACTION_INSTALL_SHORTCUT)) {
                        // If no shortcut was added, the write callback will never fire, so the
                        // request is stopped here; otherwise stopping waits for onWriteCompleted.
                        boolean added = desktopController.addShortcutAsync(intent.getExtras(),
                                new AutoStopService(startId));
                        // If callback is added will be stopped afterwards.
                        stop = !added;
                    } else if (intent.getAction().equals(ACTION_UNINSTALL_SHORTCUT)) {
                        desktopController.removeShortcutSync(intent.getExtras());
                    }

                    if (stop) {
                        // stopSelf(startId) stops the service only if this is the most recent
                        // start id, so later pending requests keep it alive.
                        ShortcutService.this.stopSelf(startId);
                    }
                }
            });
        } else {
            // Requests that arrive while another launcher is the home are dropped.
            stopSelf(startId);
        }
        // If the process is killed before this start id is stopped, the system delivers the intent
        // again, so a request waiting for the sync is not lost.
        return START_REDELIVER_INTENT;
    }

    /**
     * Check if current launcher is the active home.
     * @param context Application context.
     * @return True if the current launcher is the active home.
     */
    public static boolean isActiveHome(Context context) {
        boolean isActiveHome = false;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res  = context.getPackageManager().resolveActivity(intent, 0);
        String myPkgName = context.getPackageName();
        // When no default home is chosen, the resolved activity is the system chooser in the
        // "android" package, and that case also counts as active.
        if (res.activityInfo != null
                && (myPkgName.equals(res.activityInfo.packageName)
                || "android".equals(res.activityInfo.packageName))) {
                isActiveHome = true;
        }
        return isActiveHome;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is used only through startService.
        throw new UnsupportedOperationException();
    }

    /**
     * InstallShortcutReceiver is a simple BroadcastReceiver that
     * forwards install shortcut broadcasts to the ShortcutService.
     */
    public static class InstallShortcutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Intent serviceIntent = new Intent(context, ShortcutService.class);
            serviceIntent.setAction(ACTION_INSTALL_SHORTCUT);
            // Copies all of the broadcast's extras, which addShortcutAsync or removeShortcutSync
            // then read.
            serviceIntent.putExtras(intent);
            context.startService(serviceIntent);
        }
    }

    /**
     * UninstallShortcutReceiver is a simple BroadcastReceiver that
     * forwards uninstall shortcut broadcasts to the ShortcutService.
     */
    public static class UninstallShortcutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Intent serviceIntent = new Intent(context, ShortcutService.class);
            serviceIntent.setAction(ACTION_UNINSTALL_SHORTCUT);
            serviceIntent.putExtras(intent);
            context.startService(serviceIntent);
        }
    }

    /**
     * Write-completion callback passed to addShortcutAsync; it stops only the start id of the
     * request that added the shortcut.
     */
    private class AutoStopService implements Storage.OnWriteCompletedCallback {

        final int mStartId;

        public AutoStopService(final int startId) {
            mStartId = startId;
        }

        @Override
        public void onWriteCompleted(final Root root) {
            stopSelfResult(mStartId);
        }
    }
}
