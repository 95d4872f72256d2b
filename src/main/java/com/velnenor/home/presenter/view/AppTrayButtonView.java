/*
 * Builds the app tray button as a component: an accessible image button, plus a text label when
 * the enable_stage_icon_labels flag is set, with the text drawn once into a bitmap. layout() sizes
 * the component to one stage cell and places the button above the label, choosing anchors by
 * whether the scene is wider than tall. The constructor and onSceneSizeChanged both run layout();
 * the other lifecycle callbacks do nothing. getText exposes the label text to text-aware callers.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * Displays app tray button
 */
public class AppTrayButtonView extends Component implements Component.TextComponent, Scene.LifeCycleListener {

    private final AccessibleImageButton mImageButtonView;
    private String mText;
    /**
     * Stays null when icon labels are disabled, and layout() branches on that.
     */
    private Image mLabelView;

    /**
     * Read as fractions: layout() anchors the label at 1.0 minus the margin of this component's
     * height.
     */
    private float mIconTextMarginPort;
    private float mIconTextMarginLand;

    /**
     * Default constructor.
     * @param scene The Scene for which this component will be created.
     */
    public AppTrayButtonView(Scene scene) {
        super(scene);
        Context context = scene.getContext();
        Resources resources = context.getResources();
        ResourceManager rm = HomeApplication.getResourceManager(context);
        setCameraProjection(2);
        mImageButtonView = new AccessibleImageButton(mScene,
                rm.getBitmap(R.drawable.home_apptray_normal));
        addChild(mImageButtonView);
        mImageButtonView.setId(R.id.app_tray_button);
        mImageButtonView.setName("AppTrayButton");
        mImageButtonView.setDescription(
                resources.getString(R.string.home_accessibility_apptray_button));

        // The label, its text and both margins are set only in this branch; otherwise mText stays
        // null and the margins stay 0.
        if (resources.getBoolean(R.bool.enable_stage_icon_labels)) {
            TextView textview = TextViewUtilities.createTextView(
                    context,
                    rm.getDimensionPixelSize(R.dimen.icon_label_text_size),
                    1);
            textview.setSingleLine(true);
            textview.setGravity(Gravity.LEFT);

            mLabelView = new Image(mScene);
            mLabelView.setName("Label view");
            addChild(mLabelView);

            mText = resources.getString(R.string.home_action_bar_option_app_tray_txt);
            textview.setText(mText);
            // The label bitmap is 95% of the cell width, so a 200 px cell gives a 190 px wide
            // bitmap.
            mLabelView.setBitmap(Utils.createBitmapFromView(textview,
                    (int) (rm.getDimensionPixelSize(R.dimen.stage_cell_width) * 0.95f),
                    -1,
                    1,
                    Bitmap.Config.ARGB_4444));

            // One TypedValue is reused; each getValue call overwrites it, so the first float must
            // be read before the second lookup.
            TypedValue out = new TypedValue();
            rm.getValue(R.raw.icon_text_margin_port, out, true);
            mIconTextMarginPort = out.getFloat();

            rm.getValue(R.raw.icon_text_margin_land, out, true);
            mIconTextMarginLand = out.getFloat();
        }

        // Must run after the label and margins are set, since layout() reads them.
        layout();
    }

    /**
     * See {@link Scene.LifeCycleListener#onConfigurationChanged(Scene, Configuration)}.
     */
    @Override
    public void onConfigurationChanged(Scene scene, Configuration config) {
    }

    /**
     * See {@link Scene.LifeCycleListener#onSceneCreated(Scene, int, int)}.
     */
    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
    }

    /**
     * See {@link Scene.LifeCycleListener#onSceneSizeChanged(Scene, int, int, int, int)}.
     */
    @Override
    public void onSceneSizeChanged(Scene scene,
            int prevWidth, int prevHeight, int width, int height) {
        // Re-running layout lets the landscape check see the new scene dimensions.
        layout();
    }

    /**
     * See {@link Scene.LifeCycleListener#onSceneDraw(Scene, Canvas)}.
     */
    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {
    }

    /**
     * Recomputes size and child positions from current resources and scene dimensions; safe to
     * call repeatedly.
     */
    private void layout() {
        Context context = getScene().getContext();
        ResourceManager rm = HomeApplication.getResourceManager(context);
        setSize(rm.getDimensionPixelSize(R.dimen.stage_cell_width),
                rm.getDimensionPixelSize(R.dimen.stage_cell_height));

        // The button fills the whole cell, so its touch area covers the label too.
        mImageButtonView.getButton().setSizeTo(this);

        if (mLabelView != null) {
            // Only a strictly wider scene counts as landscape; a square scene takes the portrait
            // branch.
            if (getScene().getWidth() > getScene().getHeight()) {
                // Landscape mode
                Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f, 1.0f - mIconTextMarginLand * 1.1f);
                // The landscape margin is scaled by 1.1, so a margin of 0.1 anchors the label at
                // 0.89 of the height instead of 0.9.
                Layouter.place(mImageButtonView, 0.5f, 0.87f, mLabelView, 0.5f, 0.0f);
            } else {
                // Portrait mode
                Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f, 1.0f - mIconTextMarginPort);
                Layouter.place(mImageButtonView, 0.5f, 0.9f, mLabelView, 0.5f, 0.0f);
            }
        } else {
            // With no label, the button is centred in the cell.
            Layouter.place(mImageButtonView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    /**
     * @return The button view.
     */
    public AccessibleImageButton getImageButtonView() {
        return mImageButtonView;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public CharSequence getText() {
        // Returns an empty string rather than null when labels are disabled.
        return (mText != null ? mText : "");
    }
}
