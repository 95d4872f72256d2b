package com.velnenor.home.storage;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.search.suggest.DismissedAppManager;
import com.velnenor.home.search.suggest.PopularGenreManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.util.NamingThreadFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Storage manager provides access to the persistent storage and enables saving and reading data to
 * the Home database.
 */
@SuppressLint("StaticFieldLeak")
public final class StorageManager {
    /**
     * One database wrapper shared by every manager below, created lazily under the class lock.
     */
    private static HomeDatabaseWrapper sWrapper;
    private static StatisticsManager sStatisticsManager;
    private static BadgeManager sBadgeManager;
    private static DismissedAppManager sDismissedAppManager;
    private static FolderManager sFolderManager;
    private static PopularGenreManager sGenreManager;
    private static volatile ShortcutManager sShortcutManager;
    /**
     * A single thread runs storage tasks strictly in submission order; waitForStorage depends on
     * that ordering.
     */
    private static final ExecutorService sStorageExecutor =
            Executors.newSingleThreadExecutor(new NamingThreadFactory("Storage"));

    /**
     * Returns the {@link Storage} instance associated with this app.
     *
     * @param context the context used to get the storage.
     * @return the {@link Storage} instance associated with this app
     */
    public static synchronized Storage getStorage(Context context) {
        // Only the first call's context matters. Later calls return the existing instance whatever
        // context they pass.
        if (sWrapper == null)  {
            // Only the application context is kept in static state, so no Activity is held by
            // these singletons.
            Context appContext = context.getApplicationContext();
            ItemSerializerFactory factory = new ItemSerializerFactory();
            factory.registerSerializer(ActivityItem.class.getSimpleName(),
                    new ActivitySerializer(appContext));
            factory.registerSerializer(AdvWidgetItem.class.getSimpleName(),
                    new AdvWidgetSerializer());
            factory.registerSerializer(WidgetItem.class.getSimpleName(),
                    new WidgetSerializer(appContext));
            factory.registerSerializer(FolderItem.class.getSimpleName(),
                    new FolderSerializer());
            factory.registerSerializer(ShortcutItem.class.getSimpleName(),
                    new ShortcutSerializer(appContext));
            factory.registerSerializer(InternalFunctionItem.class.getSimpleName(),
                    new InternalFunctionSerializer(appContext));
            factory.registerSerializer(TipItem.class.getSimpleName(),
                    new TipSerializer());
            // One instance serves both promise types because it works on PromiseBase and picks the
            // subclass from item_type.
            PromiseSerializer promiseSerializer = new PromiseSerializer();
            factory.registerSerializer(PromiseItem.class.getSimpleName(), promiseSerializer);
            factory.registerSerializer(PromiseWidgetItem.class.getSimpleName(), promiseSerializer);
            // The wrapper takes the fully populated factory, so every serializer has to be
            // registered before this line.
            sWrapper = new HomeDatabaseWrapper(appContext, new HomeSQLiteOpenHelper(appContext),
                    factory);
        }
        return sWrapper;
    }

    /**
     * Returns the {@link StatisticsManager} instance associated with this app.
     *
     * @param context the context to use
     * @param packageHandler the {@link PackageHandler} to use
     * @return the {@link StatisticsManager} instance associated with this app
     */
    public static synchronized StatisticsManager getStatistics(Context context,
                                                               PackageHandler packageHandler) {
        if (sStatisticsManager == null) {
            // getStorage is synchronized on the same class. The lock is reentrant, so calling it
            // from here cannot deadlock.
            sStatisticsManager = new StatisticsManager(getStorage(context), packageHandler);
        }
        return sStatisticsManager;
    }

    /**
     * Returns the {@link BadgeManager} instance associated with this app.
     *
     * @param context the context to use.
     * @return the {@link BadgeManager} instance associated with this app
     */
    public static synchronized BadgeManager getBadgeManager(Context context) {
        if (sBadgeManager == null) {
            sBadgeManager = new BadgeManager(context.getApplicationContext(), getStorage(context));
        }
        return sBadgeManager;
    }

    /**
     * Returns the {@link ShortcutManager} instance associated with this app.
     *
     * @param context the context to use.
     * @param packageHandler the {@link PackageHandler} to use.
     * @return the {@link ShortcutManager} instance associated with this app.
     */
    public static synchronized ShortcutManager getShortcutManager(Context context,
            PackageHandler packageHandler) {
        if (sShortcutManager == null) {
            // Built from the application context and the handler of the first caller. Later
            // handler arguments are ignored.
            sShortcutManager = new ShortcutManager(context.getApplicationContext(), packageHandler);
        }
        return sShortcutManager;
    }

    /**
     * Returns the {@link FolderManager} instance associated with this app.
     *
     * @param context the context to use.
     * @param packageHandler the {@link PackageHandler} to use.
     * @return the {@link FolderManager} instance associated with this app.
     */
    public static synchronized FolderManager getFolderManager(
            Context context, PackageHandler packageHandler) {
        if (sFolderManager == null) {
            // Read once at creation; a later resource change does not reach the existing
            // FolderManager.
            int maxMiniatures = context.getResources().getInteger(R.integer.max_folder_miniatures);
            // Needs both storage and the badge manager, and creates either one on demand under the
            // same lock.
            sFolderManager = new FolderManager(context, getStorage(context), packageHandler,
                    getBadgeManager(context), maxMiniatures);
        }
        return sFolderManager;
    }

    /**
     * Returns the {@link PopularGenreManager} instance associated with the app.
     *
     * @param context the context to use.
     * @return the {@link PopularGenreManager} instance associated with the app.
     */
    public static synchronized PopularGenreManager getGenreManager(Context context) {
        if (sGenreManager == null) {
            sGenreManager = new PopularGenreManager(getStorage(context));
        }
        return sGenreManager;
    }

    /**
     * Returns the {@link DismissedAppManager} instance associated with the app.
     *
     * @param context the context to use.
     * @return the {@link DismissedAppManager} instance associated with the app.
     */
    public static synchronized DismissedAppManager getDismissedAppManager(Context context) {
        if (sDismissedAppManager == null) {
            // Shares the single storage wrapper with the other managers.
            sDismissedAppManager = new DismissedAppManager(getStorage(context));
        }
        return sDismissedAppManager;
    }

    /**
     * Gets the {@link java.util.concurrent.ExecutorService} to use for asynchronous storage operations.
     */
    public static ExecutorService getStorageExecutor() {
        // Callers submitting work here get the same strict ordering as all other storage
        // operations.
        return sStorageExecutor;
    }

    /**
     * Posts an empty operation to the storage executor and blocks until it is executed.
     * @return true if the operation was executed before timeout.
     */
    public static boolean waitForStorage() {
        final CountDownLatch latch = new CountDownLatch(1);
        // With one worker thread, the latch is counted down only after every task queued earlier
        // has finished.
        sStorageExecutor.execute(latch::countDown);
        boolean success = false;
        try {
            // Waits at most 20 seconds. Returns false on timeout or interruption, and a timeout
            // leaves the task queued.
            success = latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Nothing to do here
        }
        return success;
    }
}
