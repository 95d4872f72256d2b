/*
 * Shows the desktop button as an accessible image button and, when enable_stage_icon_labels is
 * true, a text label drawn from a bitmap below it. The component takes the stage cell size, and
 * layout runs at construction and on every scene size change, choosing the label margin by
 * orientation. getText exposes the label text through Component.TextComponent.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Flix component showing the desktop button icon and text.
 */
public class DesktopButtonView extends Component implements Component.TextComponent, Scene.LifeCycleListener {

    private final AccessibleImageButton mImageButtonView;
    private Image mLabelView;
    private String mText;
    /**
     * Fractions of this component's height, read from raw resources and used only when the label
     * exists.
     */
    private float mIconTextMarginPort;
    private float mIconTextMarginLand;

    /**
     * Constructor of {@link DesktopButtonView}.
     *
     * @param scene Scene to which this component belongs.
     */
    public DesktopButtonView(Scene scene) {
        super(scene);
        Context context = scene.getContext();
        Resources resources = context.getResources();
        ResourceManager rm = HomeApplication.getResourceManager(context);
        setCameraProjection(2);

        mImageButtonView = new AccessibleImageButton(mScene, R.drawable.apptray_home_normal, null);
        addChild(mImageButtonView);
        mImageButtonView.setId(R.id.desktop_button);
        mImageButtonView.setName("DesktopButton");
        mImageButtonView.setDescription(resources
                .getString(R.string.home_accessibility_desktop_button));

        // The label, its text and both margins are set up only in this branch; otherwise
        // mLabelView and mText stay null.
        if (resources.getBoolean(R.bool.enable_stage_icon_labels)) {
            TextView textView = TextViewUtilities.createTextView(context,
                    rm.getDimensionPixelSize(R.dimen.icon_label_text_size),
                    TypedValue.COMPLEX_UNIT_DIP);
            textView.setSingleLine(true);
            textView.setGravity(Gravity.LEFT);
            mLabelView = new Image(mScene);
            mLabelView.setName("Label view");

            addChild(mLabelView);
            mText = resources.getString(R.string.home_action_bar_option_home_txt);
            textView.setText(mText);
            // The bitmap width is 95% of the stage cell width, e.g. 190 for a 200-pixel cell, and
            // ARGB_4444 uses two bytes a pixel.
            mLabelView.setBitmap(Utils.createBitmapFromView(textView,
                    (int) (rm.getDimensionPixelSize(R.dimen.stage_cell_width) * 0.95f), -1, 1,
                    Bitmap.Config.ARGB_4444));

            // The same TypedValue is reused for both margins because each getValue call overwrites
            // it.
            TypedValue typedValue = new TypedValue();
            resources.getValue(R.raw.icon_text_margin_port, typedValue, true);
            mIconTextMarginPort = typedValue.getFloat();

            resources.getValue(R.raw.icon_text_margin_land, typedValue, true);
            mIconTextMarginLand = typedValue.getFloat();
        }
        // Runs once here because onSceneSizeChanged is the only other caller.
        layout();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
    }

    @Override
    public void onSceneCreated(int width, int height) {
    }

    @Override
    public void onSceneSizeChanged(int prevWidth, int prevHeight, int width, int height) {
        layout();
    }

    private void layout() {
        Scene scene = getScene();
        Context context = scene.getContext();
        ResourceManager rm = HomeApplication.getResourceManager(context);
        // Size is read again on each layout so a changed cell dimension takes effect.
        setSize(rm.getDimensionPixelSize(R.dimen.stage_cell_width),
                rm.getDimensionPixelSize(R.dimen.stage_cell_height));
        mImageButtonView.getButton().setSizeTo(this);
        if (mLabelView != null) {
            // The scene is treated as landscape only when strictly wider than tall.
            if (scene.getWidth() > scene.getHeight()) {
                // The label's top sits at 1 - margin * 1.1 of this height; a landscape margin of
                // 0.3 gives 0.67.
                Layouter.place(mLabelView, 0.5f, 0, this, 0.5f, 1 - mIconTextMarginLand * 1.1f);
                // The button's point 0.87 (0.9 in portrait) down its height goes on the label's
                // top, so its lower part overlaps the label.
                Layouter.place(mImageButtonView, 0.5f, 0.87f, mLabelView, 0.5f, 0);
            } else {
                Layouter.place(mLabelView, 0.5f, 0, this, 0.5f, 1 - mIconTextMarginPort);
                Layouter.place(mImageButtonView, 0.5f, 0.9f, mLabelView, 0.5f, 0);
            }
        } else {
            // Without a label the button is centered in the cell.
            Layouter.place(mImageButtonView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    /**
     * Gets {@link AccessibleImageButton} view.
     *
     * @return {@link AccessibleImageButton} view of this component.
     */
    public AccessibleImageButton getImageButtonView() {
        return mImageButtonView;
    }

    @Override
    public CharSequence getText() {
        // Returns an empty string when labels are disabled, since mText is set only when the label
        // is built.
        return (mText != null) ? mText : "";
    }

}
