/*
 * Binds a local search result to a LocalSearchItemView and forwards its clicks and long clicks to
 * the search listener. bind sizes the icon and badge, sets the label text and badge state, and
 * stores the entry's suggestion id last. Until that id is set, the listeners ignore input. The
 * badge fields written into the view are what its onLayout reads to place the badge.
 */
package com.velnenor.home.search.binding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.presenter.view.BadgeView;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.search.LocalSearchItemView;
import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.LocalSearchEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Binder for local item view.
 */
public final class LocalSearchEntryViewDataBinder extends SearchViewDataBinder implements
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private final SearchAdapter.SearchSuggestionEventListener mListener;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Integer.MIN_VALUE marks a holder that has not been bound yet; both click handlers return
     * early while it holds.
     */
    private int mId = Integer.MIN_VALUE;
    private final int mIconSize;
    private final int mTextSize;

    public LocalSearchEntryViewDataBinder(View itemView,
            SearchAdapter.SearchSuggestionEventListener listener, int iconSize, int textSize) {
        super(itemView);
        mIconSize = iconSize;
        mTextSize = textSize;
        mListener = listener;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        itemView.setOnTouchListener(this);
    }

    @Override
    public void onClick(View view) {
        if (mListener == null || mId == Integer.MIN_VALUE) {
            return;
        }
        ((LocalSearchItemView) itemView).setStayPressed(true);
        mListener.onSuggestionActivate(mId, getLayoutPosition());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
        }
        // Returning false leaves the event to the view, so pressed state, click and long-click
        // handling still run.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        if (mListener != null && mId != Integer.MIN_VALUE) {
            mListener.onSuggestionLongClick(mId, v);
            // Returning true consumes the long press, so no click follows it.
            result = true;
        }
        return result;
    }

    @Override
    public void bind(SearchEntry searchEntry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(searchEntry, LocalSearchEntry.class);
        final LocalSearchEntry entry = (LocalSearchEntry) searchEntry;
        LocalSearchItemView view = (LocalSearchItemView) itemView;
        String label = searchEntry.mLabel;
        int textSize = mTextSize;
        int iconSize = mIconSize;
        Drawable iconDrawable = entry.mIconDrawable;
        BadgeData badgeData = searchEntry.mBadgeData;

        view.getResources().getValue(
            R.dimen.badge_icon_size_to_app_icon_size_ratio,
            view.mValue, true);
        // The badge size is the resource ratio times the icon size. For a ratio of 0.5 and a 96 px
        // icon it is 48, and the top padding below is then 14 px, which leaves room for the badge
        // that overlaps the icon top.
        view.mBadgeSize = (int) (view.mValue.getFloat() * iconSize);

        view.mIconLabelView = (TextView) view.findViewById(R.id.search_item_view_icon);
        view.mBadgeView = (TextView) view.findViewById(R.id.search_item_view_badge);
        Context context = view.getContext();
        view.mIconLabelView.setTypeface(IconLabelView.getTypeface(context));
        view.mIconLabelView.setTextColor(ContextCompat.getColor(context, R.color.search_text_color));
        int topPadding = (int) (view.mBadgeSize * 0.3f);
        view.mIconLabelView.setPadding(0, topPadding, 0, 0);
        view.mBadgeView.setTypeface(BadgeView.getTypeface(context));
        view.mBadgeView.setTextColor(ContextCompat.getColor(context, R.color.home_badge_text_color_v2));
        view.mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                view.getResources().getDimension(R.dimen.badge_text_size));

        view.mIconLabelView.setText(label);
        view.mIconLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        final int maxLines = view.getResources().getInteger(R.integer.apptray_item_text_lines);
        view.mIconLabelView.setMaxLines(
                TextViewUtilities.calculateNumberOfLinesFromLabel(label, maxLines));

        // The view's onLayout uses mIconSize to place the badge, so a changed size requests a new
        // layout. The layout pass runs later and sees the updated field.
        if (iconSize != view.mIconSize) {
            view.requestLayout();
            view.mIconSize = iconSize;
        }
        // The drawable is bounded to a square of the icon size and set as the top compound
        // drawable, which the item view reads as its icon.
        iconDrawable.setBounds(0, 0, view.mIconSize, view.mIconSize);
        view.mIconLabelView.setCompoundDrawablesRelative(null, iconDrawable, null, null);

        // The view keeps the badge data for its onLayout. A null badge hides the badge view and
        // clears its background and text. A badge type other than 0 or 1 matches no branch and
        // leaves the badge view as the previous bind left it.
        view.mBadgeData = badgeData;
        if (badgeData == null) {
            view.mBadgeView.setBackground(null);
            view.mBadgeView.setText(null);
            view.mBadgeView.setVisibility(View.GONE);
        } else if (badgeData.mBadgeType == 1) {
            // Notification badge without a count
            view.mBadgeView.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.home_notification_badge));
            view.mBadgeView.setText(null);
            view.mBadgeView.setVisibility(View.VISIBLE);
        } else if (badgeData.mBadgeType == 0) {
            // Badge showing a localized count
            view.mBadgeView.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.home_badge_v2));
            StorageManager.getBadgeManager(context);
            String badgeText = BadgeManager.getBadgeTextFromCountLocalized(view.getContext(),
                    badgeData.mBadgeCount);
            view.mBadgeView.setText(badgeText);
            view.mBadgeView.setVisibility(View.VISIBLE);
        }
        // Stored after all view updates; clicks and long clicks pass this id to the listener.
        mId = entry.mSuggestionsId;
    }
}
