/*
 * Base presenter for page views whose items can be found and launched from search.
 * handleSearchItemAction looks up the item for a search id by scanning the search adapter helper's
 * data set. It then launches an activity or shortcut, counts the start, moves the item to the top
 * of the shared suggestions model and sends tracking events. For a folder, it switches to the
 * folder's page before opening it. prepareSearchModelsForLaunch rebuilds the helper's index from
 * the wrapper's models, keeps it up to date through delayed observers, notifies listeners and then
 * prunes suggestions; onDestroy clears both the wrapper and the helper.
 */
package com.velnenor.home.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.apptray.AppTrayModel;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.suggest.PopularGenreManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Presenter for a page view group with widgets and items with support for searching.
 */
public abstract class SearchablePageViewPresenter extends PageViewPresenter {

    /**
     * Static, so it counts search launches in this process across all presenter instances; it is
     * used only to sample the analytics events below.
     */
    private static long sSessionSearchAppStartCount;

    protected final SearchableModelsWrapper mSearchableModelsWrapper;

    private final SearchSuggestionsModel mSearchSuggestionsModel;

    protected final PopularGenreManager mGenreManager;

    /**
     * Creates a new SearchablePageViewPresenter.
     *
     * @param scene The scene.
     * @param model The home model.
     * @param intentHandler The intent handler.
     * @param dialogHandler The dialoghandler.
     * @param fragmentHandler The fragment handler.
     * @param packageHandler The packagehandler.
     * @param statisticsManager The statistics manager.
     * @param searchableModelsWrapper The search models wrapper.
     * @param userSettings The user settings.
     * @param appContextMenuManager The app context menu manager.
     */
    protected SearchablePageViewPresenter(Scene scene, Model model,
            IntentHandler intentHandler, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler, PackageHandler packageHandler,
            StatisticsManager statisticsManager, SearchableModelsWrapper searchableModelsWrapper,
            UserSettings userSettings, AppContextMenuManager appContextMenuManager) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler, packageHandler,
                statisticsManager, userSettings, appContextMenuManager);
        mSearchableModelsWrapper = searchableModelsWrapper;
        // The suggestions model comes from the application, so every presenter updates the same
        // model, and each notifyAppLaunched call writes it to storage.
        mSearchSuggestionsModel = HomeApplication.getSearchSuggestionsModel(mContext);
        mGenreManager = StorageManager.getGenreManager(mContext);
    }

    /**
     * Input type 1 maps to device/enter and 3 to soft_keyboard/enter; every other value, including
     * unknown ones, falls back to gesture/tap.
     */
    protected static TrackingInput getInputTracking(int inputType) {
        String event, method;
        switch (inputType) {
            case 1:
                event = "device";
                method = "enter";
                break;
            case 3:
                event = "soft_keyboard";
                method = "enter";
                break;
            default:
                event = "gesture";
                method = "tap";
                break;
        }
        return TrackingInput.create(event, method);
    }

    /**
     * Returns false only when no activity matches the intent; any other exception still propagates
     * to the caller.
     */
    protected static boolean startActivitySafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Called before an item is launched from search.
     */
    protected void prepareForSearchActivityLaunch() {
    }

    /**
     * Handles a failed search action.
     *
     * @param invalidItem {@code true} if no item was found for the search id.
     * {@code false} if the action was unknown.
     */
    protected void handleFailedSearch(boolean invalidItem) {
    }

    /**
     * Handles search item actions. Supports launching items.
     *
     * @param action The action.
     * @param searchId The id of the search item.
     * @param iconBounds The item icon bounds.
     * @param nbrOfChars The nbr of characters in the search string
     * @param inputType The type of input that triggered this action.
     * @param query The queried string or null if there was no query or recent search.
     */
    protected final void handleSearchItemAction(String action, int searchId, Rect iconBounds,
            int nbrOfChars, int inputType, String query) {
        // The item is checked before the action, so an unknown action with an unresolvable id
        // reports handleFailedSearch(true), not false.
        Item item = getItemFromSearchId(searchId);
        if (item == null) {
            handleFailedSearch(true);
            return;
        }

        // Only this action is handled; any other string leads to handleFailedSearch(false).
        if ("com.velnenor.home.search.intent.action.LAUNCH_ITEM".equals(action)) {
            prepareForSearchActivityLaunch();
            // A null or empty query counts as a launch from recent suggestions; a non-empty query
            // counts as a launch from local search.
            final String gaSource = !TextUtils.isEmpty(query) ? "local_search" : "recent";
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) item;
                launchApplication(activityItem, iconBounds);
                // The start count and suggestion update are recorded without checking whether
                // launchApplication succeeded; notifyAppLaunched gives the item a new lowest
                // position, so it sorts first.
                mStatisticsManager.incrementStartCount(item);
                mSearchSuggestionsModel.notifyAppLaunched(item);
                IddTracking.trackLaunch("search", getInputTracking(inputType), new TrackingTarget(
                        "application", activityItem.mClassName,
                        activityItem.mPackageName, gaSource, null, nbrOfChars));
            } else if (item instanceof ShortcutItem) {
                ShortcutItem shortcutItem = (ShortcutItem) item;
                ShortcutUtils.launchShortcut(shortcutItem,
                        HomeAnimationUtils.makeLaunchAnimation(mScene, iconBounds),
                        iconBounds, mContext);
                mStatisticsManager.incrementStartCount(item);
                mSearchSuggestionsModel.notifyAppLaunched(item);
                final Intent shortcutIntent = shortcutItem.getIntent();
                // A shortcut with no intent is tracked with an empty action string.
                final String intentAction = shortcutIntent != null ? shortcutIntent.getAction() : "";
                IddTracking.trackLaunch("search", getInputTracking(inputType), new TrackingTarget(
                        "shortcut", intentAction, shortcutItem.mPackageName, gaSource, null,
                        nbrOfChars));
            } else if (item instanceof FolderItem) {
                final FolderItem folder = (FolderItem) item;
                // The folder view is looked up on the current page, so when the folder is on
                // another page, the folder opens only once the page-change animation finishes.
                // Folders do not update start counts or suggestions.
                int page = folder.mLocation.page;
                final PageViewGroup pageViewGroup = mPageViewGroup;
                if (page != pageViewGroup.getCurrentPagePosition()) {
                    pageViewGroup.setCurrentPage(page, new Animation.Listener.Adapter() {
                        @Override
                        public void onFinish(Animation animation) {
                            openFolderOnCurrentPage(folder, pageViewGroup);
                        }
                    });
                } else {
                    openFolderOnCurrentPage(folder, pageViewGroup);
                }
            } else {
                // Items of any other type return here, before the session counter is incremented.
                return;
            }

            // Sampling example: with a rate of 10, events are sent at counts 1, 11, 21 and so on.
            // The first event carries the value 1 and later ones carry the rate, so each sent
            // event stands for a whole sampling window of launches.
            sSessionSearchAppStartCount++;
            long rate = GaTracking.getSampleRateSearchAppStart();
            if (item != null && sSessionSearchAppStartCount % rate == 1) {
                long counter = sSessionSearchAppStartCount > 1 ? rate : 1;
                GaTracking.sendEvent("ClassicMode_Search", "ItemLaunched",
                        GaTracking.getTrackingName(item), counter);
            }
        } else {
            handleFailedSearch(false);
        }
    }

    /**
     * Linear scan over the keys of the helper's backing map; the first entry whose suggestionId
     * matches wins. Integer.MIN_VALUE is treated as no id and gives null without scanning.
     */
    protected final Item getItemFromSearchId(int searchId) {
        Item result = null;
        if (searchId != Integer.MIN_VALUE) {
            for (LocalAppEntry entry : mSearchableModelsWrapper.mSearchAdapterHelper.mDataSet.mBackingMap.keySet()) {
                if (entry.suggestionId == searchId) {
                    result = entry != null ? entry.modelItem : null;
                    break;
                }
            }
        }
        return result;
    }

    final void openFolderOnCurrentPage(final FolderItem folderItem,
            final PageViewGroup pageViewGroup) {
        // Does nothing if there is no current page view or if the view found for the folder's id
        // is not a FolderItemView.
        final PageView pageView = pageViewGroup.getCurrentPageView();
        if (pageView != null) {
            PageItemView itemView = pageView.getItemView(folderItem.mUniqueId);
            if (itemView instanceof FolderItemView) {
                // The open mode is looked up by this presenter's model page view name, not the
                // folder's.
                int folderClickSetting = FolderOpener.getOpenFolderNormalMode(mModel.getPageViewName());
                mFolderOpener.open((FolderItemView) itemView, folderClickSetting, getOpenFolderGrid(), mModel.getPageViewName(), mAddItemListener);
            }
        }
    }

    protected final void prepareSearchModelsForLaunch() {
        final SearchableModelsWrapper searchableModelsWrapper = mSearchableModelsWrapper;
        SearchAdapterHelper searchAdapterHelper = searchableModelsWrapper.mSearchAdapterHelper;
        final Map<Model, Integer> models = Collections.unmodifiableMap(searchableModelsWrapper.mModels);

        // Clearing first drops entries and state left from an earlier preparation before the
        // models are stored again.
        searchAdapterHelper.clearModel();

        // Listen for loaded resources
        searchAdapterHelper.mResourceHandler.addOnResourceLoadedCallback(
                searchAdapterHelper, searchAdapterHelper.mMainThreadHandler);

        // App tray models are registered first.
        List<Model> sortedModels = new LinkedList<>();
        // App tray models are pushed to the front with addFirst, so they are stored before the
        // others. If there are several, they end up in reverse iteration order, while all other
        // models keep the map's order.
        for (Model model : models.keySet()) {
            if (model instanceof AppTrayModel) {
                ((LinkedList<Model>) sortedModels).addFirst(model);
            } else {
                sortedModels.add(model);
            }
        }
        // A Handler created without a Looper binds to the calling thread's Looper, so this method
        // must run on a thread that has one, and the delayed observer callbacks run on that
        // thread.
        Handler modelObserverHandler = new Handler();
        for (Model model : sortedModels) {
            int page = models.get(model);
            // The same storeModel call runs immediately and again whenever the delayed observer
            // sees the model change, so the index follows later edits.
            Runnable onModelChanged = () -> searchAdapterHelper.storeModel(model, page);
            searchAdapterHelper.storeModel(model, page);
            SearchAdapterHelper.DelayedModelObserver observer =
                    new SearchAdapterHelper.DelayedModelObserver(modelObserverHandler, onModelChanged);
            model.addModelObserver(observer);
            // The static map keeps only a weak reference to the model, so registering the observer
            // does not by itself keep the model alive.
            SearchAdapterHelper.sModelObservers.put(observer, new WeakReference<>(model));
        }

        // All models are stored, notify the listeners
        searchAdapterHelper.mAreModelsStored = true;
        // The stored flag is set before notifying, so listeners already see the models as stored.
        searchAdapterHelper.notifySearchUpdateListeners();

        // This runs after every model is stored, because containsItem checks shortcuts against the
        // newly built entries; storage is written only if something was removed.
        mSearchSuggestionsModel.removeNonSearchableShortcutItems(
                mSearchableModelsWrapper);
    }

    /**
     * The query is sent as the event label with a fixed value of 1.
     */
    protected static void trackSearchStarted(String query) {
        GaTracking.sendEvent("ClassicMode_Search", "SearchClicked", query, 1L);
    }

    @Override
    public void onDestroy() {
        SearchableModelsWrapper searchableModelsWrapper = mSearchableModelsWrapper;
        // Clears the model map and the helper's stored data before the superclass tears down.
        searchableModelsWrapper.mModels.clear();
        searchableModelsWrapper.mSearchAdapterHelper.clearModel();
        super.onDestroy();
    }
}
