package com.velnenor.home.statistics.periodicevents;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.periodicevents.reporters.GoogleAnalyticsReporter;
import com.velnenor.home.time.SystemCurrentTimeClock;

import java.util.List;

/**
 * Uses {@link GoogleAnalyticsReportTimeChecker} to report periodic events for google analytics.
 *
 */
public class GoogleAnalyticsPeriodicReporter {
    private final GoogleAnalyticsReportTimeChecker mGoogleAnalyticsReportTimeChecker;
    /**
     * Bound to the main looper, so the checker always runs on the main thread, whichever thread
     * schedules it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public GoogleAnalyticsPeriodicReporter(Context context,
            List<GoogleAnalyticsReporter> googleAnalyticsReporters) {

        mGoogleAnalyticsReportTimeChecker =
                new GoogleAnalyticsReportTimeChecker(
                        context,
                        new SystemCurrentTimeClock(),
                        googleAnalyticsReporters);
    }

    /**
     * Check report time for periodic events in some milliseconds. This call might be called several
     * times and only the last post will be invoked to check report time.
     *
     * @param delayMilliseconds Delay in milliseconds
     */
    public void checkTimeAndReportDelayed(int delayMilliseconds) {
        // While tracking is disabled nothing is scheduled, but an already posted check stays
        // queued.
        if (GaTracking.isTrackingEnabled()) {
            // Removing before posting debounces repeated calls: only the last delay counts.
            mHandler.removeCallbacks(mGoogleAnalyticsReportTimeChecker);
            mHandler.postDelayed(mGoogleAnalyticsReportTimeChecker, delayMilliseconds);
        }
    }
}
