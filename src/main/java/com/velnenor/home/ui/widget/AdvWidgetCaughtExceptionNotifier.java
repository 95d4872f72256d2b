/*
 * A Runnable that, when run, passes one caught exception and its widget UUID to every observer
 * registered on the handler.
 */
package com.velnenor.home.ui.widget;

import java.util.ArrayList;
import java.util.UUID;

final class AdvWidgetCaughtExceptionNotifier implements Runnable {

    private final AdvWidgetExceptionHandler handler;
    private final Exception exception;
    private final UUID uuid;

    AdvWidgetCaughtExceptionNotifier(AdvWidgetExceptionHandler handler, Exception exception, UUID uuid) {
        this.handler = handler;
        this.exception = exception;
        this.uuid = uuid;
    }

    @Override
    public void run() {
        // A copy is iterated, so observers may unregister themselves during the callback.
        for (AdvWidgetExceptionObserver observer : new ArrayList<AdvWidgetExceptionObserver>(handler.mAdvWidgetExceptionObservers)) {
            observer.onCaughtException(exception, uuid);
        }
    }
}
