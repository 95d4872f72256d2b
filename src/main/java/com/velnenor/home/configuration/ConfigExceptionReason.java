package com.velnenor.home.configuration;

/**
 * Holds all the reasons for a ConfigException
 */
public enum ConfigExceptionReason {
    OVERLAP("Items overlaps"),
    BOUNDS("Item doesn't match the bounds");
    
    /**
     * Human-readable text for the reason, read directly as a public field.
     */
    public final String mExceptionReason;
    
    private ConfigExceptionReason(String reason) {
        mExceptionReason = reason;
    }
}
