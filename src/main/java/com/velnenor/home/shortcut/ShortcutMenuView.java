/*
 * Builds an app's long-press context menu from an AppContextMenuModel: one row per app shortcut,
 * with launch and pin actions, plus notification rows filled from NotificationData. It also
 * rotates the pointer arrow and measures the notification container height and the pointer bitmap
 * size for the code that positions the menu. Set the model with setShortcutMenuModel before
 * calling createShortcutItems or calculateNotificationContainerHeight, because both read mModel
 * directly. Action-bar callbacks, pin success and notification launches all go to mListener when
 * it is set. tearDownView detaches the action-bar listener and then reports onMenuClosed.
 */
package com.velnenor.home.shortcut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.badge.NotificationTextData;
import com.velnenor.home.bitmap.BitmapUtils;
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
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.HapticUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A view showing packaged shortcuts and widgets for an application.
 */
public class ShortcutMenuView extends LinearLayout implements ShortcutMenuActionBarView.OnShortcutActionClickListener {

    /**
     * Callbacks the menu forwards user actions to; closeMenu is also called after a shortcut is
     * pinned or a notification intent is sent successfully.
     */
    public interface ShortcutMenuViewListener {
        void closeMenu();
        void uninstallApp();
        void showAppInfo();
        void renameFolder();
        void resizeWidget();
        void addWidgets(UserPackage userPackage);
        void onMenuClosed();
        void removeAppShortcut();
    }

    /**
     * Fallback density for shortcut icons, used when the ShortcutItem resource loader is not an
     * IconResourceLoader.
     */
    private final static int DEFAULT_LAUNCHER_ICON_RESOURCE_DENSITY_DPI = 480;
    /**
     * Created lazily by getMenuItemFont and shared by every instance for the life of the process.
     */
    private static Typeface sMenuItemFont;
    /**
     * Rotated in place by rotatePointerImage, so it must be set before that call.
     */
    ImageView mPointerArrow;
    AppContextMenuModel mModel;
    /**
     * Its click listener is cleared in tearDownView.
     */
    ShortcutMenuActionBarView mShortcutMenuActionBarView;
    boolean mPointerAttachedToActionBar = false;
    /**
     * When null, every forwarded action, closeMenu and onMenuClosed call is dropped without
     * effect.
     */
    ShortcutMenuViewListener mListener;
    /**
     * Read through getMenuPlacement; its values follow the placement constants that
     * rotatePointerImage maps to angles.
     */
    int mPlacement = 0;
    int mNotificationMenuAlignment = 3;

    /**
     * Constructor.
     * @see View#View(Context).
     */
    public ShortcutMenuView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @see View#View(Context, AttributeSet).
     */
    public ShortcutMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @see View#View(Context, AttributeSet, int).
     */
    public ShortcutMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShortcutMenuModel(AppContextMenuModel model) {
        mModel = model;
    }

    public AppContextMenuModel getShortcutMenuModel() {
        return mModel;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so taps on the menu body are not passed on to the
        // views behind it.
        return true;
    }

    /**
     * Creates the container for all application shortcuts.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    final void createShortcutItems(PackageHandler packageHandler,
                                   AddItemListener addItemListener,
                                   boolean isInMultiWindowMode,
                                   IconNormalizer iconNormalizer) {
        // Appends one inflated row per shortcut to this container and never clears it, so a second
        // call adds a second set of rows.
        LinearLayout shortcutItemsContainer = (LinearLayout) findViewById(R.id.app_shortcut_container);

        // Add a container for each shortcut
        final Context context = getContext();
        // The same density the launcher icon loader uses, so shortcut icons load at a resolution
        // matching normal icons.
        final int desiredIconResourceDensityDpi = getShortcutIconDensity();
        final int desiredIconImageSizePx = getContext().getResources().getDimensionPixelSize(R.dimen.icon_image_size);
        final LauncherAppsCompat launcherAppsCompat = LauncherAppsCompat.getInstance(context);
        // The copy is taken once, so later changes to the model's list do not affect the rows
        // built here.
        final List<ShortcutInfo> availableShortcutInfoList = mModel.mShortcutInfoList.isEmpty() ?
                Collections.<ShortcutInfo>emptyList() :
                new ArrayList<>(mModel.mShortcutInfoList);

        // The loop bound comes from the model rather than from the list size; it must not exceed
        // the list length, since get(i) would then throw.
        final int numberOfAvailableShortcutInfos = mModel.getMaximumNumberOfShortcuts();

        for (int i = 0; i < numberOfAvailableShortcutInfos; ++i) {
            final ShortcutInfo shortcutInfo = availableShortcutInfoList.get(i);
            final Drawable shortcutDrawable = launcherAppsCompat.getShortcutIconDrawable(shortcutInfo, desiredIconResourceDensityDpi);

            final View shortcutItem = LayoutInflater.from(context).inflate(R.layout.app_shortcut, shortcutItemsContainer, false);

            TextView labelView = (TextView) shortcutItem.findViewById(R.id.app_shortcut_label);
            final Resources resources = context.getResources();

            CharSequence longLabel = shortcutInfo.getLongLabel();
            // Width left for label text once both paddings are removed; for example 200 px - 16 px
            // - 12 px gives 172 px.
            int expectedTextViewWidth = (int) (resources.getDimension(R.dimen.app_shortcut_menu_text_width) -
                    resources.getDimension(R.dimen.app_shortcut_menu_text_start_padding) -
                    resources.getDimension(R.dimen.app_shortcut_menu_text_end_padding));
            // The long label is used only when it is non-empty and its measured width in the row's
            // paint fits; a label measuring 180 px against 172 px falls back to the short label.
            boolean longLabelFits = !TextUtils.isEmpty(longLabel) && labelView.getPaint().measureText(longLabel.toString()) <= expectedTextViewWidth;
            final CharSequence label = longLabelFits ? longLabel : shortcutInfo.getShortLabel();

            labelView.setText(label);

            // Find the icon and the label, and set content descriptions for them
            View iconAndLabelView = shortcutItem.findViewById(R.id.app_shortcut_icon_and_label);
            // The label is put into the localized launch description so screen readers announce
            // the shortcut name.
            iconAndLabelView.setContentDescription(
                    String.format(context.getString(R.string.home_accessibility_launch_app_shortcut), label));

            // Launches with the shortcut's own package name and null for the two last arguments.
            final OnClickListener shortcutClickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShortcutUtils.launchShortcutInfo(context, packageHandler, shortcutInfo, shortcutInfo.getPackage(), null, null);
                }
            };

            // In multi-window mode the whole row launches and the pin area is hidden; otherwise
            // only the icon and label launch, which leaves the pin area free for its own click.
            if (isInMultiWindowMode) {
                shortcutItem.setOnClickListener(shortcutClickListener);
            } else {
                iconAndLabelView.setOnClickListener(shortcutClickListener);
            }

            ImageView shortcutIcon = (ImageView) shortcutItem.findViewById(R.id.app_shortcut_icon);
            // A shortcut without a drawable gets an empty icon rather than keeping a stale image.
            if (shortcutDrawable != null) {
                //normalizes and scales shortcut icon to the same size as normal launcher icons
                float scaleBeforeAdaptiveIconScale = iconNormalizer.getScale(shortcutDrawable, null, null);
                Bitmap adaptiveIconBitmap = IconUtilities.createAdaptiveStyleIconBitmap(context, shortcutDrawable, scaleBeforeAdaptiveIconScale, desiredIconImageSizePx);
                shortcutIcon.setImageBitmap(adaptiveIconBitmap);
            } else {
                shortcutIcon.setImageDrawable(null);
            }

            // The pin action exists only outside multi-window mode.
            View pinContainer = shortcutItem.findViewById(R.id.app_shortcut_pin_container);
            if (isInMultiWindowMode) {
                pinContainer.setVisibility(View.GONE);
            } else {
                pinContainer.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // Feedback is given on every tap, even when the package turns out not to
                        // be installed and nothing is pinned.
                        HapticUtil.vibrate();
                        String packageName = shortcutInfo.getPackage();
                        // A package uninstalled while the menu was open is ignored silently.
                        if (packageHandler.isPackageInstalled(packageName)) {
                            String shortcutId = shortcutInfo.getId();
                            UserHandle userHandle = shortcutInfo.getUserHandle();

                            // Keep the shortcuts that are already pinned along with the new one
                            List<String> shortcutIds = new ArrayList<>();
                            // The new shortcut id goes first; every other already-pinned id
                            // follows it, and a repeat of the new id is skipped.
                            shortcutIds.add(shortcutId);

                            // A null map means none are pinned yet, and only the new id is sent.
                            Map<ShortcutKey, ShortcutInfo> existingPinnedShortcuts = packageHandler.getPinnedShortcuts(packageName, userHandle);
                            if (existingPinnedShortcuts != null) {
                                // Inside this loop shortcutInfo is the map entry and shadows the
                                // row's shortcut captured above; null entries are skipped.
                                for (ShortcutInfo shortcutInfo : existingPinnedShortcuts.values()) {
                                    if (shortcutInfo != null && !shortcutInfo.getId().equals(shortcutId)) {
                                        shortcutIds.add(shortcutInfo.getId());
                                    }
                                }
                            }
                            // The full list is sent in one call, so the shortcuts pinned before
                            // remain in the set alongside the new one.
                            launcherAppsCompat.pinShortcuts(packageName, shortcutIds, userHandle);

                            // The desktop item is added and the menu closed only when
                            // addPinnedShortcut returns true; on false the system pin has happened
                            // but the menu stays open.
                            if (packageHandler.addPinnedShortcut(shortcutId, packageName, userHandle)) {
                                addItemListener.onAddItem(new ShortcutItem(packageName, shortcutId, userHandle));
                                if (mListener != null) {
                                    mListener.closeMenu();
                                }
                            }
                        }
                    }
                });
            }
            // Rows are added in list order, so the menu shows shortcuts in the model's order.
            shortcutItemsContainer.addView(shortcutItem);
        }
    }

    /**
     * Sets the data to a notificationView when a new notification arrives.
     *
     * @param notificationView the view to be filled with notificationData.
     * @param notificationData the notification data.
     */
    final void updateNotificationItemView(View notificationView, NotificationData notificationData) {
        {
            // Each section is shown only when it has text: the count when its string is non-empty,
            // and each text line when its line count is positive.
            NotificationTextData textData = notificationData.textData;
            final boolean remainingCount = !TextUtils.isEmpty(textData.remainingEventsCountText);
            final boolean title = textData.titleLineCount > 0;
            final boolean label1 = textData.label1LineCount > 0;
            final boolean label2 = textData.label2LineCount > 0;

            TextView eventsCount = notificationView.findViewById(R.id.app_notification_count);
            // The count is hidden with GONE, so it takes no space when absent.
            if (remainingCount) {
                eventsCount.setVisibility(View.VISIBLE);
                eventsCount.setText(textData.remainingEventsCountText);
            } else {
                eventsCount.setVisibility(View.GONE);
            }

            TextView titleView = notificationView.findViewById(R.id.app_notification_title);
            if (title) {
                titleView.setVisibility(View.VISIBLE);
                // The line count from the data fixes the height, matching what
                // calculateNotificationContainerHeight measured.
                titleView.setLines(textData.titleLineCount);
                titleView.setText(textData.title);
                // The title is placed to the start of the count only when it is the last text
                // line, so a count alone beside the title does not overlap it.
                if (remainingCount && !label1 && !label2) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                    lp.addRule(RelativeLayout.START_OF, R.id.app_notification_count);
                }
            } else {
                titleView.setVisibility(View.GONE);
            }

            TextView label1View = notificationView.findViewById(R.id.app_notification_label_1);
            if (label1) {
                label1View.setVisibility(View.VISIBLE);
                label1View.setLines(textData.label1LineCount);
                label1View.setText(textData.label1);
                // Label 1 gets the same rule when it is the last line, which is when label 2 is
                // absent.
                if (remainingCount && !label2) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) label1View.getLayoutParams();
                    lp.addRule(RelativeLayout.START_OF, R.id.app_notification_count);
                }
            } else {
                label1View.setVisibility(View.GONE);
            }

            // Label 2 never gets the START_OF rule in this method.
            TextView label2View = notificationView.findViewById(R.id.app_notification_label_2);
            if (label2) {
                label2View.setVisibility(View.VISIBLE);
                label2View.setLines(textData.label2LineCount);
                label2View.setText(textData.label2);
            } else {
                label2View.setVisibility(View.GONE);
            }
        }

        // Set unconditionally, so a null icon clears any earlier image.
        ImageView notificationIcon = notificationView.findViewById(R.id.app_notification_icon);
        notificationIcon.setImageDrawable(notificationData.iconDrawable);

        final Context context = getContext();
        View clickableArea = notificationView.findViewById(R.id.app_notification_item);
        // Without a title the clickable area keeps whatever description it already had.
        if (notificationData.textData.titleLineCount > 0) {
            clickableArea.setContentDescription(
                    String.format(context.getString(R.string.home_accessibility_launch_app_shortcut),
                            notificationData.textData.title));
        }
        // Only clickable when there is an intent to send
        if (notificationData.intent != null) {
            // Sends with no fill-in intent and request code 0; on success the notification may be
            // cancelled, the launch is tracked and the menu closes.
            clickableArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        notificationData.intent.send(null, 0, null, null, null, null, null);
                        // Cancelling needs a connected listener; when none is connected the
                        // notification stays even though autoCancel is set.
                        if (notificationData.autoCancel) {
                            NotificationListener notificationListener = NotificationListener.getInstanceIfConnected();
                            if (notificationListener != null) {
                                notificationListener.cancelNotification(notificationData.key);
                            }
                        }
                        // A null channel id is tracked as "undefined".
                        String notificationType = notificationData.channelId == null ? "undefined" : notificationData.channelId;
                        IddTracking.trackAction("app_context_menu", "launch",
                                new TrackingTarget.Builder("notification", notificationType).mTrackingTarget,
                                "app_context_menu");
                        // A CanceledException skips tracking and closing, so the menu stays open
                        // after a dead intent.
                        if (mListener != null) {
                            mListener.closeMenu();
                        }
                    } catch (PendingIntent.CanceledException e) {
                        // Do nothing
                    }
                }
            });
        }

        // Resolving the theme attribute with reference resolution gives the drawable id for the
        // standard touch-feedback background.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        notificationView.setBackgroundResource(value.resourceId);
    }

    /**
     * @return the menu placement.
     */
    public int getMenuPlacement() {
        return mPlacement;
    }

    /**
     * Rotates the pointer image based on the desired menu placement
     *
     * @param pointerPlacement A menu placement constant
     */
    public final void rotatePointerImage(int pointerPlacement) {
        // Set the angle for the pointer based on the desired placement.
        int degrees;
        // Maps placements to angles: 0 gives 0, 3 gives 90, 1 and 4 give 180, 2 gives 270. Any
        // other value falls back to 0 and is reported as a non-fatal exception instead of
        // throwing.
        switch (pointerPlacement) {
            case 0:
                degrees = 0;
                break;
            case 3:
                degrees = 90;
                break;
            case 1:
            case 4:
                degrees = 180;
                break;
            case 2:
                degrees = 270;
                break;
            default:
                degrees = 0;
                String msg = "App context menu placement is invalid, " + pointerPlacement;
                IllegalArgumentException e = new IllegalArgumentException(msg);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }

        // Rotate the pointer accordingly
        Drawable pointerImage = mPointerArrow.getDrawable();
        // Each call rotates the bitmap currently shown, not the original resource, so two calls
        // with placement 3 leave it turned 180 degrees. Non-bitmap drawables are left unrotated.
        if (pointerImage instanceof BitmapDrawable) {
            Bitmap pointerBitmap = ((BitmapDrawable) pointerImage).getBitmap();
            // BitmapUtils rotate function takes the height of the rotated bitmap. At 90 and 270
            // degrees that is the original width, at 0 and 180 degrees the original height.
            int imageHeight = (degrees == 90 || degrees == 270) ? pointerBitmap.getWidth() : pointerBitmap.getHeight();

            // For a pointer 24 px wide and 12 px high turned 90 degrees, the height passed is 24.
            Bitmap rotatedBitmap = BitmapUtils.createRotatedBitmap(pointerBitmap, imageHeight, degrees);
            mPointerArrow.setImageBitmap(rotatedBitmap);
        }
    }

    /**
     * Gets the best density to load the shortcut icons as.
     *
     * @return The density to load as.
     *
     */
    public static int getShortcutIconDensity() {
        // The icon density is taken from the loader registered for ShortcutItem, so shortcut icons
        // follow the same resource density as desktop shortcut icons.
        ResourceLoaderFactory factory = ResourceLoaderFactory.getFactory();
        ResourceLoader loader = factory.getResourceLoader(ShortcutItem.class);
        if (loader instanceof IconResourceLoader) {
            IconResourceLoader iconLoader = (IconResourceLoader) loader;
            return iconLoader.getIconInfo().dpi;
        } else {
            return DEFAULT_LAUNCHER_ICON_RESOURCE_DENSITY_DPI;
        }
    }

    /**
     * Clean up this view.
     */
    public final void tearDownView() {
        // The action-bar listener is cleared before onMenuClosed, so the action bar cannot call
        // back into this view afterwards.
        if (mShortcutMenuActionBarView != null) {
            mShortcutMenuActionBarView.setOnShortcutActionClickListener(null);
        }
        if (mListener != null) {
            mListener.onMenuClosed();
        }
    }

    /**
     * This and the following action-bar callbacks only forward to the listener and do nothing when
     * it is unset.
     */
    @Override
    public final void removeAppShortcut() {
        if (mListener != null) {
            mListener.removeAppShortcut();
        }
    }

    @Override
    public final void uninstallApp() {
        if (mListener != null) {
            mListener.uninstallApp();
        }
    }

    @Override
    public final void showAppInfo() {
        if (mListener != null) {
            mListener.showAppInfo();
        }
    }

    /**
     * Asks the listener to rename the folder this application is in.
     */
    @Override
    public final void renameFolder() {
        if (mListener != null) {
            mListener.renameFolder();
        }
    }

    @Override
    public final void resizeWidget() {
        if (mListener != null) {
            mListener.resizeWidget();
        }
    }

    /**
     * The package is passed to the listener unchanged.
     */
    @Override
    public final void addWidgets(UserPackage aUserPackage) {
        if (mListener != null) {
            mListener.addWidgets(aUserPackage);
        }
    }

    /**
     * Returns the needed height in pixels of the notification container holding the first notification.
     *
     * The height is the text height of the title and labels, at least the icon size,
     * plus the vertical padding on both sides.
     *
     * Note: Shortcut menu text font changes depending on device and resources.
     *
     * @return the height of notification container
     */
    public final int calculateNotificationContainerHeight() {
        // Stays 0 when the model has no notifications, so the caller reserves no space.
        int height = 0;
        if (mModel.hasNotifications()) {
            Resources res = getResources();
            // A detached TextView styled like the menu text is used only for measuring; it is
            // never shown.
            TextView textView = new TextView(getContext());
            textView.setTypeface(getMenuItemFont(res));
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            final int appShortcutMenuFontSize = res.getDimensionPixelSize(R.dimen.app_shortcut_menu_text_size);
            final int appNotificationLabelFontSize = res.getDimensionPixelSize(R.dimen.app_notification_text_size);
            // Acts as the minimum height of the content, so short text still leaves room for the
            // icon.
            final int appShortcutIconSizeAndPadding = res.getDimensionPixelSize(R.dimen.app_shortcut_icon_size);
            final int appShortcutVerticalPadding = res.getDimensionPixelSize(R.dimen.app_shortcut_padding);
            // Padding is counted once above and once below the content.
            final int notificationVerticalPadding = appShortcutVerticalPadding * 2;

            // The bound covers index 0 only, so just the first notification contributes to the
            // height.
            for (int i = 0; i <= 0; i++) {
                mModel.checkNotificationIndex(i);
                NotificationData notificationData = mModel.mNotificationDataList.get(i);
                NotificationTextData textData = notificationData.textData;
                int notificationHeight = 0;
                // Each present section gets its own line count and font size before it is
                // measured, since the title and the labels use different sizes.
                if (textData.titleLineCount > 0) {
                    textView.setLines(textData.titleLineCount);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, appShortcutMenuFontSize);
                    notificationHeight += calculateMenuItemTextHeight(textView, textData.titleLineCount);
                }
                if (textData.label1LineCount > 0) {
                    textView.setLines(textData.label1LineCount);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, appNotificationLabelFontSize);
                    notificationHeight += calculateMenuItemTextHeight(textView, textData.label1LineCount);
                }
                if (textData.label2LineCount > 0) {
                    textView.setLines(textData.label2LineCount);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, appNotificationLabelFontSize);
                    notificationHeight += calculateMenuItemTextHeight(textView, textData.label2LineCount);
                }
                // For example, a 40 px title plus a 32 px label gives 72 px; against a 48 px icon
                // size the maximum is 72, and with 8 px padding the result is 72 + 16 = 88 px.
                height += Math.max(notificationHeight, appShortcutIconSizeAndPadding) + notificationVerticalPadding;
            }
        }
        return height;
    }

    /**
     * Text height is the line height times the line count, plus the font's extra room above the
     * ascent and below the descent, rounded up.
     */
    private static int calculateMenuItemTextHeight(TextView textView, int lineCount) {
        Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
        // Top lies at or above ascent, so this is zero or negative and is negated below; for
        // example top -30 and ascent -26 give -4, adding 4 px.
        float topPadding = fontMetrics.top - fontMetrics.ascent;
        float bottomPadding = fontMetrics.bottom - fontMetrics.descent;
        // With a 34 px line height, 2 lines, 4 px above and 2 px below, the result is 74 px.
        return (int) Math.ceil(-topPadding + bottomPadding + textView.getLineHeight() * lineCount);
    }

    /**
     * Returns the font to be used when displaying the text in the menu item.
     *
     * @param res
     *            The resources to read resource values from.
     * @return The font to use in the menu.
     */
    public static Typeface getMenuItemFont(Resources res) {
        // Only the first Resources passed in is used; later calls return the cached font and
        // ignore their argument.
        if (sMenuItemFont == null) {
            sMenuItemFont = Typeface.create(res.getString(R.string.app_shortcut_menu_text_font_name), Typeface.NORMAL);
        }
        return sMenuItemFont;
    }

    /**
     * Calculate pointer base to apex length
     *
     * @return Pointer base to apex length
     */
    public final int calculatePointerBaseToApexLength() {
        // Decoding bounds only reads the image size without creating a bitmap.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // Measures the unrotated pointer resource, not the bitmap that rotatePointerImage has
        // shown; this method returns its height.
        BitmapFactory.decodeResource(getResources(),
                R.drawable.shortcutmenu_pointer, opt);
        return opt.outHeight;
    }

    /**
     * Calculate pointer base length
     *
     * @return Pointer base length
     */
    public final int calculatePointerBaseLength() {
        // Uses the same bounds-only decode as the method above, but returns the width of the
        // unrotated image.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),
                R.drawable.shortcutmenu_pointer, opt);
        return opt.outWidth;
    }
}
