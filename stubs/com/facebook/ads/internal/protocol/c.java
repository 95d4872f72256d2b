// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here:
// the types of ad that a DisplayAdController loads.
package com.facebook.ads.internal.protocol;

/**
 * The type of ad a load asks for.
 */
public enum c {
    NATIVE_UNKNOWN
}
