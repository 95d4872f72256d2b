package com.sonyericsson.home.layer.apptray;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.sonyericsson.home.data.Info;

/**
 * Adapter for app tray search.
 */
public class SearchCursorAdapter extends ResourceCursorAdapter {

    /**
     * On suggestion list listener.
     */
    public interface OnSuggestionListener {
        void onSuggestionClick(Info info);
    }

    private OnSuggestionListener mOnSuggestionListener;

    /**
     * Standard constructor.
     *
     * @param context An active context.
     * @param c A cursor
     */
    public SearchCursorAdapter(final Context context, final Cursor c) {
        // The last argument turns on auto-requery, so the adapter requeries the cursor when its
        // content changes.
        super(context, R.layout.suggestion_item, c, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final Info info = SearchAdapterHelper.getInfoFromCursor(cursor);

        // A new listener is set on every bind because row views are reused. It captures this row's
        // info, so a reused view never reports the row it showed before.
        view.findViewById(R.id.layout_app_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Until a listener is set, clicks on a suggestion are ignored.
                if (mOnSuggestionListener != null) {
                    mOnSuggestionListener.onSuggestionClick(info);
                }
            }
        });

        Bitmap icon = SearchAdapterHelper.getIconFromCursor(cursor);
        // With no icon or label, the view keeps whatever it already shows.
        if (icon != null) {
            ImageView locationIcon = (ImageView)view.findViewById(R.id.suggestion_app_icon);
            locationIcon.setImageBitmap(icon);
        }

        String label = SearchAdapterHelper.getLabelFromCursor(cursor);
        if (label != null) {
            TextView appName = (TextView)view.findViewById(R.id.suggestion_app_name);
            appName.setText(label);
        }

        if (info != null) {
            // The locate button carries the row's info as its tag, so its own click handler can
            // read it. A null info leaves the old tag in place.
            view.findViewById(R.id.locate_button).setTag(info);
        }

    }

    /**
     * Get the {@link Info} object associated with the specified position in the list.
     *
     * @param position The position of the item we want to get the Info for
     * @return the Info object
     */
    public Info getInfoFromAdapterPosition(final int position) {
        // getItem returns the adapter's cursor moved to this position.
        Cursor cursor = (Cursor)getItem(position);
        return SearchAdapterHelper.getInfoFromCursor(cursor);
    }

    /**
     * Updates query.
     *
     * @param query The query.
     */
    public void notifyQueryChanged(final String query) {
        // A null or empty query clears the list instead of running a search.
        if (TextUtils.isEmpty(query)) {
            changeCursor(null);
        } else {
            Cursor cursor = SearchAdapterHelper.getCursor(query);
            // An empty result is swapped for a null cursor, so the adapter shows no rows at all.
            if (cursor.getCount() <= 0) {
                cursor.close();
                cursor = null;
            }
            changeCursor(cursor);
        }
    }

    /**
     * Set item click listener.
     *
     * @param listener The item click listener
     */
    public void setOnSuggestionListener(final OnSuggestionListener listener) {
        mOnSuggestionListener = listener;
    }
}
