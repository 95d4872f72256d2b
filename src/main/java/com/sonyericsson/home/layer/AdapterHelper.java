package com.sonyericsson.home.layer;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.drawable.FastBitmapDrawable;
import com.sonyericsson.drawable.MirrorBitmapDrawable;
import com.sonyericsson.home.R;
import com.sonyericsson.home.badge.BadgeView;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.widget.AdvWidgetManager;
import com.sonyericsson.home.widget.AdvWidgetRoot;
import com.sonyericsson.home.widget.WidgetManager;
import com.sonyericsson.util.AccessibilityHelper;
import com.sonyericsson.util.ViewTag;

/**
 * Creates views to display different infos.
 */
public class AdapterHelper {

    /**
     * Stores the {@link Info} on the views.
     */
    public static final int INFO_TAG = ViewTag.createNextTag();

    /**
     * The view type for icons.
     */
    private static final int ICON_VIEW_TYPE = 0;

    /**
     * The view type for folders.
     */
    private static final int FOLDER_VIEW_TYPE = 1;

    /**
     * The view type for hints.
     */
    private static final int HINT_VIEW_TYPE = 2;

    /**
     * The total number of view types (ICON, FOLDER, HINT).
     */
    public static final int VIEW_TYPE_COUNT = 3;

    /**
     * The text color to be used for the icon label.
     */
    public static final int TEXT_COLOR = 0xFFFFFFFF;

    /**
     * The text color and color filter color to be used for disabled applications.
     */
    public static final int DISABLE_COLORFILTER_COLOR = 0xFF505050;

    /**
     * Key where to store the ViewHolder on the views.
     */
    public static final int VIEW_HOLDER = ViewTag.createNextTag();

    /**
     * Key where to store the unique key on the views.
     */
    public static final int ITEM_KEY = ViewTag.createNextTag();

    /**
     * First view type available for user defined item types.
     */
    public static final int START_OF_USER_DEFINED_ITEM_TYPES = 3;

    private final ResourceLoader mResourceLoader;
    private final Context mContext;
    private final AccessibilityHelper mAccessibilityHelper;
    private final Drawable mLoadingDrawable;
    private final LayoutInflater mLayoutInflater;
    private final ColorFilter mDisabledColorFilter;
    private final String mFolderContentDescription;
    /**
     * Read once in the constructor and never reassigned in this class, so mirrored icons follow
     * the orientation the helper was created in.
     */
    private boolean mLandscape;
    private final int mMirrorLabelTopPadding;
    private Resources mResources;

    /**
     * Creates a new instance of AdapterHelper.
     *
     * @param context The application context.
     * @param resourceLoader The {@link ResourceLoader} for loading icons and labels in the views.
     * @param accessibilityHelper The {@link AccessibilityHelper} for setting labels when talkback
     *            is on
     */
    public AdapterHelper(Context context, ResourceLoader resourceLoader,
            AccessibilityHelper accessibilityHelper) {
        mContext = context;
        mResources = context.getResources();
        mResourceLoader = resourceLoader;
        mAccessibilityHelper = accessibilityHelper;
        mLoadingDrawable = context.getResources().getDrawable(R.drawable.home_application_loading);
        mLayoutInflater = LayoutInflater.from(context);
        mLandscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        mMirrorLabelTopPadding = context.getResources().getDimensionPixelSize(
                R.dimen.mirror_label_top_padding);
        mFolderContentDescription = context.getString(R.string.home_accessibility_folder_tapped);
        // Multiplies each colour channel by 0x50/0xFF and adds nothing, so a white pixel becomes
        // 0xFF505050 and every colour keeps about 31% of its brightness. Alpha is left as it is.
        mDisabledColorFilter = new LightingColorFilter(DISABLE_COLORFILTER_COLOR, 0);
    }

    /**
     * Returns which view type an info will be represented by.
     *
     * @param info The info to check.
     * @return {@link #ICON_VIEW_TYPE} if an icon, {@link #FOLDER_VIEW_TYPE} if a folder,
     *         {@link #HINT_VIEW_TYPE} if a hint, or -1 if a widget.
     */
    public int getInfoViewType(Info info) {
        // Every branch overwrites this value. A null info fails every instanceof test and reaches
        // the exception below.
        int createdViewType = 0;
        if (info instanceof ActivityInfo) {
            createdViewType = ICON_VIEW_TYPE;
        } else if (info instanceof ShortcutInfo) {
            createdViewType = ICON_VIEW_TYPE;
        } else if (info instanceof InfoGroup) {
            createdViewType = FOLDER_VIEW_TYPE;
        } else if (info instanceof WidgetInfo) {
            // Widget views are not recycled
            createdViewType = -1;
        } else if (info instanceof AdvWidgetInfo) {
            // Advanced widgets have no reusable view type either.
            createdViewType = -1;
        } else if (info instanceof HintInfo) {
            createdViewType = HINT_VIEW_TYPE;
        } else {
            throw new IllegalStateException();
        }
        return createdViewType;
    }

    /**
     * Returns a view which represents an {@link ActivityInfo} when showed in a list view.
     *
     * @param activityInfo The ActivityInfo to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getActivityInfoView(ActivityInfo activityInfo, View convertView) {
        return getActivityInfoView(activityInfo, convertView, false);
    }

    /**
     * Returns a view which represents an {@link ActivityInfo} when showed in a list view.
     *
     * @param activityInfo The ActivityInfo to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @param mirrorEffect If mirror effect should be applied to icon
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getActivityInfoView(ActivityInfo activityInfo, View convertView, boolean mirrorEffect) {
        return getActivityInfoView(activityInfo, convertView, mirrorEffect, false);
    }

    /**
     * Returns a view which represents an {@link ActivityInfo} when showed in a list view.
     *
     * @param activityInfo The ActivityInfo to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @param mirrorEffect If mirror effect should be applied to icon
     * @param overridePackageState If the view should be shown as disabled, with a color filter
     *            applied
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getActivityInfoView(ActivityInfo activityInfo, View convertView, boolean mirrorEffect,
            boolean overridePackageState) {
        // Inflated without a parent, so the layout attributes on the XML root are not applied at
        // this point.
        final View itemView = convertView == null
                ? mLayoutInflater.inflate(R.layout.icon, null)
                : convertView;
        // The tag must be set before any callback is registered. The callbacks below compare the
        // delivered info with this tag, so a view recycled for another info ignores late results
        // for the old one.
        itemView.setTag(INFO_TAG, activityInfo);
        final ImageView iconView = (ImageView)itemView.findViewById(R.id.icon_image);
        final BadgeView badgeView = (BadgeView)itemView.findViewById(R.id.badge_icon);
        final TextView labelView = (TextView)itemView.findViewById(R.id.icon_label);
        // Padding is only set when mirrored. The other path leaves whatever padding the view
        // already has.
        if (mirrorEffect) {
            labelView.setPadding(0, mMirrorLabelTopPadding, 0, 0);
        }
        // A cache hit renders at once. A miss shows the loading drawable and fills the view from
        // the callback.
        ResourceLoader.InfoResources cacheValues = mResourceLoader.getCacheValue(activityInfo);
        if (cacheValues != null) {
            if (mirrorEffect) {
                // For the icon, mirroring wins over the disabled copy. The disabled colour filter
                // below is still applied.
                iconView.setImageDrawable(createMirrorDrawable(cacheValues.icon));
            } else if (overridePackageState) {
                // A new drawable over the same bitmap, so the filter set below goes onto this copy
                // and not the cached drawable. Any drawable that is neither bitmap type gives null
                // and leaves the icon empty.
                iconView.setImageDrawable(createCopyDrawable(mResources, cacheValues.icon));
            } else {
                iconView.setImageDrawable(cacheValues.icon);
            }
            labelView.setText(cacheValues.label);
            // The badge is hidden explicitly when absent, so a recycled view does not keep the
            // previous item's badge.
            if (cacheValues.badgeMessage != null) {
                badgeView.setText(cacheValues.badgeMessage);
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
            setContentDescription(itemView, cacheValues.label, cacheValues.badgeMessage);
        } else {
            // The label is cleared and the badge hidden, so a recycled view shows nothing of its
            // previous item while loading.
            iconView.setImageDrawable(mLoadingDrawable);
            labelView.setText(null);
            badgeView.setVisibility(View.GONE);
            mResourceLoader.prioritizeResource(activityInfo);
            mResourceLoader.registerCacheCallback(activityInfo, new ResourceLoader.CacheCallback() {
                @Override
                public void cacheCallback(Info info, Drawable icon, CharSequence label,
                        String badgeMessage) {
                    // The view may have been reused for another info by the time loading finishes,
                    // so only results matching the current tag are applied. The badge is only ever
                    // made visible here and relies on the hide above.
                    if (info.equals(itemView.getTag(INFO_TAG))) {
                        if (mirrorEffect) {
                            iconView.setImageDrawable(createMirrorDrawable(icon));
                        } else if (overridePackageState) {
                            iconView.setImageDrawable(createCopyDrawable(mResources, icon));
                        } else {
                            iconView.setImageDrawable(icon);
                        }
                        labelView.setText(label);
                        if (badgeMessage != null) {
                            badgeView.setText(badgeMessage);
                            badgeView.setVisibility(View.VISIBLE);
                        }
                        setContentDescription(itemView, label, badgeMessage);
                    }
                }
            });
        }
        // Both branches set the filter and the text colour because views are reused. Without the
        // else, the disabled look would carry over to an enabled item.
        if (overridePackageState) {
            iconView.setColorFilter(mDisabledColorFilter);
            badgeView.setColorFilter(mDisabledColorFilter);
            labelView.setTextColor(DISABLE_COLORFILTER_COLOR);
        } else {
            iconView.setColorFilter(null);
            badgeView.setColorFilter(null);
            labelView.setTextColor(TEXT_COLOR);
        }
        return itemView;
    }

    /**
     * Returns a view which represents an {@link ShortcutInfo} when showed in a list view.
     *
     * @param shortcutInfo The ShortcutInfo to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getShortcutInfoView(ShortcutInfo shortcutInfo, View convertView) {
        return getShortcutInfoView(shortcutInfo, convertView, false);
    }

    /**
     * Returns a view which represents an {@link ShortcutInfo} when showed in a list view.
     *
     * @param shortcutInfo The ShortcutInfo to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @param mirrorEffect If mirror effect should be applied to icon
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getShortcutInfoView(ShortcutInfo shortcutInfo, View convertView, boolean mirrorEffect) {
        final View itemView = convertView == null
                ? mLayoutInflater.inflate(R.layout.icon, null)
                : convertView;
        itemView.setTag(INFO_TAG, shortcutInfo);
        final ImageView iconView = (ImageView)itemView.findViewById(R.id.icon_image);
        // Shortcuts never show a badge, so this view is only looked up to hide it.
        final View badgeView = itemView.findViewById(R.id.badge_icon);
        final TextView labelView = (TextView)itemView.findViewById(R.id.icon_label);
        if (mirrorEffect) {
            labelView.setPadding(0, mMirrorLabelTopPadding, 0, 0);
        }
        ResourceLoader.InfoResources cacheValues = mResourceLoader.getCacheValue(shortcutInfo);
        if (cacheValues != null) {
            if (mirrorEffect) {
                iconView.setImageDrawable(createMirrorDrawable(cacheValues.icon));
            } else {
                iconView.setImageDrawable(cacheValues.icon);
            }
            // The content description is the bare label. Shortcuts get no badge wording.
            itemView.setContentDescription(cacheValues.label);
        } else {
            // No label reset is needed on a miss, because the label always comes from the shortcut
            // itself below and not from the cache.
            iconView.setImageDrawable(mLoadingDrawable);
            mResourceLoader.prioritizeResource(shortcutInfo);
            mResourceLoader.registerCacheCallback(shortcutInfo, new ResourceLoader.CacheCallback() {
                @Override
                public void cacheCallback(Info info, Drawable icon, CharSequence label,
                        String badgeMessage) {
                    // Same recycling guard as for activities.
                    if (info.equals(itemView.getTag(INFO_TAG))) {
                        if (mirrorEffect) {
                            iconView.setImageDrawable(createMirrorDrawable(icon));
                        } else {
                            iconView.setImageDrawable(icon);
                        }
                        itemView.setContentDescription(label);
                    }
                }
            });
        }
        labelView.setText(shortcutInfo.getLabel());
        badgeView.setVisibility(View.GONE);
        return itemView;
    }

    /**
     * Returns a view which represents a {@link WidgetInfo} when showed in a list view.
     *
     * @param widgetManager The {@link WidgetManager} managing widgets.
     * @param widgetInfo The WidgetInfo to be represented.
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getWidgetInfoView(WidgetManager widgetManager, WidgetInfo widgetInfo) {
        // Widget views come from the manager and are never recycled here. A null result is passed
        // through untagged.
        View returnedView = widgetManager.getWidgetView(widgetInfo.getId());
        if (returnedView != null) {
            returnedView.setTag(INFO_TAG, widgetInfo);
        }
        return returnedView;
    }

    /**
     * Returns a view which represents a {@link AdvWidgetInfo} when showed in a list view.
     *
     * @param advWidgetManager The {@link AdvWidgetManager} managing the advanced widgets.
     * @param advWidgetInfo The AdvWidgetInfo to be represented.
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getAdvWidgetInfoView(AdvWidgetManager advWidgetManager, AdvWidgetInfo advWidgetInfo) {
        // Same as for plain widgets: no recycling, and a null view is returned untagged.
        View returnedView = advWidgetManager.getWidgetView(advWidgetInfo);
        if (returnedView != null) {
            returnedView.setTag(INFO_TAG, advWidgetInfo);
        }
        return returnedView;
    }

    /**
     * Returns a view which represents a {@link HintInfo} when showed in a list view.
     *
     * @param hintInfo The HintInfo to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getHintInfoView(HintInfo hintInfo, View convertView) {
        return getHintInfoView(hintInfo, convertView, false);
    }

    /**
     * Returns a view which represents a {@link HintInfo} when showed in a list view.
     *
     * @param hintInfo The HintInfo to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @param mirrorEffect If mirror effect should be applied to icon
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getHintInfoView(HintInfo hintInfo, View convertView, boolean mirrorEffect) {
        View returnedView = convertView;
        if (returnedView == null) {
            returnedView = mLayoutInflater.inflate(R.layout.hint, null);
        }
        // A convert view must come from the hint layout, or this cast fails.
        final HintView hintView = (HintView)returnedView;
        hintView.setTag(INFO_TAG, hintInfo);
        final int hintType = hintInfo.getHintType();
        if (hintType == HintView.HINT_TYPE_FOLDER) {
            // The cached entry is dropped first, so a folder hint is loaded again on every bind
            // and always gets its icon through the callback rather than from an earlier result.
            mResourceLoader.remove(hintInfo);
            mResourceLoader.prioritizeResource(hintInfo);
            mResourceLoader.registerCacheCallback(hintInfo, new ResourceLoader.CacheCallback() {
                @Override
                public void cacheCallback(Info info, Drawable icon, CharSequence label,
                        String badgeMessage) {
                    // Unlike the other callbacks, this one tolerates a null info.
                    if (info != null && info.equals(hintView.getTag(INFO_TAG))) {
                        if (mirrorEffect) {
                            hintView.setImageDrawable(createMirrorDrawable(icon));
                        } else {
                            hintView.setImageDrawable(icon);
                        }
                    }
                }
            });
        }
        // Only folder hints display the loaded image. Every other type draws its own pattern and
        // ignores the image drawable.
        hintView.setHintType(hintType);
        return hintView;
    }

    /**
     * Returns a view which represents an {@link InfoGroup} when showed in a list view.
     *
     * @param infoGroup The InfoGroup to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getInfoGroupView(InfoGroup infoGroup, View convertView) {
        return getInfoGroupView(infoGroup, convertView, false);
    }

    /**
     * Returns a view which represents an {@link InfoGroup} when showed in a list view.
     *
     * @param infoGroup The InfoGroup to be represented.
     * @param convertView The view which was previously used, pass null if no such exists.
     * @param mirrorEffect If mirror effect should be applied to icon
     * @return The created view or the converted view with the proper info rendered.
     */
    public View getInfoGroupView(InfoGroup infoGroup, View convertView, boolean mirrorEffect) {
        final View infoView = convertView == null
                ? mLayoutInflater.inflate(R.layout.desktop_folder_icon, null)
                : convertView;
        infoView.setTag(INFO_TAG, infoGroup);
        final ImageView iconView = (ImageView)infoView.findViewById(R.id.icon_image);
        final TextView labelView = (TextView)infoView.findViewById(R.id.icon_label);
        labelView.setText(infoGroup.getLabel());
        if (mirrorEffect) {
            labelView.setPadding(0, mMirrorLabelTopPadding, 0, 0);
        }
        // When accessibility is on, the folder string is used as a format with the label as its
        // only argument.
        CharSequence contentDescription = infoGroup.getLabel();
        if (mAccessibilityHelper.isEnabled()) {
            contentDescription = String.format(mFolderContentDescription, contentDescription);
        }
        infoView.setContentDescription(contentDescription);
        ResourceLoader.InfoResources cacheValues = mResourceLoader.getCacheValue(infoGroup);
        if (cacheValues != null) {
            if (mirrorEffect) {
                iconView.setImageDrawable(createMirrorDrawable(cacheValues.icon));
            } else {
                iconView.setImageDrawable(cacheValues.icon);
            }
        } else {
            // On a miss the icon is not replaced by a placeholder, so a recycled view keeps its
            // previous image until the callback arrives.
            mResourceLoader.prioritizeResource(infoGroup);
            mResourceLoader.registerCacheCallback(infoGroup, new ResourceLoader.CacheCallback() {
                @Override
                public void cacheCallback(Info info, Drawable icon, CharSequence label,
                        String badgeMessage) {
                    if (info.equals(infoView.getTag(INFO_TAG))) {
                        if (mirrorEffect) {
                            iconView.setImageDrawable(createMirrorDrawable(icon));
                        } else {
                            iconView.setImageDrawable(icon);
                        }
                    }
                }
            });
        }
        return infoView;
    }

    /**
     * Returns a mirrored drawable.
     *
     * The mirror is created with a different orientation in landscape than in portrait mode.
     * If the drawable that is supposed to be mirrored is not a bitmap drawable the returned
     * drawable is the one that was supposed to be mirrored.
     *
     * @param drawable The drawable used to create the mirror drawable
     * @return The mirrored drawable
     */
    private Drawable createMirrorDrawable(Drawable drawable) {
        // A null or non-bitmap drawable is returned unchanged, without mirroring.
        Bitmap bitmap = null;
        if (drawable instanceof FastBitmapDrawable) {
            bitmap = ((FastBitmapDrawable)drawable).getBitmap();
        } else if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }
        if (bitmap != null) {
            // Mirror orientation: 1 in landscape, 0 in portrait
            if (mLandscape) {
                drawable = new MirrorBitmapDrawable(bitmap, MirrorBitmapDrawable.MIRROR_RIGHT);
            } else {
                drawable = new MirrorBitmapDrawable(bitmap, MirrorBitmapDrawable.MIRROR_BELOW);
            }
        }

        return drawable;
    }

    /**
     * Wraps the same Bitmap object in a new drawable of the same kind, so per-drawable state such
     * as a colour filter is not shared with the original. Returns null for any other drawable,
     * including null.
     */
    private static Drawable createCopyDrawable(Resources res, Drawable drawable) {
        Drawable resultDrawable = null;
        if (drawable instanceof FastBitmapDrawable) {
            resultDrawable = new FastBitmapDrawable(((FastBitmapDrawable)drawable).getBitmap());
        } else if (drawable instanceof BitmapDrawable) {
            resultDrawable = new BitmapDrawable(res, ((BitmapDrawable)drawable).getBitmap());
        }
        return resultDrawable;
    }

    /**
     * Get an info from a view that was created with this AdapterHelper.
     *
     * @param view A view created with this AdapterHelper.
     * @return The Info this view is representing.
     */
    public static Info getInfoFromView(View view) {
        // Returns null if the view was never tagged. A tag of another type makes the cast throw.
        return (Info)view.getTag(INFO_TAG);
    }

    /**
     * Get the label of a view.
     *
     * @param view The view.
     * @return The label.
     */
    public static String getLabelFromView(View view) {
        // A null view gives the empty string. For widget views, the widget's own label replaces
        // the content description. An AdvWidgetRoot without a label keeps the description.
        CharSequence label = "";
        if (view != null) {
            CharSequence contentDescription = view.getContentDescription();
            if (contentDescription != null) {
                label = contentDescription;
            }
        }
        if (view instanceof AppWidgetHostView) {
            label = ((AppWidgetHostView)view).getAppWidgetInfo().label;
        } else if (view instanceof AdvWidgetRoot) {
            String widgetLabel = ((AdvWidgetRoot)view).getWidgetLabel();
            if (widgetLabel != null) {
                label = widgetLabel;
            }
        }
        return label.toString();
    }

    /**
     * Unbinds the AdapterHelper's drawables.
     */
    public void unbindDrawables() {
        // The loading drawable is shared by every view showing it. Clearing its callback stops it
        // from keeping the last such view referenced.
        mLoadingDrawable.setCallback(null);
    }

    /**
     * Sets the contentDescription of a view. If badgeMessage != null and accessibility mode is
     * enabled, the contentDescription is formatted from the label and the badge message.
     * Otherwise, just sets the contentDescription to its own value.
     *
     * @param view The view to set the contentDescription for.
     * @param contentDescription The contentDescription of the view.
     * @param badgeMessage The badge message.
     */
    private void setContentDescription(View view, CharSequence contentDescription,
            String badgeMessage) {
        // Formatting happens only when a badge message exists and accessibility is on. Otherwise
        // the label is set unchanged.
        if (badgeMessage != null && mAccessibilityHelper.isEnabled()) {
            int resId = R.string.home_accessibility_badgeitem_multiple_event_tapped;
            // Only a message of exactly "1" selects the single-event string.
            if (badgeMessage.equals("1")) {
                resId = R.string.home_accessibility_badgeitem_single_event_tapped;
            }
            contentDescription = String.format(
                    mContext.getString(resId), contentDescription, badgeMessage);
        }
        view.setContentDescription(contentDescription);
    }

    /**
     * Get the preferred {@link Layer} type for an {@link Info}.
     * @param info The info to check the preference for.
     * @return 2 for widgets, otherwise 0.
     */
    public int getPreferredLayerType(Info info) {
        // Only WidgetInfo and AdvWidgetInfo give 2. Everything else, including null, gives 0.
        int type = 0;
        if (!(info instanceof ActivityInfo) && !(info instanceof ShortcutInfo)
                && !(info instanceof InfoGroup)) {
            if (info instanceof WidgetInfo || info instanceof AdvWidgetInfo) {
                type = 2;
            }
        }
        return type;
    }


    /**
     * Sets the info tag to the view.
     * @param view The view.
     * @param info The info.
     */
    public static void setInfoTag(View view, Info info) {
        view.setTag(AdapterHelper.INFO_TAG, info);
    }
}
