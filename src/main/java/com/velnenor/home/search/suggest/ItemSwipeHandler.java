/*
 * Lets online search result rows be swiped to the right to dismiss them, and draws a coloured
 * background and a fading delete icon under the row while it fades out. ItemTouchHelper asks
 * isItemViewSwipeEnabled before each swipe, so nothing can be swiped until
 * setSwipeDismissEnabled(true) has waited 800 ms on the main looper. The ItemDismissCallback hears
 * when a swipe starts, when it stops, and the adapter position of each dismissed row. Holders
 * whose gesture ended without being cleared are kept as removal candidates; when another row is
 * dismissed, they are reset and detached 500 ms later through the public mItemTouchHelper, which
 * must be assigned before then.
 */
package com.velnenor.home.search.suggest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.sonyericsson.home.R;
import com.velnenor.home.search.entry.SearchEntry;

import java.util.ArrayList;

/**
 * Handles swiping to dismiss the item.
 */
public final class ItemSwipeHandler extends ItemTouchHelper.Callback {

    /**
     * Holders whose swipe gesture went idle. A holder leaves this list when ItemTouchHelper clears
     * its view, when it is swiped again, or when it is itself dismissed.
     */
    private final ArrayList<RecyclerView.ViewHolder> mRemovalCandidates = new ArrayList<>();

    /**
     * Leftover candidates waiting for mClearLingeringViews, which resets them and then empties
     * this list.
     */
    final ArrayList<RecyclerView.ViewHolder> mItemsToRemove = new ArrayList<>();

    /**
     * Receive callback events when an item is swiped.
     */
    public interface ItemDismissCallback {
        /**
         * Called when the swipe dismiss of the item has started.
         */
        void onSwipeDismissStarted();

        /**
         * Called when the swipe dismiss of the item has stopped.
         */
        void onSwipeDismissStopped();

        /**
         * Called when the item is dismissed.
         *
         * @param position the position if the item.
         */
        void onDismissItem(int position);
    }

    private final Drawable mSwipeBackground;

    private final Drawable mDismissIcon;

    private final Handler mHandler;

    private final ItemDismissCallback mItemDismissCallback;

    /**
     * Holder of the swipe in progress. It is set when the swipe state starts and moved into
     * mRemovalCandidates when the state returns to idle.
     */
    private RecyclerView.ViewHolder mSelectedHolder;

    private final int mBackgroundMargin;

    private final int mDismissIconMargin;

    /**
     * Restores full alpha on each queued view and reports it detached to mItemTouchHelper, so the
     * helper drops any state it holds for that view.
     */
    private final Runnable mClearLingeringViews = new Runnable() {
        @Override
        public void run() {
            for (RecyclerView.ViewHolder viewHolder : mItemsToRemove) {
                View view = viewHolder.itemView;
                view.setAlpha(1f);
                mItemTouchHelper.onChildViewDetachedFromWindow(view);
            }
            mItemsToRemove.clear();
        }
    };

    /**
     * Runnable for enabling the swipe dismiss.
     */
    private final Runnable enableSwipeDismissRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the main looper, so the flag flips on the UI thread.
            mSwipeDismissEnabled = true;
        }
    };

    /**
     * ItemTouchHelper for handling the swipe dismiss of cards.
     */
    public ItemTouchHelper mItemTouchHelper;

    /**
     * Variable for enabling or disabling the swipe dismiss.
     */
    boolean mSwipeDismissEnabled;

    /**
     * Create an instance of this class.
     *
     * @param context the context, cannot be null.
     * @param callback the item dismiss callback, cannot be null.
     */
    public ItemSwipeHandler(Context context, ItemDismissCallback callback) {
        mItemDismissCallback = callback;

        Resources res = context.getResources();

        final int itemColor = ContextCompat.getColor(context,
                R.color.search_activity_dismiss_item_background_color);
        mSwipeBackground = new ColorDrawable(itemColor);

        mBackgroundMargin = (int) res.getDimension(
                R.dimen.search_horizontal_margin);
        mDismissIcon = ContextCompat.getDrawable(
                context, R.drawable.ic_delete_white_24dp);
        int dismissIconMargin = 0;
        // Without the drawable the icon margin stays 0.
        if (mDismissIcon != null) {
            int iconSize = (int) res.getDimension(
                    R.dimen.search_suggestion_online_item_icon_size);
            int intrinsicWidth = mDismissIcon.getIntrinsicWidth();
            // Centres the icon in a slot of iconSize width that starts at the background margin;
            // for example, iconSize 48, margin 16 and intrinsic width 24 give 24 + 16 - 12 = 28.
            dismissIconMargin = (iconSize / 2) + mBackgroundMargin - (intrinsicWidth / 2);
        }
        mDismissIconMargin = dismissIconMargin;

        // The main looper makes both delayed runnables run on the UI thread whatever thread posts
        // them.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param enable whether swipe dismiss should be enabled or not.
     */
    public void setSwipeDismissEnabled(boolean enable) {
        // Dropping any pending enable makes repeated calls restart the 800 ms wait, and it keeps a
        // disable from being undone by an earlier enable.
        mHandler.removeCallbacks(enableSwipeDismissRunnable);
        if (enable) {
            mHandler.postDelayed(enableSwipeDismissRunnable, 800);
        } else {
            mSwipeDismissEnabled = false;
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The helper has finished with this holder, so it no longer needs the lingering cleanup.
        mRemovalCandidates.remove(viewHolder);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // While this is false, ItemTouchHelper starts no swipe on any row.
        return mSwipeDismissEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {
        // Reordering by drag is not supported.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int movementFlags = 0;
        // Only rows of the online search result view type can move; all other rows get 0 flags and
        // cannot be swiped.
        if (viewHolder.getItemViewType()
                == SearchEntry.Type.ONLINE_SEARCH_RESULT.ordinal()) {
            // Swipe to the right only, both in the idle and in the swipe state
            movementFlags = 2056;
        }

        return movementFlags;
    }

    @Override
    public void onChildDraw(
            Canvas c,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive) {

        View itemView = viewHolder.itemView;
        // A holder with no adapter position is no longer bound, so nothing is drawn and super is
        // skipped.
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        //draw color
        mSwipeBackground.setBounds(
                itemView.getLeft() + mBackgroundMargin,
                itemView.getTop(),
                itemView.getLeft() + mBackgroundMargin + (int) dX,
                itemView.getBottom());
        // The background grows with the swipe: with margin 16 and dX 100 it spans from left + 16
        // to left + 116.
        mSwipeBackground.draw(c);

        // draw icon
        int iconWidth = mDismissIcon.getIntrinsicWidth();
        int iconHeight = mDismissIcon.getIntrinsicHeight();
        int viewHeight = itemView.getBottom() - itemView.getTop();

        int left = itemView.getLeft() + mDismissIconMargin;
        int right = itemView.getLeft() + mDismissIconMargin + iconWidth;
        // Centres the icon vertically; a 120 px row and a 24 px icon give top = row top + 48.
        int top = itemView.getTop() + (viewHeight - iconHeight) / 2;
        int bottom = top + iconHeight;

        mDismissIcon.setBounds(left, top, right, bottom);

        //fade in until half of the item width is reached
        int visibility = (int) (255 * (dX / (itemView.getRight() / 2.0f)));

        // Alpha climbs from 0 at dX 0 to full at half of getRight(), then is capped. With
        // getRight() 1000 and dX 250, the alpha is 127.
        mDismissIcon.setAlpha(Math.min(visibility, 255));
        mDismissIcon.draw(c);
        //change transparency on item
        float transparency = 1.0f - dX / (float) itemView.getRight();
        // The row fades as it moves; with dX 250 and getRight() 1000, the alpha is 0.75.
        itemView.setAlpha(transparency);
        // The default implementation applies the dX/dY translation to the row.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipes on holders of any other class are ignored.
        if (viewHolder instanceof SuggestionEntryViewDataBinder) {
            // just make sure transparency is back
            viewHolder.itemView.setAlpha(1f);

            // Taking this holder out first keeps it from being treated as lingering below.
            mRemovalCandidates.remove(viewHolder);
            mItemDismissCallback.onDismissItem(viewHolder.getAdapterPosition());

            // Other holders that went idle but were never cleared are batched for the delayed
            // reset and detach.
            if (mRemovalCandidates.size() > 0) {
                mItemsToRemove.addAll(mRemovalCandidates);
                mHandler.postDelayed(mClearLingeringViews, 500);
                mRemovalCandidates.clear();
            }
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            mSelectedHolder = viewHolder;
            // The callback hears of the start before the holder stops being a removal candidate.
            mItemDismissCallback.onSwipeDismissStarted();
            mRemovalCandidates.remove(viewHolder);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            mItemDismissCallback.onSwipeDismissStopped();
            // the swipe operation has finished
            mRemovalCandidates.add(mSelectedHolder);
            mSelectedHolder = null;
        }
        // Calls super after the bookkeeping so the helper's own selection handling runs last.
        super.onSelectedChanged(viewHolder, actionState);
    }
}
