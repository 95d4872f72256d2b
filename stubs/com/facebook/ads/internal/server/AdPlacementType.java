// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here:
// the kinds of placement that a DisplayAdController loads for.
package com.facebook.ads.internal.server;

/**
 * Where the loaded ad is placed.
 */
public enum AdPlacementType {
    NATIVE
}
