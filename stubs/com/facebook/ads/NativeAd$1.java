// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here:
// the part of a NativeAd that hears the outcome of its load from the DisplayAdController.
// No ad service is rebuilt: the only outcome is that no ad could be had.
package com.facebook.ads;

import java.util.EnumSet;

/**
 * Passes the outcome of a {@link NativeAd}'s load on to the ad's listener.
 */
public class NativeAd$1 {

    private final NativeAd mNativeAd;

    /**
     * @param mediaCacheFlags the media to fetch once an ad is loaded; none ever is
     */
    public NativeAd$1(NativeAd nativeAd, EnumSet<NativeAd.MediaCacheFlag> mediaCacheFlags) {
        mNativeAd = nativeAd;
    }

    /** Reports the no-fill error to the ad's listener, unless the ad has none (or is destroyed). */
    public void onNoFill() {
        AdListener listener = mNativeAd.i;
        if (listener != null) {
            listener.onError(mNativeAd, AdError.NO_AD_SERVICE);
        }
    }
}
