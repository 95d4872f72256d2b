package com.velnenor.flix;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.DebugScene;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.test.ProxyViewRoot;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A view which can be used as a canvas for the Flix UI engine. The scene is
 * sized and centered to match this view.
 */
public class SceneView extends FrameLayout {

    // Fields ----------------------------------------------------------------

    /**
     * The current scene.
     */
    public Scene mScene;

    /**
     * The top most component. If set, it is added to the Scene once the
     * Scene has been created. It can be left null.
     */
    protected Component mContentComponent;

    /**
     * True once the scene has been created.
     */
    private boolean mSceneCreated;

    // Debug Fields ----------------------------------------------------------

    /**
     * Debug field holding the attached FPS counter, if any.
     */
    private FpsCounter mDebugFpsCounter;

    /**
     * Debug field for indicating whether a special color should be applied
     * to every second frame.
     */
    private boolean mDebugDrawInvalidatedRegion;

    /**
     * Debug field toggled on every frame - works together with
     * {@link #mDebugDrawInvalidatedRegion}.
     */
    private boolean mDebugDrawEveryOther;

    /**
     * Keeps track on how many draw calls the {@link #onDraw} method has
     * been called.
     */
    private int mDrawCount;

    /**
     * Weak references, so that holding a component in this list does not by itself keep it alive.
     */
    protected List<WeakReference<Component>> mDebugLiveComponents;

    /**
     * Zero or negative means the measured width is used. See onMeasure.
     */
    private int mSceneViewWidth;

    private int mSceneViewHeight;

    /**
     * True after setupProxyViewTesting() has been called.
     */
    public boolean mProxyViewTestingSetup;

    // Constructors ----------------------------------------------------------

    /**
     * Creates the scene and binds it to the given context and this view.
     * Calls setWillNotDraw(false).
     */
    public SceneView(Context context) {
        // newScene() is overridable and runs inside this constructor, before any subclass field
        // initializers. An override must not rely on its own instance fields.
        super(context);
        mScene = newScene();
        mScene.setContext(context);
        mScene.setView(this);
        // ViewGroups default to willNotDraw, which would skip onDraw and so the whole scene.
        setWillNotDraw(false);
    }

    // Public ----------------------------------------------------------------

    /**
     * Set a fixed scene view width, used instead of the measured width.
     */
    public final void setSceneViewWidth(int width) {
        mSceneViewWidth = width;
        // Takes effect only on the next measure pass, hence the layout request.
        requestLayout();
    }

    /**
     * Set a fixed scene view height, used instead of the measured height.
     */
    public final void setSceneViewHeight(int height) {
        mSceneViewHeight = height;
        requestLayout();
    }

    public final Scene getScene() {
        return mScene;
    }

    public final void setContentComponent(Component component) {
        mContentComponent = component;
    }

    /**
     * Use this method to change the draw debug functionality. By doing so,
     * the flix SceneView will tint every other drawn frame with a
     * translucent color.
     *
     * @param drawInvalidatedRegion Set to true to set the debug color or
     *                              false to revert back to the original
     *                              behavior
     */
    public final void setDrawInvalidatedRegion(boolean drawInvalidatedRegion) {
        mDebugDrawInvalidatedRegion = drawInvalidatedRegion;
    }

    /**
     * Sets an FPS counter in debug mode.
     *
     * @param fpsCounter the FPS counter (null if it should be removed)
     */
    public final void setFpsCounter(FpsCounter fpsCounter) {
        mDebugFpsCounter = fpsCounter;
    }

    public FpsCounter getFpsCounter() {
        return mDebugFpsCounter;
    }

    public final void setupFlixUsageWarnings(boolean toast) {
        // The toast penalty is installed either way. Passing false only disables these three
        // warnings, and nothing here re-enables them.
        FlixUsageWarnings.setPenaltyToast(getContext());
        if (!toast) {
            FlixUsageWarnings.ComponentWarnings.DrawNull.disabled = true;
            FlixUsageWarnings.ComponentWarnings.NotPreparedForDrawing.disabled = true;
            FlixUsageWarnings.SceneWarnings.TouchEventNotConsumed.disabled = true;
        }
    }

    /**
     * Returns the number of times the {@link #onDraw(Canvas)} method has
     * been called.
     */
    public final int getDrawCount() {
        return mDrawCount;
    }

    public static void clearSceneAccessibilityFocus(Scene scene) {
        // Only an AccessibleButton stored under this key is affected. A missing property or any
        // other type is ignored.
        Object focusedThingy = scene.getProperty("AccessibleButton.CurrentlyFocusedInAccessibility");
        if (focusedThingy instanceof AccessibleButton) {
            ((AccessibleButton)focusedThingy).clearAccessibilityFocus();
        }
    }

    /**
     * @hide
     * Use this method to detach all view wrappers managed by this Scene. See {@link ViewWrappersRoot#detach()}
     * for more information.
     */
    public final void destroyViewWrappers() {
        ViewWrappersRoot root =  mScene.getViewWrappersRoot();
        // The root is cleared after detaching, so a second call does nothing.
        if (root != null) {
            root.detach();
            mScene.setViewWrappersRoot(null);
        }
    }

    /**
     * @hide
     * For testing only. Set up testing of Flix components using proxy views.
     * Use this only in ViewWrapper testing.
     */
    public final void setupProxyViewTesting() {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene));
    }

    /**
     * @hide
     * For testing only. Set up testing of Flix components using proxy views.
     * Use this only in ViewWrapper testing.
     */
    public final void setupProxyViewTesting(int stateMask) {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene, stateMask));
    }

    /**
     * @hide
     */
    public final void setupProxyViewTesting(ProxyViewRoot proxyViewRoot) {
        // The proxy root becomes a child view of this layout, and the flag is set only once it is
        // added.
        addView(proxyViewRoot);
        mProxyViewTestingSetup = true;
    }

    // Overridden ------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When both fixed sizes are set, the normal measure pass is skipped and both dimensions
        // come from the fixed values. When only one is set, the other comes from this measure
        // pass.
        if (mSceneViewWidth <= 0 || mSceneViewHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /*
         * Round the width and height up to even numbers so that the scene
         * center falls on a whole pixel. Even sizes are left unchanged.
         */
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (mSceneViewWidth > 0) {
            width = mSceneViewWidth;
        }
        if (mSceneViewHeight > 0) {
            height = mSceneViewHeight;
        }

        // For example, a measured 101 x 100 becomes 102 x 100.
        setMeasuredDimension((width + 1) & ~1, (height + 1) & ~1);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int width = getWidth();
        int height = getHeight();
        // Read before setSize so the size-changed dispatch can report the previous scene size.
        int oldsceneWidth = (int)mScene.getWidth();
        int oldsceneHeight = (int)mScene.getHeight();
        mScene.setSize(width, height);
        // The scene position is the view center, e.g. 720 x 1280 gives (360, 640). The even sizes
        // from onMeasure keep this exact.
        mScene.setPosition((int)(width * 0.5f), (int)(height * 0.5f));

        /*
         * The first size change creates the scene; later ones are dispatched
         * as size changes.
         */
        if (!mSceneCreated) {
            // Set before the callbacks, so a nested size change during creation is dispatched as a
            // size change instead.
            mSceneCreated = true;
            onSceneCreated(mScene, width, height);
            mScene.dispatchSceneCreated(width, height);
            // The content component is added after both creation callbacks. One set after the
            // first size change is not added here.
            if (mContentComponent != null) {
                mScene.addChild(mContentComponent);
            }
        } else {
            onSceneSizeChanged(mScene, width, height);
            mScene.dispatchSceneSizeChanged(oldsceneWidth, oldsceneHeight, width, height);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent androidEvent) {
        // Clamp coordinates lying up to one pixel outside the view onto its edge.
        float x = androidEvent.getX();
        float y = androidEvent.getY();
        boolean changed = false;
        // For a width of 720, x = -0.5 becomes 0 and x = 720 becomes 719, while x = -2 or 721 are
        // passed through unchanged.
        if (x < 0 && x >= -1) {
            changed = true;
            x = 0;
        }
        if (y < 0 && y >= -1) {
            changed = true;
            y = 0;
        }
        if (x > getWidth() - 1 && x <= getWidth()) {
            changed = true;
            x = getWidth() - 1;
        }
        if (y > getHeight() - 1 && y <= getHeight()) {
            changed = true;
            y = getHeight() - 1;
        }
        if (changed) {
            // This changes the MotionEvent that was passed in, so the caller sees the clamped
            // coordinates too.
            androidEvent.setLocation(x, y);
        }
        // The wrapper is recycled as soon as dispatch returns. Scene handlers must not keep a
        // reference to it.
        TouchEvent touchEvent = TouchEvent.obtain(androidEvent);
        boolean b = this.mScene.dispatchTouchEvent(touchEvent);
        touchEvent.recycle();
        return b;
    }

    /**
     * Forward the {@link android.view.MotionEvent hover motion event} to the scene, and return whether the scene
     * consumed it.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean onHoverEvent(MotionEvent androidEvent) {
        TouchEvent touchEvent = TouchEvent.obtain(androidEvent);
        boolean b = this.mScene.dispatchHoverEvent(touchEvent);
        touchEvent.recycle();
        return b;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        mScene.dispatchConfigurationChanged(mScene, newConfig);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Counted even when the scene is invisible and nothing is drawn.
        mDrawCount++;

        if (this.mScene.isVisible()) {
            this.mScene.draw(canvas);
        }

        if (mDebugDrawInvalidatedRegion) {
            // Toggles only while the debug flag is on, so the tint alternates between frames.
            mDebugDrawEveryOther = !mDebugDrawEveryOther;
            if (mDebugDrawEveryOther) {
                canvas.drawColor(0x3fff00ff);
            }
        }

        /*
         * If this frame requests a new draw / update call, then we keep
         * counting fps. If we don't request further updates, then we suspend
         * the fps counter.
         */
        if (mDebugFpsCounter != null) {
            mDebugFpsCounter.showFps(canvas);

            if (this.mScene.isNewFrameScheduled()) {
                // Resumes only a paused counter, so a running count is not disturbed.
                if (mDebugFpsCounter.mFrameCounter.mPaused) {
                    mDebugFpsCounter.mFrameCounter.resume();
                }
            } else {
                mDebugFpsCounter.pause();
            }
        }
    }

    // Protected -------------------------------------------------------------

    /**
     * Creates a new instance of Scene
     */
    public Scene newScene() {
        // Called from the constructor. Override it to supply a different Scene type.
        return new DebugScene();
    }

    /**
     * Called before the scene dispatches its own creation event.
     */
    public void onSceneCreated(Scene scene, int width, int height) {
    }

    /**
     * Called before the scene dispatches its own size change.
     */
    public void onSceneSizeChanged(Scene scene, int width, int height) {
    }

    // Private Inner Classes ---------------------------------------------------

    public static final class LiveComponentsCounter implements Runnable {
        private final List<WeakReference<Component>> mLiveComponents;

        private int mNbrLiveComponentsBefore;

        public LiveComponentsCounter(List<WeakReference<Component>> liveComponents) {
            mLiveComponents = liveComponents;
            for (int i = 0; i < mLiveComponents.size(); i++) {
                if (mLiveComponents.get(i).get() != null) {
                    mNbrLiveComponentsBefore++;
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            try {
                // The whole run blocks the calling thread for just over ten seconds. An interrupt
                // only cuts a pause short.
                Thread.sleep(200);
            } catch (InterruptedException treatAsAssert) {
            }

            // This is only a request to collect. Components that are no longer reachable may still
            // be counted as live.
            System.gc();

            int nbrLiveComponetsAfter = 0;
            for (int i = 0; i < mLiveComponents.size(); i++) {
                Component component = mLiveComponents.get(i).get();
                if (component != null) {
                    nbrLiveComponetsAfter++;
                    Logx.Short.d("Live component: " + component);
                }
            }

            Logx.Short.d("Live components before destroy: " + mNbrLiveComponentsBefore);
            Logx.Short.d("Live components after destroy: " + nbrLiveComponetsAfter);

            // Allow user to take a heap dump and analyze the live objects
            Logx.Short.d("Waiting 10 seconds, allowing user to create a heap dump");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ignored) {
            }
            Logx.Short.d("Finished, allowing process to stop");
        }

    }
}
