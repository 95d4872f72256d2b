package com.velnenor.home.search.entry;

import android.view.View;

import com.facebook.ads.NativeAd;

/**
 * A promoted result Facebook native app install based.
 */
public final class FacebookPromotionEntry extends SuggestionEntry {

    /** Search result. */
    public final NativeAd mNativeAd;

    /** A view that originally was related to this suggestion. */
    public View mItemView;

    /** A string displayed on a CTA button. */
    public final String mCallToAction;

    /**
     * Create an entry representing a promoted suggestion such as the native app install ads.
     * @param nativeAd
     */
    public FacebookPromotionEntry(NativeAd nativeAd) {
        // Genre is empty. The icon is null when the ad has no icon, and the ad title is also
        // passed as the package name.
        super(SearchEntry.Type.FACEBOOK_PROMOTED_RESULT, nativeAd.getAdTitle(), "",
                nativeAd.getAdIcon() != null ? nativeAd.getAdIcon().getUrl() : null,
                nativeAd.getAdTitle());
        mCallToAction = nativeAd.getAdCallToAction();
        mNativeAd = nativeAd;
    }

}
