// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here.
// No ad service is rebuilt: loadAds reports through the listener, on the main thread, that no ad
// could be had, and nextNativeAd has none to give.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads several native ads of one placement at once.
 */
public class NativeAdsManager {

    /**
     * Receives the outcome of {@link #loadAds()}.
     */
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Starts a load; the listener hears of the outcome later, on the main thread. */
    public void loadAds() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdError(AdError.NO_AD_SERVICE);
                }
            }
        });
    }

    /** @return the next loaded ad, or null when there is none left (none is ever loaded here) */
    public NativeAd nextNativeAd() {
        return null;
    }
}
