package com.velnenor.home.statistics;

/**
 * The message is the cause's toString, and only the cause keeps a stack trace.
 */
public final class NonFatalException extends Exception {

    public NonFatalException(Throwable cause) {
        super(cause);

        // Drop the stack trace of this wrapper, the cause keeps its own
        setStackTrace(new StackTraceElement[0]);
    }

}
