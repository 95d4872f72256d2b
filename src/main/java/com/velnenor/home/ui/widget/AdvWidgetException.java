package com.velnenor.home.ui.widget;

/**
 * A RuntimeException class to wrap unexpected exceptions from AdvWidgets.
 */
public final class AdvWidgetException extends RuntimeException {
    /**
     * Constructor.
     */
    public AdvWidgetException() {
        super();
    }

    /**
     * Constructor with a message.
     * @param message a text message.
     */
    public AdvWidgetException(final String message) {
        super(message);
    }

    /**
     * Constructor with a root cause.
     * @param cause a Throwable object.
     */
    public AdvWidgetException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructor with a message and a root cause.
     * @param message a text message.
     * @param cause a Throwable object.
     */
    public AdvWidgetException(final String message, final Throwable cause) {
        // logAndTrackException builds this with the widget description as message and the original
        // throwable as cause. The uncaught handler treats any instance as coming from Adw,
        // whatever its stack.
        super(message, cause);
    }
}
