/*
 * Turns each ShortcutInfo in the picker model into a grid cell view. getView branches on the item
 * type. TYPE_NONE items get a label-only layout showing a fixed string. TYPE_SHORTCUT items get an
 * icon and a label loaded from their ResolveInfo. TYPE_APPLICATION items are handed to the
 * AdapterHelper. Holders are cached on each view under the AdapterHelper.VIEW_HOLDER tag, and
 * getItemViewType classifies positions the same way as getView, so the list only passes back a
 * convertView built from the matching layout.
 */
package com.sonyericsson.home.layer.cui.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.sonyericsson.home.badge.BadgeView;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.CuiMenu;
import com.sonyericsson.home.layer.cui.PickerAdapter;
import com.sonyericsson.home.layer.cui.PickerModelManager;
import com.sonyericsson.home.layer.cui.ShortcutInfo;

/**
 * Adapter for AppPicker.
 *
 */
public class AppPickerAdapter extends PickerAdapter<ShortcutInfo> {
    /**
     * Overwritten by every getView and getItemViewType call, so it only describes the position of
     * the call in progress.
     */
    private ShortcutInfo mShortcut = null;
    private AdapterHelper mAdapterHelper;

    /**
     * Constructor.
     *
     * @param context The context to use for resources.
     * @param manager The picker model manager to use along with this adapter.
     * @param adapterHelper The adapter helper to use.
     */
    public AppPickerAdapter(final Context context, final PickerModelManager<ShortcutInfo> manager,
            final AdapterHelper adapterHelper) {
        super(context, manager);
        mAdapterHelper = adapterHelper;
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so it carries no meaning once the model changes, which
        // matches hasStableIds returning false.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View result = convertView;
        mShortcut = getItem(position);

        // Every type other than TYPE_NONE uses the icon layout (cui_app_item); TYPE_NONE uses
        // cui_shortcut_item.
        if (mShortcut.getType() != ShortcutInfo.TYPE_NONE) {
            if (result == null) {
                result = mLayoutInflater.inflate(R.layout.cui_app_item, null);
            }

            // A recycled convertView already carries its holder, while a freshly inflated one has
            // none, so the holder is built once per view and stored on the tag.
            ViewHolder holder = (ViewHolder) result.getTag(AdapterHelper.VIEW_HOLDER);

            if (holder == null) {
                holder = new ViewHolder(result, R.id.icon_image, R.id.badge_icon, R.id.icon_label);
                result.setTag(AdapterHelper.VIEW_HOLDER, holder);
            }

            switch (mShortcut.getType()) {
                case ShortcutInfo.TYPE_SHORTCUT:
                    PackageManager pm = mContext.getPackageManager();
                    ResolveInfo resInfo = mShortcut.getResolveInfo();
                    // The icon and label are reloaded through the package manager on every bind,
                    // not cached.
                    holder.bind(resInfo.loadIcon(pm), resInfo.loadLabel(pm));
                    break;
                case ShortcutInfo.TYPE_APPLICATION:
                    // The helper's returned view replaces result, so the holder looked up above
                    // goes unused for applications.
                    result = mAdapterHelper.getActivityInfoView(new ActivityInfo(mShortcut.getResolveInfo()),
                            result);
                    break;
                default:
                    /* Cannot happen */
                    break;
            }
        } else {
            if (result == null) {
                result = mLayoutInflater.inflate(R.layout.cui_shortcut_item, null);
            }

            // The same tag key holds a different holder class here. The cast only holds because
            // getItemViewType keeps label-only views apart from icon views during recycling.
            LabelViewHolder holder = (LabelViewHolder) result.getTag(AdapterHelper.VIEW_HOLDER);

            if (holder == null) {
                holder = new LabelViewHolder(result, R.id.shortcut_title);
                result.setTag(AdapterHelper.VIEW_HOLDER, holder);
            }

            holder.bind(R.string.home_cui_menu_shortcuts_txt);
        }

        return result;
    }

    @Override
    public int getItemViewType(final int position) {
        mShortcut = getItem(position);
        // This must agree with the branch in getView: any type except TYPE_NONE maps to
        // APPS_AND_SHORTCUTS, and TYPE_NONE maps to LABEL_ONLY.
        return (mShortcut.getType() != ShortcutInfo.TYPE_NONE)
                ? CuiMenu.ItemViewType.APPS_AND_SHORTCUTS : CuiMenu.ItemViewType.LABEL_ONLY;
    }

    @Override
    public int getViewTypeCount() {
        // Every value getItemViewType returns must stay below this count for the list's view
        // recycling.
        return 6;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getPreferredLayerType(int position) {
        return 0;
    }

    @Override
    public View findTextView(final View view) {
        Object tag = view.getTag(AdapterHelper.VIEW_HOLDER);
        // Only views holding a ViewHolder yield a label. Label-only rows, and views tagged with
        // anything else, give null.
        return tag instanceof ViewHolder ? ((ViewHolder) tag).labelView : null;
    }

    /**
     * A simple View "optimization" for improved GC and performance when
     * looking up sub views.
     */
    private static class LabelViewHolder {
        private final TextView labelView;

        LabelViewHolder(final View root, final int labelViewId) {
            labelView = (TextView) root.findViewById(labelViewId);
        }

        public void bind(final int labelText) {
            labelView.setText(labelText);
        }
    }

    /**
     * A simple View "optimization" for improved GC and performance when
     * looking up sub views.
     */
    private static class ViewHolder {
        private final ImageView iconView;
        private final BadgeView badgeView;
        private final TextView labelView;

        ViewHolder(final View root, final int iconViewId, final int badgeViewId, final int labelViewId) {
            iconView = (ImageView) root.findViewById(iconViewId);
            badgeView = (BadgeView) root.findViewById(badgeViewId);
            labelView = (TextView) root.findViewById(labelViewId);
        }

        public void bind(final Drawable icon, final CharSequence label) {
            iconView.setImageDrawable(icon);
            // The badge is hidden for every item bound through this holder.
            badgeView.setVisibility(View.GONE);
            labelView.setText(label);
        }
    }
}
