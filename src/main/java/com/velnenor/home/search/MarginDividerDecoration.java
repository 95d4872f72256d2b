/*
 * Draws a horizontal divider line below certain search list rows and reserves the space for it.
 * getItemOffsets adds mHeight pixels under each decorated row, and onDrawOver paints the line into
 * that gap, inset by mMargin on both sides. Both use the same two checks: the row's holder must be
 * a suggestion-entry or local out-of-box binder, and the row must not be the adapter's last item.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sonyericsson.home.R;
import com.velnenor.home.search.binding.LocalOutOfBoxBinder;
import com.velnenor.home.search.suggest.SuggestionEntryViewDataBinder;

final class MarginDividerDecoration extends RecyclerView.ItemDecoration {

    private final int mMargin;
    private final int mHeight;
    private final Paint mPaint;

    public MarginDividerDecoration(Context context) {
        Resources resources = context.getResources();
        mHeight = resources.getDimensionPixelSize(R.dimen.search_suggestion_online_item_divider_height);
        mMargin = resources.getDimensionPixelSize(R.dimen.search_suggestion_online_item_divider_margin);

        mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(
                context, R.color.search_activity_online_suggestion_item_divider_color));
    }

    @Override
    public final void onDrawOver(Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (shouldBeDecorated(child, parent) && !isLast(child, state)) {
                // The rect covers the mHeight pixels reserved just below the child's own bounds. It adds the
                // child's translation so the divider moves with item animations.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                int bottom = top + mHeight;
                c.drawRect(child.getLeft() + mMargin, top, child.getRight() - mMargin, bottom, mPaint);
            }
        }
    }

    private static boolean shouldBeDecorated(@NonNull View child, @NonNull RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        // Rows of any other holder type get neither a divider nor extra space.
        return holder instanceof SuggestionEntryViewDataBinder
                || holder instanceof LocalOutOfBoxBinder;
    }

    private static boolean isLast(@NonNull View child, @NonNull RecyclerView.State state) {
        // The adapter position is compared with the state's item count, so the last row has no
        // divider below it and no bottom gap.
        int position = ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewAdapterPosition();
        return position == state.getItemCount() - 1;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (shouldBeDecorated(view, parent) && !isLast(view, state)) {
            // Only the bottom offset is set, leaving the other sides at the values already in the
            // rect.
            outRect.set(0, 0, 0, mHeight);
        }
    }
}
