/*
 * Runnable that decides whether a periodic Google Analytics report is due and, if so, runs every
 * reporter on a background task. A run does anything only when the system GA setting is enabled.
 * If the stored next report time is missing or more than two intervals from now, it is reset to
 * now plus one interval without reporting. Otherwise a report is made once the current time passes
 * the stored time, and the next time moves one interval ahead. If the preferences have not been
 * preloaded, nothing is reported or stored.
 */
package com.velnenor.home.statistics.periodicevents;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.home.statistics.periodicevents.reporters.GoogleAnalyticsReporter;
import com.velnenor.home.time.Clock;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Checks if it's time to send a report to Google Analytics and reports
 * if it is time and all preconditions are set.
 *
 * Preconditions for reporting is that it's time to report and:
 * - Google Analytics is enabled
 * - Google Analytics preferences are initialized and loaded.
 */
public class GoogleAnalyticsReportTimeChecker implements Runnable {
    /**
     * The normal interval between reports is 7 days; eng and userdebug builds use the 1-day
     * interval below.
     */
    public static final long REPORT_INTERVAL_MS = TimeUnit.DAYS.toMillis(7);
    public static final long INTERNAL_REPORT_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);

    private final Context mContext;
    private final Clock mCurrentTimeClock;
    private final List<GoogleAnalyticsReporter> mGoogleAnalyticsReporters;

    public GoogleAnalyticsReportTimeChecker(Context context, Clock currentTimeClock,
            List<GoogleAnalyticsReporter> googleAnalyticsReporters) {
        mContext = context;
        mCurrentTimeClock = currentTimeClock;
        mGoogleAnalyticsReporters = googleAnalyticsReporters;
    }

    @Override
    public void run() {
        if (GaGtmSystemSetting.isSomcGaEnabled(mContext) && checkAndUpdateNextReportTime()) {
            report();
        }
    }

    private boolean checkAndUpdateNextReportTime() {
        boolean timeToReport = false;
        try {
            long nextReportTime = GoogleAnalyticsPreferences.getNextReportTime(mContext, -1);
            long currentTime = mCurrentTimeClock.getTimeInMillis();
            // -1 is the default meaning "never stored". Example with a 7-day interval: a stored
            // time 20 days ahead or 15 days ago differs by more than 14 days, so it is reset
            // without reporting. One 3 days ago is kept and is due.
            if (nextReportTime == -1 || isReportTimeInvalid(nextReportTime, currentTime)) {
                setNextReportTime();
            } else {
                // Strictly greater, so a report runs only after the stored time has passed, not at
                // the same millisecond.
                timeToReport = currentTime > nextReportTime;
                if (timeToReport) {
                    setNextReportTime();
                }
            }
        } catch (GoogleAnalyticsPreferences.GoogleAnalyticsNotLoadedException ignored) { }

        return timeToReport;
    }

    private boolean isReportTimeInvalid(long nextReportTime, long currentTime) {
        // The difference is taken in both directions, so a stored time too far in the past and one
        // too far in the future are both treated as stale.
        return Math.abs(nextReportTime - currentTime) > getReportTimeInterval() * 2;
    }

    private long getReportTimeInterval() {
        return isEngOrUserdebugVariant() ? INTERNAL_REPORT_INTERVAL_MS : REPORT_INTERVAL_MS;
    }

    private void report() {
        // The array is sized to the list, so toArray fills it in place and returns it.
        GoogleAnalyticsReporter[] googleAnalyticsReporters = new GoogleAnalyticsReporter[mGoogleAnalyticsReporters.size()];
        // Reporters run in doInBackground, off the thread that invoked run().
        new ReportAsync().execute(mGoogleAnalyticsReporters.toArray(googleAnalyticsReporters));
    }

    private void setNextReportTime() throws GoogleAnalyticsPreferences.GoogleAnalyticsNotLoadedException {
        long currentTime = mCurrentTimeClock.getTimeInMillis();
        // The next time is measured from now, not from the previous due time, so a late run pushes
        // later reports back.
        long nextReportTime = currentTime + getReportTimeInterval();
        GoogleAnalyticsPreferences.setNextReportTime(mContext, nextReportTime);
    }

    private static boolean isEngOrUserdebugVariant() {
        // Build.TYPE names the build variant; only these two values select the shorter interval.
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }

    private static class ReportAsync extends AsyncTask<GoogleAnalyticsReporter, Void, Void> {
        @Override
        protected Void doInBackground(GoogleAnalyticsReporter... googleAnalyticsReporters) {
            // Null entries, and a null array, are skipped, so one missing reporter does not stop
            // the others.
            if (googleAnalyticsReporters != null) {
                for (GoogleAnalyticsReporter reporter : googleAnalyticsReporters) {
                    if (reporter != null) {
                        reporter.reportDataToGoogle();
                    }
                }
            }

            return null;
        }
    }
}
