package com.velnenor.flix.debug;

/**
 * Configuration for Flix debugging regarding existing warnings and data
 * collection. See {@link FlixUsageWarnings}.
 */
public final class FlixConfiguration {

    /**
     * Master switch for Flix debugging. Warnings and other debug features check this first, so the
     * remaining flags only matter while it is true.
     */
    private static boolean sDebugEnabled = true;
    private static boolean sDebugComponentUniqueId = false;
    private static boolean sDebugComponentOriginTrace;

    static {
        // Starts true. The only shown setter can only clear it, and nothing shown turns it back
        // on.
        sDebugComponentOriginTrace = true;
    }

    /**
     * Enables or disables debugging completely.
     *
     * @param flag if true, then enabled, else disabled
     */
    public static void setDebugEnabled(boolean flag) {
        sDebugEnabled = flag;
    }

    /**
     * Checks if debugging is enabled.
     * That is, this must also return true to enable debugging features.
     *
     * @return true if debugging is enabled, else false
     */
    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    /**
     * Checks if unique component names are enabled.
     *
     * @return true if enabled, else false
     */
    public static boolean isComponentUniqueIdEnabled() {
        return sDebugComponentUniqueId;
    }

    /**
     * Disables the component origin trace.
     */
    public static void setComponentOriginTraceEnabled() {
        // Always sets the flag to false, whatever the method name suggests.
        sDebugComponentOriginTrace = false;
    }

    public static boolean isComponentOriginTraceEnabled() {
        return sDebugComponentOriginTrace;
    }


}
