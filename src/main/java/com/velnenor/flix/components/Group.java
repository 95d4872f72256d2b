package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Group of {@link Component}s.
 * <p>
 * To apply operations to a group of components, you can group them
 * using this class and then apply the operations to the group.
 *
 * @see Scene
 */
public class Group extends Component {

    /**
     * Creates a new group that is not attached to the scene.
     * It will not have any visual output.
     *
     * @see Component#Component(Scene)
     */
    public Group(Scene scene) {
        // A group has no visual output of its own. Its paint stays null and setPaint throws.
        super(scene);
        mPaint = null;
    }

    /** {@inheritDoc} */ @Override
    public final void setPosition(float x, float y) {
        // The delta is taken from mX/mY as they stand after super, so children move by exactly
        // what the group's position changed. For example, mX 10 to 30 moves the children by 20.
        float dx = mX;
        float dy = mY;
        super.setPosition(x, y);
        moveChildren(mX - dx, mY - dy);
    }

    /** {@inheritDoc} */ @Override
    public final void setPosition(float x, float y, float z, float rotationAngle) {
        // The angle is passed to super, but children receive only the x/y delta, not a rotation.
        float dx = mX;
        float dy = mY;
        super.setPosition(x, y, z, rotationAngle);
        moveChildren(mX - dx, mY - dy);
    }

    /** {@inheritDoc} */ @Override
    public final void setX(float x) {
        float dx = mX;
        super.setX(x);
        moveChildren(mX - dx, 0);
    }

    /** {@inheritDoc} */ @Override
    public final void setY(float y) {
        float dy = mY;
        super.setY(y);
        moveChildren(0, mY - dy);
    }

    /** {@inheritDoc} */ @Override
    public final void setZ(float z) {
        // Depth is propagated the same way, as the change in mZ after super.
        float dz = mZ;
        super.setZ(z);
        moveChildrenZ(mZ - dz);
    }

    /** {@inheritDoc} */ @Override
    public final void move(float dx, float dy) {
        float x = mX;
        float y = mY;
        super.move(dx, dy);
        moveChildren(mX - x, mY - y);
    }

    /** {@inheritDoc} */ @Override
    public final void moveZ(float dz) {
        float z = mZ;
        super.moveZ(dz);
        moveChildrenZ(mZ - z);
    }

    /**
     * Scaling or sizing is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setScaling(float scaleX) {
        throw new UnsupportedOperationException();
    }
    /**
     * Scaling or sizing is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setScaling(float scaleX, float scaleY) {
        throw new UnsupportedOperationException();
    }

    /**
     * Rotation is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setRotation(float rotation, float rotationX, float rotationY) {
        throw new UnsupportedOperationException();
    }

    /**
     * Alpha is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setAlpha(float alpha) {
        throw new UnsupportedOperationException();
    }

    /**
     * Background color is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setBackgroundColor(int color) {
        throw new UnsupportedOperationException();
    }

    /**
     * Camera is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setCameraProjection(int type) {
        throw new UnsupportedOperationException();
    }

    /**
     * Camera is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setCameraPerspective(float perspective) {
        throw new UnsupportedOperationException();
    }

    /**
     * Clipping is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setClippingEnabled(boolean clipping) {
        throw new UnsupportedOperationException();
    }

    /**
     * Paint is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setPaint(Paint paint) {
        throw new UnsupportedOperationException();
    }

    /**
     * Culling is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setCullingEnabled(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    /**
     * Culling is not applicable for this class, will always generate an exception.
     */
    @Override
    public final void setCullDescendants() {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */ @Override
    public final void draw(Canvas canvas, float visibleTop, float visibleBottom,
            DrawingState state) {
        // Only children are drawn, and only when the group is set visible and has children.
        if (mSetToVisible && mChildren != null) {
            drawChildren(canvas, visibleTop, visibleBottom, state);
        }
    }

    /** {@inheritDoc} */ @Override
    public final void prepareForDrawing() {
    }

}
