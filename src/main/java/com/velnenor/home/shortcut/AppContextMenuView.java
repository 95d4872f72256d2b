package com.velnenor.home.shortcut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.badge.NotificationTextData;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.resource.IconNormalizer;
import com.velnenor.home.presenter.resource.IconResourceLoader;
import com.velnenor.home.util.HapticUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shortcut menu view for the app context menu.
 */
public class AppContextMenuView extends LinearLayout implements
        ShortcutMenuActionBarView.OnShortcutActionClickListener {
    /**
     * Listener interface to the app context menu.
     */
    public interface MenuViewListener {
        /**
         * Invoked when a shortcut has been removed from the menu.
         */
        void removeAppShortcut();

        /**
         * Invoked when a shortcut has been requested to be uninstalled from the menu.
         */
        void uninstallApp();

        /**
         * Invoked when the application info for a shortcut has been requested to be shown from the
         * menu.
         */
        void showAppInfo();

        /**
         * Invoked when a folder should give the user a way to rename itself.
         */
        void renameFolder();

        /**
         * Invoked when the menu contains a shortcut to a widget and the user has requested to
         * resize its widget.
         */
        void resizeWidget();

        /**
         * Invoked when the menu should open the widget picker for the selected package.
         * @param userPackage The package id for the application for which to pick widgets.
         */
        void addWidgets(UserPackage userPackage);

        /**
         * Called by the menu view when the menu has been closed.
         */
        void onMenuClosed();

        /**
         * Invoked when the user has requested to close the menu.
         */
        void closeMenu();
    }

    /**
     * Shared by every menu instance and created on first use by getMenuItemFont, so all menus
     * render with one font object.
     */
    private static Typeface sMenuItemFont;

    /**
     * Start from the dimension resources in init; refreshNotificationMenu rewrites both when the
     * menu height changes, and calculateNotificationContainerHeight adds them to each measured
     * entry.
     */
    private int mNotificationMenuTopPadding;
    private int mNotificationMenuBottomPadding;
    /**
     * May be null; every forwarding method below checks it before calling, so actions are dropped
     * when no listener is set.
     */
    MenuViewListener mListener;
    /**
     * Non-null only while a notification removal animation is pending or running; cleared on
     * cancel and end by RemoveNotificationMenuAnimatorListener and by tearDownView.
     */
    AnimatorSet mRemoveNotificationMenuAnimation;
    AppContextMenuModel mModel;
    ImageView mPointerArrow;
    /**
     * Chooses which background colour updatePointerColor tints the pointer with: the header colour
     * when true, the body colour otherwise.
     */
    boolean mPointerAttachedToActionBar = false;
    ShortcutMenuActionBarView mShortcutMenuActionBarView;
    /**
     * Read by getPointerContributionToMenuHeightOnScreen and by
     * RemoveNotificationMenuAnimatorListener to decide whether the pointer adds height and whether
     * it is re-padded after a removal.
     */
    int mContextMenuPlacement = 0;
    /**
     * RemoveNotificationMenuAnimatorListener moves the menu down for 1 and up for any other value,
     * and restores this field to 3 when the removal finishes.
     */
    int mNotificationMenuAlignment = 3;
    // Holds the y position in world space of the center point of the widget/shortcut the menu is
    // pointing at
    float mPointerWorldPositionY;

    public AppContextMenuView(Context context) {
        super(context);
        init(context);
    }

    public AppContextMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppContextMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor routes here, so the notification paddings always start from the resource
     * values.
     */
    private void init(Context context) {
        Resources resources = context.getResources();
        mNotificationMenuTopPadding =
                resources.getDimensionPixelSize(R.dimen.app_notification_default_padding_top);
        mNotificationMenuBottomPadding =
                resources.getDimensionPixelSize(R.dimen.app_notification_default_padding_bottom);
    }

    /**
     * Consumes every touch so taps on empty parts of the menu do not reach views underneath it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * @param model the model containing data input to this view
     */
    public void setAppContextMenuModel(AppContextMenuModel model) {
        mModel = model;
    }

    public AppContextMenuModel getAppContextMenuModel() {
        return mModel;
    }

    /**
     * Returns the contribution to the total menu height from the pointer on a menu on screen.
     */
    final float getPointerContributionToMenuHeightOnScreen(float scale) {
        // Placements 0, 1 and 4 count the full pointer height; all others add nothing. Example: a
        // 24 px tall pointer at scale 1.5 contributes 36.
        float contribution;
        switch (mContextMenuPlacement) {
            case 0:
            case 1:
            case 4:
                contribution = calculatePointerBaseToApexLength() * scale;
                break;
            default:
                contribution = 0;
                break;
        }
        return contribution;
    }

    /**
     * ShortcutInfo and its label accessors exist only from API 25, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    final void createShortcutItems(final PackageHandler handler, final AddItemListener listener,
            boolean isShortcutItem, IconNormalizer iconNormalizer) {
        LinearLayout shortcutContainer
                = (LinearLayout) findViewById(R.id.app_shortcut_container);
        final Context context = getContext();
        int restoredIconDensity = getShortcutIconDensity();
        int iconSize = getContext().getResources()
                .getDimensionPixelSize(R.dimen.icon_image_size);
        final LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(context);

        // Works on a copy of the model list, so later changes to the model list do not shift the
        // indices read below.
        final List<ShortcutInfo> shortcuts = mModel.mShortcutInfoList.isEmpty() ?
                Collections.<ShortcutInfo>emptyList() :
                new ArrayList<ShortcutInfo>(mModel.mShortcutInfoList);

        // Every index below the model's maximum must exist in the list; get throws
        // IndexOutOfBoundsException otherwise.
        int maxNumberOfShortcuts = mModel.getMaximumNumberOfShortcuts();
        for (int i = 0; i < maxNumberOfShortcuts; ++i) {
            final ShortcutInfo info = shortcuts.get(i);
            // The icon may be null; that case clears the image view further down.
            Drawable iconDrawable = launcherApps.getShortcutIconDrawable(info, restoredIconDensity);

            final View shortcutView = LayoutInflater.from(context).inflate(R.layout.app_shortcut,
                    shortcutContainer, false);
            TextView textView = (TextView) shortcutView.findViewById(R.id.app_shortcut_label);
            Resources res = context.getResources();
            // Width left for the label once both paddings are removed, e.g. 200 - 16 - 8 = 176 px.
            int availableTextWidth = (int) (res.getDimension(R.dimen.app_shortcut_menu_text_width)
                    - res.getDimension(R.dimen.app_shortcut_menu_text_start_padding)
                    - res.getDimension(R.dimen.app_shortcut_menu_text_end_padding));
            // The long label is kept only when it is non-empty and measures no wider than the
            // available width; otherwise the short label is shown, even if it is also too wide.
            CharSequence label = info.getLongLabel();
            if (!TextUtils.isEmpty(label) &&
                    textView.getPaint().measureText(label.toString()) <= availableTextWidth) {
                // Long label
            } else {
                // Short label
                label = info.getShortLabel();
            }
            textView.setText(label);
            View iconAndLabelView = shortcutView.findViewById(R.id.app_shortcut_icon_and_label);
            // The same label that is displayed is inserted into the spoken launch description.
            iconAndLabelView.setContentDescription(String.format(
                    context.getString(R.string.home_accessibility_launch_app_shortcut), label));

            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShortcutUtils.launchShortcutInfo(
                            context, handler, info, info.getPackage(), null, null);
                }
            };

            // For a shortcut item the whole row launches and the pin is hidden; otherwise only
            // icon and label launch, so the pin container can take its own clicks.
            if (isShortcutItem) {
                // set onClickListener for the entire item
                shortcutView.setOnClickListener(onClickListener);
            } else {
                // set onClickListener for the icon and the label
                iconAndLabelView.setOnClickListener(onClickListener);
            }

            ImageView iconImageView = (ImageView) shortcutView.findViewById(R.id.app_shortcut_icon);
            if (iconDrawable != null) {
                // The normalizer's scale lets each icon be redrawn at a common visual size inside
                // an iconSize bitmap.
                float scale = iconNormalizer.getScale(iconDrawable, null, null);
                final Bitmap bitmap = IconUtilities.createAdaptiveStyleIconBitmap(
                        context, iconDrawable, scale, iconSize);
                iconImageView.setImageBitmap(bitmap);
            } else {
                // Clears the image so a null icon leaves no picture rather than keeping an earlier
                // one.
                iconImageView.setImageDrawable(null);
            }

            View pinContainer = shortcutView.findViewById(R.id.app_shortcut_pin_container);
            if (!isShortcutItem) {
                pinContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Add this shortcut to the pinned shortcuts as the first item.
                        // Pin also any other shortcut for the same application.
                        HapticUtil.vibrate();

                        // Nothing is pinned when the package is no longer installed.
                        String packageName = info.getPackage();
                        if (handler.isPackageInstalled(packageName)) {
                            String id = info.getId();
                            UserHandle userHandle = info.getUserHandle();
                            // The clicked id goes first, followed by the ids already pinned for
                            // the package, skipping the clicked one so it is not listed twice.
                            List<String> idList = new ArrayList<>();
                            idList.add(id);
                            Map<ShortcutKey, ShortcutInfo> appShortcuts =
                                    handler.getPinnedShortcuts(packageName, userHandle);
                            if (appShortcuts != null) {
                                for (ShortcutInfo shortcut : appShortcuts.values()) {
                                    if (shortcut != null && !shortcut.getId().equals(id)) {
                                        idList.add(shortcut.getId());
                                    }
                                }
                            }

                            // The whole id list is sent, so shortcuts that were already pinned are
                            // sent again together with the new one.
                            launcherApps.pinShortcuts(packageName, idList, userHandle);

                            // The item is added to the home screen and the menu closed only when
                            // the handler reports the pin as newly added.
                            if (handler.addPinnedShortcut(id, packageName, userHandle)) {
                                ShortcutItem shortcutItem =
                                        new ShortcutItem(packageName, id, userHandle);
                                listener.onAddItem(shortcutItem);
                                if (mListener != null) {
                                    mListener.closeMenu();
                                }
                            }
                        }
                    }
                });
            } else {
                pinContainer.setVisibility(GONE);
            }

            shortcutContainer.addView(shortcutView);
        }
    }

    /**
     * Each text view is shown only when it has content: the count when its text is non-empty, and
     * each line view when its line count is above zero.
     */
    final void updateNotificationItemView(NotificationItemContainerView containerView,
            NotificationData notificationData,
            NotificationItemContainerView.NotificationItemViewListener listener) {
        NotificationTextData data = notificationData.textData;

        boolean hasCount = !TextUtils.isEmpty(data.remainingEventsCountText);
        boolean hasTitle = data.titleLineCount > 0;
        boolean hasFirstText = data.label1LineCount > 0;
        boolean hasSecondText = data.label2LineCount > 0;

        TextView eventCountView = (TextView) containerView.findViewById(R.id.app_notification_count);
        if (hasCount) {
            eventCountView.setVisibility(VISIBLE);
            eventCountView.setText(data.remainingEventsCountText);
        } else {
            eventCountView.setVisibility(GONE);
        }

        TextView titleView = (TextView) containerView.findViewById(R.id.app_notification_title);
        if (hasTitle) {
            titleView.setVisibility(VISIBLE);
            titleView.setLines(data.titleLineCount);
            titleView.setText(data.title);
            // START_OF keeps the last visible text line from running under the count when no lower
            // line sits beside it.
            if (hasCount && !hasFirstText && !hasSecondText) {
                // The title has no text lines; hence we need to make sure that
                // it's aligned to the left of the notification count.
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, R.id.app_notification_count);
            }
        } else {
            titleView.setVisibility(GONE);
        }

        TextView firstLabelView =
                (TextView) containerView.findViewById(R.id.app_notification_label_1);
        if (hasFirstText) {
            firstLabelView.setVisibility(VISIBLE);
            firstLabelView.setLines(data.label1LineCount);
            firstLabelView.setText(data.label1);
            if (hasCount && !hasSecondText) {
                // The first label has no second line of text; we need to make sure that it's
                // aligned to the left of the notification event count.
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) firstLabelView.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, R.id.app_notification_count);
            }
        } else {
            firstLabelView.setVisibility(GONE);
        }

        TextView secondLabelView =
                (TextView) containerView.findViewById(R.id.app_notification_label_2);
        if (hasSecondText) {
            secondLabelView.setVisibility(VISIBLE);
            secondLabelView.setLines(data.label2LineCount);
            secondLabelView.setText(data.label2);
        } else {
            secondLabelView.setVisibility(GONE);
        }

        ImageView iconView = (ImageView) containerView.findViewById(R.id.app_notification_icon);
        // Set even when the drawable is null, which clears the icon.
        iconView.setImageDrawable(notificationData.iconDrawable);

        // Without a title the container keeps whatever content description it had before.
        if (hasTitle) {
            containerView.setContentDescription(String.format(
                    getContext().getString(R.string.home_accessibility_launch_app_shortcut),
                    data.title));
        }

        containerView.setNotificationData(notificationData);
        containerView.setNotificationItemListener(listener);
    }

    /**
     * Called when there has been a change to the notifications set.
     *
     * @param heightOld The old height of the menu, in pixels.
     * @param heightNew The new height of the menu, in pixels.
     * @param listener The listener to pass on to the notification item view.
     * @param withAnimation Whether the next notification should be faded in.
     */
    public final void refreshNotificationMenu(int heightOld, int heightNew,
            NotificationItemContainerView.NotificationItemViewListener listener,
            boolean withAnimation) {
        // With no notifications the padding, header and item are left unchanged.
        if (!mModel.hasNotifications()) {
            return;
        }

        if (heightOld != heightNew) {
            // Adjust notification menu item to fit into the new height.
            int diffHeight = (heightNew - heightOld) / 2;
            View appNotificationView = findViewById(R.id.app_notification_item);
            mNotificationMenuTopPadding = Math.abs(appNotificationView.getPaddingTop() - diffHeight);
            mNotificationMenuBottomPadding =
                    Math.abs(appNotificationView.getPaddingBottom() - diffHeight);
            appNotificationView.setPadding(appNotificationView.getPaddingLeft(),
                    mNotificationMenuTopPadding, appNotificationView.getPaddingRight(),
                    mNotificationMenuBottomPadding);
        }

        // Refresh the notification header.
        int totalNumberOfNotificationEvents = mModel.getTotalNumberOfNotificationEvents();
        TextView view = (TextView) findViewById(R.id.app_notification_header_count);
        if (view != null) {
            // The header count is shown only for two or more events; with one or none it is
            // hidden. The default locale controls the digits.
            if (totalNumberOfNotificationEvents > 1) {
                view.setVisibility(VISIBLE);
                view.setText(String.format(Locale.getDefault(), "%d", totalNumberOfNotificationEvents));
                view.setTextColor(mModel.getNotificationColor());
            } else {
                view.setVisibility(GONE);
            }
        }

        // Refresh the notification views.
        View notificationItemContainerView = findViewById(R.id.app_notification_item_container);
        // Also false when the view is missing, so the item update is then skipped.
        if (notificationItemContainerView instanceof NotificationItemContainerView) {

            final NotificationItemContainerView itemContainerView =
                    (NotificationItemContainerView) notificationItemContainerView;

            // Update the notification view item with a new text from the top event.
            updateNotificationItemView(itemContainerView, mModel.getNotificationData(), listener);

            // While a fade is still running no new one is started; the texts above are already
            // updated either way.
            if (withAnimation && !itemContainerView.isAnimationOngoing()) {
                View notificationItemView = itemContainerView.getNotificationItemView();

                // Make the next notification in the list visible.
                notificationItemView.setAlpha(0.0f);
                // Clears any horizontal offset so the new item fades in at its resting position.
                notificationItemView.setTranslationX(0.0f);

                // Now make the scheduled animation.
                itemContainerView.mAnimator = ObjectAnimator.ofFloat(notificationItemView, View.ALPHA,
                        1.0f);
                itemContainerView.mAnimator.setDuration(250L);
                itemContainerView.mAnimator.addListener(new AnimatorListenerAdapter() {
                    // The animator is cleared on both end and cancel, so a cancelled fade never
                    // leaves the item ignoring touches.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        itemContainerView.mAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        itemContainerView.mAnimator = null;
                    }
                });
                itemContainerView.mAnimator.start();
            }
        }
    }

    /**
     * @return The style to use for the shortcut action bar: 0 when the app has shortcuts,
     *         otherwise 1.
     */
    public int getShortcutActionBarStyle() {
        return mModel.hasShortcuts()
                ? 0
                : 1;
    }

    /**
     * mPointerArrow must already be assigned. SRC_ATOP paints the colour only over the arrow's
     * opaque pixels, keeping its shape.
     */
    public final void updatePointerColor() {
        int argb;
        if (mPointerAttachedToActionBar) {
            // use the same color as the background in the header
            argb = getResources().getColor(R.color.app_context_menu_header_bg_color);
        } else {
            // use same color as background in the body
            argb = getResources().getColor(R.color.app_context_menu_bg_color);
        }
        mPointerArrow.setColorFilter(argb, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * @return The placement of the menu.
     */
    public int getMenuPlacement() {
        return mContextMenuPlacement;
    }

    public static int getShortcutIconDensity() {
        // Used whenever the loader for ShortcutItem is not an IconResourceLoader.
        int restoredIconDensity = DisplayMetrics.DENSITY_XXHIGH; // fall back value
        ResourceLoader resourceLoader =
                ResourceLoaderFactory.getFactory().getResourceLoader(
                        ShortcutItem.class);
        if (resourceLoader instanceof IconResourceLoader) {
            IconResourceLoader iconResourceLoader =
                    (IconResourceLoader) resourceLoader;
            restoredIconDensity = iconResourceLoader.getIconInfo().dpi;
        }
        return restoredIconDensity;
    }

    /**
     * Empties this app context menu view.
     */
    public final void tearDownView() {
        // Cancelling first stops the removal animation from changing views after teardown; the
        // field is cleared here whether or not the cancel callback also clears it.
        if (mRemoveNotificationMenuAnimation != null) {
            mRemoveNotificationMenuAnimation.cancel();
            mRemoveNotificationMenuAnimation = null;
        }
        if (mShortcutMenuActionBarView != null) {
            mShortcutMenuActionBarView.setOnShortcutActionClickListener(null);
        }
        // Every teardown reports a close, even when no animation was running.
        if (mListener != null) {
            // Notify listener that a menu has been closed.
            mListener.onMenuClosed();
        }
    }

    /**
     * Action bar callbacks below are forwarded unchanged to the menu listener, if one is set.
     */
    @Override
    public final void removeAppShortcut() {
        if (mListener != null) {
            // call the callback listener
            mListener.removeAppShortcut();
        }
    }

    @Override
    public final void uninstallApp() {
        if (mListener != null) {
            // call the callback listener
            mListener.uninstallApp();
        }
    }

    @Override
    public final void showAppInfo() {
        if (mListener != null) {
            // call the callback listener
            mListener.showAppInfo();
        }
    }

    @Override
    public final void renameFolder() {
        if (mListener != null) {
            // call the callback listener
            mListener.renameFolder();
        }
    }

    @Override
    public final void resizeWidget() {
        if (mListener != null) {
            // call the callback listener
            mListener.resizeWidget();
        }
    }

    @Override
    public final void addWidgets(UserPackage userPackage) {
        if (mListener != null) {
            // call the callback listener
            mListener.addWidgets(userPackage);
        }
    }

    /**
     * Calculate the height needed to display the notification entry.
     */
    public final int calculateNotificationContainerHeight() {
        // No notifications means the notification section takes no height.
        if (!mModel.hasNotifications()) {
            return 0;
        }

        Resources res = getResources();
        // A throwaway view that is never attached; it only supplies font metrics for the menu font
        // at each text size.
        TextView dummyTextView = new TextView(getContext());
        dummyTextView.setTypeface(getMenuItemFont(res));
        dummyTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dummyTextView.setGravity(Gravity.CENTER_VERTICAL);
        int textSize = res.getDimensionPixelSize(R.dimen.app_shortcut_menu_text_size);
        int notificationFontSize =
                res.getDimensionPixelSize(R.dimen.app_notification_text_size);
        int iconSize = res.getDimensionPixelSize(R.dimen.app_shortcut_icon_size);
        int notificationMenuVerticalPadding =
                mNotificationMenuTopPadding + mNotificationMenuBottomPadding;
        int containerHeight = 0;

        // Only the first notification entry is measured
        for (int i = 0; i <= 0; ++i) {
            mModel.checkNotificationIndex(i);

            NotificationTextData data =
                    mModel.mNotificationDataList.get(i).textData;

            int itemMenuInnerHeight = 0;

            // The title is measured at the menu text size, both labels at the notification text
            // size.
            if (data.titleLineCount > 0) {
                dummyTextView.setLines(data.titleLineCount);
                dummyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                itemMenuInnerHeight +=
                        calculateMenuItemTextHeight(dummyTextView, data.titleLineCount);
            }

            if (data.label1LineCount > 0) {
                dummyTextView.setLines(data.label1LineCount);
                dummyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, notificationFontSize);
                itemMenuInnerHeight +=
                        calculateMenuItemTextHeight(dummyTextView, data.label1LineCount);
            }

            if (data.label2LineCount > 0) {
                dummyTextView.setLines(data.label2LineCount);
                dummyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, notificationFontSize);
                itemMenuInnerHeight +=
                        calculateMenuItemTextHeight(dummyTextView, data.label2LineCount);
            }

            // An entry is never shorter than its icon. Example: 40 px of text, 48 px icon, 16 + 16
            // padding gives 48 + 32 = 80.
            int itemContentHeight = Math.max(itemMenuInnerHeight, iconSize);

            containerHeight += itemContentHeight + notificationMenuVerticalPadding;
        }

        return containerHeight;
    }

    /**
     * Line height times the number of lines, plus the extra room above the ascent and below the
     * descent. Example: top -30, ascent -26 gives 4; bottom 8, descent 7 gives 1; 2 lines of 34
     * give 68, total 73.
     */
    private static int calculateMenuItemTextHeight(TextView view, int numLines) {
        // Get one measurement unit for the font that this text view uses
        Paint.FontMetrics metrics = view.getPaint().getFontMetrics();
        // Calculate the height of the text lines including the extra space above and below
        float heightSingleLineUpper = -(metrics.top - metrics.ascent);
        float heightSingleLineLower = metrics.bottom - metrics.descent;
        float heightSingleLine =
                heightSingleLineUpper + heightSingleLineLower + view.getLineHeight() * numLines;

        // Rounds up so a fractional pixel of text is never cut off.
        return (int) Math.ceil(heightSingleLine);
    }

    public static Typeface getMenuItemFont(Resources resources) {
        // The font name is read only on the first call; later Resources arguments are ignored once
        // the font is cached.
        if (sMenuItemFont == null) {
            sMenuItemFont = Typeface.create(
                    resources.getString(R.string.app_shortcut_menu_text_font_name),
                    Typeface.NORMAL);
        }

        return sMenuItemFont;
    }

    /**
     * @return the length of the line from the pointer base to the pointer apex.
     */
    public final int calculatePointerBaseToApexLength() {
        // Bounds-only decoding reads the pointer's size without allocating pixels; the decode is
        // repeated on every call.
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.shortcutmenu_pointer,
                decodeOptions);
        return decodeOptions.outHeight;
    }

    /**
     * @return the length of the line at the pointer base.
     */
    public final int calculatePointerBaseLength() {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.shortcutmenu_pointer,
                decodeOptions);
        return decodeOptions.outWidth;
    }

    public void setPointerWorldPositionY(float pointerWorldPositionY) {
        mPointerWorldPositionY = pointerWorldPositionY;
    }

    /**
     * Per frame of a 0 to 1 progress, moves the shortcut menu, shrinks the notification outline
     * and fades the notification menu out.
     */
    static abstract class RemoveNotificationMenuListener
            implements ValueAnimator.AnimatorUpdateListener {
        final View notificationMenuView;
        final View shortcutMenuView;
        final AppContextMenuOutlineProvider outlineProvider;
        final float shortcutMenuStartTranslationY;
        final float shortcutMenuEndTranslationY;
        final Rect outlineRect = new Rect();
        final int notificationMenuWidth;
        final int notificationMenuHeight;

        private RemoveNotificationMenuListener(View notificationMenuView,
                View shortcutMenuView, float shortcutMenuStartTranslationY,
                float shortcutMenuEndTranslationY,
                AppContextMenuOutlineProvider outlineProvider) {
            this.notificationMenuView = notificationMenuView;
            this.shortcutMenuView = shortcutMenuView;
            this.outlineProvider = outlineProvider;
            this.shortcutMenuStartTranslationY = shortcutMenuStartTranslationY;
            this.shortcutMenuEndTranslationY = shortcutMenuEndTranslationY;
            // Sizes are captured once, so both views must already be measured when the listener is
            // built; later layout changes are not seen.
            this.notificationMenuWidth = notificationMenuView.getMeasuredWidth();
            this.notificationMenuHeight = notificationMenuView.getMeasuredHeight();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Object value = animation.getAnimatedValue();
            // Only float-valued animators are accepted; any other value type throws.
            if (!(value instanceof Float)) {
                throw new IllegalArgumentException();
            }
            float progress = (Float) value;
            float translationY = Utils.linear(shortcutMenuStartTranslationY,
                    shortcutMenuEndTranslationY, progress);
            shortcutMenuView.setTranslationY(translationY);
            calculateNotificationOutlineRect(progress, outlineRect);
            outlineProvider.updateOutlineRect(outlineRect);
            // Opacity falls as progress rises, e.g. progress 0.25 gives alpha 0.75.
            float notificationMenuAlpha = 1.0f - progress;
            notificationMenuView.setAlpha(notificationMenuAlpha);
            // Forces the outline provider to be queried again so the new clip rect takes effect.
            notificationMenuView.invalidateOutline();
        }

        protected abstract void calculateNotificationOutlineRect(float progress, Rect outlineRect);
    }

    /**
     * Collapses the outline toward the top edge by moving its bottom edge up to 0.
     */
    static final class RemoveTopAlignedNotificationMenuListener
            extends RemoveNotificationMenuListener {

        RemoveTopAlignedNotificationMenuListener(View notificationMenuView,
                View shortcutMenuView, float shortcutMenuStartTranslationY,
                float shortcutMenuEndTranslationY,
                AppContextMenuOutlineProvider outlineProvider) {
            super(notificationMenuView, shortcutMenuView, shortcutMenuStartTranslationY,
                    shortcutMenuEndTranslationY, outlineProvider);
        }

        @Override
        protected void calculateNotificationOutlineRect(float progress, Rect outlineRect) {
            float bottom = Utils.linear(notificationMenuHeight, 0.0f, progress);
            outlineRect.set(0, 0, notificationMenuWidth, Math.round(bottom));
        }
    }

    /**
     * Collapses the outline toward the bottom edge by moving its top edge down to the full height.
     */
    static final class RemoveBottomAlignedNotificationMenuListener extends
            RemoveNotificationMenuListener {

        RemoveBottomAlignedNotificationMenuListener(View notificationMenuView,
                View shortcutMenuView, float shortcutMenuStartTranslationY,
                float shortcutMenuEndTranslationY,
                AppContextMenuOutlineProvider outlineProvider) {
            super(notificationMenuView, shortcutMenuView, shortcutMenuStartTranslationY,
                    shortcutMenuEndTranslationY, outlineProvider);
        }

        @Override
        protected void calculateNotificationOutlineRect(float progress, Rect outlineRect) {
            float top = Utils.linear(0.0f, notificationMenuHeight, progress);
            outlineRect.set(0, Math.round(top), notificationMenuWidth,
                    notificationMenuHeight);
        }
    }

    /** Listener for removing the notification group. */
    private static final class RemoveNotificationMenuAnimatorListener
            extends AnimatorListenerAdapter {
        /**
         * Everything needed to finish the removal is captured when the listener is built.
         */
        final AppContextMenuView menuView;
        final View notificationMenuView;
        final AppContextMenuOutlineProvider outlineProvider;
        final View shortcutMenuView;
        final ViewWrapper viewWrapper;
        final float newMenuHeight;
        final float distanceToMoveMenu;

        RemoveNotificationMenuAnimatorListener(AppContextMenuView menuView,
                View notificationMenuView, AppContextMenuOutlineProvider outlineProvider,
                View shortcutMenuView, ViewWrapper viewWrapper, float newMenuHeight,
                float distanceToMoveMenu) {
            this.menuView = menuView;
            this.notificationMenuView = notificationMenuView;
            this.outlineProvider = outlineProvider;
            this.shortcutMenuView = shortcutMenuView;
            this.viewWrapper = viewWrapper;
            this.newMenuHeight = newMenuHeight;
            this.distanceToMoveMenu = distanceToMoveMenu;
        }

        @Override
        public final void onAnimationStart(Animator animator) {
            // Clip the notification menu to the animated outline.
            notificationMenuView.setOutlineProvider(outlineProvider);
            notificationMenuView.setClipToOutline(true);
            // The pointer is hidden while the menu resizes and shown again at the end.
            menuView.mPointerArrow.setVisibility(View.INVISIBLE);
        }

        /**
         * Only the field is cleared here; cancel is followed by onAnimationEnd, which resets the
         * views.
         */
        @Override
        public final void onAnimationCancel(Animator animator) {
            // we're done with the animation
            menuView.mRemoveNotificationMenuAnimation = null;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // Reset the view since we're done with the animation.
            notificationMenuView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            notificationMenuView.setClipToOutline(false);
            notificationMenuView.setVisibility(View.GONE);
            shortcutMenuView.setTranslationY(0.0f);
            viewWrapper.setHeight(Math.round(newMenuHeight));
            // Alignment 1 moves the menu down; every other value moves it up by the same distance.
            if (menuView.mNotificationMenuAlignment == 1) {
                viewWrapper.move(0, distanceToMoveMenu);
            } else {
                viewWrapper.move(0, -distanceToMoveMenu);
            }
            // Snapping after the move keeps the menu edges on whole pixels.
            Layouter.snapToPixel(viewWrapper);
            // adjust the pointer to fit the widget
            if (menuView.mContextMenuPlacement == 3 ||
                    menuView.mContextMenuPlacement == 2) {
                // Example: menu centre at 500, pointer at 460 gives +40, pointing down, so bottom
                // padding becomes 80.
                float menuHalfOrTopWorldY = viewWrapper.getWorldY() + viewWrapper.getPointY(0.5f, 0);
                float relativePointerY = menuHalfOrTopWorldY - menuView.mPointerWorldPositionY;
                float absoluteDistance = Math.abs(relativePointerY);
                boolean pointUpward = relativePointerY < 0;
                // scale the value
                int bottomPadding = 0;
                int topPadding = 0;
                if (pointUpward) {
                    topPadding += 2 * Math.round(absoluteDistance);
                } else {
                    bottomPadding += 2 * Math.round(absoluteDistance);
                }
                menuView.mPointerArrow.setPadding(
                        menuView.mPointerArrow.getPaddingLeft(),
                        topPadding,
                        menuView.mPointerArrow.getPaddingRight(),
                        bottomPadding);
                menuView.mPointerArrow.setVisibility(View.VISIBLE);
            }
            // The pointer is shown for every placement, not only those re-padded above.
            menuView.mPointerArrow.setVisibility(View.VISIBLE);
            // update the icon color to match the header
            menuView.updatePointerColor();

            // Restores the initial alignment value so the next removal starts from it.
            menuView.mNotificationMenuAlignment = 3;

            // An animation of removing a notification group has been finished.
            menuView.mRemoveNotificationMenuAnimation = null;
        }
    }
}
