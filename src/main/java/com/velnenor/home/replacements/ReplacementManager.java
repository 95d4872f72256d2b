package com.velnenor.home.replacements;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.util.NamingThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class used to do custom replacements of application items in the model
 */
public abstract class ReplacementManager {

    /**
     * Listener for notifications of processed replacement items.
     */
    public interface ReplacementListener {

        /**
         * Called when all replacement items have been found and processed with validateItems.
         * @param items List of new replacement items.
         */
        void onReplacingItemsSearchComplete(List<Item> items);
    }

    /**
     * Parses on the executor thread, then posts validation and the listener call to the main
     * thread.
     */
    private final class ReplacementTask implements Runnable {

        private final List<Item> mOldItems;
        private final int mResId;
        final ReplacementListener mListener;

        public ReplacementTask(List<Item> oldItems, final ReplacementListener listener) {
            mOldItems = oldItems;
            // Always the default replacements file; there is no per-call resource.
            mResId = R.xml.default_replacements;
            mListener = listener;
        }

        @Override
        public final void run() {
            final List<Item> replacementItems = getReplacementItems(mOldItems, mResId);
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    List<Item> items = validateItems(replacementItems);
                    if (mListener != null) {
                        mListener.onReplacingItemsSearchComplete(items);
                    }
                }
            };
            // validateItems runs on the main thread here, as its contract states for asynchronous
            // searches.
            mMainHandler.post(runnable);
        }
    }

    protected final Context mContext;
    protected final PackageHandler mPackageHandler;
    /**
     * Serializes parsing when a synchronous and an asynchronous search overlap on the shared
     * parser.
     */
    final Object mLock = new Object();
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    final ReplacementsXmlParser mParser;
    /**
     * Created on the first asynchronous call. It has a single thread, so tasks run one at a time
     * in submission order.
     */
    public ExecutorService mThreadExecutor;

    public ReplacementManager(Context context, PackageHandler packageHandler, ReplacementsXmlParser parser) {
        mContext = context;
        mPackageHandler = packageHandler;
        mParser = parser;
    }

    /**
     * In the default replacements xml-file, find the replacements for <code>oldItems</code>,
     * if any available. The found replacement items will be sent by <code>listener</code>.
     *
     * @see ReplacementManager#getNewItemFromReplacementMap
     * @see ReplacementManager#validateItems
     *
     * @param oldItems List of items eligible for replacing.
     * @param listener Listener to receive the replacement items.
     * @param async    True if replacements should be found asynchronously, otherwise false.
     */
    public final void findReplacingItems(List<Item> oldItems, ReplacementListener listener, boolean async) {
        // With no old items the listener is called at once on the calling thread, even when async
        // is true.
        if (!oldItems.isEmpty()) {
            List<Item> replaceableItems = new ArrayList<Item>();
            for (Item item : oldItems) {
                if (isItemReplaceable(item)) {
                    replaceableItems.add(item);
                }
            }
            if (async) {
                    if (mThreadExecutor == null) {
                        mThreadExecutor = Executors.newSingleThreadExecutor(new NamingThreadFactory("ReplacementManager"));
                    }
                    mThreadExecutor.execute(new ReplacementTask(replaceableItems, listener));
                } else {
                    // Synchronous path: parsing, validation and the listener call all run on the
                    // calling thread.
                    listener.onReplacingItemsSearchComplete(validateItems(getReplacementItems(replaceableItems, R.xml.default_replacements)));
                }
        } else {
            listener.onReplacingItemsSearchComplete(Collections.<Item>emptyList());
        }
    }

    /**
     * Checks if an item can be replaced by any another item, according to an xml-file.
     *
     * @param item Item to check.
     * @return True if provided <code>item</code> is replaceable, otherwise false.
     */
    public abstract boolean isItemReplaceable(Item item);

    /**
     * In map, if available, find the item that is associated with oldItem
     *
     * @param map  Replacements parsed from xml.
     * @param oldItem The specified old item.
     * @param location The specified ItemLocation in the model.
     * @return Item, if any, from the map associated with oldItem.
     */
    public abstract Item getNewItemFromReplacementMap(Map<Item, Item> map, Item oldItem, ItemLocation location);

    /**
     * Checks provided <code>items</code> against additional criteria.
     * When replacements are searched asynchronously, this method is called on the main thread.
     * @param items To verify.
     * @return List of new, valid items to replace the old ones with in the model.
     */
    public abstract List<Item> validateItems(List<Item> items);

    /**
     * Unregisters any listeners before the provided <code>items</code> are removed from the model.
     * @param items The replacement items to unregister.
     */
    public abstract void unregisterItems(List<Item> items);

    /**
     * Parse errors are logged and give an empty list, so this never throws XmlPullParserException.
     */
    final List<Item> getReplacementItems(List<Item> oldItems, int resId) {
        List<Item> items;
        Map<Item, Item> map = null;
        try {
            synchronized (mLock) {
                map = mParser.parseReplacementsFromXML(oldItems, resId);
            }
        } catch (XmlPullParserException e) {
            Log.e("ReplacementManager", "Failed to parse replacement XML file ", e);
        }
        if (map != null && !map.isEmpty()) {
                List<Item> newItems = new ArrayList<Item>();
                Set<Item> items1 = map.keySet();
                int replacements = items1.size();
                for (Item oldItem : items1) {
                    // The location is copied from the starting item, so the final replacement is
                    // placed where the original item was.
                    ItemLocation location = ItemLocation.copy(oldItem.mLocation);
                    // Follow the chain of replacements until an usable replacement is found
                    for (int i = 0; oldItem != null && i < replacements; i++) {
                        Item replacementItem = getNewItemFromReplacementMap(map, oldItem, location);
                        if (replacementItem != null) {
                            newItems.add(replacementItem);
                            break;
                        }
                        Item tmp = map.get(oldItem);
                        String packageName = null;
                        if (tmp != null) {
                            packageName = tmp.getPackageName();
                        }
                        // Moves to the key that matches the current replacement's package and
                        // class. Null ends the chain when that replacement is not itself replaced.
                        oldItem = findItem(packageName, getClassNameFromItem(tmp), items1);
                    }
                }
                items = Collections.synchronizedList(newItems);
        } else {
            // Immutable empty list; callers must not add to it.
            items = Collections.emptyList();
        }
        return items;
    }

    /**
     * An item matches only if both package and class name are equal; a null name never matches.
     */
    private static Item findItem(String packageName, String className, Set<Item> items) {
        if (packageName != null && className != null) {
            for (Item item : items) {
                String tmpClassName = getClassNameFromItem(item);
                String pkgName = item.getPackageName();
                if (tmpClassName != null && pkgName != null && tmpClassName.equals(className) && pkgName.equals(packageName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for other item types, so findItem and the parser never match them.
     */
    protected static String getClassNameFromItem(Item item) {
        String className = null;
        if (item instanceof AdvWidgetItem) {
            className = ((AdvWidgetItem) item).mClassName;
        } else if (item instanceof WidgetItem) {
            className = ((WidgetItem) item).mClassName;
        } else if (item instanceof ActivityItem) {
            className = ((ActivityItem) item).mClassName;
        }
        return className;
    }

}
