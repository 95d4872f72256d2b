/*
 * Draws a fixed-size rounded button with a centred label and a press ripple. A transparent
 * accessible button area on top receives input. On press, it centres a circle on the press point
 * and starts an animation that grows it. On release, it removes that animation and collapses the
 * circle to zero. Listeners and text are passed straight to the button area and the label.
 */
package com.velnenor.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;

public class TutorialButton extends Component {

    private final Circle mCircle;
    private final AccessibleButton mButtonArea;
    private final Label mLabel;
    /**
     * Holds the running press animation so animateRelease can remove it; it is null after a
     * release.
     */
    private Animation mCurrentAnimation;
    private final Rectangle mContainer;

    public TutorialButton(Scene scene) {
        super(scene);
        setSize(220, 65);

        mContainer = new Rectangle(scene);
        mContainer.setColor(0xfee66541);
        mContainer.setRoundedCorners(5, 5);
        // Clipping keeps the growing circle inside the rounded container, since it grows to twice
        // its 215-pixel default, well past the 220x65 bounds.
        mContainer.setClippingEnabled(true);
        addChild(mContainer);
        mContainer.setSizeToParent();

        mCircle = new Circle(mScene, 215);
        // Starts hidden at diameter zero; the 215 default is kept only as the base for the growth
        // animation.
        mCircle.setDiameter(0);
        mContainer.addChild(mCircle);
        Layouter.place(mCircle, 0.5f, 0.5f, mContainer, 0.5f, 0.5f);

        mLabel = new Label(scene);
        mLabel.setTextSizeSp(22);
        mContainer.addChild(mLabel);
        Layouter.place(mLabel, 0.5f, 0.5f, mContainer, 0.5f, 0.5f);

        mButtonArea = new AccessibleButton(scene) {
            @Override
            public void onPress(float screenX, float screenY) {
                animatePress(screenX, screenY);
                // Here this refers to the anonymous button area, not to the TutorialButton.
                mScene.invalidateComponent(this);
            }

            @Override
            public void onRelease(float screenX, float screenY) {
                animateRelease();
                mScene.invalidateComponent(this);
            }
        };
        addChild(mButtonArea);
        mButtonArea.setSizeToParent();
    }

    private void animatePress(final float pressX, final float pressY) {
        // Press coordinates become fractional anchors inside the container. For example, x 110 /
        // 220 = 0.5 is the horizontal centre.
        final float relativeX = pressX / mContainer.getWidth();
        final float relativeY = pressY / mContainer.getHeight();
        // Only the circle's centre moves to the press point; its size is still set by the
        // animation below.
        Layouter.place(mCircle, 0.5f, 0.5f, mContainer, relativeX, relativeY);
        // Each press creates a new animation and replaces the stored reference, which is what
        // animateRelease removes.
        mCurrentAnimation = new Animation(750) {
            @Override
            public void onUpdate(float progress, float seconds) {
                // Grow the circle up to twice its default diameter
                mCircle.setDiameter((int) (mCircle.mDefaultSize * progress * 2f));
                mScene.invalidateComponent(mCircle);
            }
        };
        mScene.addTask(mCurrentAnimation);
    }

    private void animateRelease() {
        // Removing the task stops further growth before the circle is collapsed, so a late update
        // cannot make it reappear.
        mScene.removeTask(mCurrentAnimation);
        mCurrentAnimation = null;
        mCircle.setDiameter(0);
        mScene.invalidate();
    }

    public void addButtonListener(ButtonListener listener) {
        mButtonArea.addButtonListener(listener);
    }

    public void setText(CharSequence text) {
        mLabel.setText(text);
    }

    private static class Circle extends Component {

        private final int mDefaultSize;
        private int mSize; // Must be the same since this will be used for both width and height
        private final Paint mPaint;

        public Circle(Scene scene, int size) {
            super(scene);
            prepareForDrawing();
            mDefaultSize = size;
            mSize = mDefaultSize;
            mPaint = getPaint();
            mPaint.setColor(0xffee9178);
            mPaint.setAntiAlias(true);
            setSize(mDefaultSize, mDefaultSize);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The circle is centred in its own square of side mSize, so a diameter of zero draws
            // nothing visible.
            canvas.drawCircle(mSize / 2f, mSize / 2f, mSize / 2f, mPaint);
        }

        public void setDiameter(int diameter) {
            mSize = diameter;
            // Width and height both follow the diameter so the component bounds always match the
            // drawn circle.
            setSize(mSize, mSize);
            mScene.invalidateComponent(this);
        }
    }

}
