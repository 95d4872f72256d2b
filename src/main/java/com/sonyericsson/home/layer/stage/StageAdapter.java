/*
 * Presents the stage model as a single-pane adapter. Count, items and pane positions come from
 * StageModelManager, and each view is built by AdapterHelper from a stage layout. Every lookup
 * goes through the manager by position, so the adapter holds no copy of the data. Labels are
 * hidden on all stage icons, while findTextView still locates the same label view.
 */
package com.sonyericsson.home.layer.stage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.HintInfo;
import com.sonyericsson.paneview.PaneAdapter;
import com.sonyericsson.paneview.PaneLocation;

/**
 * The adapter for the stage list content.
 */
public class StageAdapter extends BaseAdapter implements PaneAdapter {

    private StageModelManager mStageModelManager;

    private AdapterHelper mAdapterHelper;

    private final LayoutInflater mLayoutInflater;

    /**
     * Read once from resources and passed to every AdapterHelper view call, so all stage icons
     * share one mirror setting.
     */
    private final boolean mIsStageMirrorEffect;

    /**
     * Creates an adapter for the stage.
     *
     * @param context The context used for the views.
     * @param stageModelManager The stage model manager containing the data for the applications in the stage.
     * @param adapterHelper The adapter helper to get views for different types.
     */
    public StageAdapter(Context context, StageModelManager stageModelManager, AdapterHelper adapterHelper) {
        mStageModelManager = stageModelManager;
        mAdapterHelper = adapterHelper;
        mLayoutInflater = LayoutInflater.from(context);
        mIsStageMirrorEffect = context.getResources().getBoolean(R.bool.stage_icon_mirror_effect);
    }

    @Override
    public int getCount() {
        return mStageModelManager.size();
    }

    @Override
    public Info getItem(int position) {
        return mStageModelManager.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each item's unique id, which is what lets hasStableIds return true.
        return getItem(position).getUniqueId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Info info = getItem(position);
        View view;
        // An empty stage slot yields no view at all.
        if (info == null) {
            view = null;
        } else {
            if (info instanceof ActivityInfo) {
                // Activities and shortcuts share the stage_icon layout, so a recycled view of
                // either kind is reused as is; folders use stage_folder_icon instead.
                view = convertView != null ? convertView : mLayoutInflater.inflate(R.layout.stage_icon, null);
                view = mAdapterHelper.getActivityInfoView((ActivityInfo)info, view, mIsStageMirrorEffect);
            } else if (info instanceof ShortcutInfo) {
                view = convertView != null ? convertView : mLayoutInflater.inflate(R.layout.stage_icon, null);
                view = mAdapterHelper.getShortcutInfoView((ShortcutInfo)info, view, mIsStageMirrorEffect);
            } else if (info instanceof InfoGroup) {
                view = convertView != null ? convertView : mLayoutInflater.inflate(R.layout.stage_folder_icon, null);
                view = mAdapterHelper.getInfoGroupView((InfoGroup)info, view, mIsStageMirrorEffect);
            } else if (info instanceof HintInfo) {
                // Hints get convertView unchanged, leaving any inflation to AdapterHelper.
                view = mAdapterHelper.getHintInfoView((HintInfo)info, convertView, mIsStageMirrorEffect);
            } else {
                // Only the four handled Info kinds are allowed; any other kind fails immediately.
                throw new IllegalStateException();
            }
            // The label is hidden after the helper fills the view, so the helper's own label
            // settings do not show on the stage.
            TextView textView = (TextView)view.findViewById(R.id.icon_label);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void getLocation(int position, PaneLocation outLocation) {
        // The manager fills the position first; only zOrder is then set here.
        mStageModelManager.getLocation(position, outLocation);
        Info info = getItem(position);
        // A zOrder of 1 stacks hints above ordinary items, which get 0.
        if (info instanceof HintInfo) {
            outLocation.zOrder = 1;
        } else {
            outLocation.zOrder = 0;
        }
    }

    @Override
    public int getNumberOfPanes() {
        // The whole stage fits in one pane.
        return 1;
    }

    @Override
    public boolean isInteractive(int position) {
        return false;
    }

    @Override
    public int getPreferredLayerType(int position) {
        // The layer type is chosen per item by AdapterHelper, while text always uses a software
        // layer.
        Info info = mStageModelManager.get(position);
        return mAdapterHelper.getPreferredLayerType(info);
    }

    @Override
    public int getPreferredTextLayerType() {
        return View.LAYER_TYPE_SOFTWARE;
    }

    @Override
    public View findTextView(View view) {
        return view.findViewById(R.id.icon_label);
    }
}
