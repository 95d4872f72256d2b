package com.velnenor.flix.components;

import android.graphics.Bitmap;

import com.sonyericsson.home.R;

/**
 * A simple image button that toggles two images when pushed (pressed and released).
 * The idea is to have two sprite/image states to one button, so you don't need to create
 * two instance of a sprite or image to your button.
 * It is also possible to use {@link #setBitmap(Bitmap)} to set both pressed and released image
 * to the same image.
 * <p>
 * Same input event receivers as for {@link StateButton}.
 * </p>
 * <p>
 * The button can be set to automatically resize according to the size of its current graphic.
 * </p>
 *
 * @see StateButton
 */
public class ImageButton extends StateButton implements ButtonListener {

    /**
     * A new Image per call keeps the released and pressed components distinct instances.
     */
    private static Image createDefaultImage(Scene scene) {
        return new Image(scene);
    }

    /**
     * Creates a new button that is not attached to the scene.
     * It will not have any visual output.
     *
     * @see Image#Image(Scene)
     */
    public ImageButton(Scene scene) {
        // Both states start empty, so the button has no visual output until bitmaps are set.
        super(scene, createDefaultImage(scene), createDefaultImage(scene));
        setBitmaps(null, null);
    }

    /**
     * Creates a new button for a given scene with the default close bitmap
     * set on the released state and no bitmap on the pressed state.
     *
     * @param scene The scene to associate this component with.
     * @param dummy dummy value to differentiate between other
     * constructors.
     * @see Image#Image(Scene, int)
     * @see Component Component(Scene)
     * for more about associating a component with a scene
     */
    public ImageButton(Scene scene, @SuppressWarnings("unused") byte dummy) {
        super(scene, createDefaultImage(scene), createDefaultImage(scene));
        // Pressed id 0 clears the pressed image, so only the released state shows a bitmap.
        setBitmaps(R.drawable.close, 0);
    }

    /**
     * Change the bitmap for this button.
     * By default both released and pressed states will show the same bitmap.
     * Note that the image size will update to match the bitmap which might result in rescaling.
     * @param bitmap Bitmap used by this button for both states.
     * null results in no visual output.
     * @see Image#setBitmap(Bitmap)
     */
    public final void setBitmap(Bitmap bitmap) {
        setBitmaps(bitmap, bitmap);
    }

    /**
     * Sets the bitmaps for both button states.
     * Unlike {@link #setBitmap(Bitmap)}, this allows the displayed button graphics
     * to automatically change depending on the current button state.
     *
     * @param released Bitmap used when button is in released state.
     * null results in no visual output.
     * @param pressed Bitmap used when button is in pressed state.
     * null results in no visual output.
     */
    private void setBitmaps(Bitmap released, Bitmap pressed) {
        // Both components are assumed to be Image instances, as the constructors create them.
        Image released_ = (Image) mReleasedComponent;
        Image pressed_ = (Image) mPressedComponent;
        released_.setBitmap(released);
        // Identity check, so a single shared Image is not given a second bitmap.
        if (pressed_ != released_) {
            pressed_.setBitmap(pressed);
        }
        // Auto-size follows the released image only. The pressed bitmap's size has no effect here.
        if (mAutoSizeToGraphic) {
            setSizeTo(released_, true);
        }
        // Refreshes the displayed component for the current pressed state after the bitmaps
        // change.
        updateGraphic(isPressed());
    }

    /** See {@link #setBitmaps(Bitmap, Bitmap)} */
    private void setBitmaps(int releasedResId, int pressedResId) {
        Image released = (Image) mReleasedComponent;
        Image pressed = (Image) mPressedComponent;
        released.setBitmap(releasedResId);
        if (pressed != released) {
            pressed.setBitmap(pressedResId);
        }
        if (mAutoSizeToGraphic) {
            setSizeTo(released, true);
        }
        updateGraphic(isPressed());
    }

    /** See {@link #setBitmap(Bitmap)}, overload taking resource ID instead of bitmap */
    public final void setBitmap(int resId) {
        setBitmaps(resId, resId);
    }

    /**
     * @return the pressed image instance
     */
    public final Image getPressedImage() {
        return (Image) super.getPressedGraphic();
    }

    /**
     * @return the released image instance
     */
    public final Image getReleasedImage() {
        return (Image) super.getReleasedGraphic();
    }

}
