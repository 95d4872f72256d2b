/*
 * Builds new Item instances from existing ones, either synchronously (createItem, createItemsSync,
 * createFolder, copyItem) or asynchronously (create, copy, addItemToFolder), where the result or a
 * failure message id reaches a ResultListener through the caller's Handler. Widget items need a
 * registration step with the managers held in static fields of HomeWidgetManagerFactory, and a
 * null manager means that widget kind is not supported. Folder contents are stored through the
 * shared FolderManager, and folder work in the async paths runs on the storage executor.
 * destroyItem releases what creation acquired: widget ids and cached folders.
 */
package com.velnenor.home.model;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A helper class for creating items that can be used both in storage and in any other case
 * when we may need to create new items or copy items.
 */
public final class ItemCreatorImpl implements ItemCreator {

    /**
     * Used to check widget validity, to log advanced widget failures and to reach the
     * HomeApplication for pending install sessions.
     */
    private final Context mContext;
    /**
     * Creates shortcuts for CuiShortcutItem sources in create().
     */
    private final ShortcutManager mShortcutManager;
    /** Handler on the Main Thread. */
    private final Handler mMainThreadHandler;
    /** The FolderManager. */
    final FolderManager mFolderManager;
    /** The current default folder label set. */
    final String mDefaultFolderLabel;

    /**
     * Constructor
     */
    public ItemCreatorImpl(Context context, Handler mainThreadHandler,
            ShortcutManager shortcutManager, FolderManager folderManager) {
        mContext = context;
        mMainThreadHandler = mainThreadHandler;
        mShortcutManager = shortcutManager;
        mFolderManager = folderManager;
        // The first entry of this string array becomes the label of every folder made by
        // createFolder.
        String[] folderNames = context.getResources().getStringArray(R.array.home_folder_name_default_txt);
        // An empty array gives an empty label instead of an index error.
        mDefaultFolderLabel = folderNames.length > 0 ? folderNames[0] : "";
    }

    @Override
    public boolean create(Item item, ResultListener listener, Handler handler) {
        // A true return means exactly one onResult or onFailure will later be posted. False means
        // the type or its widget manager is unsupported, and no callback follows. A null item or
        // handler throws.
        if (item != null && handler != null) {
            if (item instanceof ActivityItem) {
                // Even a ready clone goes through the handler, so the listener always runs on the
                // handler's thread.
                ActivityItem activityItemClone = new ActivityItem((ActivityItem) item);
                notifyListener(handler, listener, activityItemClone);
            } else if (item instanceof CuiShortcutItem) {
                // The shortcut callbacks arrive on mMainThreadHandler and are then re-posted to
                // the caller's handler. A null created item counts as a failure with id 0, meaning
                // no message.
                mShortcutManager.launchCreateShortcutIntent((CuiShortcutItem) item,
                        new ShortcutManager.OnShortcutCreatedListener() {
                            @Override
                            public void onShortcutCreated(ShortcutItem createdItem) {
                                if (createdItem != null) {
                                    notifyListener(handler, listener, createdItem);
                                } else {
                                    notifyFailure(handler, listener, 0);
                                }
                            }
                            @Override
                            public void onShortcutFailed() {
                                notifyFailure(handler, listener, 0);
                            }
                        }, mMainThreadHandler);
            } else if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                final String packageName =  advWidgetItem.mPackageName;
                final String className = advWidgetItem.mClassName;
                HomeAdvWidgetManager manager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
                if (manager != null) {
                    try {
                        // Every asynchronous advanced widget creation gets a fresh id, unlike
                        // createItem, which keeps an existing one.
                        UUID advWidgetId = UUID.randomUUID();
                        manager.loadWidgetAsync(packageName, className, advWidgetId,
                                new HomeAdvWidgetManager.OnLoadListener() {
                            @Override
                            public void onAdvWidgetLoaded(HomeAdvWidget advWidget) {
                                // Package, class and id come from the loaded widget. The
                                // customization map, location and page come from the source item.
                                AdvWidgetItem widgetItem = new AdvWidgetItem(advWidget
                                        .getPackageName(), advWidget.getClassName(),
                                        advWidget.mId, ((AdvWidgetItem) item).mCustomizationMap);
                                widgetItem.setLocation(item.mLocation);
                                widgetItem.setPageViewName(item.getPageViewName());
                                notifyListener(handler, listener, widgetItem);
                            }

                            @Override
                            public void onAdvWidgetLoadingFailed() {
                                // A visible failure carries a message id. The silent variant below
                                // passes 0, so no text is shown.
                                notifyFailure(handler, listener,
                                        R.string.home_error_adding_widget);
                            }

                            @Override
                            public void onAdvWidgetLoadingFailedSilent() {
                                notifyFailure(handler, listener, 0);
                            }
                        }, mMainThreadHandler);
                    } catch (IllegalArgumentException e) {
                        // The listener is still notified, so create returns true even though
                        // loading threw.
                        notifyFailure(handler, listener, R.string.home_error_adding_widget);
                        AdvWidgetExceptionHandler.logAndTrackException(mContext,
                                packageName, className,
                                "Loading advanced widget failed", e);
                    }
                } else {
                    // Advanced Widgets not supported.
                    return false;
                }
            } else if (item instanceof WidgetItem) {
                HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
                if (manager != null) {
                    final WidgetItem widgetItem = (WidgetItem) item;
                    final String packageName =  widgetItem.mPackageName;
                    final String className = widgetItem.mClassName;
                    final UserHandle user = widgetItem.mUser;
                    if (user == null) {
                        // Returns false without any callback, so callers get neither result nor
                        // failure.
                        return false;
                    }
                    // The source's column and row span are passed along so the new widget is
                    // registered with the same size.
                    manager.registerAppWidgetAsync(packageName, className, user,
                            new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
                        @Override
                        public void onAppWidgetRegistered(ComponentName cm, int appWidgetId) {
                            WidgetItem clone = new WidgetItem(appWidgetId, packageName, className,
                                    user);
                            clone.setLocation(widgetItem.mLocation);
                            clone.setPageViewName(widgetItem.getPageViewName());
                            notifyListener(handler, listener, clone);
                        }

                        @Override
                        public void onAppWidgetRegistrationFailed(boolean silent) {
                            // A silent failure maps to id 0; otherwise the loading error string is
                            // used.
                            notifyFailure(handler, listener, silent ? 0
                                    : R.string.home_error_loading_widget);
                        }
                    }, mMainThreadHandler, widgetItem.mLocation.grid.colSpan,
                    widgetItem.mLocation.grid.rowSpan);
                } else {
                    // Widgets not supported.
                    return false;
                }
            } else if (item instanceof InternalFunctionItem) {
                InternalFunctionItem internalFunctionItem = (InternalFunctionItem) item;
                InternalFunctionItem clone = new InternalFunctionItem(internalFunctionItem);
                notifyListener(handler, listener, clone);
            } else {
                return false;
            }
        } else {
            // Reached when either item or handler is null.
            throw new NullPointerException("Can't create item");
        }
        return true;
    }

    @Override
    public FolderItem createFolder(List<Item> items) {
        // Each call makes a distinct folder with a random UUID id.
        FolderItem folder = new FolderItem(mDefaultFolderLabel, UUID.randomUUID().toString());
        folder.setLocation(new ItemLocation(0, 0));
        // A placeholder page name; the caller is expected to place the folder afterwards.
        folder.setPageViewName("temp_folder");
        int i = 0;
        List<Item> folderItems = new ArrayList<Item>();
        // Only items that createItem turns into non-null copies get a slot. For example, with
        // three sources where the second yields null, the copies sit at (0,0) and (0,1), with no
        // gap. Unsupported types throw from createItem and abort the loop.
        for (Item item : items) {
            Item newItem = createItem(item);
            if (newItem != null) {
                newItem.setPageViewName("folder");
                newItem.setLocation(new ItemLocation(0, i));
                folderItems.add(newItem);
                i++;
            }
        }
        // The folder and its children are stored together before the folder is returned.
        mFolderManager.insertFolder(folder, folderItems);
        return folder;
    }

    @Override
    public boolean addItemToFolder(final Item folderItem, final Item item,
            final ResultListener listener, final Handler handler) {
        // Nothing is scheduled unless the target really is a folder and FolderManager allows the
        // item inside one; otherwise false is returned.
        if (folderItem instanceof FolderItem && FolderManager.canBePutInFolder(item)) {
            // Runs on the storage executor. The listener gets the folder, not the copy, and is
            // notified even when no copy could be made.
            Runnable runnable = () -> {
                FolderItem folder = (FolderItem) folderItem;
                Item copy = createItem(item);
                if (copy != null) {
                    mFolderManager.addItem(folder, copy);
                }
                // Use folderItem as result.
                notifyListener(handler, listener, folderItem);
            };
            StorageManager.getStorageExecutor().execute(runnable);
            return true;
        }
        return false;
    }

    @Override
    public boolean copy(final Item item, final ResultListener listener, final Handler handler) {
        // These types are cloned immediately on the calling thread, but the result is still
        // delivered through the handler.
        if (item instanceof ActivityItem || item instanceof ShortcutItem
                || item instanceof InternalFunctionItem || item instanceof PromiseItem) {
            Item clone = createItem(item);
            notifyListener(handler, listener, clone);
        } else if (item instanceof FolderItem) {
            final FolderItem folderItem = (FolderItem) item;
            // Copying a folder reads and creates its children on the storage executor. Children
            // that yield null are dropped, and the clone is stored with the rest before the
            // listener is told.
            StorageManager.getStorageExecutor().execute(() -> {
                List<Item> items = new ArrayList<>();
                for (Item src : mFolderManager.getFolderItems(folderItem)) {
                    Item cpy = createItem(src);
                    if (cpy != null) {
                        items.add(cpy);
                    }
                }
                FolderItem clone = new FolderItem(folderItem);
                mFolderManager.insertFolder(clone, items);
                notifyListener(handler, listener, clone);
            });
        } else {
            // Widgets and any other type are not copyable here. FunctionIconHandler treats this
            // false as a failed copy.
            return false;
        }
        return true;
    }

    /**
     * Helper method to notify a listener.
     * @param listener The listener to notify.
     * @param item The newly created item.
     * @param handler The handler to use.
     */
    static void notifyListener(Handler handler, final ResultListener listener,
            final Item item) {
        // Posting defers the callback, so it never runs inside the caller's own call stack, even
        // for immediate results.
        handler.post(() -> listener.onResult(item));
    }

    /**
     * Helper method to notify a listener that the item creation failed.
     * @param listener The listener to notify.
     * @param messageResourceId The resource id of the string to use as error message.
     * @param handler The handler to use.
     */
    static void notifyFailure(Handler handler, final ResultListener listener,
            final int messageResourceId) {
        // Id 0 is the convention for a failure with no user-visible message.
        handler.post(() -> listener.onFailure(messageResourceId));
    }

    @Override
    public List<Item> createItemsSync(List<Item> itemList) {
        // Pre-sized for the input, but the result is shorter when some items yield null.
        ArrayList<Item> createdItems = new ArrayList<Item>(itemList.size());
        for (Item item : itemList) {
            Item newItem = createItem(item);
            if (newItem != null) {
                createdItems.add(newItem);
            }
        }

        return createdItems;
    }

    @Override
    public Item createItem(Item item) {
        Item result = null;
        // Types that can create themselves do so; only folders and the two widget kinds are
        // handled below.
        if (item.supportsSimpleCreate()) {
            result = item.create();
        } else {
            if (item instanceof FolderItem) {
                final FolderItem folderItem = (FolderItem) item;
                FolderItem clone = new FolderItem(folderItem);
                // The clone is stored with the source's mTemporaryItems as its contents and
                // returned at once, skipping the location and page copy below.
                mFolderManager.insertFolder(clone, folderItem.mTemporaryItems);
                return clone;
            } else if (item instanceof WidgetItem) {
                final WidgetItem widgetItem = (WidgetItem) item;
                HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
                if (manager == null) {
                    return null;
                }
                String packageName =  widgetItem.mPackageName;
                String className = widgetItem.mClassName;
                UserHandle user = widgetItem.mUser;
                int appWidgetId = widgetItem.mAppWidgetId;
                // Make sure that the widget is valid to avoid trying to add a flawed widget
                if (!HomeAppWidgetManager.isValidAppWidget(mContext, widgetItem)) {
                    appWidgetId = manager.registerAppWidgetIdSync(packageName, className, user,
                            widgetItem.mLocation.grid.colSpan, widgetItem.mLocation.grid.rowSpan);
                }
                // Without a usable id, a placeholder promise widget is made only if the package is
                // still being installed. Otherwise the result stays null and callers drop the
                // item.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    result = new WidgetItem(appWidgetId, packageName, className, user);
                } else {
                    HomeApplication application = (HomeApplication) mContext.getApplicationContext();
                    PackageInstallerHandler installerHandler =
                            application.mPackageHandler.mPackageInstallerHandler;
                    PackageInstallerHandler.InstallSession appInstall =
                            installerHandler.getInstallSession(packageName);
                    if (appInstall != null) {
                        // Create dummy widget to show while the app installs.
                        result = new PromiseWidgetItem(packageName, className,
                                appInstall.mSessionInfo.getSessionId());
                    }
                }
                // Position and page are copied only when some item was produced.
                if (result != null) {
                    result.setLocation(widgetItem.mLocation);
                    result.setPageViewName(widgetItem.getPageViewName());
                }
                return result;
            } else if (item instanceof AdvWidgetItem) {
                final AdvWidgetItem widget = (AdvWidgetItem) item;
                HomeAdvWidgetManager manager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
                if (manager == null) {
                    return null;
                }
                // Keeps the source's advanced widget id, so the clone refers to the same widget
                // instance. A random id is used only when the source has none.
                UUID uuid = widget.mAdvWidgetId == null ? UUID.randomUUID() : widget.mAdvWidgetId;
                AdvWidgetItem clone = new AdvWidgetItem(widget.mPackageName, widget.mClassName,
                        uuid, widget.mCustomizationMap);
                clone.setLocation(widget.mLocation);
                clone.setPageViewName(widget.getPageViewName());
                return clone;
            } else {
                // Any type not covered above is a programming error, and callers such as
                // createFolder let this exception propagate.
                throw new IllegalArgumentException("Unsupported item type : "
                        + item.getClass().getSimpleName());
            }
        }

        return result;
    }

    @Override
    public Item copyItem(Item item) {
        // Delegates entirely to the item's own copy(), with no widget registration or folder
        // storage.
        return item.copy();
    }

    @Override
    public void destroyItem(Item item) {
        // Widgets free their host id, but only when the id is valid and a widget manager exists.
        if (item instanceof WidgetItem) {
            WidgetItem widgetItem = (WidgetItem) item;
            HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (manager != null) {
                int widgetId = widgetItem.mAppWidgetId;
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    manager.mHomeAppWidgetHost.deleteAppWidgetId(widgetId);
                }
            }
        } else if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            // Folders are only evicted from the FolderManager cache here.
            mFolderManager.removeCachedFolder(folderItem);
        } else if (!(item instanceof ActivityItem) && !(item instanceof TipItem)
                && !(item instanceof InternalFunctionItem) && !(item instanceof ShortcutItem)
                && !(item instanceof AdvWidgetItem) && !(item instanceof PromiseItem)) {
            // The listed types need no cleanup; any other type throws so that new item kinds are
            // not silently ignored.
            throw new IllegalArgumentException("Unsupported item type : "
                    + item.getClass().getSimpleName());
        }
    }
}
