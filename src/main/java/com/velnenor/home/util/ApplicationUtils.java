/*
 * Works out whether the running process is the separate process that the manifest gives a service.
 * isInServiceProcess reads the service's declared process name from the package manager and
 * compares it with this process's name, which getProcessName finds by matching the current pid
 * among the running app processes.
 */
package com.velnenor.home.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;

/**
 * Helpers about the application's processes.
 */
public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    /**
     * @return true if this process is the one the manifest gives the service, and that process is
     *         not the application's main process.
     */
    public static boolean isInServiceProcess(Context context, Class<? extends Service> service) {
        ServiceInfo info;
        try {
            info = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, service), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A service that the package doesn't declare counts as not running here.
            return false;
        }
        String processName = getProcessName(context);
        // Ruling out the package name keeps the main process from ever counting; a null current
        // name never matches.
        return info.processName != null && !info.processName.equals(context.getPackageName())
                && info.processName.equals(processName);
    }

    private static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        // Reached when the pid is not among the listed processes, or when there is no activity
        // manager or process list.
        return null;
    }
}
