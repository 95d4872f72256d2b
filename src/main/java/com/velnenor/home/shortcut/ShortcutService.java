/*
 * Installs home-screen shortcuts requested by broadcast: InstallShortcutReceiver copies the
 * broadcast's extras into an explicit intent for this service with a private action.
 * onStartCommand accepts the request only when this app or the "android" package resolves as the
 * home activity and the intent carries that action and extras. It then waits for the application's
 * customization and then for the desktop model to load before ShortcutManager installs the
 * shortcut. Each start id is registered with ServiceCommandTracker on arrival and later finished
 * on one of the paths below. The tracker is built with this service as its stopper, and
 * onStopCommand stops the service for a given start id.
 */
package com.velnenor.home.shortcut;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.ServiceCommandTracker;

public class ShortcutService extends Service implements ServiceCommandTracker.ServiceStopper {
    private static final String ACTION_INSTALL_SHORTCUT = "ShortcutService.INSTALL_SHORTCUT";

    private HomeApplication mHomeApplication;

    private ServiceCommandTracker mCommandTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mHomeApplication = (HomeApplication)getApplication();
        mCommandTracker = new ServiceCommandTracker(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCommandTracker = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registers the id before any asynchronous work starts, so that every later finishCommand
        // call for it has a matching start.
        mCommandTracker.startCommand(startId);
        // A null intent leaves extras null, so the validity check below rejects the request.
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (isDefaultHomeScreen(this) && isValidShortcutIntent(intent, extras)) {
            // The two callbacks are nested so that onHandleIntent runs only after customization is
            // done and the desktop model has loaded; installing earlier would work on an
            // incomplete model.
            mHomeApplication.customize(new HomeApplication.CustomizationListener(){

                @Override
                public void onCustomizationDone() {
                    final DesktopModel desktopModel = mHomeApplication.getDesktopModel();
                    desktopModel.addOnLoadedRunnable(new Runnable() {
                        @Override
                        public void run() {
                            onHandleIntent(extras, desktopModel, startId);
                        }
                    });
                }
            });
        } else {
            // A rejected request is finished through a post to the main thread handler, so it runs
            // after onStartCommand has returned rather than inside it.
            mHomeApplication.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    mCommandTracker.finishCommand(startId);
                }
            });
        }
        // If the process dies before stopSelf is called for this id, the system restarts the
        // service and redelivers the same intent, so a pending install is retried.
        return START_REDELIVER_INTENT;
    }

    private void onHandleIntent(Bundle extras, DesktopModel desktopModel, final int startId) {
        // For a created shortcut the command stays open until storage reports that the write has
        // completed.
        OnWriteCompletedCallback callback = new OnWriteCompletedCallback() {
            @Override
            public void onWriteCompleted() {
                mCommandTracker.finishCommand(startId);
            }
        };

        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mHomeApplication,
                mHomeApplication.mPackageHandler);
        ShortcutManager.CreationStatus status = shortcutManager.installShortcut(extras, desktopModel,
                callback);
        displayShortcutToast(status);
        // Any status other than CREATED finishes the command here.
        if (status != ShortcutManager.CreationStatus.CREATED) {
            mCommandTracker.finishCommand(startId);
        }
    }

    private void displayShortcutToast(ShortcutManager.CreationStatus status) {
        String toastMessage = status.getMessage(mHomeApplication);
        // TextUtils.isEmpty is true for both null and empty strings, so a status without a message
        // shows no toast.
        if (!TextUtils.isEmpty(toastMessage)) {
            Toast.makeText(mHomeApplication, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public void onStopCommand(int startId) {
        stopSelf(startId);
    }

    private static boolean isDefaultHomeScreen(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Resolves the activity that would handle a plain home intent, which names the current
        // home package.
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        String pkgNameThisApp = context.getPackageName();
        return res.activityInfo != null && (pkgNameThisApp.equals(res.activityInfo.packageName)
                || "android".equals(res.activityInfo.packageName));
    }

    private static boolean isValidShortcutIntent(Intent intent, final Bundle extras) {
        final String action = intent != null ? intent.getAction() : null;
        // The action must be the private one set by InstallShortcutReceiver, and extras must be
        // present because they hold the shortcut data.
        return ACTION_INSTALL_SHORTCUT.equals(action)
                && extras != null;
    }

    /**
     * Receives the intent with the relevant information required for
     * installing a shortcut to the screen.
     */
    public static class InstallShortcutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Uses an explicit intent so it reaches only this service; the action is set so that
            // isValidShortcutIntent accepts it.
            Intent intent = new Intent(context, ShortcutService.class);
            intent.setAction(ACTION_INSTALL_SHORTCUT);
            intent.putExtras(data);
            HomeUtils.startServiceSafely(context, intent);
        }
    }
}
