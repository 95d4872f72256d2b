/*
 * Drives the launcher search bar view. It decides whether the bar is enabled by combining a stored
 * user preference with whether a global search activity exists, launches text and voice search
 * with a scale-up animation from the tapped icon, and loads the bar's icons from the search
 * activity's meta-data. The constructor registers a broadcast receiver and reads the preference on
 * a background thread, then posts the result to the main looper, where enableSearchBar applies it
 * and marks the presenter initialized. setView can come before or after that result, because it
 * applies whatever state is stored; most public methods use the view without a null check, so
 * setView must come first. onDestroy unregisters the receiver and sets a flag that makes work
 * already posted do nothing.
 */
package com.velnenor.home.search;

import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.cui.CuiDesktopObserver;
import com.velnenor.home.statistics.TrackingUtil;

/**
 * The Presenter partner in presenter-view communications for the
 * Search Bar.
 */
public class SearchBarPresenter implements CuiDesktopObserver {

    /**
     * Events that arise while the view is in config mode are queued here and handed to the view on
     * config exit instead of being applied at once.
     */
    public enum SearchBarPendingEvent {
        PENDING_EVENT_DISABLE
    }

    private final Context mContext;
    private final SearchManager mSearchManager;
    /**
     * Held in a field so that the same instance registered in the constructor can be unregistered
     * in onDestroy.
     */
    private final SearchActivityReceiver mSearchActivityReceiver = new SearchActivityReceiver();

    private SearchBarPresenterListener mListener;
    private SearchBarView mSearchBarView;
    /**
     * Starts false and only becomes true once the background preference read posts its result, so
     * a view attached early starts hidden.
     */
    private boolean mSearchBarEnabled;
    /**
     * Used as the preference value when the user has never stored a choice.
     */
    private final boolean mSearchBarEnabledDefault;
    /**
     * Set on the main thread after the first enableSearchBar call. Before that, enableSearchBar
     * runs even when the state is unchanged, and the receiver skips enabled-state updates.
     */
    private boolean mIsInitialized = false;
    /**
     * Checked by enableSearchBar and the receiver, so runnables posted before onDestroy have no
     * effect afterwards.
     */
    private boolean mIsDestroyed = false;
    /**
     * The background task and the receiver both post here, so state fields and view calls are
     * touched on the main thread.
     */
    private final Handler mMainHandler;
    /**
     * Set only while the view is in config mode; consumed and cleared by onCuiExit.
     */
    private SearchBarPendingEvent mPendingEvent;

    /**
     * Orientation at the last icon load. It starts UNDEFINED so the first orientation check always
     * reloads the icons.
     */
    private int mCurrentSearchIconOrientation = Configuration.ORIENTATION_UNDEFINED;
    private int mCurrentVoiceSearchIconOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Creates a new SearchBarPresenter.
     *
     * @param context      the Context.
     * @param searchManager the searchManager.
     */
    public SearchBarPresenter(Context context, SearchManager searchManager) {
        mContext = context;
        mSearchManager = searchManager;
        mMainHandler = new Handler(mContext.getMainLooper());

        mSearchBarEnabledDefault = HomeApplication.getResourceManager(mContext)
                .getBoolean(R.bool.show_search_bar);

        // Registration happens here, and onDestroy unregisters, so onDestroy should be called once
        // per presenter.
        registerSearchActivityReceiver();
        enableSearchBarAsync();
    }

    private void enableSearchBarAsync() {
        // Captured on the calling thread before the task starts. enableSearchBar checks again when
        // the result is applied, in case the search activity changed in between.
        final boolean isAllowedToBeEnabled = isAllowedToBeEnabled();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Read on a pool thread because the first getSharedPreferences call may load the
                // file from disk.
                SharedPreferences sharedPreferences =
                        mContext.getSharedPreferences("SEARCH_BAR_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                final boolean userSettingEnabled = sharedPreferences.getBoolean(
                        "SEARCH_BAR_SHARED_PREFERENCES_KEY", mSearchBarEnabledDefault);
                // We need to make sure the user setting is compatible with global activity
                final boolean isEnabled = userSettingEnabled && isAllowedToBeEnabled;
                // True only when the stored value is true but no global search activity exists.
                // For example, stored true and allowed false gives isEnabled false and
                // updateSharedPref true, so false gets persisted. A stored false is never
                // rewritten here.
                final boolean updateSharedPref = (isEnabled != userSettingEnabled);

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mIsInitialized is set after this call so that enableSearchBar still
                        // passes its !mIsInitialized check when the result equals the default
                        // false.
                        enableSearchBar(isEnabled, updateSharedPref);
                        mIsInitialized = true;
                    }
                });

                return null;
            }
        };
        // Uses the thread pool rather than the default serial executor, so the read does not wait
        // behind other queued AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called when the Home Activity is being destroyed.
     *
     * This call will unregister the SearchActivity broadcast receiver
     */
    public void onDestroy() {
        mContext.unregisterReceiver(mSearchActivityReceiver);

        if (mSearchBarView != null) {
            // Detaches the view's listener so later clicks cannot reach a presenter whose listener
            // is already cleared.
            mSearchBarView.setListener(null);
        }

        mListener = null;
        mIsDestroyed = true;
    }

    /**
     * Set the SearchBarPresenterListener
     *
     * @param listener The listener.
     */
    public void setSearchBarPresenterListener(SearchBarPresenterListener listener) {
        mListener = listener;
    }

    private void registerSearchActivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SearchManager.INTENT_GLOBAL_SEARCH_ACTIVITY_CHANGED);
        filter.addAction(SearchManager.INTENT_ACTION_SEARCHABLES_CHANGED);
        mContext.registerReceiver(mSearchActivityReceiver, filter);
    }

    /**
     * Call when search bar view instance is available.
     *
     * @param searchBarView the SearchBarView to communicate with
     */
    public void setView(SearchBarView searchBarView) {
        mSearchBarView = searchBarView;
        // Routes taps to the search launchers, long press to the presenter listener, and a
        // config-mode toggle to enableSearchBar with persistence.
        mSearchBarView.setListener(new SearchBarView.SearchBarViewListener() {
            @Override
            public void onVoiceSearchClicked() {
                startVoiceSearch();
            }

            @Override
            public void onSearchClicked() {
                startSearch(null, false, null);
            }

            @Override
            public void onSearchBarLongPressed() {
                if (mListener != null) {
                    mListener.onSearchBarLongPressed();
                }
            }

            @Override
            public void onConfigModeExit(boolean hasEnablingChanged, boolean isOn) {
                // Persists and tracks only when the user actually changed the toggle during config
                // mode.
                if (hasEnablingChanged) {
                    enableSearchBar(isOn, true);
                    TrackingUtil.sendEvent("Settings",
                            isOn ? "SearchBarShown"
                                    : "SearchBarHidden",
                            null, 0L);
                }
            }
        });

        // Applies the state decided before the view attached. If the async read has not finished,
        // this hides the bar, and enableSearchBar later shows it with animation.
        if (mSearchBarEnabled) {
            show(false);
        } else {
            hide(false);
        }
        updateSearchIcons();
    }

    /**
     * Launch global search.
     *
     * @param initialQuery An optional initial query to seed the new search session
     * @param selectInitialQuery Whether to select the initial query or not
     * @param appSearchData An optional bundle to pass to the agent app via the
     *                      SearchManager.APP_DATA bundle parameter
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        ComponentName globalSearchActivity = mSearchManager.getGlobalSearchActivity();
        // With no global search activity, the method logs and returns without showing the
        // not-found toast.
        if (globalSearchActivity == null) {
            Log.w(SearchBarPresenter.class.getSimpleName(), "No global search activity found.");
            return;
        }
        Intent intent = new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setComponent(globalSearchActivity);
        // Make sure that we have a Bundle to put source in
        if (appSearchData == null) {
            // A caller's bundle is copied before SOURCE is added, so the caller's bundle is not
            // modified; without one, a fresh bundle carries the source.
            appSearchData = new Bundle();
        } else {
            appSearchData = new Bundle(appSearchData);
        }
        // Set source to "launcher-search"
        appSearchData.putString(SearchManager.SOURCE, "launcher-search");
        intent.putExtra(SearchManager.APP_DATA, appSearchData);
        // Query extras are added only for a non-empty query, so selectInitialQuery is ignored
        // without one; the bar's own tap passes null and opens an empty search.
        if (!TextUtils.isEmpty(initialQuery)) {
            intent.putExtra(SearchManager.QUERY, initialQuery);
            if (selectInitialQuery) {
                intent.putExtra(SearchManager.EXTRA_SELECT_QUERY, true);
            }
        }
        // The search icon component is the animation origin, so this needs setView to have been
        // called.
        boolean started = startActivitySafely(intent, mSearchBarView.getSearchIconComponent());
        if (!started) {
            showActivityNotFoundMessage();
        }
    }

    /**
     * Launch voice search.
     */
    public void startVoiceSearch() {
        // First tries the voice search handler in the global search activity's package, then
        // retries with an unrestricted intent. The toast appears only after both attempts fail.
        ComponentName searchActivity = mSearchManager.getGlobalSearchActivity();
        Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (searchActivity != null) {
            intent.setPackage(searchActivity.getPackageName());
        }

        boolean started = startActivitySafely(intent, mSearchBarView.getVoiceSearchIconComponent());
        if (!started) {
            intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            started = startActivitySafely(intent, mSearchBarView.getVoiceSearchIconComponent());
            if (!started) {
                showActivityNotFoundMessage();
            }
        }
    }

    /**
     * Start the given Intent with a scale up animation from the given component.
     *
     * @param intent The Intent to launch, should have it's own starting flags.
     * @param icon   The component to base the starting point of the animation on.
     * @return true if the Activity was successfully started.
     */
    private boolean startActivitySafely(Intent intent, Component icon) {
        boolean isTargetStarted = false;
        try {
            // Built inside the try, but only SecurityException and ActivityNotFoundException are
            // caught here; anything else propagates to the caller.
            ActivityOptions options = makeScaleUpAnimation(icon);
            mContext.startActivity(intent, options.toBundle());
            isTargetStarted = true;
        } catch (SecurityException | ActivityNotFoundException e) {
            Log.w(SearchBarPresenter.class.getSimpleName(),
                    "Failed to start activity " + icon + " - " + e.getMessage());
        }
        return isTargetStarted;
    }

    /**
     * Make an animation that starts from the sized and positioned of the given component.
     *
     * @param component The component to read the size and position.
     * @return The ActivityOptions to use when starting the new Activity.
     */
    private static ActivityOptions makeScaleUpAnimation(Component component) {
        // The origin is the component's world position plus the coordinates of its point 0,
        // truncated to int. For example, worldX 100.0 plus pointX 8.6 gives 108.
        final int componentX = (int) (component.getWorldX() + component.getPointX(0));
        final int componentY = (int) (component.getWorldY() + component.getPointY(0));
        return ActivityOptions.makeScaleUpAnimation(component.getScene().getView(),
                componentX,
                componentY,
                (int) component.getWidth(),
                (int) component.getHeight());
    }

    /**
     * Update the buttons with the correct icons.
     */
    public void updateSearchIcons() {
        // The search icon falls back to the bundled drawable. The voice icon is loaded only when
        // some activity handles web voice search, and otherwise null is passed to the view.
        Drawable globalSearchIcon = getGlobalSearchIcon();
        Bitmap globalSearchIconBitmap = null;
        if (globalSearchIcon != null) {
            globalSearchIconBitmap = createBitmapFromDrawable(
                    globalSearchIcon, mSearchBarView.getMaxIconWidth(),
                    mSearchBarView.getMaxIconHeight());
        }

        // Also covers meta-data drawables with no positive intrinsic size, since
        // createBitmapFromDrawable returns null for them.
        if (globalSearchIconBitmap == null) {
            globalSearchIconBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic_home_search_normal_holo, null);
        }
        mSearchBarView.setSearchIcon(globalSearchIconBitmap);

        Bitmap voiceSearchIconBitmap = null;
        ComponentName voiceSearchActivity = getVoiceSearchActivity();
        if (voiceSearchActivity != null) {
            Drawable voiceSearchIcon = getVoiceSearchIconFromActivity(voiceSearchActivity);
            if (voiceSearchIcon != null) {
                voiceSearchIconBitmap = createBitmapFromDrawable(
                        voiceSearchIcon, mSearchBarView.getMaxIconWidth(),
                        mSearchBarView.getMaxIconHeight());
            }

            if (voiceSearchIconBitmap == null) {
                voiceSearchIconBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_home_voice_search_holo, null);
            }
        }
        // May be null when no activity handles voice web search.
        mSearchBarView.setVoiceSearchIcon(voiceSearchIconBitmap);
    }

    private static Bitmap createBitmapFromDrawable(Drawable drawable,
            int maxWidth, int maxHeight) {
        // Intrinsic sizes are -1 for drawables without a natural size, which leads to a null
        // result below.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Each dimension is clamped separately and the drawable is stretched to fit. For example,
        // intrinsic 96x96 with max 64x48 yields a 64x48 bitmap, without keeping the aspect ratio.
        width = Math.min(maxWidth, width);
        height = Math.min(maxHeight, height);

        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    private Drawable getGlobalSearchIcon() {
        Drawable iconDrawable = null;
        // A search-specific meta-data key is tried first, then the generic toolbar icon key.
        ComponentName globalSearchActivity = mSearchManager.getGlobalSearchActivity();
        if (globalSearchActivity != null) {
            iconDrawable = getIconFromMetaData(
                    globalSearchActivity, "com.android.launcher.toolbar_search_icon");
            if (iconDrawable == null) {
                iconDrawable = getIconFromMetaData(
                        globalSearchActivity, "com.android.launcher.toolbar_icon");
            }
        }

        // Recorded even when no icon is found, so the orientation check treats the fallback icon
        // as current.
        mCurrentSearchIconOrientation = mContext.getResources().getConfiguration().orientation;
        return iconDrawable;
    }

    /**
     * Prefers a voice search handler from the global search activity's package and falls back to
     * any handler, in the same order startVoiceSearch uses.
     */
    private ComponentName getVoiceSearchActivity() {
        ComponentName globalSearchActivity = mSearchManager.getGlobalSearchActivity();

        // Look for the voice search activity specific to the active search activity
        PackageManager pm = mContext.getPackageManager();
        ComponentName voiceSearchActivity = null;
        if (globalSearchActivity != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
            intent.setPackage(globalSearchActivity.getPackageName());
            voiceSearchActivity = intent.resolveActivity(pm);
        }

        if (voiceSearchActivity == null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
            voiceSearchActivity = intent.resolveActivity(pm);
        }

        return voiceSearchActivity;
    }

    private Drawable getVoiceSearchIconFromActivity(ComponentName voiceSearchActivity) {
        Drawable voiceSearchIconDrawable = null;

        voiceSearchIconDrawable = getIconFromMetaData(voiceSearchActivity,
                "com.android.launcher.toolbar_voice_search_icon");
        if (voiceSearchIconDrawable == null) {
            voiceSearchIconDrawable = getIconFromMetaData(voiceSearchActivity,
                    "com.android.launcher.toolbar_icon");
        }
        // This is reached only when a voice search activity exists. Without one, this field keeps
        // its initial UNDEFINED value, and every orientation check reloads both icons.
        mCurrentVoiceSearchIconOrientation = mContext.getResources()
                .getConfiguration().orientation;
        return voiceSearchIconDrawable;
    }

    private Drawable getIconFromMetaData(ComponentName activityName, String metaDataResName) {
        // Load the icon from meta-data
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ActivityInfo activityInfo = packageManager.getActivityInfo(activityName,
                    PackageManager.GET_META_DATA);
            Bundle metaData = activityInfo.metaData;
            if (metaData != null) {
                // Bundle.getInt returns 0 for a missing key, and 0 is not a valid resource ID, so
                // it means no icon.
                int icon = metaData.getInt(metaDataResName);
                if (icon != 0) {
                    // The ID belongs to the target activity's package, so that package's resources
                    // must resolve it.
                    Resources resources = packageManager.getResourcesForActivity(activityName);
                    return resources.getDrawable(icon);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(SearchBarPresenter.class.getSimpleName(),
                    "Failed to load toolbar icon; " + activityName.flattenToShortString()
                            + " not found", e);
        } catch (Resources.NotFoundException nfe) {
            // Resource couldn't be found
            Log.w(SearchBarPresenter.class.getSimpleName(),
                    "Failed to load toolbar icon from " + activityName.flattenToShortString(), nfe);
        }
        // Reached for missing meta-data, a missing key, an unknown package, or a missing resource.
        return null;
    }

    /**
     * Updates the search and voice search icons only if icons are displayed
     * with incorrect orientation.
     */
    public void updateSearchIconsWithIncorrectOrientation() {
        int currentOrientation = mContext.getResources().getConfiguration().orientation;
        // A stale value for either icon triggers a full reload of both.
        if (currentOrientation != mCurrentSearchIconOrientation
                || currentOrientation != mCurrentVoiceSearchIconOrientation) {
            updateSearchIcons();
        }
    }

    /**
     * Show the search bar.
     *
     * @param animated whether to animate it in.
     */
    public void show(boolean animated) {
        mSearchBarView.show(animated);
    }

    /**
     * Hide the search bar.
     *
     * @param animated whether to animate it out.
     */
    public void hide(boolean animated) {
        mSearchBarView.hide(animated);
    }

    /**
     * Reveal the Search bar Temporarily Hidden state within current page.
     * @param animated whether to animate it out.
     */
    public void showOnCurrentPage(boolean animated) {
        mSearchBarView.revealTemporarilyHidden(animated);
    }

    /**
     * Set the Search bar to Hidden state within current page.
     * @param animated whether to animate it out.
     */
    public void hideOnCurrentPage(boolean animated) {
        mSearchBarView.hideTemporarily(animated);
    }

    public boolean isVisibleOnCurrentPage() {
        // Temporary hiding is separate from the enabled state; an enabled bar can still be hidden
        // on the current page.
        return !mSearchBarView.isTemporarilyHidden();
    }

    /**
     * Tells whether this search bar is showing in the view or not.
     *
     * @return true if showing, false otherwise.
     */
    public boolean isShowing() {
        return mSearchBarView.isShowing();
    }

    public void updateConfiguration() {
        // Unlike show and hide, this checks for a view, so it may be called before setView.
        if (mSearchBarView != null) {
            mSearchBarView.updateConfiguration();
            updateSearchIcons();
        }
    }

    @Override
    public void onCuiEnter() {
        final boolean isNotAllowedEnabled = !isAllowedToBeEnabled();
        // Passes the current state and whether the toggle is unavailable because no global search
        // activity exists.
        mSearchBarView.enterConfigMode(mSearchBarEnabled, isNotAllowedEnabled);
    }

    @Override
    public void onCuiExit() {
        mSearchBarView.exitConfigMode(mSearchBarEnabled, mPendingEvent);
        // Cleared after delivery so a pending disable reaches the view only once.
        mPendingEvent = null;
    }

    private void enableSearchBar(boolean enable, boolean updateUserSetting) {
        // Checked again at apply time, because the global search activity can change after a
        // caller computed enable.
        enable = enable && isAllowedToBeEnabled();
        boolean hasChanged = enable != mSearchBarEnabled;
        // Before initialization the body runs even for an unchanged value, so the listener hears
        // the first result. After onDestroy nothing runs.
        if (!mIsDestroyed && (hasChanged || !mIsInitialized)) {
            if (enable && mSearchBarView != null) {
                mSearchBarView.hideConfigButtonAndShowVoiceButtonIfNotInConfigMode();
            }
            mSearchBarEnabled = enable;
            if (mSearchBarView == null) {
                // The view is not attached yet. setView applies the stored state when it attaches.
            } else if (enable) {
                // Enabling respects a temporary hide on the current page, while disabling hides
                // the bar regardless.
                if (isVisibleOnCurrentPage()) {
                    show(true);
                }
            } else {
                hide(true);
            }
            if (mListener != null) {
                mListener.onSearchBarEnablingChanged(enable);
            }
            if (updateUserSetting) {
                // Written with apply, so the preference write does not block the main thread.
                setSearchBarPreferenceKeyAsync(enable);
            }
        }
    }

    private boolean isAllowedToBeEnabled() {
        // The only condition for allowing the bar: a global search activity must be resolvable.
        return mSearchManager.getGlobalSearchActivity() != null;
    }

    private void setSearchBarPreferenceKeyAsync(final boolean enable) {
        SharedPreferences sharedPreferences =
                mContext.getSharedPreferences("SEARCH_BAR_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("SEARCH_BAR_SHARED_PREFERENCES_KEY", enable).apply();
    }

    private void showActivityNotFoundMessage() {
        Toast.makeText(mContext, R.string.home_error_activity_not_found_txt,
                Toast.LENGTH_SHORT).show();
    }

    private class SearchActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions share one path and are re-checked although the filter only admits these
            // two.
            if (SearchManager.INTENT_GLOBAL_SEARCH_ACTIVITY_CHANGED.equals(action) ||
                    SearchManager.INTENT_ACTION_SEARCHABLES_CHANGED.equals(action)) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateIconsAndEnabledState();
                    }
                });
            }
        }

        /**
         * Reloads icons first. After initialization, an enabled bar that lost its search activity
         * is disabled and false is persisted. In config mode, the disable is deferred as a pending
         * event and the listener is notified, but only when a listener is set. Otherwise the view
         * is told whether to force the toggle off in config mode. This path never re-enables the
         * bar when an activity reappears.
         */
        private void updateIconsAndEnabledState() {
            if (!mIsDestroyed) {
                updateSearchIcons();
                // Before initialization the enabled state is skipped, because the pending async
                // result is checked again in enableSearchBar when it is applied.
                if (mIsInitialized) {
                    final boolean isAllowedToBeEnabled = isAllowedToBeEnabled();
                    if (mSearchBarEnabled && !isAllowedToBeEnabled) {
                        boolean isInConfigMode = mSearchBarView.isInConfigMode();
                        if (isInConfigMode) {
                            if (mListener != null) {
                                // Record event to be sent to cuiExit
                                mPendingEvent = SearchBarPendingEvent.PENDING_EVENT_DISABLE;
                                // Let the listener know Global Search Activity has changed
                                mListener.onSearchBarGlobalActivityChanged();
                            }
                        } else {
                            enableSearchBar(false, true);
                        }
                    } else {
                        boolean hasActivity = isAllowedToBeEnabled;
                        boolean isNotShown = !hasActivity;
                        mSearchBarView.forceNotShownInConfigMode(isNotShown);
                    }
                }
            }
        }
    }

}
