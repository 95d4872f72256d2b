// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here:
// the controller that loads the ad of a NativeAd.
// No ad service is rebuilt: a load reports, on the main thread, that no ad could be had.
package com.facebook.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.NativeAd$1;
import com.facebook.ads.internal.protocol.c;
import com.facebook.ads.internal.server.AdPlacementType;

/**
 * Loads one ad and reports the outcome to its listener.
 */
public class DisplayAdController {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private NativeAd$1 mListener;

    /**
     * The arguments say what a load would ask for: the ad's context and placement, its type and
     * placement type, and how many ads. With no ad service to ask, none of them is used.
     */
    public DisplayAdController(Context context, String placementId, c adType,
            AdPlacementType placementType, int adCount) {
    }

    /** Sets the listener that hears the outcome of the load. */
    public void a(NativeAd$1 listener) {
        mListener = listener;
    }

    /** Starts the load; the listener hears later, on the main thread, that no ad could be had. */
    public void c$552c4e01() {
        final NativeAd$1 listener = mListener;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoFill();
                }
            }
        });
    }
}
