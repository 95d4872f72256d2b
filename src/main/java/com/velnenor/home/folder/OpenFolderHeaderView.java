/*
 * Draws the top of an open folder as a two-piece nine-patch background with a hidden pressed copy,
 * a label drawn from an off-screen TextView into a bitmap shown by an Image, and a full-size
 * button that swaps the background pieces while pressed and forwards clicks. setLabel measures the
 * text and then calls setSize, which sizes and places every piece and redraws the label bitmap
 * only when the text area changed or the label is marked dirty. Under a right-to-left layout
 * direction the background pieces are flipped and the whole layout is mirrored after each
 * placement.
 */
package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Component responsible for the top part of the {@link OpenFolderView}.
 * The top part includes the text and an background image. It also controls how a pressed
 * state looks like.
 */
public final class OpenFolderHeaderView extends Component {
    /**
     * The left pieces stretch to fill the width left over by the right pieces; each pressed piece
     * is the counterpart of a normal one and only one of each pair is shown at a time.
     */
    private final NinePatchImage mBackgroundLeft;
    private final NinePatchImage mPressedBackgroundLeft;
    private final NinePatchImage mBackgroundRight;
    private final NinePatchImage mPressedBackgroundRight;
    private final TextView mLabelTextView;
    private final Image mLabelImage;
    private final Button mLabelButton;
    private String mLabel;
    /**
     * Text area size (header size minus inner margins) used for the last label bitmap; setSize
     * compares against it to skip redrawing, and setLabel measures with this width, which is 0
     * until the first positive setSize.
     */
    private int mLabelMaxWidth;
    private int mLabelHeight;
    /**
     * Set by setLabel so the next laid-out setSize redraws the label even if the size is
     * unchanged.
     */
    private boolean mLabelDirty;
    private final float mHorizontalComponentPadding;
    private boolean mIsRtlLanguage = false;
    /**
     * Package-private and may stay null; every button callback checks it before calling.
     */
    OpenFolderHeaderListener mClickListener;

    /**
     * @param scene the scene this component belongs to
     */
    public OpenFolderHeaderView(Scene scene) {
        super(scene);

        Resources res = scene.getContext().getResources();

        mHorizontalComponentPadding = res.getDimensionPixelSize(
                R.dimen.open_folder_header_horizontal_component_padding);

        final float marginTop =
                res.getDimensionPixelSize(R.dimen.open_folder_header_margin_top);
        final float marginBottom =
                res.getDimensionPixelSize(R.dimen.open_folder_header_margin_bottom);
        final float marginHorizontal =
                res.getDimensionPixelSize(R.dimen.open_folder_header_horizontal_margin);
        // setLabel and setSize read this margin back to convert between the whole header size and
        // the text area.
        setInnerMargin(marginHorizontal, marginTop, marginHorizontal, marginBottom);

        final int labelColor;
        // With the version 1 resources the non-v2 drawables are used and the text color comes from
        // the theme's primary color with the resource color as fallback; otherwise the v2
        // drawables and the plain resource color are used.
        if (FolderUtil.hasAllFolderResourcesVersion1(res)) {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right);
            mPressedBackgroundLeft = new NinePatchImage(scene,
                    R.drawable.home_folder_popup_header_left_pressed);
            mPressedBackgroundRight = new NinePatchImage(scene,
                    R.drawable.home_folder_popup_header_right_pressed);
            labelColor = ThemeUtils.getPrimaryColor(
                    getScene().getContext(), res.getColor(R.color.open_folder_header_text_color));
        } else {
            mBackgroundLeft = new NinePatchImage(scene,
                    R.drawable.home_folder_popup_header_left_v2);
            mBackgroundRight = new NinePatchImage(scene,
                    R.drawable.home_folder_popup_header_right_v2);
            mPressedBackgroundLeft = new NinePatchImage(scene,
                    R.drawable.home_folder_popup_header_left_pressed_v2);
            mPressedBackgroundRight = new NinePatchImage(scene,
                    R.drawable.home_folder_popup_header_right_pressed_v2);
            labelColor = res.getColor(R.color.open_folder_header_text_color);
        }

        addChild(mBackgroundLeft);
        addChild(mBackgroundRight);

        mPressedBackgroundLeft.setVisible(false);
        mPressedBackgroundRight.setVisible(false);

        addChild(mPressedBackgroundLeft);
        addChild(mPressedBackgroundRight);

        // The TextView is never added as a child; it only serves to measure the label and draw it
        // into bitmaps.
        mLabelTextView = TextViewUtilities.createTextView(scene.getContext(),
                res.getDimension(R.dimen.open_folder_text_size), 1, false);
        mLabelTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        mLabelImage = new Image(scene);
        // This side padding matches the twice-the-padding that setSize subtracts from the text
        // width, so the drawn text fits between the paddings.
        mLabelImage.setPadding(mHorizontalComponentPadding, 0, mHorizontalComponentPadding, 0);

        addChild(mLabelImage);

        mLabelButton = new AccessibleButton(scene);
        mLabelButton.setId(R.id.open_folder_header_button);
        mLabelButton.addButtonListener(new LabelButtonListener());
        addChild(mLabelButton);

        // The direction is read once here, so the flips below and the mirroring in setSize follow
        // the configuration at construction time.
        mIsRtlLanguage = res.getConfiguration().getLayoutDirection()
                                == View.LAYOUT_DIRECTION_RTL ? true : false;

        if (mIsRtlLanguage) {
            // A horizontal scale of -1 flips each background piece left to right.
            mBackgroundLeft.setScaling(-1, 1);
            mBackgroundRight.setScaling(-1, 1);
            mPressedBackgroundLeft.setScaling(-1, 1);
            mPressedBackgroundRight.setScaling(-1, 1);
        }

        mLabelTextView.setTextColor(labelColor);
        // Re-render an existing label bitmap with the new text color
        if (mLabelImage.getBitmap() != null) {
            Bitmap bitmap = Utils.createBitmapFromView(mLabelTextView,
                    (int) mLabelImage.getWidth(), (int) mLabelImage.getHeight(),
                    Bitmap.Config.ARGB_4444);
            mLabelImage.setBitmap(bitmap);
            mScene.invalidateComponent(mLabelImage);
        }
    }

    /**
     * @param text label to set
     */
    public void setLabel(String text) {
        // Null or unchanged text returns early, so no re-measure or resize takes place.
        if (text == null || text.equals(mLabel)) {
            return;
        }

        mLabel = text;
        mLabelTextView.setText(mLabel);

        RectF padding = getInnerMargin();
        Utils.measureView(mLabelTextView, mLabelMaxWidth);
        // The new height is this measured text height plus the top and bottom margins; the width
        // stays as it is.
        final int componentHeight = mLabelTextView.getMeasuredHeight();
        mLabelDirty = true;
        // If the width is still 0, setSize returns early and leaves mLabelDirty set, so the label
        // is drawn on the first positive size.
        setSize(getWidth(), componentHeight + padding.top + padding.bottom);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        // Zero or negative sizes only update the base size; no piece is laid out and no bitmap is
        // made.
        if (!(width > 0 && height > 0)) {
            return;
        }

        RectF padding = getInnerMargin();
        // For example width 400 with 16 of margin on each side gives 368, and with a component
        // padding of 8 the text may use 352.
        final int labelWidth = (int) (width - padding.left - padding.right);

        // The right piece keeps its bitmap's own width and the left takes the rest, e.g. width 400
        // and a 60 wide right bitmap give a left piece of 340.
        float rightPieceWidth = mBackgroundRight.getBitmap().getWidth();
        float leftPieceWidth = width - rightPieceWidth;
        int labelHeight = (int) (height - padding.top - padding.bottom);
        mBackgroundLeft.setSize(leftPieceWidth, height);
        mBackgroundRight.setSize(rightPieceWidth, height);
        mPressedBackgroundLeft.setSize(leftPieceWidth, height);
        mPressedBackgroundRight.setSize(rightPieceWidth, height);

        Layouter.place(mBackgroundLeft, 0, 0.5f, this, 0, 0.5f);
        Layouter.place(mPressedBackgroundLeft, 0, 0.5f, this, 0, 0.5f);
        // The right pieces are placed against the left pieces rather than the header, so each pair
        // stays joined whatever the left width is.
        Layouter.place(mBackgroundRight, 0, 0.5f, mBackgroundLeft, 1, 0.5f);
        Layouter.place(mPressedBackgroundRight, 0, 0.5f, mPressedBackgroundLeft, 1, 0.5f);

        // The button spans the whole header, so a press anywhere on it changes the pressed look
        // and can reach the listener.
        mLabelButton.setSize(width, height);
        // Redrawing happens when the text area width or height changed or setLabel marked the
        // label dirty; the stored values are updated only after the new bitmap is set.
        if (labelWidth != mLabelMaxWidth || labelHeight != mLabelHeight || mLabelDirty) {
            int maxWidthForText = labelWidth - (int) (2 * mHorizontalComponentPadding);
            mLabelTextView.setMaxWidth(maxWidthForText);
            Bitmap bitmap = Utils.createBitmapFromView(
                    mLabelTextView, maxWidthForText, labelHeight, Bitmap.Config.ARGB_4444);
            mLabelImage.setBitmap(bitmap);

            mLabelMaxWidth = labelWidth;
            mLabelHeight = labelHeight;
            mLabelDirty = false;
        }

        Layouter.place(mLabelButton, 0, 0.5f, this, 0, 0.5f);
        Layouter.place(mLabelImage, 0.5f, 0.5f, this, 0.5f, 0.5f, 2);

        // Mirroring runs after all placement, so it works from the finished left-to-right layout.
        if (mIsRtlLanguage) {
            mirrorLayout();
        }

        mScene.invalidateComponent(this);
    }

    /**
     * Resets the state of this instance.
     * All "pressed" states are reset so this view will appear as pristine as possible.
     * NOTE: If the components dynamic pressed states are increased, this method must be updated
     * accordingly.
     */
    public void resetState() {
        // The label's pressed look is the only pressed state this view has, so clearing it is the
        // whole reset.
        setLabelPressed(false);
    }

    /**
     * Both pairs are switched together and the scene invalidated so the change is redrawn.
     */
    void setLabelPressed(boolean pressed) {
        if (pressed) {
            mBackgroundLeft.setVisible(false);
            mPressedBackgroundLeft.setVisible(true);
            mBackgroundRight.setVisible(false);
            mPressedBackgroundRight.setVisible(true);
        } else {
            mBackgroundLeft.setVisible(true);
            mPressedBackgroundLeft.setVisible(false);
            mBackgroundRight.setVisible(true);
            mPressedBackgroundRight.setVisible(false);
        }
        mScene.invalidateComponent(this);
    }

    /**
     * Listener for receiving callbacks
     */
    public interface OpenFolderHeaderListener {
        /**
         * Method called when the user clicks on the label.
         */
        void onLabelClicked();
    }

    private final class LabelButtonListener implements ButtonListener {

        LabelButtonListener() {
        }

        @Override
        public void onPress() {
            // Press and release only change the look; the listener is reached through the click
            // callbacks below.
            setLabelPressed(true);
        }

        @Override
        public void onRelease() {
            setLabelPressed(false);
        }

        @Override
        public void onClick() {
            // A click, long press and long-long press all end in the same onLabelClicked call.
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public void onLongPress() {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public void onLongLongPress() {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }
    }
}
