/*
 * A component that switches between two child graphics as an internal Button is pressed and
 * released. The constructor puts the button at child index 0 and registers this object as its
 * listener, so onPress and onRelease call updateGraphic, which shows the graphic for the current
 * state and invalidates this component's screen area. When no mask component is given, one
 * component serves both states and no switching happens. Size, alpha and quality changes are
 * passed to both graphics, only once when they are the same object.
 */
package com.velnenor.flix.components;

/**
 * Component that shows one graphic while its internal button is released and
 * another graphic while it is pressed.
 */
public class StateButton extends Component implements ButtonListener {

    protected Button mButton;
    protected boolean mAutoSizeToGraphic;

    protected Component mPressedComponent;
    protected Component mReleasedComponent;

    public StateButton(Scene scene, Component unmaskedComponent, Component maskComponent) {
        super(scene);
        // createInternalButton is called from the constructor, so an override runs before the
        // subclass's own field initializers.
        Button button = createInternalButton(scene);
        if (mButton != null) {
            mButton.removeButtonListener(this);
            removeChild(mButton);
        }
        button.setSizeTo(this, true);
        button.addButtonListener(this);
        // Index 0 puts the button below the graphics in child order; the scene's dispatcher visits
        // the highest index first, so the button is reached after the graphics.
        addChildAt(0, button);
        mButton = button;
        mAutoSizeToGraphic = true;
        if (maskComponent == null) {
            setGraphics(unmaskedComponent, unmaskedComponent);
        } else {
            setGraphics(unmaskedComponent, maskComponent);
        }
    }

    public Button createInternalButton(Scene scene) {
        return new Button(scene);
    }

    private void setGraphics(Component released, Component pressed) {
        // The new released graphic takes the old one's place in the child list; if replaceChild
        // fails, for example on the first call when there is no old graphic, it is appended.
        if (!replaceChild(mReleasedComponent, released)) {
            addChild(released);
        }

        // The old pressed graphic is removed only when it is a separate child; when it is shared,
        // the replace above has already handled it.
        if (mPressedComponent != mReleasedComponent) {
            removeChild(mPressedComponent);
        }

        // A shared graphic is added only once, so the same component never appears twice among the
        // children.
        if (pressed != released) {
            addChild(pressed);
        }

        mReleasedComponent = released;
        mPressedComponent = pressed;

        if (mAutoSizeToGraphic) {
            // Auto-sizing follows the released graphic, and through setSize the button and both
            // graphics take the same size.
            setSizeTo(mReleasedComponent, true);
        }

        updateGraphic(mButton.isPressed());
    }

    @Override
    public final void setSize(float width, float height) {
        super.setSize(width, height);

        if (mButton != null) {
            mButton.setSize(width, height);
        }
        mReleasedComponent.setSize(width, height);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setSize(width, height);
        }
    }

    @Override
    public final void setAlpha(float alpha) {
        if (mPaint != null) {
            super.setAlpha(alpha);
        }
        mReleasedComponent.setAlpha(alpha);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setAlpha(alpha);
        }
    }

    /**
     * @return Component set as the pressed graphic to be displayed.
     */
    public Component getPressedGraphic() {
        return mPressedComponent;
    }

    /**
     * Get the component set as the released graphic to be displayed so that
     * applications can configure it.
     *
     * @return Component set as the released graphic to be displayed.
     */
    public Component getReleasedGraphic() {
        return mReleasedComponent;
    }

    public final Button getButton() {
        return mButton;
    }

    protected final void updateGraphic(boolean pressed) {
        // With one shared graphic, visibility is left alone and only the redraw below happens.
        if (mPressedComponent != mReleasedComponent) {
            mReleasedComponent.setVisible(!pressed);
            mPressedComponent.setVisible(pressed);
        }
        if (mScene != null) {
            mScene.invalidateComponent(this);
        }
    }

    @Override
    public final void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        mReleasedComponent.setHighQuality(highQuality);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setHighQuality(highQuality);
        }
    }

    @Override
    public final void onPress() {
        updateGraphic(mButton.isPressed());
    }

    @Override
    public final void onRelease() {
        updateGraphic(mButton.isPressed());
    }

    @Override
    public final void onClick() {
    }

    @Override
    public final void onLongPress() {
    }

    @Override
    public final void onLongLongPress() {
    }

    public final void setTouchPadding(float padding) {
        // Applies the same padding on all four sides of the button.
        mButton.setTouchPadding(padding, padding, padding, padding);
    }

    public final boolean isPressed()  {
        return mButton.isPressed();
    }

    public final void addButtonListener(ButtonListener listener) {
        mButton.addButtonListener(listener);
    }

    public final void removeButtonListener(ButtonListener listener) {
        mButton.removeButtonListener(listener);
    }
}
