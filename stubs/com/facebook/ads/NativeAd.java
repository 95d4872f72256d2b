// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here.
// No ad service is rebuilt: its DisplayAdController reports through the listener, on the main
// thread, that no ad could be had, so the code that shows ads runs on without one.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import com.facebook.ads.internal.DisplayAdController;

/**
 * A native ad for one placement. Its caller loads it once, through a {@link DisplayAdController}
 * in {@link #j}; the outcome goes to its {@link AdListener} {@link #i}.
 * It holds no anonymous class: the compiled name of one would clash with {@link NativeAd$1}.
 */
public class NativeAd implements Ad {

    /** What media of the ad is fetched before the ad counts as loaded. */
    public enum MediaCacheFlag {
        NONE
    }

    /**
     * An image of the ad, by its address.
     */
    public static class Image {
        private final String mUrl;

        public Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    /** How many ads the load of a native ad asks for. */
    public static final int b_3 = 1;

    /** The context and the placement the ad is loaded for. */
    public final Context e;
    public final String f;
    /** Hears the outcome of the load and the user's taps on the ad. */
    public AdListener i;
    /** Loads the ad. */
    public DisplayAdController j;
    /** Whether the load has started. */
    public boolean k;
    /** When the load started, in milliseconds since the epoch. */
    public long z;
    private View mRegisteredView;

    public NativeAd(Context context, String placementId) {
        e = context;
        f = placementId;
    }

    public void setAdListener(AdListener adListener) {
        i = adListener;
    }

    /** @return the ad's title, or null while no ad is loaded */
    public String getAdTitle() {
        return null;
    }

    /** @return the ad's icon, or null while no ad is loaded */
    public Image getAdIcon() {
        return null;
    }

    /** @return the ad's call to action, or null while no ad is loaded */
    public String getAdCallToAction() {
        return null;
    }

    /**
     * Makes the view the ad: a tap on it is reported to the listener as a click on this ad.
     */
    public void registerViewForInteraction(View view) {
        unregisterView();
        mRegisteredView = view;
        view.setOnClickListener(v -> {
            if (i != null) {
                i.onAdClicked(this);
            }
        });
    }

    public void unregisterView() {
        if (mRegisteredView != null) {
            mRegisteredView.setOnClickListener(null);
            mRegisteredView = null;
        }
    }

    /** Drops the view and the listener, so an outcome of the load not yet delivered is not. */
    public void destroy() {
        unregisterView();
        i = null;
    }
}
