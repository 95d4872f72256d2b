package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Composite component for displaying an icon and a label.
 */
public class IconLabelView extends PageItemView implements Component.TextComponent, Scene.Touchable.Dispatcher {
    /**
     * Unavailable-badge bitmaps are shared by all instances and keyed by badge dpi, so each dpi is
     * generated once. They are dropped only by clearAndUpdateStaticData.
     */
    private static final SparseArray<Bitmap> sUnavailableBadgeBitmapMap =
            new SparseArray<Bitmap>(3);

    protected String mLabel;
    protected Bitmap mIcon;

    protected Image mIconView;
    protected Image mBadgeIconView;
    protected TextView mTextView;
    protected BadgeView mBadgeView;
    private boolean mHasDotBadge;
    protected String mBadgeText;
    protected BadgeData mBadgeData;
    protected Image mLabelView;
    private Bitmap mLabelBitmap;
    protected SimpleBadgeView mUnavailableBadgeView;
    private boolean mHasUnavailableBadge;
    protected String mDefaultContentDescription = "";

    private int mBadgeIconDpi;
    protected Bitmap mBadgeIcon;
    private float mBadgeToIconSizeRatio;

    /**
     * Maximum icon size in pixels. If not positive, the icon is displayed unscaled.
     */
    float mMaxIconSize;
    /**
     * Specifies the default text size in pixels.
     */
    private int mTextSize;
    /**
     * Specifies the maximum text size in pixels.
     */
    private int mMaxTextSize;
    /**
     * Specifies the minimum margin between the text and the icon,
     * relative to the icon height.
     */
    public float mTextIconMargin;
    /**
     * Margin between the text and the bottom of the view in landscape mode,
     * relative to the view height.
     */
    private float mTextMarginLand;
    /**
     * Margin between the text and the bottom of the view in portrait mode,
     * relative to the view height.
     */
    private float mTextMarginPort;
    /**
     * Specifies the height of the text view.
     */
    private int mMaxTextHeight;
    /**
     * Determines whether the icon and text combination is centered vertically.
     */
    public boolean mCenterVertically;
    private final List<ComponentAnimation> mBadgeIconAnimations =
            new ArrayList<ComponentAnimation>();
    private static Typeface sFont;
    /**
     * This is one scratch object shared by every instance. onLayout overwrites it each time it
     * measures a multi-line label.
     */
    private static volatile Paint.FontMetricsInt sFontMetricsInt;

    // Bit flags: 1 = visible in landscape, 2 = visible in portrait
    private int mLabelVisibility = 3;

    private int mNumberOfLines = 1;

    private int mLayoutNumberOfLines = 1;

    private int mIconLabelViewWidth;

    /**
     * Creates an instance.
     *
     * @param scene The Flix scene.
     * @param item The item.
     * @param showLabel Whether the label is shown.
     * @param listener The item view listener.
     */
    public IconLabelView(Scene scene, Item item, boolean showLabel,
            PageItemViewListener listener) {
        super(scene, item, listener, true);
        // Value 3 sets both orientation bits and 0 hides the label everywhere.
        mLabelVisibility = showLabel ? 3 : 0;
        init(scene);
    }

    /**
     * Creates an instance without an item.
     *
     * @param scene The Flix scene.
     * @param label The label.
     * @param listener The item view listener.
     */
    public IconLabelView(Scene scene, String label, PageItemViewListener listener) {
        super(scene, null, listener, true);
        mIcon = null;
        mLabel = label;
        mDefaultContentDescription = label;
        mNumberOfLines = 1;
        mLayoutNumberOfLines = 1;
        // Views without an item never show the label.
        mLabelVisibility = 0;
        setName(label);
        init(scene);
    }

    /**
     * Helper function that initiates this class. Used by the constructors.
     * @param scene The Flix scene.
     */
    private void init(Scene scene) {
        mIconView = new Image(scene);
        mIconView.setName("Icon view");
        mIconView.setBitmap(mIcon);
        addChild(mIconView);
        Resources res = scene.getContext().getResources();
        Context context = scene.getContext();

        DisplayMetrics metrics = res.getDisplayMetrics();
        mBadgeIconDpi = metrics.densityDpi;

        TypedValue value = new TypedValue();
        res.getValue(R.dimen.icon_text_margin_land, value, true);
        mTextMarginLand = value.getFloat();
        res.getValue(R.dimen.icon_text_margin_port, value, true);
        mTextMarginPort = value.getFloat();

        res.getValue(R.dimen.badge_icon_size_to_app_icon_size_ratio, value, true);
        mBadgeToIconSizeRatio = value.getFloat();

        mTextSize = res.getDimensionPixelSize(R.dimen.icon_label_text_size);
        mTextView = TextViewUtilities.createTextView(context, mTextSize, mNumberOfLines, false);
        initFont(context);
        mTextView.setTypeface(sFont);
        mLabelView = new Image(scene);
        mLabelView.setName("Label view");
        addChild(mLabelView);
    }

    private static void initFont(Context context) {
        if (sFont == null) {
            sFont = Typeface.create(context.getResources().getString(R.string.icon_font_name),
                    Typeface.NORMAL);
        }
        if (sFontMetricsInt == null) {
            sFontMetricsInt = new Paint.FontMetricsInt();
        }
    }

    /**
     * Retrieves the default typeface used by all icon labels.
     * @param context The context used to load the typeface.
     * @return the typeface.
     */
    public static Typeface getTypeface(Context context) {
        if (sFont == null) {
            initFont(context);
        }
        return sFont;
    }

    @Override
    public void onLayout(int width, int top, int bottom, int offscreenHint) {
        setIcon(mIcon);

        // The label bitmap is rendered at 95% of the view width, so a width change forces it to be
        // regenerated.
        if (mIconLabelViewWidth != width) {
            mLabelBitmap = null;
            mIconLabelViewWidth = width;
        }
        boolean isVisible = isVisibleForOrientation(LayoutUtils.isLandscapeScene(getScene()));
        mTextView.setText(mLabel);

        // These settings apply only to single-line labels. Labels whose first strong character is
        // RTL are truncated at the end within one line. Other labels use a marquee single line.
        // Multi-line settings come from setLabel.
        if (mNumberOfLines == 1 && null != mLabel) {
            mTextView.setGravity(Gravity.START);
            if (TextDirectionHeuristics.FIRSTSTRONG_RTL.isRtl(mLabel, 0, mLabel.length())) {
                mTextView.setEllipsize(TextUtils.TruncateAt.END);
                mTextView.setSingleLine(false);
                mTextView.setMaxLines(mNumberOfLines);
            } else {
                mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mTextView.setSingleLine();
            }
        }

        if (mLabel != null) {
            if (!isVisible) {
                mLabelBitmap = null;
                mMaxTextHeight = 0;
            } else if (mLabelBitmap == null) {
                mLabelBitmap = Utils.createBitmapFromView(mTextView, (int) (getWidth() * 0.95f), -1,
                        Bitmap.Config.ARGB_4444);
                mMaxTextHeight = 0;
                if (mLayoutNumberOfLines == 1) {
                    mMaxTextHeight = mTextView.getHeight();
                } else {
                    mTextView.getPaint().getFontMetricsInt(sFontMetricsInt);
                    // For multi-line labels the height is the extra space above the ascent and
                    // below the descent, plus one line height per layout line. For example, top
                    // -20, ascent -16, descent 4, bottom 6 and line height 19 with 2 lines give 4
                    // + 2 + 38 = 44.
                    int heightSansMargins = -(sFontMetricsInt.top - sFontMetricsInt.ascent) +
                            (sFontMetricsInt.bottom - sFontMetricsInt.descent);
                    mMaxTextHeight = heightSansMargins + mLayoutNumberOfLines * mTextView.getLineHeight();
                }
            }

            mLabelView.setVisible(isVisible);
        } else {
            mLabelBitmap = null;
            mLabelView.setVisible(false);
        }

        // The bitmap is set even when null, so a hidden or removed label stops drawing its stale
        // image.
        mLabelView.setBitmap(mLabelBitmap);
        mScene.invalidateComponent(mLabelView);

        // Badges are laid out relative to the icon, so the icon must be placed first.
        placeLabelAndIcon();

        if (hasUnavailableBadge()) {
            layoutBadge(mUnavailableBadgeView);
        }

        if (mHasDotBadge) {
            layoutDotBadge(mBadgeView);
        } else {
            layoutBadge(mBadgeView);
        }
    }

    /**
     * Sets the icon displayed next to the label.
     * @param icon The icon to display.
     */
    public final void setIcon(Bitmap icon) {
        // Icons are compared by identity. Passing the same bitmap object does nothing, while a
        // different object with equal pixels still rescales and relayouts. null clears the icon
        // only if one was set.
        if ((icon == null && mIcon != null) || (icon != null && icon != mIcon)) {
            mIcon = icon;
            mIconView.setBitmap(mIcon);
            scaleIconAndBadges();
            placeLabelAndIcon();
            mScene.invalidateComponent(mIconView);
        }
    }

    /**
     * Sets the maximum size of the icon.
     *
     * @param maxSize The max size in pixels.
     */
    public final void setMaxIconSize(float maxSize) {
        if (maxSize != mMaxIconSize) {
            mMaxIconSize = maxSize;
            scaleIconAndBadges();
        }
    }

    /**
     * @return The scaling of the Icon relative to maxIconSize.
     */
    public final float getIconScaling() {
        return mIconView.getScaling();
    }

    /**
     * Sets the maximum size of the text.
     * This size cannot be larger than the size set by setTextSize.
     *
     * @param size The text size in pixels.
     */
    public final void setMaxTextSize(int size) {
        if (size != mMaxTextSize) {
            mMaxTextSize = size;
            // The effective size is the smaller of the maximum and default sizes; for example, max
            // 30 and default 36 give 30. The label bitmap is discarded only when the rendered size
            // actually changes.
            int textSize = Math.min(mMaxTextSize, mTextSize);
            if (!Utils.equals(mTextView.getTextSize(), textSize)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                mLabelBitmap = null;
            }
        }
    }

    /**
     * Sets the default text size.
     * The text can be smaller but not larger than this size.
     *
     * @param size The text size in pixels.
     */
    public final void setTextSize(int size) {
        if (size != mTextSize) {
            mTextSize = size;
            if (!Utils.equals(mTextView.getTextSize(), mTextSize)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                mLabelBitmap = null;
            }
        }
    }

    /**
     * Sets the text color.
     *
     * @param color The text color.
     */
    public final void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * Sets the text shadow.
     *
     * @param radius The radius of the shadow.
     * @param dx The point X of the shadow.
     * @param dy The point Y of the shadow.
     * @param color The color of the shadow.
     */
    public final void setTextShadowLayer(float radius, float dx, float dy, int color) {
        mTextView.setShadowLayer(radius, dx, dy, color);
    }

    /**
     * Helper function that scales icon and badges according to the maximum size.
     *
     * @see #setMaxIconSize(float)
     */
    private void scaleIconAndBadges() {
        if (null != mIconView) {
            float scaling = 1.0f;
            // A non-positive max size, or no bitmap, leaves the icon at scaling 1.
            if (mMaxIconSize > 0f) {
                Bitmap bitmap = mIconView.getBitmap();
                if (bitmap != null) {
                    scaling = Utils.calculateScalingToFit(bitmap.getWidth(), bitmap.getHeight(),
                            mMaxIconSize, mMaxIconSize, false);
                }
            }
            mIconView.setScaling(scaling);
            // The badge icon replaces the icon visually, so it tracks the same scaling.
            if (hasBadgeIconView()) {
                mBadgeIconView.setScaling(scaling);
            }
        }

        // When the max icon size maps to a new badge dpi, the unavailable badge switches to the
        // cached bitmap for that dpi.
        if (updateBadgeIconDpi()) {
            if (null != mUnavailableBadgeView) {
                mUnavailableBadgeView.setBitmap(getUnavailableBadgeBitmap());
            }
        }

        scaleBadge(mUnavailableBadgeView);
        scaleBadge(mBadgeView);
    }

    /**
     * Helper function that scales a badge according to the maximum icon size.
     * @param badge The badge to scale.
     *
     * @see #setMaxIconSize(float)
     */
    private void scaleBadge(SimpleBadgeView badge) {
        if (null != badge) {
            float scaling = calculateBadgeScaling(badge);
            badge.mMaxScaling = scaling;
            badge.setScaling(scaling);
        }
    }

    /**
     * Helper function that calculates the scaling of a badge according to the maximum icon size.
     * @param badge The badge to scale.
     *
     * @see #setMaxIconSize(float)
     */
    private float calculateBadgeScaling(SimpleBadgeView badge) {
        float scaling = 1;
        if (mMaxIconSize > 0f && badge != null && badge.getBitmap() != null) {
            // The target badge size is the ratio times the max icon size, rounded. For example,
            // 0.4 × 120 gives 48px.
            int size =  Math.round(mBadgeToIconSizeRatio * mMaxIconSize);
            scaling = Utils.calculateScalingToFit(
                    badge.getWidth(),
                    badge.getHeight(),
                    size,
                    size,
                    true);
        }
        return scaling;
    }

    /**
     * Generates a bitmap of an unavailable badge icon.
     * @return the badge icon bitmap.
     */
    private Bitmap getUnavailableBadgeBitmap() {
        updateBadgeIconDpi();
        Context context = getScene().getContext();
        int iconDpi = mBadgeIconDpi;
        // A missing entry is created once and cached for later requests at the same dpi.
        Bitmap bitmap = sUnavailableBadgeBitmapMap.get(iconDpi);
        if (bitmap == null) {
            bitmap = IconUtilities.createBadgeIcon(context, iconDpi);
            sUnavailableBadgeBitmapMap.put(iconDpi, bitmap);
        }
        return bitmap;
    }

    /**
     * Make sure that mBadgeIconDpi is up to date with current mMaxIconSize.
     *
     * @return {@code true} if mBadgeIconDpi was changed, false otherwise.
     */
    private boolean updateBadgeIconDpi() {
        boolean changed = false;
        // With a non-positive max icon size the dpi is left as is, which is initially the display
        // density.
        if (mMaxIconSize > 0f) {
            int fullSize = Math.round(mBadgeToIconSizeRatio * mMaxIconSize);
            int dpi = IconUtilities.getBadgeIconDpi(fullSize);
            if (mBadgeIconDpi != dpi) {
                changed = true;
            }
            mBadgeIconDpi = dpi;
        }
        return changed;
    }

    /**
     * Clears the cached unavailable badge bitmaps and updates the shared badge resources.
     *
     * @param context The context used for refreshing the data.
     */
    public static void clearAndUpdateStaticData(Context context) {
        // Only the cache is cleared. Badge views already showing a bitmap keep it until they are
        // rebuilt.
        sUnavailableBadgeBitmapMap.clear();
        BadgeView.updateSharedResources(context);
    }

    /**
     * @return The image component.
     */
    public final Image getImage() {
        return mIconView;
    }

    /**
     * @return The view containing the label bitmap.
     */
    public final Image getLabelView() {
        return mLabelView;
    }

    /**
     * Sets descriptors for the label view.
     * These are used to determine if the view is supposed to be visible,
     * given various conditions.
     *
     * @param visibility Bit flags, 1 for landscape and 2 for portrait.
     */
    public void setLabelVisibility(int visibility) {
        mLabelVisibility = visibility;
    }

    public final void setLabel(String label) {
        setLabel(label, mLayoutNumberOfLines);
    }

    public final void setLabel(String label, int layoutNumberOfLines) {
        // With a null label the previous label is kept and layoutNumberOfLines is used directly as
        // the line count.
        int numberOfLines = layoutNumberOfLines;
        if (label != null) {
            mLabel = label;
            setName(mLabel);
            numberOfLines = TextViewUtilities.calculateNumberOfLinesFromLabel(label,
                    layoutNumberOfLines);
        }

        // The comparison is against the text view's current max lines, not the last requested
        // value.
        boolean numberOfLinesChange = numberOfLines != mTextView.getMaxLines();

        if (numberOfLinesChange) {
            if (numberOfLines > 1) {
                mTextView.setSingleLine(false);
                mTextView.setMaxLines(numberOfLines);
                mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                mTextView.setSingleLine(true);
                mTextView.setGravity(Gravity.START);
            }
        }

        boolean clearAll = numberOfLinesChange || (mLayoutNumberOfLines != layoutNumberOfLines);

        // The text view holds the text from the last layout, so a label that differs from it
        // invalidates the bitmap.
        if (label == null || !label.equals(mTextView.getText()) || clearAll) {
            mLabelBitmap = null;
        }

        mLayoutNumberOfLines = layoutNumberOfLines;
        mNumberOfLines = numberOfLines;
        invalidate();
    }

    /**
     * Sets the content description used when no notification badge text is shown.
     *
     * @param contentDescription The content description.
     */
    public final void setContentDescription(String contentDescription) {
        if (!TextUtils.equals(mDefaultContentDescription, contentDescription)) {
            mDefaultContentDescription = contentDescription;
            updateContentDescription();
        }
    }

    /**
     * @param showUnavailableBadge true to show the unavailable badge, false to hide it.
     */
    public final void setUnavailableBadge(boolean showUnavailableBadge) {
        if (mHasUnavailableBadge != showUnavailableBadge) {
            mHasUnavailableBadge = showUnavailableBadge;
            updateBadges();
            updateContentDescription();
        }
    }

    /**
     * Sets a badge that displays a message count number.
     *
     * @param badgeData The badge specific information to be displayed.
     * @param badgeIcon The badge icon to use, may be null.
     */
    public final void setNotificationBadge(BadgeData badgeData, Bitmap badgeIcon) {
        // Badge data is compared with equals and the badge icon by identity. An unchanged pair
        // causes no badge or description update.
        if (Objects.equals(mBadgeData, badgeData) && mBadgeIcon == badgeIcon) {
            return;
        }
        mBadgeData = badgeData;
        mBadgeIcon = badgeIcon;
        // Type 1 is a dot and type 0 is a count. Any other type keeps the previous text and dot
        // state.
        if (badgeData == null) {
            mBadgeText = null;
            mHasDotBadge = false;
        } else if (badgeData.mBadgeType == 1) {
            // Dot badge
            mHasDotBadge = true;
            mBadgeText = null;
        } else if (badgeData.mBadgeType == 0) {
            // Count badge
            mHasDotBadge = false;
            StorageManager.getBadgeManager(getScene().getContext());
            mBadgeText = BadgeManager.getBadgeTextFromCountLocalized(getScene().getContext(),
                    badgeData.mBadgeCount);
        }
        updateBadges();
        updateContentDescription();
    }

    /**
     * Helper method to update badge to reflect current badge text
     */
    private void updateBadges() {
        // The unavailable badge takes precedence: while it is set, the notification badge and
        // badge icon are removed.
        if (mHasUnavailableBadge) {
            if (!hasUnavailableBadge()) {
                mUnavailableBadgeView = new SimpleBadgeView(getScene(), getUnavailableBadgeBitmap());
                mUnavailableBadgeView.setVisible(false);
                addChild(mUnavailableBadgeView);
                layoutBadge(mUnavailableBadgeView);
                // The maximum scaling is set before show() so that show() has a target scaling.
                mUnavailableBadgeView.mMaxScaling = calculateBadgeScaling(mUnavailableBadgeView);
                mUnavailableBadgeView.show();
            }
            hideNotificationBadge();
            hideBadgeIcon();
            return;
        }
        // With nothing to show, every badge is removed.
        if (mBadgeText == null && mBadgeIcon == null && mHasDotBadge == false) {
            hideUnavailableBadge();
            hideNotificationBadge();
            hideBadgeIcon();
            return;
        }
        if (mBadgeIcon != null) {
            if (mBadgeIconView == null) {
                mBadgeIconView = new Image(getScene());
                mBadgeIconView.setVisible(false);
                addChild(mBadgeIconView);
            }
            mBadgeIconView.setBitmap(mBadgeIcon);
            mBadgeIconView.setScaling(mIconView.getScaling());
            mBadgeIconView.setSize(mIconView.getWidth(), mIconView.getHeight());
            // If the badge icon is already visible it only bounces again. Otherwise the icon
            // cross-fades out while the badge icon fades in, followed by a bounce.
            if (mBadgeIconView.isVisible()) {
                animateBounceBadgeIcon();
            } else {
                // The icon is made fully opaque and visible so the fade-out starts from a shown
                // state.
                mIconView.setAlpha(1);
                mIconView.setVisible(true);
                clearBadgeIconAnimations();
                ComponentAnimation animation = new ComponentAnimation(mIconView, 250, 500)
                        .setRotation()
                        .setAlpha(1f, 0f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setInvisibleOnEnd(true);
                animation.addAnimation(new ComponentAnimation(mBadgeIconView, 250, 500)
                        .setRotation()
                        .setAlpha(0f, 1f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setVisibleOnStart());
                animation.addListener(new ComponentAnimation.Listener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        if (animation != null) {
                            // The listener removes itself so the bounce starts only once per
                            // cross-fade.
                            animation.removeListener(this);
                        }
                        animateBounceBadgeIcon();
                    }
                });
                addBadgeIconAnimation(animation);
            }
        } else {
            hideBadgeIcon();
        }

        Scene scene = getScene();
        int padding = scene.getContext().getResources()
                .getDimensionPixelSize(R.dimen.badge_margin);

        setInnerMargin(padding, padding, padding, padding);

        if (mBadgeView == null) {
            mBadgeView = new BadgeView(scene);
            mBadgeView.setVisible(false);
            addChild(mBadgeView);
        }
        mBadgeView.mIsNotificationDot = mHasDotBadge;
        if (mBadgeText != null) {
            if (!mBadgeText.equals(mBadgeView.mText)) {
                // The height is the text size plus vertical padding, but never below the
                // drawable's minimum height. The width is at least the height, so short counts are
                // never narrower than tall. For example, text size 20 with padding 4/4 gives 28,
                // and "5" measuring 10 with padding 6/6 gives 22, which is raised to 28.
                int height = Math.max((int) (mBadgeView.mTextPaint.getTextSize() + BadgeView.sPaddingRect.bottom
                        + BadgeView.sPaddingRect.top), BadgeView.sBgDrawable.getMinimumHeight());
                int minWidth = Math.max(BadgeView.sBgDrawable.getMinimumWidth(), height);
                int width = Math.max((int) (mBadgeView.mTextPaint.measureText(mBadgeText)
                        + BadgeView.sPaddingRect.left + BadgeView.sPaddingRect.right), minWidth);
                mBadgeView.setSize(width, height);
                // The background drawable, canvas and padding are static and shared by every
                // badge. Bounds are reset here for each badge before drawing and inset by 1px on
                // each side.
                BadgeView.sBgDrawable.setBounds(1, 1, width - 1, height - 1);
                float textX = (width - mBadgeView.mTextPaint.measureText(mBadgeText)) / 2f;
                // If centring would push the text into the left padding, the text starts at the
                // padding and a gradient shader fades it out before the right padding.
                if (textX < BadgeView.sPaddingRect.left) {
                    // Text does not fit, so it is left aligned and faded out at the end
                    textX = BadgeView.sPaddingRect.left;
                    mBadgeView.mTextPaint.setShader(new LinearGradient(0f, 0f,
                            width - BadgeView.sPaddingRect.right, 0f,
                            BadgeView.COLORS, BadgeView.POSITIONS, Shader.TileMode.CLAMP));
                } else {
                    mBadgeView.mTextPaint.setShader(null);
                }
                float textY = (height - mBadgeView.mTextHeight) / 2f;
                try {
                    Bitmap bitmap = mBadgeView.getBitmap();
                    // The existing badge bitmap is reused only when it is mutable and exactly the
                    // new size. Otherwise a new ARGB_8888 bitmap is allocated.
                    if (bitmap != null && bitmap.isMutable() && bitmap.getWidth() == width
                            && bitmap.getHeight() == height) {
                        bitmap.eraseColor(0);
                    } else {
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }
                    Canvas canvas = BadgeView.sCanvas;
                    canvas.setBitmap(bitmap);
                    BadgeView.sBgDrawable.draw(canvas);
                    canvas.drawText(mBadgeText, textX, textY, mBadgeView.mTextPaint);
                    // The shared canvas is detached so it keeps no reference to this badge's
                    // bitmap.
                    canvas.setBitmap(null);
                    mBadgeView.setBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("BadgeView", "Failed to create bitmap");
                }
                // mText is recorded even when drawing failed, so the same text is not redrawn on
                // the next update.
                mBadgeView.mText = mBadgeText;
            }
        } else {
            // Without text the badge shows either the shared dot bitmap or nothing.
            if (mBadgeView.mIsNotificationDot) {
                mBadgeView.setBitmap(BadgeView.sDotBitmap);
            } else {
                mBadgeView.setBitmap(null);
            }
            mBadgeView.mText = mBadgeText;
        }
        if (mHasDotBadge) {
            layoutDotBadge(mBadgeView);
        } else {
            layoutBadge(mBadgeView);
        }
        mBadgeView.mMaxScaling = calculateBadgeScaling(mBadgeView);
        mBadgeView.show();
        scene.invalidate();

        // A shown notification badge always replaces the unavailable badge.
        hideUnavailableBadge();
    }

    private void updateContentDescription() {
        String contentDescription;
        if (mBadgeText != null) {
            int resId = R.string.home_accessibility_badgeitem_multiple_event_tapped;
            // A count of exactly "1" selects the singular string. Every other count, including
            // localized forms, uses the plural.
            if (mBadgeText.equals("1")) {
                resId = R.string.home_accessibility_badgeitem_single_event_tapped;
            }
            // The format arguments are the view name, followed by the badge text.
            contentDescription = String.format(
                    getScene().getContext().getString(resId),
                    getName(), mBadgeText);
        } else {
            contentDescription = mDefaultContentDescription;
        }
        getButton().setDescription(contentDescription);
    }

    private void hideUnavailableBadge() {
        if (hasUnavailableBadge()) {
            mUnavailableBadgeView.hide();
            mUnavailableBadgeView = null;
        }
    }

    private boolean hasUnavailableBadge() {
        return null != mUnavailableBadgeView;
    }

    private void hideNotificationBadge() {
        if (hasNotificationBadge()) {
            mBadgeView.hide();
            mBadgeView = null;
        }
    }

    private boolean hasBadgeIconView() {
        return null != mBadgeIconView;
    }

    private void clearBadgeIconAnimations() {
        // The list is locked so that clearing and adding animations do not interleave.
        synchronized(mBadgeIconAnimations) {
            if (mBadgeIconAnimations.isEmpty()) {
                return;
            }
            Scene scene = getScene();
            for (ComponentAnimation animation : mBadgeIconAnimations) {
                // Each animation is removed from the scene before it is cleared, so it stops
                // running.
                scene.removeTask(animation);
                animation.clearAnimations();
            }
            mBadgeIconAnimations.clear();
        }
    }

    private void addBadgeIconAnimation(ComponentAnimation animation) {
        synchronized(mBadgeIconAnimations) {
            Scene scene = getScene();
            mBadgeIconAnimations.add(animation);
            scene.addTask(animation);
        }
    }

    final void animateBounceBadgeIcon() {
        clearBadgeIconAnimations();
        float scale = mIconView.getScaling();
        // The badge icon grows to 1.5 times the icon scaling and then shrinks back; for example,
        // 0.8 grows to 1.2 and returns to 0.8.
        float bounceScaling = scale * 1.5f;
        addBadgeIconAnimation(new ComponentAnimation(mBadgeIconView, 250, 500)
                .setScaling(scale, bounceScaling)
                .setInterpolator(new AccelerateInterpolator()));
        addBadgeIconAnimation(new ComponentAnimation(mBadgeIconView, 250, 750)
                .setScaling(bounceScaling, scale)
                .setInterpolator(new DecelerateInterpolator()));
    }

    private void hideBadgeIcon() {
        if (hasBadgeIconView()) {
            clearBadgeIconAnimations();
            // The reverse cross-fade runs only when the icon is hidden, meaning the badge icon is
            // currently shown.
            if (!mIconView.isVisible()) {
                clearBadgeIconAnimations();
                ComponentAnimation animation = new ComponentAnimation(mBadgeIconView, 250)
                        .setRotation()
                        .setAlpha(1f, 0f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setInvisibleOnEnd(true);
                animation.addAnimation(new ComponentAnimation(mIconView, 250)
                        .setRotation()
                        .setAlpha(0f, 1f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setVisibleOnStart());
                addBadgeIconAnimation(animation);
            }
        }
    }

    /**
     * @return true if this {@code IconLabelView} has a notification badge.
     */
    @Override
    public final boolean hasNotificationBadge() {
        return mBadgeView != null;
    }

    @Override
    public final void setClickColorFilter(ColorFilter filter) {
        mIconView.getPaint().setColorFilter(filter);
        if (mBadgeView != null) {
            mBadgeView.getPaint().setColorFilter(filter);
        }
        if (mBadgeIconView != null) {
            mBadgeIconView.getPaint().setColorFilter(filter);
        }
    }

    /**
     * @param isLandscape true for landscape, false otherwise.
     * @return true if the label is supposed to be visible in the
     *              current orientation, false otherwise.
     */
    private boolean isVisibleForOrientation(boolean isLandscape) {
        // Bit 1 is landscape and bit 2 is portrait.
        int orientationBitFlag = isLandscape ? 1 : 2;
        return (mLabelVisibility & orientationBitFlag) != 0;
    }

    private void placeLabelAndIcon() {
        final boolean isLandscape = LayoutUtils.isLandscapeScene(getScene());
        if (!isVisibleForOrientation(isLandscape)) {
            // Without a visible label the icon and badge icon are centred in the view.
            Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
            if (hasBadgeIconView()) {
                Layouter.place(mBadgeIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
            }
            return;
        }

        if (mCenterVertically) {
            float height = getHeight();
            float margin = mMaxIconSize * mTextIconMargin;
            // With view height 200, max icon size 100, margin ratio 0.1 and text height 30: the
            // margin is 10 and textY is 80, so the label top sits at 0.7 (140px). iconY is 0.4, so
            // the icon centre is at 80px and the icon spans 30..130. The whole 140px block is
            // centred in 200.
            float textY = mMaxIconSize + margin - mMaxTextHeight;

            float iconY = 0.5f - (mMaxTextHeight + margin) / (2 * height);

            Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, 0.5f + textY / (2 * height));
            Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, iconY);

            if (hasBadgeIconView()) {
                Layouter.place(mBadgeIconView, 0.5f, 0.5f, this, 0.5f, iconY);
            }
        } else {
            float textMargin = isLandscape ? mTextMarginLand : mTextMarginPort;
            // The label top sits at 1 - margin of the view height. The icon is placed relative to
            // the label's top, so it moves with the label.
            Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, 1f - textMargin);
        Layouter.place(mIconView, 0.5f, 0.5f + mTextIconMargin + 0.5f * mIconView.getScalingY(), mLabelView,
                0.5f, 0f);

        if (hasBadgeIconView()) {
            Layouter.place(mBadgeIconView, 0.5f, 1.0f + mTextIconMargin - 0.5f + 0.5f * mBadgeIconView.getScalingY(), mLabelView,
                    0.5f, 0f);
        }
        }
    }

    /**
     * Attaches badge to top right corner of icon label view keeping padding to a minimum.
     *
     * @param badgeView The badge view to layout.
     */
    private void layoutBadge(Component badgeView) {
        if (badgeView != null) {
            // The badge is placed twice, first at the top-right corner of this view and then at
            // the icon corner. The final position takes the smaller x and the larger y of the two,
            // so it is never further right or higher than the view-corner placement.
            Layouter.place(badgeView, 1.f, 0f, this, 1.f, 0f, 2);
        float oldX = badgeView.getX();
        float oldY = badgeView.getY();
            // The anchor 1 - (1 - s) / 2 targets the corner of the scaled bitmap when it is scaled
            // about its centre. For example, scaling 0.8 gives x 0.9 and y 0.1.
            Layouter.place(badgeView, 0.7f, 0.3f, mIconView, 1.0f - (1.0f - mIconView.getScalingX()) / 2.f, 0.0f + (1.0f - mIconView.getScalingY()) / 2.f);
        float newX = badgeView.getX();
        float newY = badgeView.getY();
        badgeView.setX(Math.min(oldX, newX));
        badgeView.setY(Math.max(oldY, newY));
        }
    }

    /**
     * Attaches dot badge to top right corner of the icon.
     *
     * @param badgeView The badge view to layout.
     */
    private void layoutDotBadge(Component badgeView) {
        if (null != badgeView) {
            // Compared with count badges, the dot uses a different anchor and no view-corner
            // clamping.
            Layouter.place(badgeView, 0.6f, 0.2f, mIconView,
                    1.0f - (1.0f - mIconView.getScalingX()) / 2.f,
                    0.0f + (1.0f - mIconView.getScalingY()) / 2.f);
        }
    }

    @Override
    public final boolean onDispatchTouchEvent(TouchEvent event) {
        // Touches anywhere in this view are handled by the button.
        return mButton.onTouchEvent(event);
    }

    @Override
    public final boolean onDispatchHoverEvent(TouchEvent event) {
        return mButton.onHoverEvent(event);
    }

    @Override
    public final CharSequence getText() {
        return mLabel;
    }

    /**
     * Whether it is allowed to use this item's icon for a fade transfer animation.
     * If not, the label is used instead of the icon.
     *
     * @return {@code true} if allowed, {@code false} otherwise.
     */
    public boolean isAllowedToUseIconAsTransferImage() {
        // Returns true here. Subclasses override it to use the label instead.
        return true;
    }

    @Override
    public void onRelease() {
    }
}
