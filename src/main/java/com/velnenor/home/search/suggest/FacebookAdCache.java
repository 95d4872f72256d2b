package com.velnenor.home.search.suggest;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * A cache for Facebook native ads, with a maximum lifetime of one hour. If an ad is available in
 * the cache, it will be loaded from the cache.
 */
public class FacebookAdCache implements NativeAdsManager.Listener {
    private static final long RELOAD_FREQUENCY = TimeUnit.HOURS.toMillis(1);

    /**
     * Also the number of ads asked of NativeAdsManager and the length of mCachedAds.
     */
    private final static int CACHE_SIZE = 10;

    private final NativeAdsManager mNativeAdsManager;
    private final Context mContext;
    private final Queue<LoadListener> mLoadListenerQueue;
    private final AdListener mAdClickListener;

    /**
     * Filled from index 0 with no gaps, so the first null marks the end. emptyCache, isCacheEmpty
     * and loadCachedAd rely on this.
     */
    private NativeAd[] mCachedAds;
    private int mNextAdIndex;
    /**
     * Starts at 0, so the first loadAd always triggers a load.
     */
    private long mLastReloadTime;

    /**
     * Interface for listeners that are invoked due to events related to loading of ads
     */
    public interface LoadListener {
        /**
         * Invoked when an ad is loaded and is ready to use.
         * @param nativeAd the ad loaded
         */
        void onAdLoaded(Ad nativeAd);

        /**
         * Invoked when an error occurs or when there is no Internet connection.
         */
        void onError();
    }

    /**
     * Interface for a listener that is invoked when an ad is clicked on.
     */
    public interface ClickListener {
        /**
         * Invoked when an ad is clicked on
         * @param ad Ad that was clicked on
         */
        void onAdClicked(Ad ad);
    }

    /**
     * Creates a new instance of the (ads) manager with the given settings.
     * @param context The application context to use
     * @param adClickListener The listener to notify when an ad is clicked
     */
    public FacebookAdCache(final Context context, final ClickListener adClickListener) {
        mContext = context;
        mNativeAdsManager = new NativeAdsManager(
                context, ApiConstants.getFacebookPlacementId(), CACHE_SIZE);
        mNativeAdsManager.setListener(this);
        mAdClickListener = createAdClickListener(adClickListener);
        mCachedAds = new NativeAd[CACHE_SIZE];
        mLoadListenerQueue = new ArrayDeque<>();
    }

    private AdListener createAdClickListener(final ClickListener adClickListener) {
        return new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                adClickListener.onAdClicked(ad);
            }
        };
    }

    /**
     * Destroys all ads in the cache.
     */
    public void emptyCache() {
        // Stopping at the first null is enough because ads are packed from index 0.
        for (NativeAd nativeAd : mCachedAds) {
             if (nativeAd == null) {
                 break;
             }
             nativeAd.destroy();
        }
        Arrays.fill(mCachedAds, null);
        mNextAdIndex = 0;
    }

    /**
     * Loads an ad from the ad cache. If the cache is older than an hour, an update will be
     * triggered, the contents of the cache will be destroyed and the given listener notified about
     * the new ad when it is loaded. Multiple calls to loadAd() while the update is pending will
     * trigger only a single update, and all the queued listeners will be notified when the cache
     * has been refreshed.
     *
     * If there is no Internet connection, the provided load listener's onError callback will
     * be invoked. If the cache cannot be populated the onError()-callback will also trigger.
     *
     * @param loadListener the listener to notify when the ad has been loaded or when an error has
     *                     occurred.
     */
    public void loadAd(LoadListener loadListener) {
        long currentTime = System.currentTimeMillis();
        // A current time before the last reload means the clock moved back. That also forces a
        // reload, instead of keeping the ads until the clock catches up.
        boolean isTimeToReload = currentTime < mLastReloadTime
                || currentTime >= mLastReloadTime + RELOAD_FREQUENCY;
        if (!CompatUtils.hasInternetConnection(mContext)) {
            loadListener.onError();
        } else {
            // If the cache is empty but no reload is due, a load is already pending. The listener
            // waits in the queue for onAdsLoaded or onAdError.
            if (!isCacheEmpty() && !isTimeToReload) {
                loadCachedAd(loadListener);
            } else {
                mLoadListenerQueue.add(loadListener);
                if (isTimeToReload) {
                    // The timestamp is set before loading, so calls within the next hour only join
                    // the queue and start no second load.
                    mLastReloadTime = System.currentTimeMillis();
                    emptyCache();
                    mNativeAdsManager.loadAds();
                }
            }
        }
    }

    /**
     * Allows the caller to remove a previously registered listener. If listeners are pending and
     * the cache is empty, the last reload time will be set to 0, which will trigger a full reload
     * of the cache on the next call to loadAd.
     * @param listener the listener to remove
     * @see #loadAd(LoadListener)
     */
    public void removeLoadListener(LoadListener listener) {
        if (!mLoadListenerQueue.isEmpty()) {
            // Zeroing the reload time makes the next loadAd start a new load instead of waiting on
            // the pending one.
            if (isCacheEmpty()) {
                mLastReloadTime = 0;
            }
            while (mLoadListenerQueue.remove(listener));
        }
    }

    private void loadCachedAd(LoadListener loadListener) {
        // Ads are served round robin. With 3 ads the index goes 0, 1, 2; slot 3 is null, so the
        // next call serves slot 0 and sets the index to 1.
        NativeAd nativeAd = mCachedAds[mNextAdIndex];
        if (nativeAd != null) {
            mNextAdIndex = (mNextAdIndex + 1) % CACHE_SIZE;
            loadListener.onAdLoaded(nativeAd);
        } else {
            if (mNextAdIndex != 0) {
                nativeAd = mCachedAds[0];
                if (nativeAd != null) {
                    mNextAdIndex = 1;
                    loadListener.onAdLoaded(nativeAd);
                } else {
                    mNextAdIndex = 0;
                    loadListener.onError();
                }
            } else {
                loadListener.onError();
            }
        }
    }

    @Override
    public void onAdsLoaded() {
        // Ads are keyed by title, and the loop stops at the first null or repeated title, so each
        // title is cached once. The HashMap's order, not load order, sets the serving order.
        Map<String, Ad> adMap = new HashMap<>(CACHE_SIZE);
        for (int i = 0; i < CACHE_SIZE; i++) {
            NativeAd ad = mNativeAdsManager.nextNativeAd();
            if (ad == null || adMap.containsKey(ad.getAdTitle())) {
                break;
            }
            ad.setAdListener(mAdClickListener);
            adMap.put(ad.getAdTitle(), ad);
        }

        // toArray writes the ads from index 0 and nulls the slot after the last one when fewer
        // than CACHE_SIZE arrive. This keeps the packed layout.
        adMap.values().toArray(mCachedAds);
        // With no ads cached, zero makes the next loadAd retry at once instead of waiting an hour.
        if (isCacheEmpty()) {
            mLastReloadTime = 0;
        }
        while (!mLoadListenerQueue.isEmpty()) {
            loadCachedAd(mLoadListenerQueue.remove());
        }
    }

    @Override
    public void onAdError(AdError adError) {
        emptyCache();
        while (!mLoadListenerQueue.isEmpty()) {
            mLoadListenerQueue.remove().onError();
        }
        // Zero makes the next loadAd retry at once instead of waiting an hour.
        mLastReloadTime = 0;
    }

    private boolean isCacheEmpty() {
        return mCachedAds[0] == null;
    }
}
