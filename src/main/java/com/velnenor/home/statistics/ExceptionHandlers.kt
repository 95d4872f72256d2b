package com.velnenor.home.statistics

/**
 * A non-fatal exception handler that tracks the exception.
 */
val trackingExceptionHandler: ((Throwable) -> Unit) by lazy {
    { throwable -> TrackingUtil.trackNonFatalException(throwable) }
}
