// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here.
// No ad service is rebuilt: only onError and onAdClicked are ever called by this
// stand-in.
package com.facebook.ads;

/**
 * Receives the outcome of a {@link NativeAd} load and the user's interaction with the ad.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    /** Called when the ad's impression is logged; listeners that don't track it may skip it. */
    default void onLoggingImpression(Ad ad) {
    }
}
