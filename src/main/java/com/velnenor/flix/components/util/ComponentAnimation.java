package com.velnenor.flix.components.util;

import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Animation for component objects. This class provides the base for some
 * pre-defined animation types (e.g., when setting position, etc.). Sub classes
 * of this can add further custom animations.
 */
public class ComponentAnimation extends AnimationSet {

    /** Listener for when the animation was stopped or completed. */
    public static interface Listener extends Animation.Listener {

        /** Convenience adapter for {@link Listener} */
        static class Adapter implements Listener {

            /**
             * Final so subclasses override the ComponentAnimation overload instead. The cast
             * throws ClassCastException if this adapter is attached to an Animation that is not a
             * ComponentAnimation.
             */
            @Override
            public final void onFinish(Animation animation) {
                onFinish((ComponentAnimation) animation);
            }

            /**
             * Hook for subclasses of the adapter; it does nothing by default.
             */
            public void onFinish(ComponentAnimation animation) {
            }

            @Override
            public final void onStart() {
            }
        }
    }

    public static final String DEFAULT = null;

    protected Component mComponent;
    protected boolean mRemoveOnEnd;
    protected boolean mRemoveOnEndClearAll;
    protected boolean mSetInvisibleOnEnd;
    protected boolean mSetVisibleOnStart;
    protected List<Component> mRemoveOthersOnEnd;
    protected List<Component> mRemoveOthersOnEndClearAll;
    protected List<Component> mSetOthersInvisibleOnEnd;
    protected List<Component> mSetOthersVisibleOnStart;

    /**
     * Each mAnim* field holds the index that addAnimation returned for that property's child
     * animation, or -1 while none exists. clearAnimations resets them all to -1.
     */
    protected int mAnimX = -1;
    protected int mAnimY = -1;
    protected int mAnimZ = -1;

    protected int mAnimRotX = -1;
    protected int mAnimRotY = -1;
    protected int mAnimRotZ = -1;

    protected int mAnimScaleX = -1;
    protected int mAnimScaleY = -1;

    protected int mAnimSize = -1;

    protected int mAnimAlpha = -1;

    protected int mAnimDescAlpha = -1;

    public ComponentAnimation(Component c) {
        super();
        mComponent = c;
    }

    public ComponentAnimation(Component c, long duration) {
        super(duration);
        mComponent = c;
    }

    public ComponentAnimation(Component c, long duration, long delay) {
        super(duration, delay);
        mComponent = c;
    }

    /**
     * Set the animation to set the x and y positions of the component being
     * animated. To control x and y separately, use {@link #setX(float, float)}
     * or {@link #setY(float, float)}.
     *
     * @param startX
     * @param startY
     * @param endX
     * @param endY
     */
    public final ComponentAnimation setPosition(float startX, float startY, float endX, float endY) {
        setX(startX, endX);
        setY(startY, endY);
        return this;
    }

    /**
     * Set the animation to animate the x position of the component being
     * animated. Passing {@link Float#POSITIVE_INFINITY} uses the component's
     * current x position.
     *
     * @param startX
     * @param endX
     */
    public final ComponentAnimation setX(float startX, float endX) {
        // POSITIVE_INFINITY stands for "the component's current value". It is read here, when the
        // range is set, not when the animation starts, so a later change to the component before
        // start is not picked up.
        if (startX == Float.POSITIVE_INFINITY) {
            startX = mComponent.getX();
        }
        if (endX == Float.POSITIVE_INFINITY) {
            endX = mComponent.getX();
        }
        // The child animation is created only once. Later calls only replace its range, so
        // repeated setX calls never stack several updaters on x.
        if (mAnimX == -1) {
            mAnimX = addAnimation(new Animation() {

                @Override
                public void onUpdate(float a, float b) {
                    // Only the first value is applied. mComponent is read on every update, so
                    // setComponentToAnimate redirects later updates.
                    mComponent.setX(a);
                }
            });
        }
        getAnimation(mAnimX).setRange(startX, endX);
        return this;
    }

    /**
     * Set the animation to animate the y position of the component being
     * animated. Passing {@link Float#POSITIVE_INFINITY} uses the component's
     * current y position.
     *
     * @param startY
     * @param endY
     */
    public final ComponentAnimation setY(float startY, float endY) {
        if (startY == Float.POSITIVE_INFINITY) {
            startY = mComponent.getY();
        }
        if (endY == Float.POSITIVE_INFINITY) {
            endY = mComponent.getY();
        }
        // Same create-once rule and infinity sentinel as setX.
        if (mAnimY == -1) {
            mAnimY = addAnimation(new Animation() {

                @Override
                public void onUpdate(float a, float b) {
                    mComponent.setY(a);
                }
            });
        }
        getAnimation(mAnimY).setRange(startY, endY);
        return this;
    }

    /**
     * Set the animation to animate the z position of the component being
     * animated. Passing {@link Float#POSITIVE_INFINITY} uses the component's
     * current z position.
     *
     * @param startZ
     * @param endZ
     */
    public final ComponentAnimation setZ(float startZ, float endZ) {
        if (startZ == Float.POSITIVE_INFINITY) {
            startZ = mComponent.getZ();
        }
        if (endZ == Float.POSITIVE_INFINITY) {
            endZ = mComponent.getZ();
        }
        // Same create-once rule and infinity sentinel as setX.
        if (mAnimZ == -1) {
            mAnimZ = addAnimation(new Animation() {

                @Override
                public void onUpdate(float a, float b) {
                    mComponent.setZ(a);
                }
            });
        }
        getAnimation(mAnimZ).setRange(startZ, endZ);
        return this;
    }

    /**
     * Set the animation to animate the scaling factors of the component being
     * animated, using the same range on both axes.
     *
     * @param startScale
     * @param endScale
     */
    public final ComponentAnimation setScaling(float startScale, float endScale) {
        setScalingX(startScale, endScale);
        setScalingY(startScale, endScale);
        return this;
    }

    /**
     * Set the animation to animate the scaling factors of the component being
     * animated, from the specified start values on each axis to 1.
     *
     * @param startScalingX
     * @param startScalingY
     */
    public final ComponentAnimation setScalingFrom(float startScalingX, float startScalingY) {
        // Both axes end at exactly 1 whatever the start values are.
        setScalingX(startScalingX, 1.0f);
        setScalingY(startScalingY, 1.0f);
        return this;
    }

    private ComponentAnimation setScalingX(float startScalingX, float endScalingX) {
        if (startScalingX == Float.POSITIVE_INFINITY) {
            startScalingX = mComponent.getScalingX();
        }
        if (endScalingX == Float.POSITIVE_INFINITY) {
            endScalingX = mComponent.getScalingX();
        }
        if (mAnimScaleX == -1) {
            mAnimScaleX = addAnimation(new Animation() {

                @Override
                public void onUpdate(float a, float b) {
                    // Writes only the x factor and reads back the current y factor, so the x and y
                    // child animations can run together without overwriting each other's axis.
                    mComponent.setScaling(a, mComponent.getScalingY());
                }
            });
        }
        getAnimation(mAnimScaleX).setRange(startScalingX, endScalingX);
        return this;
    }

    private ComponentAnimation setScalingY(float startScalingY, float endScalingY) {
        if (startScalingY == Float.POSITIVE_INFINITY) {
            startScalingY = mComponent.getScalingY();
        }
        if (endScalingY == Float.POSITIVE_INFINITY) {
            endScalingY = mComponent.getScalingY();
        }
        if (mAnimScaleY == -1) {
            mAnimScaleY = addAnimation(new Animation() {

                @Override
                public void onUpdate(float a, float b) {
                    // Writes only the y factor and keeps the current x factor, mirroring the x
                    // updater.
                    mComponent.setScaling(mComponent.getScalingX(), a);
                }
            });
        }
        getAnimation(mAnimScaleY).setRange(startScalingY, endScalingY);
        return this;
    }

    /**
     * Set the animation to animate the alpha of the component being animated.
     *
     * @param startAlpha
     * @param endAlpha
     */
    public final ComponentAnimation setAlpha(float startAlpha, float endAlpha) {
        if (startAlpha == Float.POSITIVE_INFINITY) {
            startAlpha = mComponent.getAlpha();
        }
        if (endAlpha == Float.POSITIVE_INFINITY) {
            endAlpha = mComponent.getAlpha();
        }
        if (mAnimAlpha == -1) {
            mAnimAlpha = addAnimation(new Animation() {

                @Override
                public void onUpdate(float a, float b) {
                    mComponent.setAlpha(a);
                }
            });
        }
        getAnimation(mAnimAlpha).setRange(startAlpha, endAlpha);
        return this;
    }

    /**
     * Set the animation to animate the descendant alpha of the component
     * being animated.
     *
     * @param startAlpha
     * @param endAlpha
     */
    public final ComponentAnimation setDescendantAlpha(float startAlpha, float endAlpha) {
        if (startAlpha == Float.POSITIVE_INFINITY) {
            startAlpha = mComponent.getDescendantAlpha();
        }
        if (endAlpha == Float.POSITIVE_INFINITY) {
            endAlpha = mComponent.getDescendantAlpha();
        }
        if (mAnimDescAlpha == -1) {
            mAnimDescAlpha = addAnimation(new Animation() {

                @Override
                public void onUpdate(float a, float b) {
                    mComponent.setDescendantAlpha(a);
                }
            });
        }
        // getDescendantAlpha() resolves to getAnimation(mAnimDescAlpha), the child created just
        // above.
        getDescendantAlpha().setRange(startAlpha, endAlpha);
        return this;
    }

    /**
     * Returns the component that is being animated.
     */
    public final Component getComponent() {
        return mComponent;
    }

    /**
     * Change the component associated with this animation.
     *
     * @param c
     */
    public final void setComponentToAnimate(Component c) {
        mComponent = c;
    }

    /**
     * Returns the descendant alpha animation object.
     */
    public final Animation getDescendantAlpha() {
        // When setDescendantAlpha has never been called, mAnimDescAlpha is -1 and that value is
        // passed to getAnimation.
        return getAnimation(mAnimDescAlpha);
    }

    /**
     * Calling this method will set the component to be animated visible when
     * the animation starts.
     */
    public final ComponentAnimation setVisibleOnStart() {
        mSetVisibleOnStart = true;
        return this;
    }

    /**
     * Calling this method with <code>true</code> will set the component to be
     * animated invisible when the animation finishes. Pass <code>false</code>
     * to not make the component invisible after this animation has been
     * finished.
     *
     * @param set
     */
    public final ComponentAnimation setInvisibleOnEnd(boolean set) {
        mSetInvisibleOnEnd = set;
        return this;
    }

    /**
     * Calling this method will set the specified component to visible when the
     * animation starts.
     */
    public final ComponentAnimation setVisibleOnStart(Component c) {
        // The list is created on first use. Duplicates are kept, so a component added twice is set
        // visible twice.
        mSetOthersVisibleOnStart = createListLazy(mSetOthersVisibleOnStart);
        mSetOthersVisibleOnStart.add(c);
        return this;
    }

    /**
     * Call this method to make the animation remove the provided component
     * from the scene after the animation has finished, without clearing its
     * descendants.
     *
     * @param c
     */
    public final ComponentAnimation setRemoveOnEnd(Component c) {
        return setRemoveOnEnd(c, false);
    }

    /**
     * Call this method to make the animation remove the provided component from
     * the scene after the animation has finished, optionally also clearing all
     * descendants of the provided <tt>c</tt>.
     */
    public final ComponentAnimation setRemoveOnEnd(Component c, boolean clearAll) {
        // Every call appends c to the removal list. clearAll only decides whether c is also in the
        // clear-all list.
        mRemoveOthersOnEnd = createListLazy(mRemoveOthersOnEnd);
        mRemoveOthersOnEnd.add(c);
        if (clearAll) {
            mRemoveOthersOnEndClearAll = createListLazy(mRemoveOthersOnEndClearAll);
            mRemoveOthersOnEndClearAll.add(c);
        } else if (mRemoveOthersOnEndClearAll != null) {
            // List.remove takes out only the first occurrence of c. c stays in the removal list.
            mRemoveOthersOnEndClearAll.remove(c);
        }
        return this;
    }

    /**
     * Returns the given list unchanged, or a new empty one for null. Callers must store the result
     * back into their field.
     */
    private static List<Component> createListLazy(List<Component> list) {
        if (list != null) {
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public final ComponentAnimation setDuration(long duration) {
        // Narrows the return type for chaining. The cast relies on the superclass returning this.
        return (ComponentAnimation) super.setDuration(duration);
    }

    @Override
    public final ComponentAnimation setDelay(long delay) {
        return (ComponentAnimation) super.setDelay(delay);
    }

    @Override
    public final ComponentAnimation setInterpolator(Interpolator interpolator) {
        return (ComponentAnimation) super.setInterpolator(interpolator);
    }

    @Override
    public final void clearAnimations() {
        // Once the superclass has dropped its children, the stored indices no longer refer to
        // anything. They must go back to -1 so the setters create fresh child animations instead
        // of calling setRange on stale indices.
        super.clearAnimations();
        mAnimX = -1;
        mAnimY = -1;
        mAnimZ = -1;
        mAnimRotX = -1;
        mAnimRotY = -1;
        mAnimRotZ = -1;
        mAnimScaleX = -1;
        mAnimScaleY = -1;
        mAnimSize = -1;
        mAnimAlpha = -1;
        mAnimDescAlpha = -1;
    }

    @Override
    public void onStart() {
        // The own component is made visible before the other registered components.
        if (mSetVisibleOnStart) {
            mComponent.setVisible(true);
        }

        if (mSetOthersVisibleOnStart != null) {
            for (int i = 0; i < mSetOthersVisibleOnStart.size(); i++) {
                final Component c = mSetOthersVisibleOnStart.get(i);
                c.setVisible(true);
            }
        }
    }

    @Override
    public void onFinish() {
        // Visibility changes run before any removal, so removed components are also left invisible
        // when the flags ask for it.
        if (mSetInvisibleOnEnd) {
            mComponent.setVisible(false);
        }

        if (mSetOthersInvisibleOnEnd != null) {
            for (int i = 0; i < mSetOthersInvisibleOnEnd.size(); i++) {
                final Component c = mSetOthersInvisibleOnEnd.get(i);
                c.setVisible(false);
            }
        }

        // For the own component, removal from the scene comes before its descendants are cleared.
        if (mRemoveOnEnd) {
            mComponent.removeFromScene();
        }

        if (mRemoveOnEndClearAll) {
            mComponent.clearAllDescendants();
        }

        // Components are removed in the order they were registered. A duplicate entry calls
        // removeFromScene again.
        if (mRemoveOthersOnEnd != null) {
            for (int i = 0; i < mRemoveOthersOnEnd.size(); i++) {
                final Component c = mRemoveOthersOnEnd.get(i);
                c.removeFromScene();
            }
        }

        // Runs after all removals, so clear-all components are already out of the scene when their
        // descendants are cleared.
        if (mRemoveOthersOnEndClearAll != null) {
            for (int i = 0; i < mRemoveOthersOnEndClearAll.size(); i++) {
                final Component c = mRemoveOthersOnEndClearAll.get(i);
                c.clearAllDescendants();
            }
        }
    }

    /**
     * Invalidates the scene of the animated component on every update.
     */
    @Override
    public final void onUpdate(float start, float end) {
        // Runs on every frame update. The component must be in a scene for the whole run, because
        // a null getScene() throws here.
        mComponent.getScene().invalidate();
    }

    /**
     * Sets the animation to rotate around the Z axis from 0 to -360 degrees.
     */
    public final ComponentAnimation setRotation() {
        return setRotationZ(0, -360);
    }

    /**
     * Sets the animation to rotate around the Z axis between the given degrees.
     */
    public final ComponentAnimation setRotationZ(float startZ, float endZ) {
        // Created once. It keeps the current X and Y rotation and drives only Z.
        if (mAnimRotZ == -1) {
            mAnimRotZ = addAnimation(new Animation() {

                @Override
                public void onUpdate(float a, float b) {
                    mComponent.setRotation(
                            mComponent.getRotationX(),
                            mComponent.getRotationY(),
                            a);
                }
            });
        }
        getAnimation(mAnimRotZ).setRange(startZ, endZ);
        return this;
    }

    /**
     * Makes sure that the component is removed from the scene when the
     * animation ends, without clearing its descendants. For other components
     * see {@link #setRemoveOnEnd(Component, boolean)}.
     */
    public final ComponentAnimation setRemoveOnEnd() {
        // Also turns off clearing this component's descendants, so only removal happens.
        mRemoveOnEnd = true;
        mRemoveOnEndClearAll = false;
        return this;
    }
}
