/*
 * Binds the cursors from AppTraySearchAdapterHelper to suggestion rows and forwards clicks to a
 * listener. notifyQueryChanged trims the query, asks the helper for a cursor and swaps it in.
 * bindView then resolves each row's id through the helper to fill in the label and icon, or shows
 * a no-match message for the Integer.MIN_VALUE row. Clicks report the row's search suggestion id,
 * which the listener can resolve with the helper's getItem.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.home.R;

/**
 * A cursor adapter to use with the AppTray drawer.
 */
public class AppTraySearchCursorAdapter extends ResourceCursorAdapter {

    private final String mNoMatchText;
    private final int mTextPadding;
    private final int mIconPadding;
    /**
     * May be null or set after rows are bound, because the click handlers read it at click time.
     */
    private SearchSuggestionEventListener mSuggestionEventListener;

    /**
     * Both callbacks receive the search suggestion id of the clicked row. They never receive the
     * no-match id, because no-match rows have no click listeners.
     */
    public interface SearchSuggestionEventListener {
        void onLocateClick(int searchSuggestionId);
        void onSuggestionClick(final int searchSuggestionId);
    }


    /**
     * Creates a new cursor adapter for the app tray search suggestion drawer.
     *
     * @param context The context to give to super.
     * @param cursor The cursor to give to super.
     */
    public AppTraySearchCursorAdapter(Context context, Cursor cursor) {
        // The final true turns on auto-requery for the cursor.
        super(context, R.layout.apptray_search_suggestion_item,
                cursor, true);
        Resources resources = context.getResources();
        mNoMatchText = resources.getString(R.string.app_tray_drawer_search_no_app_found);
        mIconPadding = resources.getDimensionPixelSize(R.dimen.material_list_item_icon_padding);
        mTextPadding = resources.getDimensionPixelSize(R.dimen.material_list_item_text_padding);
    }

    /**
     * Binds all of the field in the search suggestion item found in <code>view</code> to the data in <code>cursor</code>.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final int searchSuggestionId = AppTraySearchAdapterHelper.getSearchSuggestionIdFromCursor(cursor);
        boolean forNoMatch = searchSuggestionId == Integer.MIN_VALUE;

        final TextView label = (TextView) view.findViewById(R.id.search_suggestion_app_name);
        ViewGroup.MarginLayoutParams textMarginlayoutParams =
                (ViewGroup.MarginLayoutParams) label.getLayoutParams();

        final ImageView icon = (ImageView) view.findViewById(R.id.search_suggestion_app_icon);
        View locateView = view.findViewById(R.id.app_search_locate_button);
        final View showAppInfoView = view.findViewById(R.id.search_suggestion_app_info);
        // Rows are recycled, so each view property set in one branch is reset in the other.
        // Clearing the listeners keeps a reused no-match row from reporting the id of the row it
        // showed before.
        if (forNoMatch) {
            textMarginlayoutParams.setMarginStart(mIconPadding);
            label.setText(mNoMatchText);
            icon.setVisibility(View.GONE);
            icon.setImageBitmap(null);
            locateView.setVisibility(View.GONE);
            showAppInfoView.setOnClickListener(null);
            locateView.setOnClickListener(null);
        } else {
            String labelText = AppTraySearchAdapterHelper.getLabelFromCursor(cursor);
            textMarginlayoutParams.setMarginStart(mTextPadding);
            // A label can be null if the model was cleared after the cursor was built; an empty
            // string is shown in that case.
            label.setText(labelText != null ? labelText : "");
            Bitmap iconImage = AppTraySearchAdapterHelper.getIconFromCursor(cursor);
            icon.setImageBitmap(iconImage);
            icon.setVisibility(View.VISIBLE);
            locateView.setVisibility(View.VISIBLE);
            // The id is captured per bind, so the handler reports the row this view was last bound
            // to.
            showAppInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSuggestionEventListener != null) {
                        mSuggestionEventListener.onSuggestionClick(searchSuggestionId);
                    }
                }

            });
            locateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSuggestionEventListener != null) {
                        mSuggestionEventListener.onLocateClick(searchSuggestionId);
                    }
                }

            });
        }
    }

    /**
     * The search input has been modified and we need to update the drawer content accordingly.
     */
    public void notifyQueryChanged(String query) {
        if (query != null) {
            query = query.trim();
        }
        // A null or all-whitespace query clears the list, and changeCursor also closes the
        // previous cursor.
        if (TextUtils.isEmpty(query)) {
            changeCursor(null);
        } else {
            Cursor cursor = AppTraySearchAdapterHelper.getCursor(query);
            // An empty cursor is closed here and replaced by null, so the adapter shows no rows.
            if (cursor.getCount() <= 0) {
                cursor.close();
                cursor = null;
            }

            changeCursor(cursor);
        }
    }

    /**
     * @param eventListener The listener that should receive callbacks for the
     *  events that can occur in the drawer.
     */
    public void setSearchSuggestionEventListener(
            SearchSuggestionEventListener eventListener) {
        mSuggestionEventListener = eventListener;
    }
}
