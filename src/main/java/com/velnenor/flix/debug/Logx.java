package com.velnenor.flix.debug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a log util class which decorates the logged messages.
 * <p>
 * It will decorate messages if one of the following flags is set:
 * </p>
 * <li>sShowMethodName (used by default)</li>
 * <li>sShowThreadName (used by default)</li>
 * <li>sClickable</li>
 *
 * <p>The methodName is based on the method in the call stack.</p>
 * <p>the log tag used when logging to Android's LogCat is {@link #sLogTag}</p>
 *
 * <p>
 * The logging can be disabled in runtime by setting {@link #sLoggingEnabled} to false.
 * Nothing is logged either unless {@link FlixConfiguration#isDebugEnabled()} returns true.
 * </p>
 *
 *
 * <p>
 * There is a Short class in this class, if one want to create a short log statment without
 * the methodname, stacktrace of threadname attached, the following inner class should be used:
 * {@link Logx.Short}
 * </p>
 *
 */
public class Logx {

    /**
     * Tag passed to every android.util.Log call.
     */
    static String sLogTag = "Logx";

    /**
     * When non-null, a message passes only if it contains one of these entries. This list takes
     * precedence over sExcludedLogs.
     */
    static volatile List<String> sIncludedLogs;
    /**
     * Used only when sIncludedLogs is null. Messages containing any of these entries are dropped.
     */
    static volatile List<String> sExcludedLogs;
    /**
     * A copy-on-write list allows adding handlers while another thread iterates.
     */
    static List<Thread.UncaughtExceptionHandler> sExceptionHandlers =
        new CopyOnWriteArrayList<Thread.UncaughtExceptionHandler>();

    static boolean sLoggingEnabled = true;
    /* Highest allowed log level, 0 (error) to 4 (verbose) */
    static int sLoggingLevel = 4;
    static boolean sShowMethodName = true;
    static boolean sShowThreadName = true;
    static boolean sFastLogging;
    static boolean sClickable;

    static String sPrefix;

    static {
        // Runs in the static initializer so sPrefix is set before any message is formatted, giving
        // "#### ".
        setPrefix("####");
    }

    /**
     * Sets the Android Log tag.
     *
     * @param logTag The new Log tag
     */
    public static void setLogTag(final String logTag) {
        sLogTag = logTag;
    }

    /**
     * Sets the prefix put in front of every logged line.
     * This one is called by the static initialization.
     *
     * @param prefix The prefix to use, or an empty string for none.
     */
    public static void setPrefix(final String prefix) {
        // A non-empty prefix gets a trailing space. An empty prefix adds nothing, not even the
        // space.
        if (prefix.length() != 0) {
            sPrefix = prefix + " ";
        } else {
            sPrefix = "";
        }
    }

    public final static class Short {

        /**
         * Logs a warning.
         */
        public static void w() {
            // The level is checked before formatting, so no string is built when logging is off.
            if (isLogAllowed(1)) {
                Logx.log(
                    1,
                    formatMessage("", false),
                    null
                );
            }
        }

        /**
         * Logs a warning with the given message.
         *
         * @param message The message to log
         */
        public static void w(final String message) {
            if (isLogAllowed(1)) {
                Logx.log(
                    1,
                    formatMessage(message, false),
                    null
                );
            }
        }

        /**
         * logs an info with the given identifier to Android LogCat.
         *
         * @param message The message to log
         */
        public static void i(String message) {
            if (isLogAllowed(2)) {
                Logx.log(
                    2,
                    formatMessage(message, false),
                    null
                );
            }
        }

        /**
         * logs a debug message.
         *
         * @param message The message to log
         */
        public static void d(final String message) {
            if (isLogAllowed(3)) {
                Logx.log(
                    3,
                    formatMessage(message, false),
                    null
                );
            }
        }
    } // Short

    /**
     * Formats the given message to make a nice and clean log statement.
     *
     * @param message The message to log
     * @param useHeavyInfo if the thread name and the calling method should be added
     *
     * @return A formatted message with the callers identifier
     */
    public static String formatMessage(final String message, boolean useHeavyInfo) {

        String res;

        /* lighter version of decorator */
        if (sFastLogging) {
            // The fast path adds only the prefix: no thread, no caller, and no prefix on
            // continuation lines.
            if (sPrefix == null || sPrefix.length() == 0) {
                res = message;
            } else {
                res = sPrefix + message;
            }
        } else {

            StringBuilder log = new StringBuilder();

            /* Keep the length of the prefix */
            if (sPrefix.length() != 0) {
                log.append(sPrefix);

                // Continuation lines get the prefix too, e.g. "a\nb" becomes "a\n#### b". The
                // first line receives it from log.
                res = message.replace("\n", "\n" + sPrefix);
            } else {
                res = message;
            }

            /* if the stack trace is used, make sure it is included in the log */
            if (useHeavyInfo) {

                Throwable throwable = null;
                if (sShowMethodName || sClickable) {
                    // A Throwable captures the stack, so it is created only when caller
                    // information is needed.
                    throwable = new Throwable();
                }

                if (throwable != null || sShowThreadName) {

                    StackTraceElement caller = null;
                    if (throwable != null) {
                        // Index 0 is this method, 1 is the e/w/d wrapper, and 2 is that wrapper's
                        // caller. Calling formatMessage directly with true would name the wrong
                        // frame.
                        caller = throwable.getStackTrace()[2];
                    }

                    if (sShowThreadName) {
                        log.append("[");
                        log.append(Thread.currentThread().getName());
                        log.append("] ");
                    }

                    if (sShowMethodName) {
                        // caller is non-null here, because sShowMethodName alone causes the
                        // Throwable above to be created.
                        String className = caller.getClassName();

                        // This keeps the simple class name. With no dot, lastIndexOf gives -1 and
                        // the whole name stays.
                        log.append(className.substring(className.lastIndexOf('.') + 1));
                        log.append(".");
                        log.append(caller.getMethodName());
                        log.append("()");
                    }

                    /* remove last space if it is there */
                    if (log.length() > 0 && log.charAt(log.length() - 1) == ' ') {
                        log.setLength(log.length() - 1);
                    }

                    log.append(": ");
                    log.append(res);

                    if (sClickable) {
                        String substring =
                            "                                                                                                                                                              ";
                        /* pad the line so the caller reference lines up */
                        int moreSpaces =  158 - log.length();

                        /* at least 4 white spaces to work better */
                        moreSpaces = Math.max(4, moreSpaces);
                        log.append(substring, 0, moreSpaces);
                        // Uses the same " at Class.method(File:line)" shape as a stack trace
                        // frame.
                        log.append(" at " + caller.getClassName() + "."
                            + caller.getMethodName() + "(" + caller.getFileName()
                            + ":" + caller.getLineNumber());
                        log.append(")");
                    }
                } else {
                    log.append(res);
                }
                res = log.toString();
            } else { /* no thread or caller info */
                log.append(res);
                res = log.toString();
            }
        }
        return res;
    }

    /**
     * Logs an error to Android LogCat.
     *
     * @param message The message to log
     */
    public static void e(String message) {
        if (isLogAllowed(0)) {
            log(
                0,
                formatMessage(message, true),
                null
            );
        }
    }

    /**
     * Logs a warning to Android LogCat.
     *
     * @param message The message to log
     */
    public static void w(String message) {
        if (isLogAllowed(1)) {
            log(
                1,
                formatMessage(message, true),
                null
            );
        }
    }

    /**
     * Logs a warning to Android LogCat.
     *
     * @param message The object/message to log.
     */
    public static void w(Object... message) {
        if (isLogAllowed(1)) {
            StringBuilder log = new StringBuilder();
            for (int i = 0; i < message.length - 1; i++) {
                log.append(message[i]).append(", ");
            }
            log.append(message[message.length - 1]);
            log(
                1,
                Logx.formatMessage(log.toString(), true),
                null);
        }
    }

    /**
     * Logs debug info to Android LogCat.
     *
     * @param message The debug text to log
     */
    public static void d(String message) {
        if (isLogAllowed(3)) {
            log(
                3,
                formatMessage(message, true),
                null
            );
        }
    }

    /**
     * Checks if a certain log level is allowed or not.
     *
     * @param logLevel The log level, 0 (error) to 4 (verbose)
     *
     * @return True if the given log level is allowed
     */
    public static boolean isLogAllowed(final int logLevel) {

        // All three must hold. Lower numbers are more severe, so level 3 allows 0 through 3.
        return FlixConfiguration.isDebugEnabled()
            && sLoggingEnabled
            && (sLoggingLevel >= logLevel);
    }

    /**
     * Logs the message to Android LogCat.
     *
     * @param logLevel The log level used, 0 (error) to 4 (verbose)
     * @param message The message to log
     * @param throwable An optional exception to pass on
     */
    public static void log(
        final int logLevel, final String message, final Throwable throwable)
    {
        /* Filtering out any blocked logs */
        boolean filterAway = true;
        // An empty include list filters out every message.
        if (sIncludedLogs != null) {
            for (int i = 0, count = sIncludedLogs.size(); i < count; ++i) {
                if (message.contains(sIncludedLogs.get(i))) {
                    filterAway = false;
                    break;
                }
            }
        } else if (sExcludedLogs != null) {
            // With only an exclude list, messages pass unless they contain an entry.
            filterAway = false;
            for (int i = 0, count = sExcludedLogs.size(); i < count; ++i) {
                if (message.contains(sExcludedLogs.get(i))) {
                    filterAway = true;
                    break;
                }
            }
        } else {
            // With no lists, every message passes.
            filterAway = false;
        }

        /* All good, send log to LogCat */
        if (!filterAway) {
            // Levels outside 0 to 4 are dropped without output.
            switch (logLevel) {
                case 4:
                {
                    if (throwable != null) {
                        android.util.Log.v(sLogTag, message, throwable);
                    } else {
                        android.util.Log.v(sLogTag, message);
                    }
                    break;
                }
                case 3:
                {
                    if (throwable != null) {
                        android.util.Log.d(sLogTag, message, throwable);
                    } else {
                        android.util.Log.d(sLogTag, message);
                    }
                    break;
                }
                case 2:
                {
                    if (throwable != null) {
                        android.util.Log.i(sLogTag, message, throwable);
                    } else {
                        android.util.Log.i(sLogTag, message);
                    }
                    break;
                }
                case 1:
                {
                    if (throwable != null) {
                        android.util.Log.w(sLogTag, message, throwable);
                    } else {
                        android.util.Log.w(sLogTag, message);
                    }
                    break;
                }
                case 0:
                {
                    if (throwable != null) {
                        android.util.Log.e(sLogTag, message, throwable);
                    } else {
                        android.util.Log.e(sLogTag, message);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
