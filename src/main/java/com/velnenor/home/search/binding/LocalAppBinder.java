package com.velnenor.home.search.binding;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.home.search.IconLabelSearchItemView;
import com.velnenor.home.search.SearchEntryEventListener;
import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.entry.SearchEntry;

/**
 * An implementation of {@link SearchEntryBinder} that represents a local app
 * and handles touch events.
 */
public final class LocalAppBinder extends SearchEntryBinder implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {

    private final SearchEntryEventListener mListener;

    /**
     * MIN_VALUE means no entry is bound yet, and clicks and long clicks are ignored until bind
     * sets a real id.
     */
    private int mId = Integer.MIN_VALUE;
    private float mLastTouchX;
    private float mLastTouchY;
    private final int mIconSize;
    private final int mTextSize;

    /**
     * Creates a new {@link RecyclerView.ViewHolder} to represent a local App in a search list.
     *
     * @param itemView The view associated with this {@link RecyclerView.ViewHolder}.
     * @param listener The {@link com.velnenor.home.search.SearchEntryEventListener}
     *        that listens for events on the item view.
     * @param iconSize The icon size in pixels for this view.
     * @param textSize The text size in pixels for this view.
     */
    public LocalAppBinder(View itemView, SearchEntryEventListener listener, int iconSize,
            int textSize) {
        super(itemView);
        mIconSize = iconSize;
        mTextSize = textSize;
        mListener = listener;
        // Listeners are registered once per holder and stay in place when it is rebound to other
        // entries.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        itemView.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null && mId != Integer.MIN_VALUE) {
            // The view stays pressed after the click is reported.
            IconLabelSearchItemView view = (IconLabelSearchItemView) itemView;
            view.setStayPressed(true);
            // The layout position is read at click time, so it reflects any moves since binding.
            mListener.onLocalAppClick(mId, getLayoutPosition());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates are recorded for down, move and up. Returning false leaves the event
        // unconsumed, so click and long click still fire.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mListener != null && mId != Integer.MIN_VALUE) {
            mListener.onLocalAppLongClick(mId, v);
            // Returning true consumes the long press, so releasing the finger does not also
            // trigger onClick.
            return true;
        }
        return false;
    }

    /**
     * Binds a {@link SearchEntry} to a search view.
     *
     * @param entry The {@link SearchEntry} to bind to the view.
     * @throws IllegalArgumentException If the {@link SearchEntry} is a wrong type.
     */
    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(entry, LocalAppEntry.class);

        LocalAppEntry localEntry = (LocalAppEntry) entry;
        IconLabelSearchItemView view = (IconLabelSearchItemView) itemView;
        view.setup(entry.mLabel, mTextSize, mIconSize, localEntry.icon, entry.mBadgeData);
        // The id is set last, so any exception from setup or the type check leaves the previous id
        // in place.
        mId = localEntry.suggestionId;
    }

}
