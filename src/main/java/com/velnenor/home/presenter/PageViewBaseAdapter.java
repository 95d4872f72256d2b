package com.velnenor.home.presenter;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.ui.pageview.PageViewAdapter;
import com.velnenor.home.ui.pageview.PageViewObservable;
import com.velnenor.home.ui.pageview.PageViewObserver;

/**
 * Base class for adapter to PageView.
 */
public abstract class PageViewBaseAdapter implements ModelObserver, PageViewAdapter {

    public final PageViewObservable mObservable = new PageViewObservable();

    /** Item that should play a drop animation. */
    public Item mDropAnimatedItem = null;

    /**
     * Notifies the observers that the specified item on this adapter has changed state.
     *
     * @param id The unique id of the item that has been changed.
     */
    public final void notifyPageItemChanged(long id) {
        mObservable.notifyPageItemChanged(id);
    }

    @Override
    public final void registerObserver(PageViewObserver observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public final void unregisterObserver(PageViewObserver obsever) {
        mObservable.unregisterObserver(obsever);
    }

    /**
     * Called to check if the given item should be played drop animation
     * @param item The item to check.
     * @return True if the given item should show a drop animation.
     */
    protected final boolean isItemDropAnimated(Item item) {
        // Items match by mUniqueId, not by reference, so a reloaded copy of the dropped item still
        // animates. The result is false when either side is null.
        return mDropAnimatedItem != null
                && item != null
                && mDropAnimatedItem.mUniqueId == item.mUniqueId;
    }

    @Override
    public boolean containsNonRemovableItems(int page) {
        // By default no page holds non-removable items. Adapters with fixed items override this.
        return false;
    }
}
