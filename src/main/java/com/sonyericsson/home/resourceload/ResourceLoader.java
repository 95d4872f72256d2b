/*
 * Loads icons and labels for activities, shortcuts, folders (InfoGroup), hints and themes, and
 * caches them in memory keyed by Info. Each request goes through loadResource into mInfoQueue, and
 * loadNextInQueue turns queued items into LoadTasks, capped at MAX_ACTIVE_LOADS tasks. The heavy
 * loading runs on a two-thread pool. Each task reads shared state in onPreExecute, loads in
 * doInBackground, and in onPostExecute stores the result, fires callbacks, re-queues cached
 * folders that preview the item and starts the next queued item. Loading begins only once the
 * package loader reports completion. Package changes, STK menu-title changes and folder content
 * changes later push affected items back into the queue.
 */
package com.sonyericsson.home.resourceload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.sonyericsson.drawable.FastBitmapDrawable;
import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;
import com.sonyericsson.home.badge.BadgeManager;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.stk.StkManager;
import com.sonyericsson.storage.Storage;
import com.sonyericsson.theme.RuntimeThemeInfo;
import com.sonyericsson.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Handles loading of resources (Icons and labels). Resources are cached in a
 * memory cache.
 */
public class ResourceLoader implements InfoGroupManager.InfoGroupListener {

    static final String LOG_TAG = "ResourceLoader";

    static final boolean DEBUG = false;

    /**
     * Size of the fixed pool in mExecutor. Only this many LoadTasks do background work at once;
     * the others started by loadNextInQueue wait in the executor.
     */
    private static final int THREAD_COUNT = 2;

    /** The number of folder preview (minified) icons */
    static final int MAX_PREVIEW_ICONS = 4;

    /**
     * The maximum number of active loading tasks. This is not the max number
     * of executing loading tasks, but how many items that should be scheduled
     * for loading from the info queue.
     */
    private static final int MAX_ACTIVE_LOADS = 20;

    /**
     * Shared by the static createIconBitmap, which can run on both pool threads at once. sCanvas
     * is therefore only used inside a block synchronized on itself.
     */
    private static final Paint sPaintBitmapFilter = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Canvas sCanvas = new Canvas();

    long mDebugStartTime;

    private final Context mContext;
    private final PackageLoader mPackageLoader;
    final InfoGroupManager mInfoGroupManager;
    private PackageManager mPackageManager;

    // The drawable used if no icon is assigned to a shortcut/activity.
    private final Drawable mDefaultDrawable;

    /**
     * Placeholder bound to folders and hints until their composed icon is loaded; also returned by
     * getDefaultFolderDrawable.
     */
    private BitmapDrawable mFolderDrawable;

    /**
     * Keyed by Info, so lookups depend on Info's equals and hashCode. Entries written by a
     * LoadTask always have a non-null icon and label because doInBackground substitutes defaults.
     */
    private final HashMap<Info, InfoResources> mResourceCache
            = new HashMap<Info, InfoResources>();

    /**
     * Callbacks waiting for an Info that had no cache entry when registered. Each list fires once,
     * in the onPostExecute of the next finished load for that Info, and is then removed.
     */
    private final HashMap<Info, List<CacheCallback>> mCacheCallbacks
            = new HashMap<Info, List<CacheCallback>>();
    /**
     * Fired only when a finished load replaces an existing cache entry, i.e. on reloads and not on
     * first loads.
     */
    private final List<CacheItemUpdatedCallback> mCacheItemUpdatedCallbacks
            = new ArrayList<CacheItemUpdatedCallback>();

    /**
     * Used when decoding shortcut icon files: ARGB_8888 without dithering.
     */
    private final BitmapFactory.Options mIconBitmapOptions;

    // For loading resources in the background
    private Executor mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
    /**
     * Pending loads in order; prioritized items go to the front. loadResource checks contains
     * before adding, so an Info appears at most once.
     */
    private final LinkedList<Info> mInfoQueue = new LinkedList<Info>();
    /**
     * Tasks started and not yet finished, at most one per Info, because starting a new one for the
     * same Info cancels the old one. Its size is what MAX_ACTIVE_LOADS limits.
     */
    private HashMap<Info, LoadTask> mLoadTasks = new
            HashMap<Info, LoadTask>();
    /**
     * Infos that were prioritized before any load was requested for them. loadResource consumes an
     * entry on the first request, and the whole set is dropped when the initial load finishes.
     */
    private HashSet<Info> mPrioritizedResources = new HashSet<Info>();
    /**
     * Set when the package loader finishes and all activities are queued; cleared the first time
     * the queue and task map are both empty afterwards.
     */
    private boolean mInitialLoadInProgress;
    /**
     * Immutable ARGB_8888 base for folder icons. Each folder or hint task makes a mutable copy
     * under a lock on this bitmap.
     */
    final Bitmap mFolderIcon;
    final Bitmap mFolderPreviewEmptyIcon;
    /**
     * Preview size is the icon size times folder_minis_scale, rounded; e.g. a 72 px icon with
     * scale 0.4 gives 28.8, rounded to 29.
     */
    final int mPreviewIconWidth;
    final int mPreviewIconHeight;
    // Top padding of folder preview rectangle
    final int mFolderMinisPaddingTop;
    /**
     * Target size for activity and shortcut icons. createIconBitmap fits bitmaps into this box.
     */
    private int mIconWidth;
    private int mIconHeight;
    /**
     * Reloads every activity of a package whose STK set-up menu title changed, so doInBackground
     * can put the new title into the label. Registered only once the package loader completes.
     */
    private StkManager.StkListener mStkListener;
    private StkManager mStkManager;

    private PackageLoader.OnPackageUpdateListener mPackageUpdateListener;
    private BadgeManager mBadgeManager;

    /**
     * Reads drawables and dimensions and derives the preview size. It then registers the
     * load-complete callback and the package listener. No resource is loaded here; the first loads
     * are queued when the package loader's completion callback runs.
     */
    public ResourceLoader(Context context, PackageLoader packageLoader,
            InfoGroupManager infoGroupManager, BadgeManager badgeManager,
            StkManager stkManager) {
        mContext = context;
        mPackageLoader = packageLoader;
        mInfoGroupManager = infoGroupManager;
        mBadgeManager = badgeManager;
        mStkListener = new StkManager.StkListener() {
            public void onSetUpMenuTitleChanged(Info info) {
                Set<ActivityInfo> infoSet = mPackageLoader
                        .getActivityInfoSet(info.getPackageName());
                for (ActivityInfo activityInfo : infoSet) {
                    loadResource(activityInfo);
                }
            }
        };
        mStkManager = stkManager;

        final Resources res = context.getResources();

        mDefaultDrawable = res.getDrawable(R.drawable.ic_launcher_application);

        mFolderDrawable = (BitmapDrawable)res.getDrawable(R.drawable.home_folder_folder);
        mFolderPreviewEmptyIcon =
                getBitmapFromDrawable(res.getDrawable(R.drawable.home_folder_empty_icon));
        // Copies into ARGB_8888 so the folder base has a fixed config whatever the drawable's
        // bitmap uses.
        mFolderIcon = mFolderDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);

        mIconWidth = res.getDimensionPixelSize(R.dimen.icon_image_width);
        mIconHeight = res.getDimensionPixelSize(R.dimen.icon_image_height);
        mFolderMinisPaddingTop = res.getDimensionPixelOffset(R.dimen.folder_minis_padding_top);

        TypedValue folderMinisScaleValue = new TypedValue();
        // folder_minis_scale is stored as a raw float value; resolveRefs is true, so references
        // are followed to the final value.
        res.getValue(R.raw.folder_minis_scale, folderMinisScaleValue, true);
        float folderMinisScale = folderMinisScaleValue.getFloat();

        mPreviewIconWidth = Math.round(mIconWidth * folderMinisScale);
        mPreviewIconHeight = Math.round(mIconHeight * folderMinisScale);

        mIconBitmapOptions = new BitmapFactory.Options();
        mIconBitmapOptions.inDither = false;
        mIconBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        mPackageManager = context.getPackageManager();

        // After all packages are loaded, this starts listening for STK title changes and queues
        // every known activity. mInitialLoadInProgress marks the bulk load so the leftover
        // prioritize requests can be dropped once the queue drains.
        mPackageLoader.addOnLoadCompletedCallback(new Runnable() {
            @Override
            public void run() {
                mStkManager.addStkListener(mStkListener);
                // All apps are loaded now, schedule resources to load.
                mInitialLoadInProgress = true;
                Set<ActivityInfo> infos = mPackageLoader.getActivityInfoSet();
                if (infos != null) {
                    for (ActivityInfo info : infos) {
                        loadResource(info);
                    }
                }
            }
        });

        mPackageUpdateListener = new PackageLoader.OnPackageUpdateListener() {

            // Queues a load for each activity the package loader reports for the package.
            private void addToCache(String packageName) {
                Set<ActivityInfo> infoSet = mPackageLoader.getActivityInfoSet(packageName);
                for (ActivityInfo info : infoSet) {
                    loadResource(info);
                }
            }

            // Collects the package's entries first and removes them in a second loop, since
            // removing while iterating the keySet would throw ConcurrentModificationException.
            // Each cached folder containing a removed item is then reloaded so its preview is
            // redrawn. Returns the removed Infos so the caller can reload some of them.
            private ArrayList<Info> removeFromCache(String packageName) {
                Set<Info> infoSet = mResourceCache.keySet();
                ArrayList<Info> removeSet = new ArrayList<Info>();
                for (Info info : infoSet) {
                    if (packageName.equals(info.getPackageName())) {
                        removeSet.add(info);
                    }
                }
                for (Info info : removeSet) {
                    mResourceCache.remove(info);
                }
                // keySet is a live view, so this walks only the entries left after the removals
                // above. The break re-queues each folder once, even if it holds several removed
                // items.
                for (Info groupInfo : infoSet) {
                    if (groupInfo instanceof InfoGroup) {
                        InfoGroup infoGroup = (InfoGroup)groupInfo;

                        for (Info info : removeSet) {
                            if (mInfoGroupManager.contains(infoGroup, info)) {
                                loadResource(infoGroup);
                                break;
                            }
                        }
                    }
                }
                return removeSet;
            }

            @Override
            public void onPackageAdded(String packageName) {
                addToCache(packageName);
            }

            // Drops everything cached for the package. Removed shortcuts are reloaded directly.
            // Activities are reloaded from the package loader's current set, so an activity that
            // no longer exists is not reloaded.
            @Override
            public void onPackageChanged(String packageName) {
                List<Info> infos = removeFromCache(packageName);
                for (Info info : infos) {
                    if (info instanceof ShortcutInfo) {
                        loadResource(info);
                    }
                }
                Set<ActivityInfo> infoSet = mPackageLoader.getActivityInfoSet(packageName);
                for (ActivityInfo activityInfo : infoSet) {
                    loadResource(activityInfo);
                }
            }

            @Override
            public void onPackageRemoved(String packageName) {
                removeFromCache(packageName);
            }

            @Override
            public void onPackagesAvailable(String[] packageNames) {
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames) {
            }

            @Override
            public void onPendingPackagesEmpty() {
            }
        };

        mPackageLoader.addOnPackageUpdateListener(mPackageUpdateListener);
    }

    /**
     * Returns the backing bitmap for FastBitmapDrawable or BitmapDrawable and null for any other
     * drawable type, so callers must handle null.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof FastBitmapDrawable) {
            return ((FastBitmapDrawable)drawable).getBitmap();
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        return null;
    }

    /**
     * True only when nothing is waiting and no started task has finished yet.
     */
    private boolean isLoadingDone() {
        return mInfoQueue.isEmpty() && mLoadTasks.isEmpty();
    }

    /**
     * Starts at most one task per call, and none once MAX_ACTIVE_LOADS tasks are in flight. Every
     * enqueue and every task completion calls it, so a completion is what pulls waiting items in
     * after the cap was hit.
     */
    private void loadNextInQueue() {
        if (mInfoQueue.isEmpty()) {
            return;
        }
        if (mLoadTasks.size() < MAX_ACTIVE_LOADS) {
            Info infoToLoad = mInfoQueue.removeFirst();
            // A folder whose first MAX_PREVIEW_ICONS members include one that is uncached but
            // still queued or loading is still loaded now, with an empty slot for that member, and
            // is also appended to the queue's end to be redrawn later. Example: folder [A, B] with
            // B queued loads now and is queued again behind B.
            if (infoToLoad instanceof InfoGroup) {
                int count = mInfoGroupManager.getInfoCount((InfoGroup)infoToLoad);
                // If a previewed item is not cached yet but is waiting or loading, queue the group
                // again.
                for (int i = 0; i < count && i < MAX_PREVIEW_ICONS; i++) {
                    Info info = mInfoGroupManager.getInfo((InfoGroup)infoToLoad, i);
                    if (info != null && (mResourceCache.get(info) == null)
                            && (mInfoQueue.contains(info) || mLoadTasks.containsKey(info))) {
                        // Load it last, otherwise we will end up in an endless loop
                        mInfoQueue.offerLast(infoToLoad);
                        break;
                    }
                }
            }
            // put returns any task still running for this Info; it is cancelled, so AsyncTask
            // skips its onPostExecute and only the newest result reaches the cache.
            LoadTask loadTask = new LoadTask(infoToLoad);
            LoadTask previous = mLoadTasks.put(infoToLoad, loadTask);
            if (previous != null) {
                previous.cancel(true);
            }
            // executeOnExecutor runs onPreExecute on this thread before returning, then hands
            // doInBackground to the two-thread pool.
            loadTask.executeOnExecutor(mExecutor, (Void)null);
        }
    }

    /**
     * Steps to the next density bucket: low (120) to default (160), and default to high (240).
     * Every other value, including high, maps to xhigh (320); e.g. 240 gives 320.
     */
    static int findHigherDensity(int density) {
        int targetDensity;
        switch (density) {
        case DisplayMetrics.DENSITY_LOW:
            targetDensity = DisplayMetrics.DENSITY_DEFAULT;
            break;
        case DisplayMetrics.DENSITY_DEFAULT:
            targetDensity = DisplayMetrics.DENSITY_HIGH;
            break;
        default:
            targetDensity = DisplayMetrics.DENSITY_XHIGH;

        }
        return targetDensity;
    }

    /**
     * Cancelled tasks never reach onPostExecute, so clearing the map here is what removes them.
     * mInfoQueue is left as it is.
     */
    private void cancelLoadTasks() {
        for (LoadTask loadTask : mLoadTasks.values()) {
            loadTask.cancel(true);
        }
        mLoadTasks.clear();
    }

    /**
     * Adds info to the back of the queue, or to the front if it was prioritized earlier, and then
     * tries to start a task. An Info that is loading but not queued is queued again; when started,
     * its new task replaces and cancels the running one.
     */
    private void loadResource(Info info) {
        if (info instanceof InfoGroup) {
            Log.d(LOG_TAG, "Load folder:" + info);
        }
        if (!mInfoQueue.contains(info)) {
            if (mPrioritizedResources.remove(info)) {
                mInfoQueue.addFirst(info);
            } else {
                mInfoQueue.addLast(info);
            }
        }
        loadNextInQueue();
    }

    /**
     * An item already in the queue moves to the front now. Otherwise it is remembered so a later
     * loadResource puts it at the front, until the initial load finishes.
     */
    public void prioritizeResource(Info info) {
        // If the item is in load queue, put to front
        if (mInfoQueue.remove(info)) {
            mInfoQueue.addFirst(info);
        } else {
            // Remember the item, in case load-request comes later.
            mPrioritizedResources.add(info);
        }
    }

    /**
     * Returns the cached entry, or null if none exists. For an uncached activity of an unavailable
     * package, it caches a placeholder instead: the SD-unavailable icon with the package's last
     * segment as label. "com.example.mail" gives "mail", and a name without a period is used
     * whole, because lastIndexOf returns -1. The placeholder stays until removed or replaced.
     */
    public InfoResources getCacheValue(Info info) {
        InfoResources infoResources = mResourceCache.get(info);
        if (infoResources == null && info instanceof ActivityInfo) {
            // Check if it's un un-available package
            if (mPackageLoader.getUnavailablePackageSet().contains(info.getPackageName())) {
                infoResources = new InfoResources();
                infoResources.icon = mContext.getResources()
                        .getDrawable(R.drawable.sym_app_on_sd_unavailable_icon);
                String label = info.getPackageName();
                int lastPeriod = label.lastIndexOf('.');
                infoResources.label = label.substring(lastPeriod + 1);
                mResourceCache.put(info, infoResources);
            }
        }
        return infoResources;
    }

    /**
     * A cached item is reported immediately and the callback is not kept. A folder gets the
     * placeholder icon and its own label at once, and a load is queued; the callback is not kept,
     * since folder updates go through notifyIconChanged. Any other item keeps the callback until
     * its load finishes. A hint also gets the placeholder and a load; other types rely on a load
     * started elsewhere.
     */
    public void registerCacheCallback(Info info, CacheCallback cacheCallback) {
        InfoResources infoResources = getCacheValue(info);
        if (infoResources != null) {
            cacheCallback.cacheCallback(info, infoResources.icon, infoResources.label,
                    infoResources.badgeMessage);
        } else if (info instanceof InfoGroup) {
            // Bind temporary icon
            infoResources = new InfoResources();
            infoResources.icon = mFolderDrawable;
            infoResources.label = ((InfoGroup)info).getLabel();
            cacheCallback.cacheCallback(info, infoResources.icon, infoResources.label,
                    infoResources.badgeMessage);
            loadResource(info);
        } else {
            List<CacheCallback> cacheCallbacks = mCacheCallbacks.get(info);
            if (cacheCallbacks == null) {
                cacheCallbacks = new LinkedList<CacheCallback>();
            }
            cacheCallbacks.add(cacheCallback);
            mCacheCallbacks.put(info, cacheCallbacks);
            if (info instanceof HintInfo) {
                // Bind temporary icon
                cacheCallback.cacheCallback(info, mFolderDrawable, null, null);
                loadResource(info);
            }
        }
    }

    public void registerCacheItemUpdatedCallback(CacheItemUpdatedCallback callback) {
        mCacheItemUpdatedCallbacks.add(callback);
    }

    public void removeCacheItemUpdatedCallback(CacheItemUpdatedCallback cacheItemUpdatedCallback) {
        mCacheItemUpdatedCallbacks.remove(cacheItemUpdatedCallback);
    }

    /**
     * True only if every given Info is queued or loading; an empty set gives true.
     */
    public boolean hasQueuedInfos(Set<Info> infos) {
        Set<Info> queued = new HashSet<Info>();
        queued.addAll(mInfoQueue);
        queued.addAll(mLoadTasks.keySet());
        return queued.containsAll(infos);
    }

    public interface CacheCallback {
        public void cacheCallback(Info info, Drawable drawable, CharSequence label,
                String badgeMessage);
    }

    public interface CacheItemUpdatedCallback {
        public void cacheItemUpdated(Info info);
    }

    public static class InfoResources {
        public Drawable icon;
        public CharSequence label;
        public String badgeMessage;
    }

    /**
     * Caches a shortcut with the given bitmap as is, without resizing, and without firing any
     * registered callbacks. A null bitmap sends the shortcut through the normal background load
     * instead.
     */
    public void add(ShortcutInfo info, Bitmap bitmap) {
        if (bitmap != null) {
            InfoResources resc = new InfoResources();
            resc.icon = new FastBitmapDrawable(bitmap);
            resc.label = info.getLabel();
            mResourceCache.put(info, resc);
        } else {
            // if no bitmap was sent in, kick off resource loading
            loadResource(info);
        }

    }

    public void remove(Info info) {
        mResourceCache.remove(info);
    }

    /**
     * Queues only uncached ShortcutInfo items; everything else in the collection is skipped.
     */
    public void preCacheShortcuts(Collection<Info> shortcuts) {
        for (Info info : shortcuts) {
            if (info instanceof ShortcutInfo && !mResourceCache.containsKey(info)) {
                loadResource(info);
            }
        }
    }

    public void preCacheThemes(Collection<Info> themes) {
        for (Info info : themes) {
            if (info instanceof ThemeInfo && !mResourceCache.containsKey(info)) {
                loadResource(info);
            }
        }
    }

    /**
     * Drops prioritize requests made during the initial load that no load request ever consumed.
     */
    private void onInitialLoadingFinished() {
        mPrioritizedResources.clear();
    }

    /**
     * Returns the EXTRA_SHORTCUT_ICON bitmap fitted to the icon size, or null when the extra is
     * missing or not a Bitmap.
     */
    public Bitmap getShortcutBitmap(Bundle shortcutData) {
        Parcelable parcelable = shortcutData.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
        if (parcelable != null && parcelable instanceof Bitmap) {
            return createIconBitmap((Bitmap)parcelable);
        }
        return null;
    }

    /**
     * Static form that reads the icon size from the given context's dimension resources.
     */
    public static Bitmap getShortcutBitmap(Context context, Bundle shortcutData) {
        Parcelable parcelable = shortcutData.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
        if (parcelable != null && parcelable instanceof Bitmap) {
            Resources res = context.getResources();
            return createIconBitmap((Bitmap)parcelable, context,
                    res.getDimensionPixelSize(R.dimen.icon_image_width),
                    res.getDimensionPixelSize(R.dimen.icon_image_height));
        }
        return null;
    }

    /**
     * onPreExecute reads shared state on the calling thread: resolve info and cached miniatures
     * for previews. doInBackground does the slow loading; the only shared bitmaps it touches are
     * mFolderIcon and mFolderPreviewEmptyIcon, each under a lock. onPostExecute is the only phase
     * of the task that writes the cache and queue.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        private final Info mInfo;
        private ResolveInfo mResolveInfo;
        private InfoResources mInfoResources;
        /**
         * Scaled miniatures for folder and hint icons, one entry per previewed member, null where
         * the member had no cache entry; never more than MAX_PREVIEW_ICONS.
         */
        private ArrayList<Bitmap> mPreviewIcons;

        public LoadTask(Info info) {
            mInfo = info;
        }

        @Override
        public void onPreExecute() {
            if (mInfo instanceof ActivityInfo) {
                mResolveInfo = mPackageLoader.getResolveInfo((ActivityInfo)mInfo);
            } else if (mInfo instanceof InfoGroup) {
                InfoGroup infoGroup = (InfoGroup)mInfo;
                int count = mInfoGroupManager.getInfoCount(infoGroup);
                mPreviewIcons = new ArrayList<Bitmap>(MAX_PREVIEW_ICONS);
                // An uncached member still uses up a slot (as null), so the preview always shows
                // the folder's first four members in order.
                for (int i = 0; i < count && (mPreviewIcons.size() < MAX_PREVIEW_ICONS); i++) {
                    Info info = mInfoGroupManager.getInfo(infoGroup, i);
                    addMiniatureFromCache(info);
                }
            } else if (mInfo instanceof HintInfo) {
                mPreviewIcons = new ArrayList<Bitmap>(MAX_PREVIEW_ICONS);
                HintInfo hintInfo = (HintInfo)mInfo;
                Info intersected = hintInfo.getIntersectedInfo();
                if (intersected instanceof InfoGroup) {
                    addFolderPreviews((InfoGroup)intersected);
                } else {
                    addMiniatureFromCache(intersected);
                }
            }
        }

        /**
         * Any Throwable is reported and swallowed. The fallbacks at the end then give the default
         * icon and an empty label, so callbacks never receive null.
         */
        @Override
        public Void doInBackground(Void... params) {
            mInfoResources = new InfoResources();
            try {
                if (mInfo instanceof ActivityInfo) {
                    ResolveInfo resInfo = mResolveInfo;
                    if (resInfo != null) {

                        // Set label
                        if ("com.android.stk".equals(mInfo.getPackageName())) {
                            String setUpTitle = mStkManager.getSetUpMenuTitle();
                            if (setUpTitle != null && setUpTitle.length() > 0) {
                                mInfoResources.label = setUpTitle;
                            } else {
                                mInfoResources.label = resInfo.loadLabel(mPackageManager);
                            }
                        } else {
                            mInfoResources.label = resInfo.loadLabel(mPackageManager);
                        }

                        // Set icon
                        if (HomeApplication.isScreenExtraLarge()) {
                            Resources res = mPackageManager.getResourcesForApplication(
                                    resInfo.activityInfo.packageName);
                            int iconId = resInfo.activityInfo.getIconResource();

                            if (res == null || iconId == 0) {
                                Drawable icon = resInfo.loadIcon(mPackageManager);
                                mInfoResources.icon = createIconDrawable(icon);
                            } else {
                                final int screenDensity = mContext.getResources()
                                        .getDisplayMetrics().densityDpi;
                                final int higherDensity = findHigherDensity(screenDensity);
                                Drawable icon = res.getDrawableForDensity(iconId, higherDensity);
                                mInfoResources.icon = createIconDrawable(icon);
                            }
                        } else {
                            Drawable icon = resInfo.loadIcon(mPackageManager);
                            mInfoResources.icon = createIconDrawable(icon);
                        }
                    }
                } else if (mInfo instanceof ShortcutInfo) {
                    ShortcutInfo shortcutInfo = (ShortcutInfo)mInfo;
                    Intent.ShortcutIconResource iconResource = shortcutInfo.getIconResource();
                    if (iconResource != null) {
                        Resources resources = mPackageManager
                                .getResourcesForApplication(iconResource.packageName);
                        if (resources != null) {
                            // With null type and package, getIdentifier needs a fully qualified
                            // name ("package:type/name"). An id of 0 leaves the icon null, so the
                            // default drawable is used.
                            final int id = resources.getIdentifier(iconResource.resourceName, null,
                                    null);
                            if (id != 0) {
                                mInfoResources.icon = createIconDrawable(
                                        resources.getDrawable(id));
                            }
                        }
                    } else {
                        // Without an icon resource, a stored bitmap is tried first, then a file
                        // path. The stored bitmap is wrapped without resizing; a decoded file is
                        // fitted to the icon size.
                        String bitmapResource = shortcutInfo.getBitmapResourceName();
                        String bitmapFileName = shortcutInfo.getBitmapPath();
                        if (bitmapResource != null) {
                            mInfoResources.icon = new FastBitmapDrawable(Storage
                                    .readBitmapSync(mContext, bitmapResource));
                        } else if (bitmapFileName != null) {
                            Bitmap bmp = BitmapFactory
                                    .decodeFile(bitmapFileName, mIconBitmapOptions);
                            if (bmp != null) {
                                mInfoResources.icon = new FastBitmapDrawable(createIconBitmap(bmp));
                            }

                        }
                    }
                    mInfoResources.label = shortcutInfo.getLabel();
                } else if (mInfo instanceof InfoGroup || mInfo instanceof HintInfo) {
                    // Composes a 2x2 grid: slot i sits in row i / 2 and column i % 2, with 2 px
                    // gaps. Example: a 100 px wide base with 29 px previews gives left padding
                    // (100 - 58 - 2) / 2 = 20, so columns at x 20 and 51, and rows at paddingTop
                    // and paddingTop + 31.
                    Bitmap out;
                    // mFolderIcon is shared by tasks on both pool threads, so the copy is made
                    // under its lock.
                    synchronized (mFolderIcon) {
                        out = mFolderIcon.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    Canvas canvas = new Canvas(out);
                    // Center folder preview icons in the folder.
                    int paddingLeftMiniature = (out.getWidth() - (2 * mPreviewIconWidth) - 2) / 2;
                    int paddingLeftEmptyIcon =
                            (out.getWidth() - 2 * mFolderPreviewEmptyIcon.getWidth() - 2) / 2;

                    final int N = mPreviewIcons.size();
                    for (int i = 0; i < MAX_PREVIEW_ICONS; i++) {
                        int top;
                        if (i / 2 == 0) {
                            top = mFolderMinisPaddingTop;
                        } else {
                            top = mPreviewIconHeight + mFolderMinisPaddingTop + 2;
                        }
                        Bitmap icon = null;
                        if (i < N) {
                            icon = mPreviewIcons.get(i);
                        }
                        if (icon != null) {
                            int left;
                            if (i % 2 == 0) {
                                left = paddingLeftMiniature;
                            } else {
                                left = paddingLeftMiniature + mPreviewIconWidth + 2;
                            }
                            canvas.drawBitmap(icon, left, top, null);
                            icon.recycle();
                        } else {

                            int left;
                            if (i % 2 == 0) {
                                left = paddingLeftEmptyIcon;
                            } else {
                                left = paddingLeftEmptyIcon + mPreviewIconWidth + 2;
                            }
                            // The shared empty icon may be drawn by load tasks on
                            // several threads at once.
                            synchronized (mFolderPreviewEmptyIcon) {
                                canvas.drawBitmap(mFolderPreviewEmptyIcon, left, top, null);
                            }
                        }
                    }
                    mInfoResources.icon =
                            new BitmapDrawable(mContext.getResources(), out);
                } else if (mInfo instanceof ThemeInfo) {
                    // Theme title and preview come from RuntimeThemeInfo for the theme's package.
                    RuntimeThemeInfo infoProvider = new RuntimeThemeInfo(mContext, ((ThemeInfo)mInfo)
                            .getPackageName());
                    mInfoResources.label = infoProvider.loadTitle(mPackageManager);
                    mInfoResources.icon = infoProvider.loadPreview(mPackageManager);
                }
            } catch (Throwable e) {
                LogUtil.reportError(LOG_TAG, "Error loading resource", e);
            }
            if (mInfoResources.icon == null) {
                mInfoResources.icon = mDefaultDrawable;
            }
            if (mInfoResources.label == null) {
                mInfoResources.label = "";
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unUsed) {
            // The badge message is read at completion, on the main thread, and only for
            // activities.
            if (mInfo instanceof ActivityInfo) {
                mInfoResources.badgeMessage = mBadgeManager
                        .getBadgeMessage((ActivityInfo)mInfo);
            }
            // Removed before isLoadingDone is checked below, so this finished task no longer
            // counts as in flight.
            mLoadTasks.remove(mInfo);
            // A non-null previous value means this was a reload, which is reported to the update
            // listeners. The one-shot callbacks below fire on first loads too.
            InfoResources previousValue = mResourceCache.put(mInfo, mInfoResources);
            if (previousValue != null) {
                for (CacheItemUpdatedCallback cacheItemUpdatedCallback : mCacheItemUpdatedCallbacks) {
                    cacheItemUpdatedCallback.cacheItemUpdated(mInfo);
                }
            }
            List<CacheCallback> cacheCallbacks = mCacheCallbacks.get(mInfo);
            if (cacheCallbacks != null) {
                for (CacheCallback cacheCallback : cacheCallbacks) {
                    cacheCallback.cacheCallback(mInfo, mInfoResources.icon, mInfoResources.label,
                            mInfoResources.badgeMessage);
                }
                mCacheCallbacks.remove(mInfo);
            }
            // A reloaded folder tells the group manager its icon changed. Any other item re-queues
            // each cached folder that, by contains with the preview limit, shows it among its
            // previews. Folders not yet in the cache are left to load on demand.
            if (mInfo instanceof InfoGroup) {
                mInfoGroupManager.notifyIconChanged((InfoGroup)mInfo);
            } else {
                Set<Info> infos = mResourceCache.keySet();
                for (Info info : infos) {
                    if (info instanceof InfoGroup) {
                        InfoGroup infoGroup = (InfoGroup)info;
                        if (mInfoGroupManager.contains(infoGroup, mInfo,
                                MAX_PREVIEW_ICONS)) {
                            loadResource(infoGroup);
                        }
                    }
                }
            }
            // Once the queue and task map are both empty, a running initial load is marked
            // finished; otherwise the next queued item is started.
            if (isLoadingDone()) {
                if (mInitialLoadInProgress) {
                    mInitialLoadInProgress = false;
                    onInitialLoadingFinished();
                }
            } else {
                loadNextInQueue();
            }
        }

        /**
         * Non-bitmap icons fall back to the default drawable's bitmap; a badge is drawn on when
         * present before scaling to the preview size. A missing cache entry adds null so the slot
         * shows the empty icon.
         */
        private void addMiniatureFromCache(Info info) {
            InfoResources resId = mResourceCache.get(info);
            if (resId != null) {
                Bitmap bmp = getBitmapFromDrawable(resId.icon);
                if (bmp == null) {
                    bmp = ((BitmapDrawable) mDefaultDrawable).getBitmap();
                }
                if (resId.badgeMessage != null) {
                    bmp = BadgeManager.createBadgeBitmap(mContext, resId.badgeMessage, bmp);
                }
                Bitmap icon = Bitmap.createScaledBitmap(bmp,
                        mPreviewIconWidth, mPreviewIconHeight, true);
                mPreviewIcons.add(icon);
            } else {
                mPreviewIcons.add(null);
            }
        }

        /**
         * Replaces mPreviewIcons with a fresh list filled from the folder's first members, as for
         * a folder's own preview.
         */
        private void addFolderPreviews(InfoGroup infoGroup) {
            int count = mInfoGroupManager.getInfoCount(infoGroup);
            mPreviewIcons = new ArrayList<Bitmap>(MAX_PREVIEW_ICONS);
            for (int i = 0; i < count && (mPreviewIcons.size() < MAX_PREVIEW_ICONS); i++) {
                Info info = mInfoGroupManager.getInfo(infoGroup, i);
                addMiniatureFromCache(info);
            }
        }

    }

    /**
     * A bitmap without a density gets the display's density. A bitmap of any other size is fitted,
     * keeping its aspect ratio, into a transparent iconWidth x iconHeight bitmap and centered; an
     * exact-size bitmap is returned itself. Example: 96x48 into 72x72 gives ratio 2, bw 72, bh 36,
     * and rect (0, 18, 72, 54).
     */
    private static Bitmap createIconBitmap(Bitmap icon, Context context, int iconWidth, int iconHeight) {
        if (icon.getDensity() == Bitmap.DENSITY_NONE) {
            icon.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        }

        int w = icon.getWidth();
        int h = icon.getHeight();

        if (w != iconWidth || h != iconHeight) {
            int bw = iconWidth;
            int bh = iconHeight;
            float ratio = (float)w / h;
            if (w > h) {
                bh = (int)(bw / ratio);
            } else if (h > w) {
                bw = (int)(bh * ratio);
            }
            final Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight,
                    Bitmap.Config.ARGB_8888);
            bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
            final int x = (iconWidth - bw) / 2;
            final int y = (iconHeight - bh) / 2;
            final Rect rect = new Rect(x, y, x + bw, y + bh);
            // The lock keeps set, draw and unset together across pool threads. Unsetting leaves
            // the static canvas holding no reference to the result.
            synchronized (sCanvas) {
                sCanvas.setBitmap(bitmap);
                sCanvas.drawBitmap(icon, null, rect, sPaintBitmapFilter);
                sCanvas.setBitmap(null);
                return bitmap;
            }
        }
        return icon;
    }

    private Bitmap createIconBitmap(Bitmap icon) {
        return createIconBitmap(icon, mContext, mIconWidth, mIconHeight);
    }

    /**
     * Only a BitmapDrawable is resized and wrapped in a FastBitmapDrawable; any other drawable, or
     * null, is returned unchanged.
     */
    private Drawable createIconDrawable(Drawable icon) {
        if (icon instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrwbl = (BitmapDrawable)icon;
            Bitmap iconBmp = bitmapDrwbl.getBitmap();
            Bitmap scaledIconBmp =
                    createIconBitmap(iconBmp, mContext, mIconWidth, mIconHeight);
            return new FastBitmapDrawable(scaledIconBmp);
        } else {
            return icon;
        }
    }

    /**
     * Cancels running loads, unregisters the listeners and drops all callbacks. The cache and
     * queue are kept.
     */
    public void onDestroy() {
        cancelLoadTasks();
        mPackageLoader.removeOnPackageUpdateListener(mPackageUpdateListener);
        mCacheCallbacks.clear();
        mCacheItemUpdatedCallbacks.clear();
        mStkManager.removeStkListener(mStkListener);
    }

    /**
     * Clears each drawable's callback, so the cached and shared drawables no longer refer to
     * views, and drops all callbacks; the cache itself is kept.
     */
    public void releaseNonRetainedObjects() {
        unbindDrawables();
        mCacheCallbacks.clear();
        mCacheItemUpdatedCallbacks.clear();
    }

    private void unbindDrawables() {
        Collection<InfoResources> values = mResourceCache.values();
        for (InfoResources value : values) {
            if (value.icon != null) {
                value.icon.setCallback(null);
            }
        }
        mDefaultDrawable.setCallback(null);
        mFolderDrawable.setCallback(null);
    }

    /**
     * Only a folder that already has a cache entry is reloaded; others are composed when first
     * registered.
     */
    @Override
    public void onContentChanged(UUID id) {
        // If the folder exist (has been shown) reload the folder icon
        Set<Info> infos = mResourceCache.keySet();
        for (Info info : infos) {
            if (info instanceof InfoGroup && ((InfoGroup)info).getUuid().equals(id)) {
                loadResource(info);
                break;
            }
        }
    }

    @Override
    public void onIconChanged(UUID id) {
    }

    @Override
    public void onLabelChanged(UUID id) {
    }

    @Override
    public void onSharabilityChanged(UUID id) {
    }

    /**
     * Removes the cached folder with this id. The break right after removal stops iteration before
     * the modified keySet is used again.
     */
    @Override
    public void onGroupRemoved(UUID id) {
        Set<Info> infos = mResourceCache.keySet();
        for (Info info : infos) {
            if (info instanceof InfoGroup && ((InfoGroup)info).getUuid().equals(id)) {
                mResourceCache.remove((InfoGroup)info);
                break;
            }
        }

    }

    public Drawable getDefaultFolderDrawable() {
        return mFolderDrawable;
    }

}
