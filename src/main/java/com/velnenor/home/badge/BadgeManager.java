package com.velnenor.home.badge;

import android.content.Context;
import android.os.Handler;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.dot.DotBadgeManager;
import com.velnenor.home.badge.sony.SonyBadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.ObserverList;

import java.util.Locale;

/**
 * Manages badges.
 */
public final class BadgeManager implements DotBadgeManager.Listener, SonyBadgeManager.Listener {

    /**
     * Both sub-managers report back through this object's listener callbacks, which fan changes
     * out to mOnBadgeChangeListeners.
     */
    public final DotBadgeManager mDotBadgeManager;
    public final SonyBadgeManager mSonyBadgeManager;

    public final ObserverList<OnBadgeChangeListener> mOnBadgeChangeListeners =
            new ObserverList<>();

    private final Context mContext;


    /**
     * Creates a new badge manager.
     *
     * @param context Application context.
     * @param storage Storage.
     */
    public BadgeManager(Context context, Storage storage) {
        mContext = context;
        mDotBadgeManager = new DotBadgeManager(this);
        mSonyBadgeManager = new SonyBadgeManager(storage, this);
    }

    /**
     * @param badgeData a representation of the "badge" to add or remove. BadgeData is immutable
     **/
    public boolean addSonyBadge(BadgeData badgeData) {
        return mSonyBadgeManager.addOrRemoveBadge(badgeData);
    }

    /**
     * Adds a listener observing badge events.
     *
     * @param listener Listener.
     */
    public void addOnBadgeChangeListener(OnBadgeChangeListener listener, Handler handler) {
        mOnBadgeChangeListeners.registerObserver(listener, handler);
    }

    /**
     * Returns the BadgeData instance associated to the specified item, preferring a Sony badge
     * over a dot badge.
     *
     * @param item item whose badge is wanted.
     * @return associated BadgeData instance.
     */
    public BadgeData getBadgeData(Item item) {
        // A Sony badge for the item takes precedence; the dot badge is consulted only when there
        // is none.
        BadgeData badgeData = mSonyBadgeManager.getBadgeData(item);
        if (badgeData != null) {
            return badgeData;
        }

        return mDotBadgeManager.getBadgeData(item);
    }

    /**
     * Counts above 999 are capped, so 1500 is shown through badge_max_count_format filled with
     * 999. Smaller values use the default locale's digits with no grouping separators. Negative
     * values pass through unchanged.
     */
    public static String getBadgeTextFromCountLocalized(Context context, int count) {
        if (count > 999) {
            return String.format(context.getString(R.string.badge_max_count_format),
                    999);
        }

        // Format as plain digits without grouping separators
        return String.format(Locale.getDefault(), "%d", count);
    }

    @Override
    public void onSonyBadgeChanged(final Item item) {
        ObserverList.DispatchRunnable doNotifyManager = new ObserverList.DispatchRunnable() {


            @Override
            public void run(Object obj) {
                OnBadgeChangeListener listener = (OnBadgeChangeListener) obj;
                listener.onSonyBadgeChanged(item);
            }

        };

        // Listeners are notified first, then the badge provider URI, so content observers of the
        // provider also see Sony badge changes. Dot badge changes below reach only the listeners.
        mOnBadgeChangeListeners.notifyObservers(doNotifyManager);
        //notify BadgeProvider
        mContext.getContentResolver().notifyChange(BadgeProviderContract.CONTENT_URI, null);
    }

    @Override
    public void onDotBadgeChanged(final UserPackage userPackage) {
        ObserverList.DispatchRunnable doNotifyManager = new ObserverList.DispatchRunnable() {
            @Override
            public void run(Object obj) {
                OnBadgeChangeListener listener = (OnBadgeChangeListener) obj;
                listener.onDotBadgeChanged(userPackage);
            }
        };

        mOnBadgeChangeListeners.notifyObservers(doNotifyManager);
    }

    /**
     * Only activity items, and shortcuts whose intent targets an activity, are eligible for
     * badges.
     */
    public static boolean canHaveBadge(Item item) {
        return (item instanceof ActivityItem) ||
                (item instanceof ShortcutItem &&
                HomeUtils.isActivityIntent(((ShortcutItem) item).mIntent));
    }

    /**
     * Listener for badge event.
     */
    public interface OnBadgeChangeListener {
        /**
         * Called when an item's badge changes.
         *
         * @param item Item with the changed badge.
         */
        void onSonyBadgeChanged(Item item);

        void onDotBadgeChanged(UserPackage userPackage);
    }

}
