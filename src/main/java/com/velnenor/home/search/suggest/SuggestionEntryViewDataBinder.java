/*
 * Shows one suggested app as a list row: the constructor looks up the row's title, genre,
 * call-to-action, icon and five star views, and bind fills them from a SuggestionEntry and keeps
 * it in mEntry. Online results get this binder as their click handler, and onClick turns the kept
 * entry's package name into a details link for the listener. Promoted entries instead hand the row
 * to their native ad for tap handling.
 */
package com.velnenor.home.search.suggest;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.search.SearchEntryEventListener;
import com.velnenor.home.search.binding.SearchEntryBinder;
import com.velnenor.home.search.entry.FacebookPromotionEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.util.CompatUtils;

/**
 * A data binder that binds an SuggestionEntry to a view.
 * This in turn makes it possible for an SuggestionEntry
 * to be presented in a RecyclerView.
 */
public final class SuggestionEntryViewDataBinder extends SearchEntryBinder implements View.OnClickListener {

    /**
     * Star view ids in display order; the star at index i is shown only when the rounded rating is
     * greater than i.
     */
    private static final int[] RATING_STARS = new int[] {
            R.id.rating_star1,
            R.id.rating_star2,
            R.id.rating_star3,
            R.id.rating_star4,
            R.id.rating_star5,
    };

    private final SearchEntryEventListener mListener;
    private final TextView mTitle;
    private final TextView mGenreView;
    private final TextView mCallToAction;
    private final ImageView mIcon;
    private final ImageView[] mRatingStars;
    /**
     * Last entry passed to bind; onClick reads it, so a tap is only handled meaningfully after
     * bind has run at least once.
     */
    private SuggestionEntry mEntry;

    /**
     * Constructor.
     *
     * @param view The view where the data will be bound to.
     * @param listener A listener to notify in case one of the elements in the view that is
     *            tappable has been tapped.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public SuggestionEntryViewDataBinder(View view, SearchEntryEventListener listener) {
        super(view);
        mTitle = (TextView) view.findViewById(R.id.home_search_suggestion_app_name);
        mIcon = (ImageView) view.findViewById(R.id.home_search_suggestion_app_icon);
        // Skinned colors apply only on Oreo or higher; elsewhere skinnedResources stays null and
        // the stars and text keep the layout's own colors.
        Resources skinnedResources = CompatUtils.hasOreoOrHigher() ? HomeApplication.getSkinnedResources() : null;

        mRatingStars = new ImageView[RATING_STARS.length];
        for (int i = 0; i < RATING_STARS.length; i++) {
            mRatingStars[i] = (ImageView) view.findViewById(RATING_STARS[i]);
            if (skinnedResources != null) {
                // SRC_ATOP paints the search text color over the star's opaque pixels, so the star
                // keeps its shape but takes that color.
                mRatingStars[i].setColorFilter(skinnedResources
                        .getColor(R.color.search_text_color, null), PorterDuff.Mode.SRC_ATOP);
            }
        }
        mListener = listener;
        mGenreView = (TextView) view.findViewById(R.id.home_search_suggestion_genre);
        mCallToAction = (TextView) view.findViewById(R.id.home_search_call_to_action);

        if (skinnedResources != null) {
            mTitle.setTextColor(skinnedResources
                    .getColor(R.color.search_text_color, null));

            mGenreView.setTextColor(skinnedResources
                    .getColor(R.color.search_text_color, null));

            mCallToAction.setTextColor(skinnedResources
                    .getColor(R.color.search_text_color, null));
        }
    }

    @Override
    public final void onClick(View view) {
        // Without a listener, taps are ignored rather than failing.
        if (mListener == null) {
            return;
        }

        SuggestionEntry entry = mEntry;
        String deepLinkUrl;
        // Example: package name "x.y" gives "details?id=x.y"; a null or empty name leaves the link
        // null, and the tap is dropped below.
        if (!TextUtils.isEmpty(entry.mPackageName)) {
            deepLinkUrl = "details?id=" + entry.mPackageName;
        } else {
            deepLinkUrl = null;
        }
        if (!TextUtils.isEmpty(deepLinkUrl)) {
            // getLayoutPosition passes the row's current layout position along with the entry.
            mListener.onOnlineEntryClick(deepLinkUrl, mEntry, getLayoutPosition());
        }
    }

    @Override
    public final void bind(SearchEntry entry) throws IllegalArgumentException {
        // Any entry that isn't a SuggestionEntry is rejected with IllegalArgumentException before
        // any view is touched.
        checkSearchEntryTypeAndThrow(entry, SuggestionEntry.class);
        SuggestionEntry suggestionEntry = (SuggestionEntry) entry;

        mTitle.setText(suggestionEntry.mLabel);
        // Stored before the type branches so that onClick and the promotion branch both see this
        // entry.
        mEntry = suggestionEntry;

        if (entry.mType == SearchEntry.Type.ONLINE_SEARCH_RESULT) {
            mGenreView.setText(mEntry.mGenre);
            // Only online results route taps to onClick; the promotion branch clears the listener,
            // and other entry types leave it as it was.
            itemView.setOnClickListener(this);
        } else if (suggestionEntry instanceof FacebookPromotionEntry) {
            FacebookPromotionEntry promotionEntry = (FacebookPromotionEntry) suggestionEntry;

            mGenreView.setText(R.string.home_search_promoted_app);
            mCallToAction.setText(promotionEntry.mCallToAction);

            View itemView = this.itemView;
            // The ad registration runs once per pairing of entry and row view; rebinding the same
            // entry to the same row skips it.
            if (itemView != promotionEntry.mItemView) {
                promotionEntry.mItemView = itemView;

                // The listener is cleared first so that taps the ad now handles are not also
                // routed to onClick.
                itemView.setOnClickListener(null);
                // The Facebook SDK handles this view as a (Facebook) ad.
                promotionEntry.mNativeAd.registerViewForInteraction(itemView);
            }
        }

        // Rounded to the nearest whole star: 3.6 becomes 4 and shows stars one to four, while 3.4
        // becomes 3. Ratings of 5 or more show all five stars, and 0 or less show none.
        int rating = (int) Math.round(suggestionEntry.mRating);
        for (int i = 0; i < RATING_STARS.length; i++) {
            boolean active = rating > i;
            mRatingStars[i].setVisibility(active ? View.VISIBLE : View.GONE);
        }

        String iconUrl = suggestionEntry.mIconUrl;
        // With a null or empty URL no load starts, and any earlier load and image are cleared.
        if (iconUrl != null && !iconUrl.isEmpty()) {
            // Glide ties the load to the icon view, so a later load into the same view replaces
            // this one; the image fades in when it arrives.
            Glide.with(mIcon.getContext())
                    .load(suggestionEntry.mIconUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mIcon);
        } else {
            Glide.with(mIcon.getContext()).clear(mIcon);
            mIcon.setImageDrawable(null);
        }
    }
}
