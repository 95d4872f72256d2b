package com.sonyericsson.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Lists {@link ExtendedCheckBox}es, each shown as an {@link ExtendedCheckBoxListView}.
 */
public class ExtendedCheckBoxListAdapter extends BaseAdapter {

    private final Context mContext;

    private final ArrayList<ExtendedCheckBox> mItems = new ArrayList<ExtendedCheckBox>();

    public ExtendedCheckBoxListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Adds a row at the end of the list.
     */
    public void addItem(ExtendedCheckBox item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row view holds its ExtendedCheckBox for good, so none is reused for another row.
        return new ExtendedCheckBoxListView(mContext, mItems.get(position));
    }
}
