// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here.
// No ad service is rebuilt: every load ends with an AdError.
package com.facebook.ads;

/**
 * Why an ad load failed.
 */
public class AdError {

    /** The error of every load in this stand-in, code 1001 (no fill): there is no ad service. */
    static final AdError NO_AD_SERVICE = new AdError(1001);

    /** The error's code. */
    public final int a;

    AdError(int errorCode) {
        a = errorCode;
    }
}
