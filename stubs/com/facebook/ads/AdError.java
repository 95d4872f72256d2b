// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves.
// No ad service is rebuilt: every load ends with an AdError.
package com.facebook.ads;

/**
 * Why an ad load failed.
 */
public class AdError {

    /** No ad was available to fill the request. */
    public static final int NO_FILL_ERROR_CODE = 1001;

    /** The error of every load in this stand-in: there is no ad service to ask. */
    static final AdError NO_AD_SERVICE =
            new AdError(NO_FILL_ERROR_CODE, "No ad service on this machine");

    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
