/*
 * Feeds a scrollable widget list from a content provider: the constructor reads the query, item
 * layout and column-to-view mapping from the intent's extras, registers an observer on the data
 * URI and starts a first fetch. Each fetch runs on a background thread, turns every cursor row
 * into a DataRow of typed values, and posts the finished list through mHandler, where it replaces
 * mData and notifies the attached view. getView binds row values to the item's child views by
 * index, and clicks are broadcast to the widget's provider. mLock, mThread and mNeedToRunAgain
 * keep fetches from overlapping while changes that arrive mid-fetch still trigger another pass.
 */
package com.sonyericsson.home.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Class that acts as an adapter to provide data to a widget that implements a
 * ListView, GridView or other AdapterView. 
 */
public class ScrollableAppWidgetAdapter extends BaseAdapter implements View.OnClickListener, Runnable {
    private static final boolean DEBUG_DATA = false;
    private static final String TAG = "ScrollableAppWidgetAdapter";
    private Context mContext;
    private String mDataUri;
    private int mWidgetId;
    private ContentResolver mContentResolver;
    private ContentObserver mContentObserver;

    /**
     * Layout inflated for each list item.
     */
    private int mItemId;
    private boolean mChildrenClickable;
    /**
     * Cursor column whose string becomes each row's action URI; -1 means no action column.
     */
    private int mActionIdx;
    /**
     * mViewTypes, mViewIds and mColumnIds are parallel: entry i pairs a view type code, a child
     * view id in the item layout and a cursor column index, and the constructor accepts them only
     * at equal lengths. mViewClickable and mDefRes are indexed the same way, but their lengths are
     * not checked.
     */
    private int[] mViewTypes;
    private int[] mViewIds;
    private boolean[] mViewClickable;
    private int[] mColumnIds;
    private int[] mDefRes;

    /**
     * Passed unchanged to ContentResolver.query on every fetch.
     */
    private String[] mProj;
    private String mSel;
    private String[] mSelArgs;
    private String mOrder;

    private AppWidgetProviderInfo mWidgetInfo;
    /**
     * Set only once the constructor has a data URI and matching arrays; otherwise no observer is
     * registered and no fetch runs, so mData stays empty and getCount returns 0.
     */
    private boolean mValid = false;

    /**
     * Replaced as a whole on the handler's thread by DataSetChangedRunnable and never modified in
     * place.
     */
    private DataCache mData = new DataCache();
    /**
     * Guards mThread and mNeedToRunAgain, which are touched from the observer callback, the fetch
     * thread and scheduleFetch.
     */
    private Object mLock = new Object();
    private Thread mThread = null;
    private boolean mNeedToRunAgain = false;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built the
     * adapter; each fetch result is delivered there.
     */
    private Handler mHandler = new Handler();

    /**
     * Class that holds the data to send to the widget. This data is 
     * provided by a URI sent by the widget provider and is updated
     * whenever it changes.
     */
    static class DataRow extends ArrayList<Object> {
        /**
         * A row holds one value per mapped view (byte[], Integer, String or null) in mColumnIds
         * order, plus the action URI read from column mActionIdx.
         */
        private String mActionUri;

        public void setActionUri(String string) {
            mActionUri = string;
        }

        public String getActionUri() {
            return mActionUri;
        }

        /**
         * Escapes quotes and newlines so a row prints on one line, e.g. {"Tom said
         * \"hi\"",3,<null>}.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("{");
            for (int i = 0; i < size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                Object obj = get(i);
                if (obj == null) {
                    sb.append("<null>");
                } else if (obj instanceof Integer) {
                    sb.append(((Integer)obj).intValue());
                } else {
                    sb.append('"');
                    String s = obj.toString().replace("\"", "\\\"").replace("\n", "\\n");
                    sb.append(s);
                    sb.append('"');
                }
            }
            sb.append("}");

            if (mActionUri != null) {
                sb.append(",mActionUri=");
                sb.append(mActionUri);
            }
            
            return sb.toString();
        }

        /**
         * Throws on every call, so rows cannot serve as keys in hash-based collections.
         */
        public int hashCode() {
            throw new UnsupportedOperationException();
        }
        
        /**
         * Equal when the elements match in order (ArrayList's equals), the runtime classes match,
         * and the action URIs are both null or equal.
         */
        public boolean equals(Object obj) {
            boolean result;
            
            if (this == obj) {
                result = true;
            } else if (!super.equals(obj)) {
                result = false;
            } else if (getClass() != obj.getClass()) {
                result = false;
            } else {
                DataRow other = (DataRow) obj;
                if (mActionUri == null) {
                    if (other.mActionUri != null) {
                        return false;
                    }
                } else if (!mActionUri.equals(other.mActionUri)) {
                    return false;
                }
                result = true;
            }
            
            return result;
        }
    }

    /**
     * One complete instance is built per fetch.
     */
    private static class DataCache extends ArrayList<DataRow> {
    }

    /**
     * Constructs a new ScrollableAppWidgetAdapter. 
     * @param widgetId The ID of the widget that this adapter will handle.
     * @param info The provider info for the widget.
     * @param context The widget context.
     * @param intent The intent that contains the data parameters.
     */
    public ScrollableAppWidgetAdapter(
            int widgetId, AppWidgetProviderInfo info, Context context, Intent intent) {
        mWidgetId = widgetId;
        mContext = context;
        mContentResolver = context.getContentResolver();
        mWidgetInfo = info;

        // Any of these may be null; a null data URI ends setup and leaves the adapter invalid.
        mDataUri = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI");
        mProj = intent.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION");
        mSel = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION");
        mSelArgs = intent.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS");
        mOrder = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER");

        // Defaults are no layout (-1), children not clickable and no action column (-1), the last
        // of which makes clicks report the row position instead of a URI.
        mItemId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", -1);
        mChildrenClickable = intent.getBooleanExtra(
                "mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", false);
        mActionIdx = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", -1);

        if (mDataUri == null) {
            return;
        }

        mViewTypes = intent.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES");
        mViewIds = intent.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS");
        mViewClickable = intent.getBooleanArrayExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE");
        mColumnIds = intent.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES");
        mDefRes = intent.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES");

        // Example: three view types and three ids but two column indices fails this check, so the
        // adapter stays invalid; mViewClickable and mDefRes may be absent.
        if (mViewTypes == null || mViewIds == null || mColumnIds == null
                || mViewTypes.length != mViewIds.length || mViewTypes.length != mColumnIds.length) {
            return;
        }

        mValid = true;

        // Built with no Handler, so onChange runs on whichever thread delivers the notification;
        // scheduleFetch takes mLock, which coordinates that thread with the fetch thread.
        mContentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                scheduleFetch();
            }
        };
        // notifyForDescendants is true, so changes to URIs under the data URI also trigger a
        // refetch.
        mContentResolver.registerContentObserver(Uri.parse(mDataUri), true, mContentObserver);

        // First load; until its result is posted, getCount returns 0.
        scheduleFetch();
    }

    /**
     * Checks if the adapter was set up with valid data parameters.
     * @return <code>true</code> if the parameters are valid, false otherwise.
     */
    public boolean isValid() {
        return mValid;
    }

    @Override
    public int getCount() {
        // Size of the last posted fetch result.
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id can name a different row after a refetch.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = mContext.getResources();
        DataRow row = mData.get(position);

        if (convertView == null) {
            // Recycled views are reused as they are; every mapped child is rebound below,
            // overwriting stale values.
            convertView = LayoutInflater.from(mContext).inflate(mItemId, null);
        }

        // Index i ties together view type, view id, row value and default resource; each row holds
        // mColumnIds.length values, which the constructor matched to mViewTypes.
        for (int i = 0; i < mViewTypes.length; i++) {
            View child = convertView.findViewById(mViewIds[i]);
            if (child == null) {
                // A missing child is logged and skipped, and it gets no click handling either.
                Log.e(TAG, "Cannot find view id " + mViewIds[i]);
                continue;
            }

            Object data = row.get(i);
            // Casts and resource lookups for one child are caught here, so a bad value affects
            // only that view and binding continues with the rest.
            try {
                switch (mViewTypes[i]) {
                    case 100: { // text
                        if (data != null) {
                            ((TextView) child).setText((String) data);
                        } else {
                            // Falls back to the default string resource when the column was null
                            // or unmapped; a zero default clears the text.
                            if (mDefRes != null && mDefRes[i] != 0) {
                                String s = res.getString(mDefRes[i]);
                                ((TextView) child).setText(s);
                            } else {
                                ((TextView) child).setText(null);
                            }
                        }
                        break;
                    }
                    case 101: { // image from binary data
                        data = (byte[]) data;
                        byte[] buff = (byte[]) data;
                        // The bytes are decoded into a new bitmap each time the view is bound.
                        if (buff != null) {
                            ((ImageView) child).setImageBitmap(BitmapFactory.decodeByteArray(buff,
                                    0, buff.length));
                        } else {
                            if (mDefRes != null && mDefRes[i] != 0) {
                                Drawable d = res.getDrawable(mDefRes[i]);
                                ((ImageView) child).setImageDrawable(d);
                            } else {
                                ((ImageView) child).setImageBitmap(null);
                            }
                        }
                        break;
                    }
                    case 102: { // image from a resource id
                        // A null value and a stored 0 both fall back to mDefRes[i]; e.g. value 0
                        // with a nonzero default shows the default, and if the default is also 0
                        // the image is cleared.
                        int resId = data != null ? ((Integer) data).intValue() : 0;
                        if (resId == 0 && mDefRes != null) {
                            resId = mDefRes[i];
                        }
                        if (resId != 0) {
                            Drawable d = res.getDrawable(resId);
                            ((ImageView) child).setImageDrawable(d);
                        } else {
                            ((ImageView) child).setImageDrawable(null);
                        }
            
                        break;
                    }
                    case 103: { // image from a URI
                        // The column holds a URI string that ImageView loads itself.
                        if (data != null) {
                            ((ImageView) child).setImageURI(Uri.parse((String)data));
                        } else {
                            if (mDefRes != null && mDefRes[i] != 0) {
                                Drawable d = res.getDrawable(mDefRes[i]);
                                ((ImageView) child).setImageDrawable(d);
                            } else {
                                ((ImageView) child).setImageBitmap(null);
                            }
                        }
                        break;
                    }
                    case 104: { // HTML text
                        // Both the column text and the default string are parsed as HTML.
                        if (data != null) {
                            ((TextView) child).setText(Html.fromHtml((String) data));
                        } else {
                            if (mDefRes != null && mDefRes[i] != 0) {
                                String s = res.getString(mDefRes[i]);
                                ((TextView) child).setText(Html.fromHtml(s));
                            } else {
                                ((TextView) child).setText(null);
                            }
                        }
                        break;
                    }
                    default: {
                        // Unknown type codes leave the child's content untouched; click setup
                        // below still applies.
                        Log.e(TAG, "Cannot handle type: " + mViewTypes[i]);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while setting up child #" + i + ": " + e.getMessage());
                e.printStackTrace();
            }

            // A child becomes clickable when the widget asked for it and its flag allows it; a
            // missing mViewClickable array makes every mapped child clickable.
            if (mChildrenClickable) {
                if (mViewClickable == null || mViewClickable[i]) {
                    // The tag holds what onClick reports: the row's action URI when an action
                    // column was given, otherwise the position as text, e.g. "4".
                    if (mActionIdx >= 0) {
                        String uri = row.getActionUri();
                        child.setTag(uri);
                    } else {
                        child.setTag(Integer.toString(position));
                    }
                    child.setClickable(true);
                    child.setOnClickListener(this);
                }
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Addressed to the widget's provider component only, carrying the widget id under two
        // keys, the clicked view id and the tag getView stored as a String.
        Intent intent = new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK");
        intent.setComponent(mWidgetInfo.provider);
        intent.putExtra("appWidgetId", mWidgetId);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", mWidgetId);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", v.getId());
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", (String) v.getTag());
        mContext.sendBroadcast(intent);
    }

    /**
     * Unregister the content observer
     */
    public void unregister() {
        // Stops refetches for this widget; a fetch already running still completes and posts its
        // result.
        mContentResolver.unregisterContentObserver(mContentObserver);
    }

    /**
     * Starts a fetch thread if none is running; otherwise marks that another pass is needed, which
     * run acts on when it finishes.
     */
    private void scheduleFetch() {
        synchronized (mLock) {
            if (mThread != null) {
                mNeedToRunAgain = true;
            } else {
                mThread = new Thread(this);
                mThread.start();
            }
        }
    }

    @Override
    public void run() {
        // Lowers this thread to background priority for the query.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Cleared before querying so that a change arriving during the query sets it again and
        // causes one more pass.
        synchronized (mLock) {
            mNeedToRunAgain = false;
        }

        DataCache newData = new DataCache();

        Cursor cursor = null;
        boolean fetched = false;
        try {
            Uri contentUri = Uri.parse(mDataUri);
            cursor = mContentResolver.query(contentUri, mProj, mSel, mSelArgs, mOrder);
            // A null cursor ends this pass without posting, leaving the previous data shown; the
            // finally block still releases mThread.
            if (cursor == null) {
                return;
            } 
            // Start before the first row so that every row is read, even if
            // the cursor has already been moved.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                DataRow row = new DataRow();

                for (int i = 0; i < mColumnIds.length; i++) {
                    int idx = mColumnIds[i];
                    // A negative column index stores null, which getView treats as missing and
                    // replaces with the default resource.
                    if (idx < 0) {
                        row.add(null);
                    } else {
                        // Each value is read with the getter matching its view type: blobs for
                        // binary images, ints for resource ids, and strings for text, URIs, HTML
                        // and unknown codes.
                        switch (mViewTypes[i]) {
                            case 101: {
                                row.add(cursor.getBlob(idx));
                                break;
                            }
                            case 102: {
                                int resId = cursor.getInt(idx);
                                row.add(Integer.valueOf(resId));
                                break;
                            }
                            default: {
                                row.add(cursor.getString(idx));
                                break;
                            }
                        }
                    }
                }

                if (mActionIdx >= 0) {
                    // mActionIdx is a cursor column index, read independently of mColumnIds.
                    row.setActionUri(cursor.getString(mActionIdx));
                }
                newData.add(row);
            }
            // Reached only when every row was read; an exception from the query or a getter leaves
            // this false.
            fetched = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // After a null cursor or an exception, mThread is cleared so scheduleFetch can start
            // fresh, and a change that came in meanwhile is retried at once; mLock is reentrant,
            // so the nested lock in scheduleFetch does not block.
            if (!fetched) {
                synchronized (mLock) {
                    mThread = null;
                    if (mNeedToRunAgain) {
                        scheduleFetch();
                    }
                }
            }
        }

        synchronized (mLock) {
            // A change during this pass starts another thread right away, but this result is still
            // posted, so the view updates now and again after the next pass.
            if (mNeedToRunAgain) {
                mThread = new Thread(this);
                mThread.start();
            } else {
                mThread = null;
            }
            mHandler.post(new DataSetChangedRunnable(newData));
        }
    }

    /**
     * Carries one fetch result to the handler's thread.
     */
    private class DataSetChangedRunnable implements Runnable {
        private DataCache mNewData;

        public DataSetChangedRunnable(DataCache newData) {
            mNewData = newData;
        }

        @Override
        public void run() {
            // The swap happens on the same thread that calls getCount and getView, so the list and
            // the notification stay consistent for those calls.
            mData = mNewData;
            notifyDataSetChanged();
        }
    }

    /**
     * Formats e.g. 255 as 0xff.
     */
    private String toHexString(int v) {
        return "0x" + Integer.toHexString(v);
    }

    /**
     * Quotes each element without escaping: two strings give {"a","b"}, an empty array gives {}
     * and a null array gives null.
     */
    private String arrToString(String[] arr) {
        String s;
        if (arr == null) {
            s = null;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("{");
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('"');
                sb.append(arr[i]);
                sb.append('"');
            }
            sb.append("}");
            s = sb.toString();
        }
        return s;
    }

    /**
     * Same layout without quotes, e.g. {1,2,3}.
     */
    private String arrToString(int[] arr) {
        String s;
        if (arr == null) {
            s = null;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("{");
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(arr[i]);
            }
            sb.append("}");
            s = sb.toString();
        }
        return s;
    }

    /**
     * Hex form of each element via toHexString, e.g. {255,16} becomes {0xff,0x10}.
     */
    private String arrToHexString(int[] arr) {
        String result;
        if (arr == null) {
            result = null;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("{");
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(toHexString(arr[i]));
            }
            sb.append("}");
            result = sb.toString();
        }
        
        return result;
    }
}
