package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list containing all the google analytics reporters.
 */
public final class GoogleAnalyticsReporterList {

    /**
     * Returns a list containing all the Google Analytics reporters.
     *
     * @param context the context.
     * @return An unmodifiable list with GoogleAnalyticsReporters.
     */
    public static List<GoogleAnalyticsReporter> getReporters(Context context) {
        // Capacity 8 fits the seven reporters added below; adding more only lets the list grow.
        List<GoogleAnalyticsReporter> reporters = new ArrayList<>(8);
        reporters.add(new AppTraySortModeGoogleAnalyticsReporter(context));
        reporters.add(new AutoArrangeItemsGoogleAnalyticsReporter(context));
        reporters.add(new PageTransitionGoogleAnalyticsReporter(context));
        reporters.add(new OnlineSearchGoogleAnalyticsReporter(context));
        reporters.add(new DoubleTapToSleepGoogleAnalyticsReporter(context));
        reporters.add(new RemoveAppDuplicatesFromDesktopGoogleAnalyticsReporter(context));
        reporters.add(new GoogleNowPageOnDesktopGoogleAnalyticsReporter(context));

        // Each call builds fresh reporters bound to the given context, and callers cannot add or
        // remove entries from the returned list.
        return Collections.unmodifiableList(reporters);
    }
}
