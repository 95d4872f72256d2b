package com.velnenor.home.search.suggest;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAd$1;
import com.facebook.ads.internal.DisplayAdController;
import com.facebook.ads.internal.protocol.c;
import com.facebook.ads.internal.server.AdPlacementType;
import com.sonyericsson.home.R;
import com.velnenor.home.XperiaServicesReceiver;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.search.NotifyContainerChanged;
import com.velnenor.home.search.SearchEntryContainer;
import com.velnenor.home.search.entry.FacebookPromotionEntry;
import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.LoadingEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The model for online suggestions and acts as a helper for the suggestion's recyclerview's
 * adapter.
 *
 * It holds the shared logic about the current Online related content, the suggestion entries and
 * has methods for actually performing heavy network io for downloading suggestions.
 *
 * The returned suggestions are included in a {@link SearchEntryContainer}.
 *
 * The retrieved suggestions are cached.
 */
public final class OnlineSuggestionsModel {

    /**
     * How long to wait until next try to load facebook promotion
     * when the first try failed because of an error.
     */
    static final long FACEBOOK_ERROR_RETRY_INTERVAL = TimeUnit.HOURS.toMillis(1);

    /**
     * How long to wait until next try to load facebook promotion
     * when if NETWORK_ERROR was returned.
     */
    static final long FACEBOOK_NETWORK_ERROR_RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    final  SearchEntryContainer   mSuggestionEntries;
    final NotifyContainerChanged  mNotifyContainerChanged;

    public final SuggestionCache    mSuggestionCache;
    public Requester                mAppMetadataRequester = new AppMetadataRequester();
    public final Context            mContext;
    public final DismissedAppManager mDismissedAppManager;
    private final LoadingEntry         mLoadingEntry;
    public final int                   mMinimumRecommendationCount;
    private final int                  mMaximumRecommendationCount;
    private final PackageHandler       mPackageHandler;
    private int mExpectedInitialLoadCount;
    private int mFinishedInitialLoadCount;
    public final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private HeadingEntry                          mRecommendationsHeader;
    public FacebookPromotionEntry               mFacebookPromotionEntry;

    /**
     * Time of last facebook promotion loading error, or 0 if no such error occurred.
     */
    long    mFacebookLoadErrorTime;

    /**
     * How long to wait until next try to load facebook promotion
     * when the first try failed because of an error.
     */
    long    mFacebookLoadErrorRetryInterval;
    public NativeAd                       mFacebookNativeAd;
    public boolean                     mPromotionIsLoading = false;
    public Runnable                    mAddFacebookPromotionRunnable;

    /**
     * Only package additions matter here. They arrive on the main thread because the listener is
     * registered with mMainThreadHandler.
     */
    private OnPackageChangeListener mOnPackageChangeListener = new OnPackageChangeListener() {

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            if (mSuggestionEntries != null) {
                update();
            }
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user) {
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user) {
        }

        @Override
        public void onPackagesSuspended(String[] packageNames, UserHandle user) {
        }

        @Override
        public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
        }

        @Override
        public void onWidgetsAdded(String packageName, UserHandle user) {
        }

        @Override
        public void onShortcutsDeleted(ArrayList shortcuts) {
        }
    };

    /**
     * Creates the OnlineSuggestionsModel with
     * given {@link SearchEntryContainer} and {@link NotifyContainerChanged} instance.
     * @param context The context.
     * @param suggestionEntries The search entry container for which to back.
     * @param notifyContainerChanged The object that listen to the container.
     * @param packageHandler The handler that reports package changes.
     */
    public OnlineSuggestionsModel(Context context,
            SearchEntryContainer suggestionEntries,
            NotifyContainerChanged notifyContainerChanged, PackageHandler packageHandler) {
        mSuggestionEntries          = suggestionEntries;
        mNotifyContainerChanged     = notifyContainerChanged;
        mSuggestionCache            = SuggestionCache.getInstance(context);
        Resources res = context.getResources();
        mMinimumRecommendationCount =
                res.getInteger(R.integer.search_min_number_online_recommendations);
        mMaximumRecommendationCount =
                res.getInteger(R.integer.search_max_number_online_recommendations);
        mLoadingEntry               = new LoadingEntry();
        mDismissedAppManager        = StorageManager.getDismissedAppManager(context);
        mFinishedInitialLoadCount   = 0;
        mExpectedInitialLoadCount   = 1;
        mPackageHandler             = packageHandler;
        // The listener is registered before loadSuggestions runs, so a package added during the
        // initial load still triggers update().
        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener, mMainThreadHandler);
        // mContext must be assigned before loadSuggestions, which reads it for the heading label
        // and the connectivity checks.
        mContext = context;
        loadSuggestions();
    }

    /**
     * Tells the model to try to show the facebook promotion. A request to Facebook will only
     * be made if there is an internet connection and we have not shown any promotion yet.
     */
    public final void tryToShowFacebookPromotion() {
        // Once a promotion entry exists, no new ad is requested. Only the cache read is tracked.
        if (mFacebookPromotionEntry != null) {
            IddTracking.trackResponse("search", "facebook_promotion", "cache_read", 1,
                    new TrackingTarget("promotion",
                    mFacebookPromotionEntry.mLabel,
                    mFacebookPromotionEntry.mPackageName,
                    "facebook_promotion",
                    mFacebookPromotionEntry.mGenre,
                    -1));
            return;
        }
        if (mPromotionIsLoading) {
            return;
        }
        if (!CompatUtils.hasInternetConnection(mContext)) {
            IddTracking.trackResponse("search", "facebook_promotion", "device_offline", 0, null);
            return;
        }
        // Back-off after a failed load. A zero error time means no error. For example, with a
        // 5-minute interval (300000 ms) after an error at time T, every call before T + 300000
        // returns without a request.
        if (mFacebookLoadErrorTime > 0 && System.currentTimeMillis()
                - mFacebookLoadErrorTime < mFacebookLoadErrorRetryInterval) {
            return;
        }
        // Clear the back-off state before a new attempt, so a later success leaves no stale error
        // time behind.
        mFacebookLoadErrorTime = 0;
        mFacebookLoadErrorRetryInterval = 0;
        mFacebookNativeAd = new NativeAd(mContext, ApiConstants.getFacebookPlacementId());
        mFacebookNativeAd.i = new AdListener() {

            @Override
            public void onLoggingImpression(Ad ad) {
                if (mFacebookPromotionEntry != null) {
                    IddTracking.trackResponse("search", "facebook_promotion", "logged_impression", 1,
                            new TrackingTarget("promotion",
                                    mFacebookPromotionEntry.mLabel,
                                    mFacebookPromotionEntry.mPackageName,
                                    "facebook_promotion",
                                    mFacebookPromotionEntry.mGenre,
                                    -1));
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                final NativeAd nativeAd = (NativeAd) ad;
                addFacebookPromotion(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (mFacebookPromotionEntry != null) {
                    IddTracking.trackLaunch("search",
                            TrackingInput.create("gesture", "tap"),
                            new TrackingTarget(
                                    "promotion",
                                    mFacebookPromotionEntry.mLabel,
                                    mFacebookPromotionEntry.mPackageName,
                                    "facebook_promotion",
                                    mFacebookPromotionEntry.mGenre,
                                    -1));
                }
                trackOnlineSearchAction("SearchPromotionClicked", "facebook");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Posting a null ad still counts a finished load and re-checks the header on the
                // main thread, without inserting an entry.
                addFacebookPromotion(null);
                mFacebookPromotionEntry = null;
                mPromotionIsLoading = false;
                String iddErrorStatus = "empty_response";
                // Every error waits one hour before retrying, except code 1000 (tracked as
                // device_offline), which waits only five minutes.
                mFacebookLoadErrorRetryInterval = FACEBOOK_ERROR_RETRY_INTERVAL;
                switch (error.a) {
                    case 1000:
                        iddErrorStatus = "device_offline";
                        mFacebookLoadErrorRetryInterval = FACEBOOK_NETWORK_ERROR_RETRY_INTERVAL;
                        break;
                    case 1002:
                        iddErrorStatus = "load_frequency_error";
                        break;
                    case 2001:
                        iddErrorStatus = "internal_error";
                        break;
                    case 2000:
                        iddErrorStatus = "server_error";
                        break;
                    case 3001:
                        iddErrorStatus = "mediation_error";
                        break;
                    default:
                        break;
                }
                IddTracking.trackResponse("search", "facebook_promotion", iddErrorStatus, 0, null);
                // Recorded last. Together with the interval chosen above, it gates the next
                // attempt in tryToShowFacebookPromotion.
                mFacebookLoadErrorTime = System.currentTimeMillis();
            }
        };
        // Start loading the ad; a native ad may only be loaded once.
        final NativeAd nativeAd = mFacebookNativeAd;
        final EnumSet<NativeAd.MediaCacheFlag> cacheFlags = EnumSet.of(NativeAd.MediaCacheFlag.NONE);
        // Nothing may be said here about the fields on nativeAd. The check rejects a second start
        // on the same instance, which is why each attempt builds a new NativeAd above.
        if (nativeAd.k) {
            throw new IllegalStateException("loadAd cannot be called more than once");
        }
        nativeAd.z = System.currentTimeMillis();
        nativeAd.k = true;
        c adType = c.NATIVE_UNKNOWN;
        nativeAd.j =
                new DisplayAdController(nativeAd.e, nativeAd.f,
                        adType, AdPlacementType.NATIVE, NativeAd.b_3);
        nativeAd.j.a(new NativeAd$1(nativeAd, cacheFlags));
        nativeAd.j.c$552c4e01();
        // The flag is set only after loading has started. While it is true,
        // tryToShowFacebookPromotion returns early, so only one request is in flight. The posted
        // promotion runnable and onError clear it.
        mPromotionIsLoading = true;
    }

    /**
     * Called when a facebook promotion has been downloaded and is ready to be added
     * to the search results.
     * @param ad  The downloaded Facebook ad.
     */
    final void addFacebookPromotion(final NativeAd ad) {
        // Runs on the main thread through mMainThreadHandler. The load is counted whether or not
        // an ad arrived.
        mAddFacebookPromotionRunnable = new Runnable() {
            @Override
            public void run() {
                onLoadFinished();
                if (ad != null) {
                    mFacebookPromotionEntry = new FacebookPromotionEntry(ad);
                    final int lastOnline =
                            mSuggestionEntries.getLastPositionOfType(SearchEntry.Type.ONLINE_HEADING);
                    // The promotion goes directly below the last ONLINE_HEADING entry. For
                    // example, a heading at index 3 puts the promotion at 4 and notifies one
                    // insert at 4.
                    mSuggestionEntries.add(lastOnline + 1, mFacebookPromotionEntry);
                    mNotifyContainerChanged.itemRangeInserted(lastOnline + 1, 1);
                    IddTracking.trackResponse("search", "facebook_promotion", "server_load", 1,
                            new TrackingTarget(
                                    "promotion",
                                    mFacebookPromotionEntry.mLabel,
                                    mFacebookPromotionEntry.mPackageName,
                                    "facebook_promotion",
                                    mFacebookPromotionEntry.mGenre,
                                    -1));
                }
                // Cleared on the main thread after the entry is in place. A retry only happens
                // after that.
                mPromotionIsLoading = false;
                hideRecommendationsHeaderIfNoResults();
            }
        };
        mMainThreadHandler.post(mAddFacebookPromotionRunnable);
    }

    /**
     * Increases the internal counter that is used for keeping track of the amount of loading and
     * add operations that has finished. Once all expected loading operations have finished and
     * no search result entries exist, the recommendations header should be hidden.
     */
    final void onLoadFinished() {
        mFinishedInitialLoadCount++;
    }

    /**
     * Hides the recommendations header if all load operations are finished and there were no
     * valid results.
     */
    final void hideRecommendationsHeaderIfNoResults() {
        // The expected count is 1. So the first finished load, either suggestions or the
        // promotion, is enough to let the header be hidden or shown.
        final boolean loadStarted = mFinishedInitialLoadCount >= mExpectedInitialLoadCount;
        if (loadStarted) {
            final ArrayList<SuggestionEntry> existingEntries = getExistingEntriesWithAds();
            // The header is hidden only when there is no promotion and no other suggestion entry.
            // Otherwise the title is shown and the current subtitle state is kept.
            if (mFacebookPromotionEntry == null && existingEntries.isEmpty()) {
                updateRecommendationsHeader(false, false);
            } else {
                updateRecommendationsHeader(true, mRecommendationsHeader.mShowSubtitle);
            }
        }
    }

    /**
     * Loads the cached suggestions, and downloads new ones if there are none.
     *
     */
    public final void loadSuggestions() {
        // The heading is created only once and appended at the end of the container. Later calls
        // reuse the existing header.
        if (!mSuggestionEntries.contains(SearchEntry.Type.ONLINE_HEADING)) {
            String headingLabel = mContext.getString(
                    R.string.home_search_online_recommended_apps_header);
            mRecommendationsHeader =
                    new HeadingEntry(SearchEntry.Type.ONLINE_HEADING, headingLabel, false, null);
            final int position = mSuggestionEntries.mEntries.size();
            mSuggestionEntries.add(mRecommendationsHeader);
            mNotifyContainerChanged.itemRangeInserted(position, 1);
        } else {
            if (CompatUtils.hasInternetConnection(mContext)) {
                // Online: the title stays as it is and the subtitle is cleared.
                updateRecommendationsHeader(mRecommendationsHeader.mShowTitle, false);
            } else {
                hideRecommendationsHeaderIfNoResults();
            }
        }
        new SuggestionReadTask(
                mSuggestionCache, mContext, new SuggestionRequestCallback() {
                    @Override
                    public void onSuggestionRequestCompleted(List suggestions) {
                        // A null result and an empty result from the cache are treated the same.
                        final boolean suggestionsEmpty = suggestions == null || suggestions.isEmpty();
                        if (!suggestionsEmpty) {
                            addRecommendationEntries(suggestions);
                            // Cached results below the minimum are topped up with a download.
                            if (suggestions.size() < mMinimumRecommendationCount) {
                                appendRecommendations();
                            }
                        } else if (CompatUtils.hasInternetConnection(mContext)) {
                            // Online with nothing cached: stale online results are dropped before
                            // requesting. The change is only notified if something was actually
                            // removed.
                            if (mSuggestionEntries.removeTypes(SearchEntry.Type.ONLINE_SEARCH_RESULT)) {
                                mNotifyContainerChanged.dataSetChanged();
                            }
                            final ArrayList<SuggestionEntry> entries = getExistingEntriesWithAds();
                            // Any earlier request is cancelled, and a fresh requester replaces it.
                            mAppMetadataRequester.cancel();
                            mAppMetadataRequester = new AppMetadataRequester();
                            mAppMetadataRequester.request(mContext, entries, new SuggestionRequestCallback() {
                                @Override
                                public void onSuggestionRequestCompleted(final List downloadedEntries) {
                                    if (downloadedEntries == null || downloadedEntries.isEmpty()) {
                                        IddTracking.trackResponse("search", "sony_recommendations",
                                                "empty_response", 0, null);
                                    } else {
                                        // Only a non-empty download is stored, so an empty
                                        // response leaves the cache untouched.
                                        mSuggestionCache.store(downloadedEntries);
                                        trackOnlineSearchAction("SearchLoadSuggestions");
                                        IddTracking.trackResponse("search", "sony_recommendations",
                                                "server_load", downloadedEntries.size(), null);
                                    }
                                    // Also called for a null or empty result, so the load is
                                    // counted and the header is re-evaluated.
                                    addRecommendationEntries(downloadedEntries);
                                }
                            });
                        } else {
                            IddTracking.trackResponse("search", "sony_recommendations",
                                    "device_offline", 0, null);
                            // Offline with no cache: the load counts as finished without adding
                            // entries, so the header can be hidden.
                            onLoadFinished();
                            hideRecommendationsHeaderIfNoResults();

                        }
                    }
                }).executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Adds the given list of entries to the views list of entries and calls the
     * {@link #hideRecommendationsHeaderIfNoResults()}.
     * @param entries The list of new entries.
     */
    final void addRecommendationEntries(List<SuggestionEntry> entries) {
        // The load is counted before inserting, even when entries is null.
        onLoadFinished();
        if (entries != null) {
            insertRecommendations(entries);
        }
        hideRecommendationsHeaderIfNoResults();
    }

    /**
     * Releases the promotion view and cancels any pending download. It also removes the package
     * listener that the constructor registered.
     */
    public final void onDestroy() {
        unregisterPromotion();
        mAppMetadataRequester.cancel();
        mPackageHandler.removeOnPackageChangeListener(mOnPackageChangeListener);
    }

    /**
     * Unregisters any Facebook promotion that is currently in the list.
     */
    public final void unregisterPromotion() {
        if (mFacebookPromotionEntry != null) {
            // The ad's view is unregistered before the entry is dropped. Once the entry is null,
            // tryToShowFacebookPromotion may request a new ad.
            mFacebookPromotionEntry.mNativeAd.unregisterView();
            mFacebookPromotionEntry.mItemView = null;
            mFacebookPromotionEntry = null;
        }
    }

    public static void trackOnlineSearchAction(String action, String label) {
        GaTracking.sendEvent("ClassicMode_Search", action, label, 1L);
    }

    public static void trackOnlineSearchAction(String action) {
        trackOnlineSearchAction(action, "");
    }

    /**
     * Clears the suggestions cache asynchronously.
     * @param context A {@link Context} required for retrieving the
     * {@link SuggestionCache}.
     */
    public static void clearCacheAsynchronously(Context context) {
        final SuggestionCache cache = SuggestionCache.getInstance(context);
        StorageManager.getStorageExecutor().execute(new Runnable() {
            @Override
            public void run() {
                cache.deleteSuggestionData();
            }
        });
    }

    /**
     * Called when a package is added. Updates the suggestions by filtering out the entries for
     * packages that has just been installed.
     */
    public final void update() {
        // Promoted entries other than the current promotion are included in this list. They are
        // therefore re-added below as well.
        ArrayList<SuggestionEntry> existingEntries = getExistingEntriesWithAds();

        if (!existingEntries.isEmpty()) {
            final List<SuggestionEntry> remainingEntries =
                    filterInstalledApps(mContext, existingEntries);
            final int numberOfRemainingEntries = remainingEntries.size();
            final boolean atLeastOneWasRemoved = numberOfRemainingEntries != existingEntries.size();
            // The container is rebuilt only when at least one suggested app has since been
            // installed.
            if (atLeastOneWasRemoved) {
                // All online results and earlier promoted entries are removed and the remaining
                // ones are appended at the end of the container, not put back at their old positions.
                mSuggestionEntries.removeTypes(SearchEntry.Type.ONLINE_SEARCH_RESULT);
                mSuggestionEntries.mEntries.removeAll(existingEntries);
                mSuggestionEntries.addAll(remainingEntries);
                mNotifyContainerChanged.dataSetChanged();

                // For example, with 3 entries remaining and a minimum of 4, a download is started
                // to top up the list.
                if (numberOfRemainingEntries < mMinimumRecommendationCount) {
                    appendRecommendations();
                }
            }
        }
    }

    /**
     * Returns a copy of the suggestions entries list where all apps that are already installed on
     * this device has been removed.
     *
     * @param context A Context instance, required for retrieving the
     * {@link PackageManager}.
     * @param suggestions A list of suggestions that should optionally be removed.
     * @return A list of suggestions where all apps that has been installed has been removed.
     *
     */
    public static List<SuggestionEntry> filterInstalledApps(Context context,
            List<SuggestionEntry> suggestions) {
        final PackageManager pm = context.getPackageManager();
        // Builds a new list in the original order. The input list is not modified.
        final List<SuggestionEntry> filteredEntries = new ArrayList<>(suggestions.size());

        // Don't include apps that are already installed
        for (SuggestionEntry suggestionEntry : suggestions) {
            final String packageName = suggestionEntry.mPackageName;

            if (!isInstalled(pm, packageName)) {
                filteredEntries.add(suggestionEntry);
            }
        }
        return filteredEntries;
    }

    /**
     * Checks if the app with the given packageName is installed on this device.
     * @param pm The {@link PackageManager} to use for look up.
     * @param packageName The package name to look for.
     * @return True if the app is installed, false otherwise.
     */
    private static boolean isInstalled(PackageManager pm, String packageName) {
        boolean isInstalled = false;
        try {
            // NameNotFoundException means the package is not installed, so false is returned.
            isInstalled = pm.getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to do.
        }
        return isInstalled;
    }

    /**
     * Append recommendations if we have too few results. After this new
     * suggestions have finished downloading, it will append the results
     * at the end of the list.
     */
    public final void appendRecommendations() {
        ArrayList<SuggestionEntry> existing = getExistingEntriesWithAds();
        // Only shown entries count toward the maximum. For example, with a maximum of 10 and 7
        // shown, a request is made if no other request is running and the device is online.
        final boolean hasTooFewRecommendations = existing.size() < mMaximumRecommendationCount;

        if (hasTooFewRecommendations && canPerformRequest(mContext, mAppMetadataRequester)) {
            // Suggestions pending removal are also passed to the requester, but they do not count
            // toward the maximum above.
            existing.addAll(Collections.unmodifiableList(mSuggestionEntries.mPendingRemovalSuggestions));
            final int position = mSuggestionEntries.mEntries.size();
            // The loading indicator is appended last. The callback only removes the last entry if
            // it is still a LOADING_INDICATOR.
            mSuggestionEntries.add(position, mLoadingEntry);
            mNotifyContainerChanged.itemRangeInserted(position, 1);
            mAppMetadataRequester.request(mContext, existing, new SuggestionRequestCallback() {

                        @Override
                        public void onSuggestionRequestCompleted(List downloadedEntries) {
                            // Remove the loading indicator that was appended last
                            final int position = mSuggestionEntries.mEntries.size() - 1;
                            final SearchEntry lastEntry = mSuggestionEntries.mEntries.get(position);
                            final boolean found =
                                    lastEntry.mType.equals(SearchEntry.Type.LOADING_INDICATOR)
                                    && mSuggestionEntries.mEntries.remove(position) != null;
                            if (found) {
                                mNotifyContainerChanged.itemRangeRemoved(position);
                            }
                            // A null download adds nothing, but the header is still re-evaluated.
                            // Unlike addRecommendationEntries, this path does not count a finished
                            // load.
                            if (downloadedEntries != null) {
                                insertRecommendations(downloadedEntries);
                                // insertRecommendations has already filtered this list in place,
                                // so the stored list excludes the dropped entries.
                                mSuggestionCache.store(downloadedEntries);
                                IddTracking.trackResponse("search", "sony_recommendations", "server_load", downloadedEntries.size(), null);
                            }
                            hideRecommendationsHeaderIfNoResults();
                        }
            });

            trackOnlineSearchAction("SearchLoadSuggestions");
        }
    }

    /**
     * The given list must be mutable, because filtered entries are removed from it in place.
     * Entries that survive are appended at the end of the container.
     */
    final void insertRecommendations(List<SuggestionEntry> entries) {

        if (!entries.isEmpty()) {
            final HashSet<String> uniqueEntries = new HashSet<>(entries.size());
            HashSet<String> suggestionPkgNameSet = null;

            if (mSuggestionEntries != null) {
                suggestionPkgNameSet = getSuggestionPackageNameSet();
            }

            for (Iterator<SuggestionEntry> iterator = entries.iterator(); iterator.hasNext();) {
                final SuggestionEntry entry = iterator.next();

                // Suggestions matching the promotion are detected by label, compared
                // case-insensitively, not by package name.
                if (mFacebookPromotionEntry != null &&
                        entry.mLabel.equalsIgnoreCase(mFacebookPromotionEntry.mLabel)) {
                    iterator.remove();

                } else if (suggestionPkgNameSet != null &&
                        suggestionPkgNameSet.contains(entry.mPackageName)) {
                    iterator.remove();

                } else if (!uniqueEntries.add(entry.mPackageName)) {
                    iterator.remove();
                }
            }
        }

        // Checked again because the filtering may have emptied the list.
        if (!entries.isEmpty()) {
            final int startIndex = mSuggestionEntries.mEntries.size();
            mSuggestionEntries.addAll(entries);
            mNotifyContainerChanged.itemRangeInserted(startIndex, entries.size());
        }
    }

    /**
     * Returns whether a recommendations download operation can be performed or not.
     * @param context A Context object for accessing resources.
     * @param requester The Requester whose state to check.
     * @return True if a request can be performed, false otherwise.
     */
    public static boolean canPerformRequest(Context context, Requester requester) {
        // Both conditions are required: no request in progress and an internet connection.
        return !requester.isRequesting() && CompatUtils.hasInternetConnection(context);
    }

    /**
     * Gets a {@link HashSet} of all the package names of all currently shown
     * search suggestions.
     * @return The suggestion list of package names, or an empty set if
     * there are none.
     */
    private HashSet<String> getSuggestionPackageNameSet() {
        final int num = mSuggestionEntries.mEntries.size();
        final HashSet<String> result = new HashSet<>(num);

        for (int pos = 0; pos < num; pos++) {
            final SearchEntry entry = mSuggestionEntries.get(pos);

            // Only plain online results count here. Promoted entries are not included.
            if (entry.mType == SearchEntry.Type.ONLINE_SEARCH_RESULT) {
                result.add(((SuggestionEntry) entry).mPackageName);
            }
        }

        return result;
    }

    /**
     * Gets a list of all currently existing suggestion entries.
     * @return The existing suggestion entries. Can be empty but not {@code null}.
     */
    public final ArrayList<SuggestionEntry> getExistingEntriesWithAds() {
        final int size = mSuggestionEntries.mEntries.size();
        final ArrayList<SuggestionEntry> entries = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            SearchEntry current = mSuggestionEntries.get(i);
            final SearchEntry.Type type = current.mType;

            // Other promoted results count as suggestions, but the current promotion entry is
            // excluded by identity.
            if (type == SearchEntry.Type.ONLINE_SEARCH_RESULT ||
                    (type == SearchEntry.Type.FACEBOOK_PROMOTED_RESULT &&
                    current != mFacebookPromotionEntry)) {

                entries.add((SuggestionEntry) current);
            }
        }

        return entries;
    }

    /**
     * Updates the {@link #mRecommendationsHeader} header.
     * @param showTitle {@code true} if the header title should be visible or
     * {@code false}.
     * @param showSubtitle {@code true} if the header subtitle should be visible or {@code false}.
     */
    private void updateRecommendationsHeader(boolean showTitle, boolean showSubtitle) {
        boolean didChange = false;
        if (mRecommendationsHeader.mShowTitle != showTitle) {
            mRecommendationsHeader.mShowTitle = showTitle;
            didChange = true;
        }
        if (mRecommendationsHeader.mShowSubtitle != showSubtitle) {
            mRecommendationsHeader.mShowSubtitle = showSubtitle;
            didChange = true;
        }
        // Listeners are notified only if a flag actually changed and the header is still in the
        // container.
        if (didChange) {
            final int index = mSuggestionEntries.indexOf(mRecommendationsHeader);
            if (index != -1) {
                mNotifyContainerChanged.itemChanged(index);
            }
        }
    }

    /**
     * Enables or disables the {@link XperiaServicesReceiver} depending on whether the feature is
     * enabled, and turns off the {@link UserSettings.Setting#GET_ONLINE_SUGGESTIONS} user setting
     * when the feature is disabled.
     * @param context The context.
     * @return true - if disabled, false - if enabled.
     */
    public static boolean updateFeatureEnabledState(Context context) {
        boolean isEnabled = isFeatureEnabled(context);

        ComponentName appComopnent = new ComponentName(context, XperiaServicesReceiver.class);
        // DONT_KILL_APP keeps the app's process running when the receiver's state is changed.
        context.getPackageManager().setComponentEnabledSetting(appComopnent,
                isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // The setting is only ever turned off here. Enabling the feature does not turn it back on.
        if (!isEnabled) {
            UserSettings.writeValue(context, UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                    UserSettings.Source.XPERIA_HOME, false);
        }

        // The result is inverted: true means the feature is disabled.
        return !isEnabled;
    }

    /**
     * Checks if the ap recommendations feature will be enabled or not depending on various
     * configurations that are set in Xperia home.
     * @param context The context.
     */
    public static boolean isFeatureEnabled(Context context) {
        // All three conditions must hold for the feature to be enabled.
        return !GaTracking.isAppRecommendationsFeatureDisabled()
                && context.getResources().getBoolean(R.bool.enable_search_recommendations_feature)
                && PackageHandler.isGooglePlayPackageInstalled(context);
    }
}
