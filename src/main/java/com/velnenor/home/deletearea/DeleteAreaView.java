/*
 * Builds the drop zone shown while an item is dragged: a nine-patch background behind a content
 * group that holds a remove icon and a label, and it animates both the zone and dropped items. The
 * constructor creates the children and reads the icon padding factor once. updateConfiguration,
 * which onAddedTo also calls, reloads the bitmaps and positions everything. Landscape shows only
 * the icon, while portrait shows a full-width bar with the icon followed by the label. The
 * inherited drop area is sized and centred on the background. Callers pass in show and hide
 * animations, which are reset and queued on the scene.
 */
package com.velnenor.home.deletearea;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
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
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.util.LayoutUtils;

/**
 * The delete area widget.
 */
public class DeleteAreaView extends DeleteAreaViewBase {

    public static final Interpolator SHOW_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1);
    public static final Interpolator HIDE_ITEM_ANIM_INTERPOLATOR = new AccelerateInterpolator(1);
    public static final Interpolator REMOVE_ANIMATION_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private final NinePatchImage mBackground;
    private final Image mDeleteIcon;
    private final Label mLabel;
    private final Component mContent;
    private final float mHorizontalDeleteIconPadding;
    private boolean mIsRtlLanguage = false;

    /**
     * Creates a new delete area widget view.
     * @param scene The scene of this view.
     */
    public DeleteAreaView(Scene scene) {
        super(scene);

        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
        Configuration config = rm.getResources().getConfiguration();
        // The direction is read only here, so later mirroring follows the layout direction at
        // construction time.
        mIsRtlLanguage = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        Bitmap bitmap = rm.getBitmap(R.drawable.home_remove);
        mDeleteIcon = new Image(scene);
        mDeleteIcon.setBitmap(bitmap);

        TypedValue outValue = new TypedValue();
        rm.getValue(R.raw.delete_area_horizontal_delete_icon_padding_factor, outValue, true);
        // The gap scales with the icon width: a 40 px icon with a factor of 0.25 gives a 10 px gap
        // before the label.
        mHorizontalDeleteIconPadding = mDeleteIcon.getWidth()
                * outValue.getFloat();

        mBackground = new NinePatchImage(scene, R.drawable.home_desktop_remove_dropzone_top);
        mLabel = new Label(scene, R.string.home_delete_area_dropzone_short_txt);
        mLabel.setTextShadow(1, -1, 0, 1);
        mLabel.setTextSizeDimen(R.dimen.delete_dropzone_text_size);
        mContent = new Component(scene);
        mContent.addChild(mDeleteIcon);
        mContent.addChild(mLabel);
        addChild(mBackground);
        addChild(mContent);
    }

    @Override
    public void onAddedTo(Component container) {
        // To get the updated sizes from resources.
        updateConfiguration();
    }

    @Override
    public void updateConfiguration() {
        mBackground.setNinePatchBitmap(R.drawable.home_desktop_remove_dropzone_top);
        mDeleteIcon.setBitmap(R.drawable.home_remove);
        // Landscape keeps the background at its natural bitmap size and shows only the icon;
        // portrait stretches the background to the scene width.
        if (LayoutUtils.useLandscapeLayout(getScene())) {
            mBackground.setContentSize(mBackground.getNinePatchBitmap().getWidth(),
                    mBackground.getNinePatchBitmap().getHeight());
            mLabel.setVisible(false);
            mDeleteIcon.setPadding(0);
            Layouter.envelop(mContent, mDeleteIcon);
        } else {
            mBackground.setContentSize(mScene.getWidth(),
                    mBackground.getNinePatchBitmap().getHeight());
            // Padding is on the right side only, so the label placed at the icon's right edge sits
            // after the gap.
            mDeleteIcon.setPadding(0, 0, mHorizontalDeleteIconPadding, 0);
            mLabel.setVisible(true);
            // Aligns the label's left-centre point with the icon's right-centre point.
            Layouter.place(mLabel, 0, 0.5f, mDeleteIcon, 1, 0.5f);
            Layouter.envelopDescendants(mContent);
        }
        // Content is centred on this view and shifted vertically by a resource fraction; for
        // example, an offset of 0.1 puts the content centre at 60% of the height.
        Layouter.place(mContent, 0.5f, 0.5f, this, 0.5f, 0.5f + getContentVerticalOffset());

        // The drop target matches the drawn background. envelopDescendants must run after every
        // child is placed so this view's bounds cover them.
        mDropArea.setSizeTo(mBackground);
        Layouter.place(mDropArea, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);
        Layouter.envelopDescendants(this);

        // Mirroring runs last, once all positions are final.
        if (mIsRtlLanguage) {
            mirrorLayout();
        }
    }

    @Override
    public void enter() {}

    /**
     * There is no exit animation; a non-null listener still gets start and then finish at once, so
     * anyone waiting on it continues.
     */
    @Override
    public void exit(Animation.Listener listener) {
        if (listener != null) {
            listener.onStart(null);
        }
        if (listener != null) {
            listener.onFinish(null);
        }
    }

    @Override
    public void dropItem(Image item, Animation.Listener listener) {
        // An item without a bitmap gets no animation, and its listener is never called.
        if (item.getBitmap() != null) {
            Animation animation = createFadeOutToPointAnimation(
                    item, getWorldX(), getWorldY());
            if (listener != null) {
                animation.addListener(listener);
            }
            mScene.addTask(animation);
        }
    }

    /**
     * Fades the image and its descendants to transparent and shrinks it to a quarter of its size
     * over 300 ms, decelerating.
     */
    private ComponentAnimation createFadeOutToPointAnimation(Image image, float x,
            float y) {
        ComponentAnimation animation = new ComponentAnimation(image);
        animation.setDuration(300);
        animation.setInterpolator(REMOVE_ANIMATION_INTERPOLATOR);
        animation.setDescendantAlpha(1.0f, 0.0f);
        animation.setAlpha(1.0f, 0.0f);
        animation.setScaling(1.0f, 0.25f);
        return animation;
    }

    /**
     * Shows the delete icon animated.
     * @param animation The animation to use.
     * @param startingOnTop if true, the animation will start larger than the target.
     */
    public void showDeleteIcon(ComponentAnimation animation, boolean startingOnTop) {
        // Reset clears earlier settings, since callers may reuse one animation for both show and
        // hide.
        animation.reset();

        int topValue = 150;
        animation.setDuration(topValue);
        // When startingOnTop is true the icon shrinks from 1.3 to 1; otherwise it grows from about
        // 0.77 to 1, so it ends at normal size either way.
        animation.setScaling(startingOnTop ? 1.3f : 1 / 1.3f, 1);
        animation.setDescendantAlpha(0, 1);
        animation.setInterpolator(SHOW_ITEM_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart(true);
        animation.setInvisibleOnEnd(false);
        mScene.addTask(animation);
    }

    /**
     * Hides the delete icon animated.
     * @param animation The animation to use.
     */
    public void hideDeleteIcon(ComponentAnimation animation) {
        animation.reset();
        int topValue = 150;
        animation.setDuration(topValue);
        // Mirrors the show-from-top case: the icon grows to 1.3 while fading, then becomes
        // invisible at the end.
        animation.setScaling(1.0f, 1.3f);
        animation.setDescendantAlpha(1, 0);
        animation.setInterpolator(HIDE_ITEM_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart(true);
        animation.setInvisibleOnEnd(true);
        mScene.addTask(animation);
    }

    /**
     * Read from resources on every layout so that configuration changes take effect.
     */
    private float getContentVerticalOffset() {
        ResourceManager rm = HomeApplication.getResourceManager(mScene.getContext());

        TypedValue outValue = new TypedValue();
        rm.getValue(R.raw.delete_area_content_vertical_offset, outValue, true);
        return outValue.getFloat();
    }
}
