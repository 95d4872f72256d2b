package com.velnenor.home.ui.widget;

import java.util.UUID;

/**
 * Receives exceptions that occur in Adw package.
 */
public interface AdvWidgetExceptionObserver {
    /**
     * When an uncaught exception occurs in Adw package.
     * @param e The uncaught exception.
     */
    void onUncaughtException(Throwable e);

    /**
     * Exceptions which are caught in try-catch block inside of code in Adw package.
     * @param e The caught exception.
     * @param uuid Id of widget where the exception occurred.
     */
    void onCaughtException(Throwable e, UUID uuid);
}
