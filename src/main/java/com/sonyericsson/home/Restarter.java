package com.sonyericsson.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

/**
 * Restarts Home, so that settings read at start take effect: the home activity is scheduled to
 * start again shortly and this process ends.
 */
public class Restarter {

    /** Time, in milliseconds, from the end of the process to the new start. */
    private static final long RESTART_DELAY = 500;

    /**
     * @param context Any context of this application.
     */
    public void Restart(Context context) {
        final Intent home = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent start = PendingIntent.getActivity(context, 0, home,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + RESTART_DELAY, start);
        Process.killProcess(Process.myPid());
    }
}
