/*
 * Builds the delete drop zone: a nine-patch background, plus a content group holding an icon and a
 * label, plus the base class's empty drop-zone component sized to match the background.
 * updateConfiguration runs when the view is added; it sizes everything from the scene width and
 * dimension resources, then refreshes the icon, label and layout. show does the same refresh for
 * the delete or cancel variant before sliding the zone in. The drop target calls dropItem, exit
 * and getColorFilter to animate a deleted snapshot away and to tint or untint the icon and label.
 */
package com.velnenor.home.deletearea;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.util.LayoutUtils;

/**
 * The delete drop zone image view.
 */
public final class DeleteDropZoneView extends DeleteDropZoneViewBase {

    private static final Interpolator SHOW_ANIM_INTERPOLATOR =
            HomeAnimationUtils.getDecelerateInterpolator();
    private static final Interpolator HIDE_ANIM_INTERPOLATOR =
            HomeAnimationUtils.getAccelerateInterpolator();
    /**
     * The interpolator used when removing an item by deleting it.
     */
    public static final Interpolator REMOVE_ANIMATION_INTERPOLATOR =
            new DecelerateInterpolator(1.5f);
    /**
     * Package-private so DeleteAreaDropTarget can tint its paint directly.
     */
    final Image mDeleteIcon;
    final Label mRemoveLabel;
    private final int mDeleteIconMaxHeight;
    private final int mIconTextMargin;
    private final Component mContent;
    private final NinePatchImage mBackground;
    private float mDeleteDropZoneWidth;
    private float mDeleteDropZoneHeight;
    private ColorFilter mColorFilter;
    /**
     * Chooses the cancel icon and text over the delete ones; set by show and reused by every later
     * refresh.
     */
    private boolean mShowCancel = false;
    private boolean mUseLayoutDirectionRtl = false;

    /**
     * Constructs a new delete drop zone view element for the supplied scene.
     *
     * @param scene the scene to use.
     */
    public DeleteDropZoneView(Scene scene) {
        super(scene);
        Context context = scene.getContext();
        Resources res = context.getResources();

        mUseLayoutDirectionRtl = LayoutUtils.useRtlLayoutDirection(scene);

        TypedValue value = new TypedValue();
        res.getValue(R.dimen.delete_dropzone_horizontal_delete_icon_padding_factor, value, true);

        mDeleteIconMaxHeight = res.getDimensionPixelSize(R.dimen.delete_dropzone_icon_max_height);
        mIconTextMargin = res.getDimensionPixelSize(R.dimen.delete_dropzone_icon_text_margin);

        mDeleteIcon = new Image(scene);
        mBackground = new NinePatchImage(scene, R.drawable.home_desktop_remove_dropzone_top);

        mRemoveLabel = new Label(scene);
        mRemoveLabel.setTextSizeDimen();
        mRemoveLabel.setLayoutedTextEnabled();

        int textColor = ContextCompat.getColor(context, R.color.delete_dropzone_text_color);
        int textShadowColor = ContextCompat.getColor(context, R.color.delete_dropzone_text_shadow_color);
        mRemoveLabel.setTextColor(textColor);
        // A fully transparent shadow color means no shadow. Otherwise the alpha byte becomes a 0
        // to 1 opacity and the mask keeps only RGB; for example 0x80000000 gives 128/255 ≈ 0.50
        // opacity and color 0x000000.
        if (textShadowColor != Color.TRANSPARENT) {
            mRemoveLabel.setTextShadow(Color.alpha(textShadowColor) / 255F,
                    textShadowColor & 0x00ffffff);
        }

        mContent = new Component(scene);
        mContent.addChild(mDeleteIcon);
        mContent.addChild(mRemoveLabel);

        // Background is added before the content, so the content is drawn above it.
        addChild(mBackground);
        addChild(mContent);
    }

    @Override
    public void onAddedTo() {
        updateConfiguration();
    }

    @Override
    public void updateConfiguration() {
        Context context = mScene.getContext();
        Resources res = context.getResources();

        // Background
        mDeleteDropZoneWidth = mScene.getWidth();
        mDeleteDropZoneHeight = res.getDimensionPixelSize(R.dimen.delete_dropzone_horizontal_height);
        mBackground.setBitmap(R.drawable.home_desktop_remove_dropzone_top);
        mBackground.setContentSize(mDeleteDropZoneWidth, mDeleteDropZoneHeight);
        mBackground.setVisible(true);

        updateDeleteIcon();
        updateLabels();
        layout();
    }

    private void updateDeleteIcon() {
        Context context = mScene.getContext();
        int iconId = mShowCancel ? R.drawable.home_cancel : R.drawable.home_remove;
        Bitmap iconBitmap = ResourceUtils.getBitmap(context, iconId);

        // Only icons taller than the maximum are rescaled, to exactly mDeleteIconMaxHeight; the
        // original width is passed along, and smaller icons are used as is.
        if (iconBitmap.getHeight() > mDeleteIconMaxHeight) {
            iconBitmap = IconUtilities.createSmallerBitmap(iconBitmap, iconBitmap.getWidth(),
                    mDeleteIconMaxHeight);
        }
        mDeleteIcon.setBitmap(iconBitmap);
        // Right padding keeps the icon apart from the label placed beside it.
        mDeleteIcon.setPadding(0, 0, mIconTextMargin, 0);
    }

    private void updateLabels() {
        mRemoveLabel.setVisible(true);

        int labelTxtId = mShowCancel ? R.string.home_delete_area_dropzone_cancel_txt
                : R.string.home_trashcan_dropzone_txt;

        mRemoveLabel.setText(mScene.getContext().getResources(), labelTxtId);
    }

    private void layout() {
        // Positions the label against the icon before the content group is sized and centred, so
        // the group's bounds include both.
        Layouter.place(mRemoveLabel, 0f, 0.5f, mDeleteIcon, 1f, 0.525f);
        Layouter.envelopDescendants(mContent);

        Resources res = mScene.getContext().getResources();
        TypedValue value = new TypedValue();
        res.getValue(R.dimen.delete_dropzone_content_vertical_offset, value, true);

        // The resource value shifts the content's vertical anchor away from the exact centre of
        // this view.
        Layouter.place(mContent, 0.5f, 0.5f, this, 0.5f, 0.5f + value.getFloat());

        // The hit area gets the same size as the background and is centred on it.
        mDropZone.setSize(mDeleteDropZoneWidth, mDeleteDropZoneHeight);

        Layouter.place(mDropZone, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);
        Layouter.envelopDescendants(this);
        // Mirroring is applied last, after every child has its left-to-right position.
        if (mUseLayoutDirectionRtl) {
            mirrorLayout();
        }
    }

    /**
     * Exit the delete drop zone view.
     *
     * @param finishListener Listener
     */
    public void exit(final Animation.Listener finishListener) {
        // Removes the tint that DeleteAreaDropTarget.enter put on the label and icon.
        mRemoveLabel.getPaint().setColorFilter(null);
        mDeleteIcon.getPaint().setColorFilter(null);

        // No animation runs here, so the listener gets onStart and then onFinish with a null
        // animation, both synchronously.
        if (finishListener != null) {
            finishListener.onStart();
        }
        if (finishListener != null) {
            finishListener.onFinish(null);
        }
    }

    /**
     * Animates the dropping of a component view into the delete drop zone.
     *
     * @param componentSnapShot the dropped component view.
     * @param finishListener    the drop finished listener.
     */
    public void dropItem(Image componentSnapShot, Animation.Listener finishListener) {
        // Without a bitmap no animation is queued and finishListener is called synchronously.
        if (componentSnapShot.getBitmap() == null) {
            if (finishListener != null) {
                finishListener.onStart();
                finishListener.onFinish(null);
            }
            return;
        }
        ComponentAnimation animation = new ComponentAnimation(componentSnapShot);
        // Over 300 ms the snapshot fades to transparent and shrinks to a quarter of its scale;
        // finishListener is notified through the task's own callbacks.
        animation.setDuration(300);
        animation.setInterpolator(REMOVE_ANIMATION_INTERPOLATOR);
        animation.setDescendantAlpha(1f, 0f);
        animation.setAlpha(1f, 0f);
        animation.setScaling(1f, 0.25f);
        animation.addListener(finishListener);
        mScene.addTask(animation);
    }

    /**
     * Animates the showing of the delete drop zone using the supplied animation.
     *
     * @param animation   a component animation task.
     * @param showCancel  a boolean value specifying whether to show a cancel string or
     *                    delete string.
     */
    public void show(ComponentAnimation animation, boolean showCancel) {
        mShowCancel = showCancel;
        updateDeleteIcon();
        updateLabels();
        layout();

        animation.reset();
        // Waits 250 ms, then over 250 ms slides the zone down from one full height above its
        // current Y into place, at full alpha.
        animation.setDelay(250);
        animation.setDuration(250);
        animation.setDescendantAlpha(1f, 1f);
        Component target = animation.getComponent();
        animation.setY(target.getY() - target.getHeight(), target.getY());
        animation.setInterpolator(SHOW_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart();
        // The zone stays visible after showing; hide sets the opposite.
        animation.setInvisibleOnEnd(false);
        mScene.addTask(animation);
    }

    /**
     * Animates the hiding of the delete drop zone using the supplied animation.
     *
     * @param animation a component animation task.
     */

    public void hide(ComponentAnimation animation) {
        animation.reset();
        animation.setDelay(0);
        animation.setDuration(200);
        Component target = animation.getComponent();
        // Fades from the current alpha rather than from 1, so hiding mid-show does not jump.
        animation.setDescendantAlpha(target.getDescendantAlpha(), 0f);
        // Slides up by the zone's own height over 200 ms with no delay, mirroring the show motion.
        animation.setY(target.getY(), target.getY() - target.getHeight());
        animation.setInterpolator(HIDE_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart();
        animation.setInvisibleOnEnd(true);
        mScene.addTask(animation);
    }

    /**
     * Gets the color filter that should be applied to all items when hovering on the drop zone.
     *
     * @return the color filter that should be applied on elements when hovering on this view.
     */
    public ColorFilter getColorFilter() {
        // Created lazily and then shared, so the same filter object tints both the snapshot and
        // this view. LightingColorFilter multiplies each channel by the first value and adds the
        // second, so red is kept and raised by 0x44 up to 255, while green and blue become 0x44;
        // white turns into (255, 68, 68).
        if (mColorFilter == null) {
            mColorFilter = new LightingColorFilter(0xFFFF0000, 0xFF444444);
        }
        return mColorFilter;
    }
}
