package com.velnenor.home.statistics.periodicevents.reporters;

/**
 * An interface used for all events that should be reported to Google Analytics.
 */
public interface GoogleAnalyticsReporter {

    /**
     * Responsible for making calls to Google Analytics.
     */
    void reportDataToGoogle();
}
