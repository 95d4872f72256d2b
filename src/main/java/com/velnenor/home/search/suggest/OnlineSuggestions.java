/*
 * Builds the online recommendations section of a search list inside a shared SearchEntryContainer:
 * a heading, a loading indicator, one promotion slot and suggested apps. Each change is reported
 * to a NotifyContainerChanged listener. The constructor starts two loads. One is the promotion: a
 * Facebook native ad, or a random Erabu entry every few ads or when the ad fails. The other is the
 * suggestions, from the cache first, else from the server. Once both finish, the top loading
 * indicator goes, and an empty result shows the no-connection subtitle. Public methods later prune
 * installed apps and top the list up between configured bounds.
 */
package com.velnenor.home.search.suggest;

import static com.velnenor.home.search.entry.SearchEntry.Type.ONLINE_SEARCH_RESULT;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.Ad;
import com.facebook.ads.NativeAd;
import com.velnenor.home.R;
import com.velnenor.home.search.NotifyContainerChanged;
import com.velnenor.home.search.SearchEntryContainer;
import com.velnenor.home.search.SearchPreferenceManager;
import com.velnenor.home.search.entry.ErabuSuggestionsEntry;
import com.velnenor.home.search.entry.FacebookPromotionEntry;
import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.LoadingEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SearchEntry.Type;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class OnlineSuggestions {

    private static final String TAG = OnlineSuggestions.class.getSimpleName();

    /**
     * Shared by all instances; picks which Erabu entry becomes the promotion.
     */
    private static final Random sRandomGenerator = new Random();

    private final Handler mMainThreadHandler;

    /**
     * Also passed to canPerformRequest, so a request already in flight blocks further top-ups.
     */
    final private Requester mAppMetadataRequester = new AppMetadataRequester();

    private final NotifyContainerChanged mNotifyContainerChanged;

    private final SuggestionCache mSuggestionCache;

    private final ErabuCache mErabuCache;

    private final UserSettings mUserSettings;

    /**
     * When fewer entries than this are shown, loadSuggestions, update and onSuggestionDismissed
     * ask for more.
     */
    private final int mMinimumRecommendationCount;

    /**
     * appendRecommendations does nothing once getExistingEntriesWithAds reaches this count.
     */
    private final int mMaximumRecommendationCount;

    /**
     * Number of Facebook ads shown between Erabu promotions, compared against the counter kept in
     * SearchPreferenceManager.
     */
    private final int mErabuRecommendationExposeFrequency;

    /**
     * A single instance serves both as the top indicator for the initial load and as the bottom
     * indicator while more suggestions are fetched.
     */
    private final LoadingEntry mLoadingEntry;

    private final SearchEntryContainer mSuggestionEntries;

    private final DismissedAppManager mDismissedAppManager;

    private final FacebookAdCache mFacebookAdCache;

    /**
     * Created lazily by injectAds and reused for every ad request; destroyPromotion detaches and
     * clears it.
     */
    private FacebookAdCache.LoadListener mFacebookLoadListener;

    /**
     * The top promotion slot; null when no ad is shown or an Erabu entry took the slot. It is
     * excluded from getExistingEntriesWithAds, and filterOutDuplicates drops suggestions with its
     * label.
     */
    private FacebookPromotionEntry mFacebookPromotionEntry;

    private HeadingEntry mRecommendationsHeader;

    /**
     * Counts finished initial loads; the promotion and the suggestions each add one, so reaching 2
     * means both are done.
     */
    private int mFinishedInitialLoadCount;

    public OnlineSuggestions(Context context, SearchEntryContainer entryContainer,
            NotifyContainerChanged notifyContainerChanged, UserSettings userSettings, FacebookAdCache facebookAdCache) {

        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mSuggestionEntries = entryContainer;
        mNotifyContainerChanged = notifyContainerChanged;
        mUserSettings = userSettings;
        mSuggestionCache = SuggestionCache.getInstance(context);
        mErabuCache = ErabuCache.getInstance(context);
        Resources resources = context.getResources();
        mMinimumRecommendationCount = resources.getInteger(R.integer.config_minimumRecommended);
        mMaximumRecommendationCount = resources.getInteger(R.integer.config_maximumRecommended);
        mErabuRecommendationExposeFrequency = context.getResources().getInteger(
                R.integer.config_erabuRecommendationExposeFrequency);
        mLoadingEntry = new LoadingEntry();
        mDismissedAppManager = StorageManager.getDismissedAppManager(context);
        mFacebookAdCache = facebookAdCache;
        mFinishedInitialLoadCount = 0;
        // Starts both asynchronous loads; the heading and loading indicator are already in the
        // container before the constructor returns.
        load(context);
    }

    private void load(Context context) {
        // The heading must come first because addFirstLoadingItem places the indicator just after
        // the last ONLINE_HEADING.
        addRecommendationsHeader(context);
        addFirstLoadingItem();
        loadPromotion(context);
        loadSuggestions(context);
    }

    private void addRecommendationsHeader(Context context) {
        // A new heading is appended at the end of the container, at the old count; if one already
        // exists, only its subtitle is hidden again.
        if (!mSuggestionEntries.contains(Type.ONLINE_HEADING)) {
            String title = context.getString(R.string.search_recommendations_heading_text);
            mRecommendationsHeader = new HeadingEntry(Type.ONLINE_HEADING, title,
                    context.getString(R.string.search_no_connection_message_text), false);
            int size = mSuggestionEntries.getCount();
            mSuggestionEntries.add(mRecommendationsHeader);
            mNotifyContainerChanged.itemRangeInserted(size, 1);
        } else {
            mRecommendationsHeader.showSubtitle(false);
        }
    }

    private void loadPromotion(final Context context) {
        // Without a connection the promotion counts as finished at once with no entry, so the
        // initial-load counter still reaches 2.
        if (!CompatUtils.hasInternetConnection(context)) {
            addPromotion(null);
        } else if (mFacebookPromotionEntry == null) {
            // Shared by the Erabu path and the Facebook error fallback: a non-empty Erabu result
            // becomes the promotion, otherwise the load finishes empty.
            final SuggestionRequestCallback suggestionRequestCallback = new SuggestionRequestCallback() {

                @Override
                public void onSuggestionRequestCompleted(List<SuggestionEntry> erabuEntries) {
                    if (erabuEntries != null && !erabuEntries.isEmpty()) {
                        addErabuPromotion(erabuEntries);
                    } else {
                        addPromotion(null);
                    }
                }
            };
            // Each loaded Facebook ad raises the show counter; when it reaches
            // mErabuRecommendationExposeFrequency the counter is reset and Erabu is used instead.
            // With a frequency of 3, ads show at counters 0, 1 and 2, then Erabu shows and the
            // counter returns to 0.
            if (shouldShowErabuRecommendation(context)) {
                SearchPreferenceManager.getInstance(context.getApplicationContext()).resetFacebookAdsShowCounter();
                mErabuCache.load(context, suggestionRequestCallback);
            } else {
                mFacebookAdCache.loadAd(new FacebookAdCache.LoadListener() {
                    @Override
                    public void onError() {
                        // A failed ad falls back to Erabu without touching the counter.
                        mErabuCache.load(context, suggestionRequestCallback);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        addPromotion((NativeAd) ad);
                        OnlineSuggestions.trackOnlineSearchAction("SearchPromotionLoaded", "facebook",
                                mUserSettings);
                        SearchPreferenceManager.getInstance(context).increaseFacebookAdsShowCounter();
                    }
                });
            }
        }
    }

    private void addPromotion(final NativeAd nativeAd) {
        // Posted to the main thread, so container changes happen there whichever thread ran the ad
        // or cache callback.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Counted before inserting, so the position below reflects whether the top loading
                // indicator is already gone.
                onLoadFinished();
                if (nativeAd != null) {
                    mFacebookPromotionEntry = new FacebookPromotionEntry(nativeAd);
                    // If the other load is done, the indicator has been removed and the promotion
                    // goes right under the heading; otherwise it goes right after the
                    // still-present indicator.
                    Type type = isFirstLoadFinished() ? Type.ONLINE_HEADING
                            : Type.LOADING_INDICATOR;
                    int position = mSuggestionEntries.getLastPositionOfType(type) + 1;
                    mSuggestionEntries.add(position, mFacebookPromotionEntry);
                    mNotifyContainerChanged.itemRangeInserted(position, 1);
                }
                checkNetworkMessage();
            }
        });

    }

    private void addErabuPromotion(final List<SuggestionEntry> erabuSuggestionsEntries) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                onLoadFinished();
                if (erabuSuggestionsEntries != null && !erabuSuggestionsEntries.isEmpty()) {
                    // A uniformly random entry is promoted; with 4 entries, nextInt(4) yields an
                    // index from 0 to 3.
                    int randomPickedItemIndex = sRandomGenerator.nextInt(erabuSuggestionsEntries.size());
                    ErabuSuggestionsEntry erabuSuggestionsEntry = (ErabuSuggestionsEntry) erabuSuggestionsEntries
                            .get(randomPickedItemIndex);

                    if (erabuSuggestionsEntry != null) {
                        // Erabu Promotion
                        mFacebookPromotionEntry = null;
                        Type type = isFirstLoadFinished() ? Type.ONLINE_HEADING
                                : Type.LOADING_INDICATOR;
                        int position = mSuggestionEntries.getLastPositionOfType(type) + 1;
                        mSuggestionEntries.add(position, erabuSuggestionsEntry);
                        mNotifyContainerChanged.itemRangeInserted(position, 1);
                        OnlineSuggestions.trackOnlineSearchAction("SearchPromotionLoaded", "erabu",
                                mUserSettings);
                    }
                }
                checkNetworkMessage();
            }
        });
    }

    private void onLoadFinished() {
        mFinishedInitialLoadCount++;
        if (isFirstLoadFinished()) {
            removeFirstLoadingItem();
        }
    }

    private void checkNetworkMessage() {
        // Acts only after both initial loads; the message appears when there is neither a top
        // Facebook promotion nor any listed suggestion or ad.
        if (isFirstLoadFinished()) {
            List<SuggestionEntry> existingEntries = getExistingEntriesWithAds();
            if (mFacebookPromotionEntry == null && existingEntries.isEmpty()) {
                showNoNetworkMessage();
            }
        }
    }

    private boolean isFirstLoadFinished() {
        // 2 matches the two initial loads, promotion and suggestions.
        return mFinishedInitialLoadCount >= 2;
    }

    private void addFirstLoadingItem() {
        // Placed directly below the heading, where removeFirstLoadingItem later looks for it.
        int position = mSuggestionEntries.getLastPositionOfType(Type.ONLINE_HEADING) + 1;
        mSuggestionEntries.add(position, mLoadingEntry);
        mNotifyContainerChanged.itemRangeInserted(position, 1);
    }

    private void addLastLoadingItem() {
        // Appended at the end, where removeLastLoadingItem later looks for it.
        int position = mSuggestionEntries.getCount();
        mSuggestionEntries.add(position, mLoadingEntry);
        mNotifyContainerChanged.itemRangeInserted(position, 1);
    }

    private void removeFirstLoadingItem() {
        int position = mSuggestionEntries.getLastPositionOfType(Type.ONLINE_HEADING) + 1;

        // The listener is notified only when the container reports removing a LOADING_INDICATOR at
        // the slot under the heading, so a repeated call changes nothing.
        if (mSuggestionEntries.remove(position, Type.LOADING_INDICATOR)) {
            mNotifyContainerChanged.itemRangeRemoved(position, 1);
        }
    }

    private void removeLastLoadingItem() {
        int position = mSuggestionEntries.getCount() - 1;

        // Same guarded removal for the indicator added by addLastLoadingItem at the end.
        if (mSuggestionEntries.remove(position, Type.LOADING_INDICATOR)) {
            mNotifyContainerChanged.itemRangeRemoved(position, 1);
        }
    }

    private void loadSuggestions(final Context context) {
        mSuggestionCache.load(context, new SuggestionRequestCallback() {
            @Override
            public void onSuggestionRequestCompleted(List<SuggestionEntry> entries) {
                // Cached hits count as the finished suggestions load. If there are fewer than the
                // minimum, e.g. 2 cached with a minimum of 5, a server request for more follows.
                if (!entries.isEmpty()) {
                    addRecommendationEntries(entries);
                    if (entries.size() < mMinimumRecommendationCount) {
                        appendRecommendations(context);
                    }
                } else {
                    // An empty cache goes to the server when online; offline, the load is marked
                    // finished with nothing so the no-connection message can appear.
                    if (CompatUtils.hasInternetConnection(context)) {
                        prepareServerRequest(context);
                    } else {
                        onLoadFinished();
                        checkNetworkMessage();
                    }
                }
            }
        });
    }

    private void showNoNetworkMessage() {
        // Reveals the no-connection text given to the heading, then refreshes the whole list.
        mRecommendationsHeader.showSubtitle(true);
        mNotifyContainerChanged.dataSetChanged();
    }

    private void prepareServerRequest(final Context context) {
        // Clears listed plain suggestions first so the server result does not stack on old ones.
        removeRecommendations();
        performServerRequest(context);
    }

    private void performServerRequest(final Context context) {
        // The currently shown entries go along with the request.
        List<SuggestionEntry> entries = getExistingEntriesWithAds();
        mAppMetadataRequester.request(context, entries, new SuggestionRequestCallback() {
            @Override
            public void onSuggestionRequestCompleted(List<SuggestionEntry> searchHits) {
                // Only a non-empty result is cached and tracked, but an empty one still reaches
                // addRecommendationEntries so the initial-load counter advances.
                if (!searchHits.isEmpty()) {
                    mSuggestionCache.store(searchHits);
                    trackOnlineSearchAction("SearchLoadSuggestions", mUserSettings);
                }
                addRecommendationEntries(searchHits);
            }
        });
    }

    private void addRecommendationEntries(List<SuggestionEntry> searchHits) {
        // Counts one finished initial load; only the initial cache and server paths call this,
        // while later fetches go straight to insertRecommendations.
        onLoadFinished();
        if (searchHits.isEmpty()) {
            checkNetworkMessage();
        } else {
            List<SuggestionEntry> filtered = filterOutDuplicates(searchHits);
            insertRecommendations(filtered);
        }
    }

    public void cleanUp() {
        destroyPromotion();
        mAppMetadataRequester.cancel();
        mErabuCache.cleanUp();
    }

    private void destroyPromotion() {
        // Releases the view registration of the top Facebook ad, if any.
        if (mFacebookPromotionEntry != null) {
            NativeAd nativeAd = mFacebookPromotionEntry.getNativeAd();
            nativeAd.unregisterView();
        }

        // Detaches the in-list ad listener so late ads no longer edit the container; injectAds
        // makes a fresh one next time.
        if (mFacebookLoadListener != null) {
            mFacebookAdCache.removeLoadListener(mFacebookLoadListener);
            mFacebookLoadListener = null;
        }
    }

    private void removeRecommendations() {
        int countBefore = mSuggestionEntries.getCount();

        // Removes every plain suggestion; promoted entries stay.
        mSuggestionEntries.removeTypes(ONLINE_SEARCH_RESULT);

        int countAfter = mSuggestionEntries.getCount();
        int totalCount = countBefore - countAfter;

        // Reported as one block at the new end: 8 entries before and 5 after gives
        // itemRangeRemoved(5, 3).
        mNotifyContainerChanged.itemRangeRemoved(countAfter, totalCount);
    }

    public static void trackOnlineSearchAction(String action, String label, UserSettings userSettings) {
        // The event category depends on whether automatic desktop mode is on; the value is always
        // 1.
        TrackingUtil.sendEvent(userSettings.isAutomaticDesktopEnabled() ? "ModernMode_Search"
                : "ClassicMode_Search", action, label, 1L);
    }

    public static void trackOnlineSearchAction(String action, UserSettings userSettings) {
        // Same event with an empty label.
        trackOnlineSearchAction(action, "", userSettings);
    }
    public static void clearCacheAsynchronously(Context context) {
        // Starts clearing the data of both caches without waiting for it to finish.
        SuggestionCache.getInstance(context).deleteSuggestionDataAsynchronously();
        ErabuCache.getInstance(context).deleteSuggestionDataAsynchronously();
    }

    public void update(Context context) {
        // Shown entries, including in-list ads, are checked against installed packages.
        ArrayList<SuggestionEntry> entries = getExistingEntriesWithAds();

        if (!entries.isEmpty()) {
            ArrayList<SuggestionEntry> filtered = filterInstalledApps(context, entries);
            int filteredSize = filtered.size();
            // Only a size change triggers work, meaning at least one shown app is now installed.
            boolean modified = filteredSize != entries.size();

            if (modified) {
                // Walks backwards so removing index i does not shift the indices still to be
                // visited.
                for (int i = mSuggestionEntries.getCount() - 1; i >= 0; i--) {
                    SearchEntry existingEntry = mSuggestionEntries.get(i);
                    if (entries.contains(existingEntry)) {
                        mSuggestionEntries.remove(i, existingEntry.getType());
                    }
                }
                // Survivors are appended at the end of the container rather than put back in their
                // old slots, and the whole list is refreshed.
                mSuggestionEntries.addAll(filtered);
                mNotifyContainerChanged.dataSetChanged();
                if (filteredSize < mMinimumRecommendationCount) {
                    appendRecommendations(context);
                }
            }
        }
    }

    public static ArrayList<SuggestionEntry> filterInstalledApps(Context context, ArrayList<SuggestionEntry> entries) {
        // Works on a copy, so the caller's list keeps every entry; three entries with one
        // installed give a new list of two.
        ArrayList<SuggestionEntry> notInstalled = new ArrayList<SuggestionEntry>(entries);
        PackageManager packageManager = context.getPackageManager();
        Iterator<SuggestionEntry> iterator = notInstalled.iterator();

        while (iterator.hasNext()) {
            SuggestionEntry entry = iterator.next();
            if (isInstalled(packageManager, entry.getPackageName())) {
                iterator.remove();
            }
        }
        return notInstalled;
    }

    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        boolean isInstalled;
        try {
            // Flags 0 asks for no extra package details; a missing package throws
            // NameNotFoundException, which is read as not installed.
            isInstalled = packageManager.getPackageInfo(packageName, 0) != null;
        } catch (NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public void appendRecommendations(Context context) {
        List<SuggestionEntry> existing = getExistingEntriesWithAds();
        // Do nothing if the max amount of recommendations have been reached
        if (existing.size() < mMaximumRecommendationCount) {
            // Requires no request in flight and a connection.
            if (canPerformRequest(context, mAppMetadataRequester)) {
                // Entries pending removal join the list sent with the request, alongside the shown
                // ones.
                existing.addAll(mSuggestionEntries.getPendingRemovalSuggestions());
                // The bottom indicator stays until the callback removes it.
                addLastLoadingItem();
                fetchMoreRecommendations(context, existing);
            }
        }
    }

    private void fetchMoreRecommendations(Context context, List<SuggestionEntry> existing) {
        mAppMetadataRequester.request(context, existing, new SuggestionRequestCallback() {
            @Override
            public void onSuggestionRequestCompleted(List<SuggestionEntry> searchHits) {
                // The removal is guarded, so it is harmless if the indicator is no longer last.
                removeLastLoadingItem();
                // filterOutDuplicates edits searchHits in place and returns the same list, so the
                // cache below stores the filtered hits.
                List<SuggestionEntry> filtered = filterOutDuplicates(searchHits);
                insertRecommendations(filtered);
                mSuggestionCache.store(searchHits);
            }
        });
        // Tracked when the request is sent, not when it returns.
        trackOnlineSearchAction("SearchLoadSuggestions", mUserSettings);
    }

    private void insertRecommendations(List<SuggestionEntry> filtered) {
        // New entries land at the end, so the inserted range starts at the old count: 6 before and
        // 9 after reports itemRangeInserted(6, 3).
        int countBefore = mSuggestionEntries.getCount();

        mSuggestionEntries.addAll(filtered);
        int countAfter = mSuggestionEntries.getCount();
        int totalCount = countAfter - countBefore;

        mNotifyContainerChanged.itemRangeInserted(countBefore, totalCount);
        // Every insertion triggers ad requests that may replace some of the new suggestions.
        injectAds();
    }

    public void onSuggestionDismissed(Context context, String packageName) {
        // The package is recorded as dismissed and dropped from the cache before a replacement is
        // considered.
        mDismissedAppManager.add(packageName);
        mSuggestionCache.remove(packageName);

        trackOnlineSearchAction("SearchRecommendedDismissed", mUserSettings);

        List<SuggestionEntry> entries = getExistingEntriesWithAds();
        // Replace the recommendation that was dismissed if there are too few recommendations
        if (entries.size() < mMinimumRecommendationCount) {
            if (canPerformRequest(context, mAppMetadataRequester)) {
                appendRecommendations(context);
            }
        }
    }

    /**
     * @return <code>true</code> only if receiving more recommendations is allowed.
     */
    public static boolean canPerformRequest(Context context, Requester requester) {
        // A requester already busy refuses, as does a device without a connection.
        return !requester.isRequesting()
                && CompatUtils.hasInternetConnection(context);
    }

    /**
     * @param entries The entries to filter.
     * @return A list of entries that does not have duplicates.
     */
    private List<SuggestionEntry> filterOutDuplicates(List<SuggestionEntry> entries) {
        // Changes the passed list itself. It drops an entry whose label equals the top Facebook
        // promotion's label, ignoring case, or whose package is already listed as a plain
        // suggestion.
        if (!entries.isEmpty()) {
            Iterator<SuggestionEntry> iterator = entries.iterator();
            HashSet<String> suggestionPackageNames = null;

            if (mSuggestionEntries != null) {
                // Built once per call, so each hit is checked with a set lookup instead of a scan
                // of the container.
                suggestionPackageNames = getSuggestionPackageNameSet();
            }

            while (iterator.hasNext()) {
                SuggestionEntry entry = iterator.next();
                if (mFacebookPromotionEntry != null && entry.getLabel().equalsIgnoreCase(mFacebookPromotionEntry.getLabel())) {
                    iterator.remove();
                } else if (suggestionPackageNames != null && suggestionPackageNames.contains(entry.getPackageName())) {
                    iterator.remove();
                }
            }
        }
        return entries;
    }

    private HashSet<String> getSuggestionPackageNameSet() {
        // Only ONLINE_SEARCH_RESULT entries contribute, so packages shown as promoted entries are
        // not treated as duplicates.
        int mapSize = mSuggestionEntries.getCount();
        HashSet<String> packageNameSet = new HashSet<String>(mapSize);
        for (int i = 0; i < mapSize; ++i) {
            SearchEntry entry = mSuggestionEntries.get(i);
            if (entry.getType() == ONLINE_SEARCH_RESULT) {
                SuggestionEntry suggestionEntry = (SuggestionEntry) entry;
                String packageName = suggestionEntry.getPackageName();
                packageNameSet.add(packageName);
            }
        }
        return packageNameSet;
    }

    private void replaceSuggestionWithPromotion(NativeAd nativeAd, int position, SuggestionEntry suggestionEntry) {
        // The swap happens only if the container removes a plain suggestion at that position; the
        // new entry keeps that suggestion's package name and rating.
        if (mSuggestionEntries.remove(position, ONLINE_SEARCH_RESULT)) {
            FacebookPromotionEntry facebookPromotionEntry = new FacebookPromotionEntry(nativeAd,
                    suggestionEntry.getPackageName(), suggestionEntry.getRating());
            // Removal and insertion are reported separately at the same position.
            mNotifyContainerChanged.itemRangeRemoved(position, 1);
            mSuggestionEntries.add(position, facebookPromotionEntry);
            mNotifyContainerChanged.itemRangeInserted(position, 1);
            trackOnlineSearchAction("SearchPromotionLoaded", "facebook", mUserSettings);
        }
    }

    private void injectAds() {
        // Created once and shared by every ad request until destroyPromotion clears it.
        if (mFacebookLoadListener == null) {
            mFacebookLoadListener = new FacebookAdCache.LoadListener() {
                @Override
                public void onError() {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // An ad replaces the first plain suggestion whose label equals its title,
                    // ignoring case; an ad matching no suggestion is dropped.
                    if (ad != null) {
                        NativeAd nativeAd = (NativeAd) ad;
                        String title = nativeAd.getAdTitle();
                        int position = findLabelPositionInSuggestionList(title);
                        if (position >= 0) {
                            SearchEntry searchEntry = mSuggestionEntries.get(position);
                            replaceSuggestionWithPromotion(nativeAd, position, (SuggestionEntry) searchEntry);
                        }
                    }
                }
            };
        }

        // Ten ad loads per call, all delivered to the same listener.
        for (int i = 0; i < 10; ++i) {
            mFacebookAdCache.loadAd(mFacebookLoadListener);
        }
    }

    private int findLabelPositionInSuggestionList(String title) {
        // Stays -1 when no plain suggestion matches; otherwise the first match wins.
        int position = -1;
        int size = mSuggestionEntries.getCount();
        for (int i = 0; i < size; ++i) {
            SearchEntry searchEntry = mSuggestionEntries.get(i);
            if (searchEntry.getType() == ONLINE_SEARCH_RESULT && searchEntry.getLabel().equalsIgnoreCase(title)) {
                position = i;
                break;
            }
        }
        return position;
    }

    private ArrayList<SuggestionEntry> getExistingEntriesWithAds() {
        int size = mSuggestionEntries.getCount();
        ArrayList<SuggestionEntry> entries = new ArrayList<SuggestionEntry>(size);

        for (int i = 0; i < size; i++) {
            SearchEntry entry = mSuggestionEntries.get(i);
            Type type = entry.getType();

            // && binds tighter than ||, so the identity check applies only to Facebook entries:
            // ads placed inside the list count, the top promotion does not.
            if (type == ONLINE_SEARCH_RESULT
                    || type == Type.ERABU_PROMOTED_ENTRY
                    || type == Type.FACEBOOK_PROMOTED_RESULT && entry != mFacebookPromotionEntry) {
                entries.add((SuggestionEntry) entry);
            }
        }
        return entries;
    }

    private boolean shouldShowErabuRecommendation(Context context) {
        // Reads the counter through the application-wide preference instance.
        int facebookAdsShowCounter = SearchPreferenceManager.getInstance(context.getApplicationContext())
                .getFacebookAdsShowCounter();
        // With a frequency of 3, a counter of 3 or more selects Erabu.
        return facebookAdsShowCounter >= mErabuRecommendationExposeFrequency;
    }
}
