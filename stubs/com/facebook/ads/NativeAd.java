// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves.
// No ad service is rebuilt: loadAd reports through the listener, on the main thread, that no ad
// could be had, so the code that shows ads runs on without one.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.EnumSet;

/**
 * A native ad for one placement. It may be loaded once; the outcome goes to its {@link AdListener}.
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

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private boolean mLoadStarted;
    private boolean mDestroyed;
    private View mRegisteredView;
    private Runnable mPendingResult;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Starts the load. The listener hears of the outcome later, on the main thread, unless the
     * ad is destroyed first.
     *
     * @throws IllegalStateException on a second call
     */
    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        if (mLoadStarted) {
            throw new IllegalStateException("loadAd cannot be called more than once");
        }
        mLoadStarted = true;
        mPendingResult = new Runnable() {
            @Override
            public void run() {
                mPendingResult = null;
                if (!mDestroyed && mAdListener != null) {
                    mAdListener.onError(NativeAd.this, AdError.NO_AD_SERVICE);
                }
            }
        };
        mMainHandler.post(mPendingResult);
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
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDestroyed && mAdListener != null) {
                    mAdListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (mRegisteredView != null) {
            mRegisteredView.setOnClickListener(null);
            mRegisteredView = null;
        }
    }

    /** Drops the listener and the view, and cancels a load whose outcome is not delivered yet. */
    public void destroy() {
        mDestroyed = true;
        if (mPendingResult != null) {
            mMainHandler.removeCallbacks(mPendingResult);
            mPendingResult = null;
        }
        unregisterView();
        mAdListener = null;
    }
}
