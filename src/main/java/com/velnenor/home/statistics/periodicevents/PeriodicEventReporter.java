/*
 * Schedules and sends periodic analytics events about the user's settings through an alarm that
 * broadcasts back to this receiver. setup cancels any earlier alarm and arms a one-shot type-0
 * broadcast about six seconds later. Each broadcast cancels the alarm and, only for type 1, pushes
 * one event per tracked setting plus the app tray sort mode. It then arms an inexact repeating
 * type-1 alarm aligned to multiples of the interval since install. Every step finds the same alarm
 * through request code 0 and this component, because extras are not compared when pending intents
 * are matched.
 */
package com.velnenor.home.statistics.periodicevents;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.apptray.AppTrayPreferenceManager;
import com.velnenor.home.settings.UserSettings;

import java.util.Objects;

public class PeriodicEventReporter
extends BroadcastReceiver {
    public static void setup(final Context context, long requestInterval) {
        PeriodicEventReporter.clear(context);
        // A non-positive interval leaves reporting off, since clear has already removed any alarm.
        if (requestInterval > 0L) {
            Intent intent = new Intent(context, PeriodicEventReporter.class);
            intent.putExtra("request_type", 0);
            intent.putExtra("request_interval", requestInterval);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device, so the first run may wait until the device is next
            // awake.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 6000, pendingIntent);
        }
    }

    public static void clear(Context context) {
        Intent intent = new Intent(context, PeriodicEventReporter.class);
        // FLAG_NO_CREATE returns null when no matching alarm exists, so there is nothing to
        // cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    static void pushPeriodicEvent(String setting, String source, Object value) {
        // The action joins setting and source, so "Foo" and "Bar" give "Foo_Bar"; a null value is
        // sent as "null".
        GaGtmUtils.getInstance().pushEvent("PeriodicEvent", setting + "_" + source, Objects.toString(value), 0L);
    }

    /**
     * Returns defaultValue when the package lookup throws.
     */
    static long getFirstInstallTime(Context context, long defaultValue) {
        long firstInstallTime = defaultValue;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                firstInstallTime = packageInfo.firstInstallTime;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Fall back to the default value
        }
        return firstInstallTime;
    }

    public void onReceive(final Context context, Intent intent) {
        // goAsync keeps the broadcast alive past onReceive until result.finish is called after
        // rescheduling.
        final BroadcastReceiver.PendingResult result = this.goAsync();
        final long requestInterval = intent.getLongExtra("request_interval", 0);
        final int type = intent.getIntExtra("request_type", 0);
        new AsyncTask<Void, Void, Void>(){

            protected Void doInBackground(Void ... params) {
                // Removes the alarm that delivered this broadcast before arming the repeating one.
                PeriodicEventReporter.clear(context);
                // The type-0 run from setup only schedules and sends nothing.
                if (type == 1) {
                    UserSettings.Setting[] settings = UserSettings.Setting.values();
                    int count = settings.length;
                    int i = 0;
                    while (i < count) {
                        String setting = settings[i].mTrackingLabel;
                        // Settings with an empty tracking label are not reported.
                        if (!TextUtils.isEmpty(setting)) {
                            UserSettings.Source source = UserSettings.readSource(context, settings[i]);
                            Object value = UserSettings.readValue(context, settings[i]);
                            PeriodicEventReporter.pushPeriodicEvent(setting, source.mLabel, value);
                        }
                        ++i;
                    }
                    String sortModeChanged = AppTrayPreferenceManager.readSortOrderChangedBySync(context);
                    String sortModeValue = AppTrayPreferenceManager.readSortOrderSync(context).name();
                    PeriodicEventReporter.pushPeriodicEvent("AppTraySortMode", sortModeChanged, sortModeValue);
                }
                long now = System.currentTimeMillis();
                long firstInstallTime = PeriodicEventReporter.getFirstInstallTime(context, now);
                // The wait lands the next run on a multiple of the interval after install:
                // interval 100 and 250 elapsed give 250 % 100 = 50, so the alarm fires at install
                // + 300. If the install time is unknown, elapsed is 0 and the wait is the full
                // interval.
                long waitTime = requestInterval - (now - firstInstallTime) % requestInterval;
                Intent intent = new Intent(context, PeriodicEventReporter.class);
                intent.putExtra("request_type", 1);
                intent.putExtra("request_interval", requestInterval);
                // FLAG_CANCEL_CURRENT drops any earlier pending intent, so the new one carries the new
                // type and interval.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // RTC matches the currentTimeMillis base.
                alarmManager.setInexactRepeating(AlarmManager.RTC, now + waitTime, requestInterval, pendingIntent);
                result.finish();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

}
