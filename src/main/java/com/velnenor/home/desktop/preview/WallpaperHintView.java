package com.velnenor.home.desktop.preview;

import android.text.Layout;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DisplayData;
import com.velnenor.home.cui.CuiGridButton;

/**
 * A Component that is displayed during setting wallpaper, to show the user how wallpaper is cropped.
 */
public final class WallpaperHintView extends Component {

    final Image mImage;

    final Label mLabel;

    public final CuiGridButton mButton;

    public final KeyboardFocusManager mKeyboardFocusManager;

    /**
     * Creates a new WallpaperHintView.
     * @param scene Scene associated with this component.
     * @param cancelButtonListener A CuiGridButtonListener for the hint button.
     * @param keyboardFocusManager the keyboard focus manager.
     */
    public WallpaperHintView(final Scene scene,
            final CuiGridButton.CuiGridButtonListener cancelButtonListener, KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        mKeyboardFocusManager = keyboardFocusManager;
        // ARGB value: alpha 0xcc (204 of 255, about 80% opaque) over black.
        setBackgroundColor(0xcc000000);
        mImage = new Image(mScene, R.drawable.wallpaper_crop_hint);
        addChild(mImage);


        mButton = new CuiGridButton(scene, 0, cancelButtonListener, true,
                R.string.home_wallpaper_preview_hint_button_txt, 0.8f);
        mButton.setId(R.id.wallpaper_crop_hint_button);
        addChild(mButton);


        mLabel = new Label(scene);
        mLabel.setText(mScene.getContext().getResources(), R.string.home_wallpaper_preview_hint_text);
        mLabel.setTextMaxLines(3);
        mLabel.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        addChild(mLabel);

        // Called last because it dereferences mImage, mLabel and mButton, which must all exist.
        updateLayout();
    }

    /**
     * Updates the layout of components. <br>
     * The component is sized to the whole scene; the label is placed below the image and the
     * button below the label.
     */
    public void updateLayout() {
        // Sized first so getWidth() below reads the scene width.
        setSizeTo(mScene);
        mButton.layoutButton();
        setInnerMargin(DisplayData.getLeftInset(), 0, DisplayData.getRightInset(), DisplayData.getBottomInset());
        // 12 dp rounded to whole pixels, e.g. density 2.0 gives 24 px and density 1.5 gives 18 px.
        final float margin = Math.round(12 * mScene.getContext().getResources()
                .getDisplayMetrics().density);
        // Leaves one margin on each side, e.g. 1080 px wide with a 24 px margin gives 1032 px.
        mLabel.setTextMaxWidth(getWidth() - margin * 2);
        mButton.setPadding(0, margin, 0, margin);
        Layouter.place(mImage, 1.0f, 0.5f, this, 1.1f, 0.4f);
        Layouter.place(mLabel, Float.MIN_VALUE, 0, mImage, Float.MIN_VALUE, 1.0f);
        // Gap below the image is two margins, e.g. 48 px at density 2.0.
        mLabel.move(0, margin * 2);
        Layouter.place(mButton, Float.MIN_VALUE, 0, mLabel, Float.MIN_VALUE, 1.0f);
        mButton.move(0, margin * 2);
    }
}
