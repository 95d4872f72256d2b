package com.velnenor.home.desktop;

/**
 * Holds various properties needed by page transitions to determine how a page should be rendered.
 * The properties are used when rendering a page view.
 */
public final class PageProperties {

    /**
     * Page position in the transition's 3D space; transitions write it and page rendering reads
     * it.
     */
    public float mX;
    public float mY;
    public float mZ;

    /**
     * The transitions shown here pass rotations in degrees.
     */
    public float mRotationX;
    public float mRotationY;
    public float mRotationZ;

    public float mAlpha;

    /**
     * A flag indicating if the page is valid and should be drawn.
     */
    public boolean mValid;

    /**
     * A flag indicating if the page should be drawn. That is, if it can be seen on the screen.
     */
    public boolean mOnScreen;

    /**
     * Creates a new instance of PageProperties.
     */
    public PageProperties() {
    }

    /**
     * Creates a new instance of PageProperties.
     * @param properties the page properties to copy.
     */
    public PageProperties(PageProperties properties) {
        // Lets a transition snapshot its reused scratch instance before clearing it for the next
        // page.
        mX = properties.mX;
        mY = properties.mY;
        mZ = properties.mZ;

        mRotationX = properties.mRotationX;
        mRotationY = properties.mRotationY;
        mRotationZ = properties.mRotationZ;

        mAlpha = properties.mAlpha;
        mValid = properties.mValid;
        mOnScreen = properties.mOnScreen;
    }

    /**
     * Sets rotation over x, y and z axis.
     * @param x x rotation.
     * @param y y rotation.
     * @param z z rotation.
     */
    public void setRotation(float x, float y, float z) {
        mRotationX = x;
        mRotationY = y;
        mRotationZ = z;
    }

    /**
     * Clears the page properties, that is, it sets all members to 0.
     */
    public void clear() {
        // After clear, a page that nothing writes to stays invalid, off screen and fully
        // transparent.
        mX = 0;
        mY = 0;
        mZ = 0;

        mRotationX = 0;
        mRotationY = 0;
        mRotationZ = 0;

        mAlpha = 0;

        mValid = false;

        mOnScreen = false;
    }

    @Override
    public String toString() {
        // Lists every field, for debugging output.
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append(" [mX=");
        builder.append(mX);
        builder.append(", mY=");
        builder.append(mY);
        builder.append(", mZ=");
        builder.append(mZ);
        builder.append(", mRotationX=");
        builder.append(mRotationX);
        builder.append(", mRotationY=");
        builder.append(mRotationY);
        builder.append(", mRotationZ=");
        builder.append(mRotationZ);
        builder.append(", mAlpha=");
        builder.append(mAlpha);
        builder.append(", mValid=");
        builder.append(mValid);
        builder.append(", mOnScreen=");
        builder.append(mOnScreen);
        builder.append("]");
        return builder.toString();
    }
}
