package com.sonyericsson.home.badge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Class managing all updates to the notification badges.
 */
public class BadgeManager {
    private static final String STORAGE_ENTITY_NAME = "badges";
    private static final String STORAGE_VERSION_KEY = "version";
    private static final int STORAGE_VERSION_VALUE = 1;

    /**
     * Listener for when badge data is changed.
     */
    public interface BadgeListener {
        /**
         * Called when badge data is changed.
         *
         * @param activityInfo The {@link ActivityInfo} that has a changed badge
         * @param message      The message to display for the corresponding application.
         */
        void onBadgeChanged(ActivityInfo activityInfo, String message);
    }

    private final Context mContext;
    private State mState = State.UNINITIALIZED;
    private HashMap<ActivityInfo, String> mBadgeMap = null;
    private ArrayList<BadgeListener> mBadgeListeners = new ArrayList<BadgeListener>();
    private LinkedList<Runnable> mOnStartCompletedCallbacks = new LinkedList<Runnable>();

    enum State {
        UNINITIALIZED,
        INITIALIZED
    }

    /**
     * Constructor that initializes this manager and starts reading the stored
     * badges data.
     *
     * @param context The context.
     */
    public BadgeManager(final Context context) {
        mContext = context;
        // The read completes asynchronously. Until its callback runs, mBadgeMap stays null and
        // getBadgeMessage returns null for every activity.
        Storage.readRoot(mContext, STORAGE_ENTITY_NAME, new Storage.OnReadCompletedCallback() {
            @Override
            public void onReadCompleted(Root root) {
                if (root != null) {
                    // The stored map is restored from the first HashMap child of the stored root.
                    mBadgeMap = (HashMap) NodeManager.fromNode(HashMap.class, root.getFirstChild(HashMap.class));
                } else {
                    // With nothing stored, start from an empty map.
                    mBadgeMap = new HashMap<ActivityInfo, String>();
                }
                // Listeners registered before the read completed get one notification for each
                // stored badge, so they can catch up.
                if (!mBadgeListeners.isEmpty()) {
                    for (Map.Entry<ActivityInfo, String> entry : mBadgeMap.entrySet()) {
                        notifyListeners(entry.getKey(), entry.getValue());
                    }
                }
                // The state is set before the queued callbacks run. A callback that calls
                // addOnStartCompletedCallback therefore runs the new callback at once, instead of
                // adding to the list being iterated.
                mState = State.INITIALIZED;
                for (Runnable callback : mOnStartCompletedCallbacks) {
                    callback.run();
                }
                // The queue is not needed once the state is INITIALIZED, because later callbacks
                // run directly.
                mOnStartCompletedCallbacks = null;
            }
        });
    }

    /**
     * Add a callback to be run after onStart-code have completed. If onStart
     * have completed this call the callback is ran directly.
     *
     * @param callback The callback to add.
     */
    public void addOnStartCompletedCallback(Runnable callback) {
        // When already initialized, the callback runs synchronously on the caller's thread.
        if (mState == State.INITIALIZED) {
            callback.run();
        } else {
            mOnStartCompletedCallbacks.add(callback);
        }
    }

    /**
     * Get the badge for an {@link ActivityInfo}.
     *
     * @param componentName The {@link ActivityInfo} to get a badge for.
     * @return The message to display for the given {@link ActivityInfo}.
     */
    public String getBadgeMessage(ActivityInfo componentName) {
        // Returns null both before the stored badges have been read and when the activity has no
        // badge.
        return mBadgeMap != null ? mBadgeMap.get(componentName) : null;
    }

    /**
     * Handle an incoming broadcast.
     *
     * @param intent The intent to handle.
     * @param writeCompletedCallback The callback to be run once writing the
     * updated badges to file has completed. If parsing the intent results in no
     * changes to the badges data, the callback is never called.
     * @return If any changes to the badge data was made. True if the badges data
     * has changed else false.
     */
    public boolean onReceive(Intent intent, Storage.OnWriteCompletedCallback writeCompletedCallback) {
        if (intent != null) {
            String packageName = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
            String className = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME");
            // Both names are required. Otherwise the intent is ignored and nothing is notified or
            // written.
            if (packageName != null && className != null) {
                ActivityInfo componentName = new ActivityInfo(packageName, className);
                String message = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE");
                boolean showMessage = intent.getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
                        true);
                // SHOW_MESSAGE defaults to true. When false, the badge is removed even if MESSAGE
                // is present. A missing MESSAGE also removes it.
                if (!showMessage) {
                    message = null;
                }
                return updateAndSave(componentName, message, writeCompletedCallback);
            }
        }
        return false;
    }

    /**
     * Register a {@link BadgeListener} for badge updates.
     *
     * @param badgeListener The badge listener.
     */
    public void addBadgeListener(BadgeListener badgeListener) {
        mBadgeListeners.add(badgeListener);
    }

    /**
     * Unregister a registered {@link BadgeListener}.
     *
     * @param badgeListener The badge listener.
     * @see #addBadgeListener(BadgeListener)
     */
    public void removeBadgeListener(BadgeListener badgeListener) {
        mBadgeListeners.remove(badgeListener);
    }

    /**
     * Update the badges data and write it to storage if it has been changed.
     *
     * @param componentName The target application.
     * @param message The message to display.
     * @param written Callback to be run once writing has completed. If
     * the badge data has not been updated this callback is <b>NOT</b> run.
     * @return If any changes have been made and the new badges data written to
     * storage.
     */
    private boolean updateAndSave(ActivityInfo componentName, String message,
            Storage.OnWriteCompletedCallback written) {
        // A write only happens when the map actually changed. Repeating the current message causes
        // no write and no callback.
        boolean changed = updateBadge(componentName, message);
        if (changed) {
            updateStorage(written);
        }
        return changed;
    }

    /**
     * Update the internal data holder and notify the listeners. Does not write
     * to storage.
     *
     * @param componentName The target application.
     * @param message The message to display.
     * @return If the internal representation was updated or not.
     * @see #updateAndSave(ActivityInfo, String, Storage.OnWriteCompletedCallback)
     */
    private boolean updateBadge(ActivityInfo componentName, String message) {
        boolean changed;
        // A null message means removal. Removal only counts as a change if an entry existed.
        if (message != null) {
            String oldMessage = mBadgeMap.get(componentName);
            if (message.equals(oldMessage)) {
                changed = false;
            } else {
                mBadgeMap.put(componentName, message);
                changed = true;
            }
        } else {
            if (mBadgeMap.remove(componentName) != null) {
                changed = true;
            } else {
                changed = false;
            }
        }
        if (changed) {
            // Listeners hear of the change before it is written to storage. A null message tells
            // them the badge was removed.
            notifyListeners(componentName, message);
        }
        return changed;
    }

    /**
     * Write the internal data to the storage system.
     *
     * @param callback Callback to be run once writing has completed.
     */
    private void updateStorage(Storage.OnWriteCompletedCallback callback) {
        // The whole map is written every time, tagged with storage version 1.
        Root root = new Root(STORAGE_ENTITY_NAME);
        root.put(STORAGE_VERSION_KEY, STORAGE_VERSION_VALUE);
        root.addChild(HashMap.class, NodeManager.toNode(mBadgeMap));

        Storage.write(mContext, root, callback);
    }

    /**
     * Notify all listeners about a change in the badges data.
     *
     * @param componentName The badge that has changed.
     * @param message The new message or null if it was removed.
     */
    private void notifyListeners(ActivityInfo componentName, String message) {
        for (BadgeListener listener : mBadgeListeners) {
            listener.onBadgeChanged(componentName, message);
        }
    }

    /**
     * Create a new bitmap by painting a badge view onto a copy of the
     * supplied bitmap.
     *
     * @param context The context.
     * @param badgeMessage The text string to display in the badge
     * @param bitmap The base bitmap to use for the badge
     * @return The newly created bitmap containing both the original bitmap and
     *         the badge view.
     */
    public static Bitmap createBadgeBitmap(Context context, String badgeMessage, Bitmap bitmap) {
        // Draw on a mutable copy so the supplied bitmap is left untouched
        Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(newBitmap);
        // Width and height are measured separately, so icons that are not square keep their own
        // bounds.
        final int iconSize = bitmap.getWidth();
        final int iconHeight = bitmap.getHeight();

        // Create a new view that will be used as the overlay image
        BadgeView overlay = new BadgeView(context, null);

        // Set the text in the view
        overlay.setText(badgeMessage);

        // Do the measure
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(iconHeight, View.MeasureSpec.AT_MOST);
        // AT_MOST lets the badge shrink to its text. BadgeView still enforces the background's
        // minimum width, which can exceed the icon.
        overlay.measure(widthSpec, heightSpec);
        overlay.layout(0, 0, overlay.getMeasuredWidth(), overlay.getMeasuredHeight());

        // Right-aligns the badge at the top edge. For example, a 72 px icon and a 30 px badge give
        // x = 42.
        canvas.translate(iconSize - overlay.getMeasuredWidth(), 0);
        overlay.draw(canvas);
        return newBitmap;
    }
}
