/*
 * Scene is the root of a component tree and bridges it to an Android View: it routes touch and
 * hover events down the tree, draws the tree onto the view's canvas, and drives a Scheduler whose
 * tasks run on animation frames. A task added to the SceneScheduler calls scheduleUpdate, which
 * posts UpdateRunnable once; the runnable runs the scheduler and reposts itself while regular
 * tasks remain. After each update and each draw, autoInvalidate may request another frame, so
 * animation keeps going until the scheduler runs dry. setView must be called before any
 * invalidate, scheduling or destroy call, because those use mSceneView directly.
 */
package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.RuntimeMemoryLeakDetector;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SharedBoolean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Root component of a component hierarchy.
 */
public class Scene extends Component {

    /**
     * Delay passed to the scheduler by the single-argument addDelayedTask, in the same units the
     * scheduler uses for its timing arguments.
     */
    private static final long TOUCH_INTERVAL = 160;

    protected final class UpdateRunnable implements Runnable {
        @Override
        public final void run() {
            // The pending flag is cleared before update runs, so a task added during this update
            // can post a fresh runnable through scheduleUpdate instead of being ignored.
            Scene.this.mNewUpdateScheduled = false;
            Scene.this.update();
            // Regular tasks keep the loop alive: each run reposts itself until the scheduler
            // reports none, and then frames stop being posted.
            if (Scene.this.mScheduler.hasRegularTasks()) {
                Scene.this.scheduleUpdate();
            }
            Scene.this.autoInvalidate();
        }
    }
    protected UpdateRunnable mUpdateRunnable;

    /** @hide */
    protected static final class DrawingStateStack extends ThreadLocal<DrawingState> {
        @Override
        protected final DrawingState initialValue() {
            return new DrawingState();
        }
    }
    /**
     * A ThreadLocal, so each thread that calls getDrawingState gets its own DrawingState, created
     * on first use by initialValue.
     */
    protected DrawingStateStack mDrawingStateStack;

    /**
     * While set, dispatchTouchEvent treats the current gesture specially and clears the flag on
     * ACTION_UP or ACTION_CANCEL; enableTouch and disableTouch both reset it.
     */
    protected boolean mTouchToggleAfterGesture;
    protected boolean mTouching;
    protected boolean mViewLocationDirty;
    protected boolean mNewFrameScheduled;
    protected boolean mNewUpdateScheduled;
    protected boolean mDrawingScene;
    protected boolean mSchedulerPaused;
    protected boolean mQualityChanged;

    protected ArrayDeque<Overlay> mOverlays;

    protected Matrix mRootMatrix;
    protected SharedBoolean mTouchEnabled;
    /**
     * Selects what autoInvalidate does: 0 never invalidates, 1 always invalidates, 2 invalidates
     * only while the scheduler has regular tasks; the constructor starts at 2.
     */
    protected int mAutoInvalidate;
    /**
     * When true, dispatchTouchEvent and dispatchHoverEvent report every event as consumed to the
     * view, even if no component handled it.
     */
    protected boolean mConsumeTouchEvents;

    protected int[] mViewLocation;
    /**
     * Scratch rectangle shared by invalidateComponent calls; it is locked while in use so
     * concurrent callers do not overwrite each other's bounds.
     */
    protected final RectF mTempBoundingRect;

    protected ViewWrappersRoot mViewWrappersRoot;

    protected View mSceneView;

    protected Accessibility mAccessibility;
    protected BitmapCache mBitmapCache;
    protected long mBitmapAutoCacheSize;
    protected Context mContext;
    protected long mCreationTime;

    /** @hide */
    protected Scheduler mScheduler;

    protected Deque<Scheduler.Task> mTasksAfterDraw;
    protected ArrayList<LifeCycleListener> mLifeCycleListeners;

    /**
     * Bitmaps queued here are drawn once at the start of the next draw and then dropped from the
     * list.
     */
    protected ArrayList<Bitmap> mLoadIntoTextureMemory;
    protected Paint mLoadIntoTextureMemoryPaint;

    /**
     * Creates a scene component.
     */
    public Scene() {
        this((byte)0);
    }

    /**
     * Field setup order matters: mScheduler, mTouchEnabled and mOverlays must exist before
     * setHighQuality, enableTouch and later calls reach them.
     */
    public Scene(byte dummy) {
        // There is no enclosing scene to pass, so null goes up and the next lines make the scene
        // point at itself.
        super(null);

        mLoadIntoTextureMemory = new ArrayList<Bitmap>();
        mLoadIntoTextureMemoryPaint = new Paint();

        mScene = this;
        mCreationTime = System.currentTimeMillis();
        mScheduler = new SceneScheduler(this);
        mUpdateRunnable = new UpdateRunnable();

        mOverlays = new ArrayDeque<Overlay>();
        mRootMatrix = new Matrix();
        mTouchEnabled = new SharedBoolean();
        mViewLocation = new int[2];
        mTempBoundingRect = new RectF();

        mLifeCycleListeners = new ArrayList<LifeCycleListener>();

        // Calling the overridden setHighQuality also raises mQualityChanged, so the first draw
        // installs the high-quality draw filter.
        setHighQuality(true);
        mAutoInvalidate = 2;
        setCullDescendants();
        mConsumeTouchEvents = true;
        enableTouch();

        mDrawingStateStack = new DrawingStateStack();

        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public final void onComponentAdded(Component component) {
            }

            @Override
            public final void onComponentRemoved(Component component) {
            }
        });
    }

    /** @hide */
    public final void setContext(Context context) {
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    /** @hide */
    public final void setView(View view) {
        mSceneView = view;
    }

    public final View getView() {
        return mSceneView;
    }

    /**
     * Gate, then dispatch: when touch is disabled, events are swallowed unless a toggle gesture is
     * still running; when enabled with a toggle gesture running, events are swallowed until it
     * ends. For example, with touch enabled and the flag set, an ACTION_MOVE returns
     * mConsumeTouchEvents unseen, and the following ACTION_UP clears the flag so the next gesture
     * is dispatched.
     */
    public boolean dispatchTouchEvent(TouchEvent event) {
        int action = event.mAction;

        boolean skip = false;
        if (mTouchEnabled.get()) {
            if (mTouchToggleAfterGesture) {
                skip = true;
                final boolean end = action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_CANCEL;
                if (end) {
                    mTouchToggleAfterGesture = false;
                }
            }
        } else {
            // Disabled with no toggle gesture running: nothing is dispatched and the consume
            // setting decides the result.
            if (!mTouchToggleAfterGesture) {
                return mConsumeTouchEvents;
            }
            // Disabled but mid-gesture: the event still falls through to dispatch, and the
            // gesture's final event clears the flag.
            final boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            if (end) {
                mTouchToggleAfterGesture = false;
            }
        }
        if (skip) {
            return mConsumeTouchEvents;
        }

        // mTouching tracks whether a finger is down; other actions leave it unchanged.
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
        }

        boolean ret = dispatchTouchEventTo(this, event);
        // With mConsumeTouchEvents true, the view always sees the event as handled, so the debug
        // warning below fires only when it is false and no component took the event.
        ret = ret || mConsumeTouchEvents;

        if (FlixConfiguration.isDebugEnabled()) {
            if (!ret) {
                FlixUsageWarnings.SceneWarnings.touchEventNotConsumed(event);
            }
        }

        return ret;
    }

    /** @hide */
    public final boolean dispatchTouchEventTo(Component component, TouchEvent event) {
        // Each component gets three chances in order: the BeforeDescendants hook, then its
        // descendants (or its own Dispatcher), then its own onTouchEvent; the first true stops the
        // walk. A Dispatcher returning false still falls through to its own onTouchEvent.
        if (component instanceof Touchable.BeforeDescendants) {
            if (((Touchable.BeforeDescendants)component).onTouchEventBeforeDescendants()) {
                return true;
            }
        }
        if (component instanceof Touchable.Dispatcher) {
            if (((Touchable.Dispatcher)component)
                    .onDispatchTouchEvent(event)) {
                return true;
            }
        } else {
            final int nbrChildren = component.getNbrChildren();
            // Children are visited from the highest index down, and hidden or culled children and
            // their subtrees are skipped entirely.
            for (int i = nbrChildren - 1; i >= 0; i--) {
                Component child = component.getChild(i);
                if (child.mSetToVisible && !child.mCulled) {
                    if (dispatchTouchEventTo(child, event)) {
                        return true;
                    }
                }
            }
        }
        if (component instanceof Touchable) {
            return  ((Touchable)component).onTouchEvent(event);
        }
        return false;
    }

    /** @hide */
    public final boolean dispatchTouchEventToChildren(Component component, TouchEvent event) {
        // Helper for Dispatcher implementations: runs the same reverse-order child walk without
        // the parent's own hooks, so a component can forward to its children without recursing
        // into itself.
        final int nbrChildren = component.getNbrChildren();
        for (int i = nbrChildren - 1; i >= 0; i--) {
            Component child = component.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchTouchEventTo(child, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean dispatchHoverEvent(TouchEvent event) {
        // Hover uses the same walk as touch but has no enable/disable gate and does not update
        // mTouching.
        boolean ret = dispatchHoverEventTo(this, event);
        ret = ret || mConsumeTouchEvents;
        return ret;
    }

    /** @hide */
    public final boolean dispatchHoverEventTo(Component component, TouchEvent event) {
        // Mirrors dispatchTouchEventTo with the hover variants of each hook.
        if (component instanceof Touchable.BeforeDescendants) {
            if (((Touchable.BeforeDescendants)component).onHoverEventBeforeDescendants()) {
                return true;
            }
        }
        if (component instanceof Touchable.Dispatcher) {
            if (((Touchable.Dispatcher)component).onDispatchHoverEvent(event)) {
                return true;
            }
        } else {
            final int nbrChildren = component.getNbrChildren();
            for (int i = nbrChildren - 1; i >= 0; i--) {
                Component child = component.getChild(i);
                if (child.mSetToVisible && !child.mCulled) {
                    if (dispatchHoverEventTo(child, event)) {
                        return true;
                    }
                }
            }
        }
        if (component instanceof Touchable) {
            return  ((Touchable)component).onHoverEvent(event);
        }
        return false;
    }

    /** @hide */
    public final boolean dispatchHoverEventToChildren(Component component, TouchEvent event) {
        final int nbrChildren = component.getNbrChildren();
        for (int i = nbrChildren - 1; i >= 0; i--) {
            Component child = component.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchHoverEventTo(child, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @hide */
    public final void setViewWrappersRoot(ViewWrappersRoot root) {
        mViewWrappersRoot = root;
    }

    /** @hide */
    public final ViewWrappersRoot getViewWrappersRoot() {
        return mViewWrappersRoot;
    }

    /** @hide */
    public final void setAccessibility(Accessibility accessibility) {
        mAccessibility = accessibility;
    }

    /** @hide */
    public final Accessibility getAccessibility() {
        return mAccessibility;
    }

    /**
     * Sets the {@link BitmapCache} used by the scene and sets the maximum size
     * for bitmaps to be automatically cached.
     *
     * @param bitmapCache the cache to use or {@code null}.
     * @see BitmapCache
     * @see #getBitmapAutoCacheSize()
     */
    public final void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
        // The auto-cache limit is set to 262144 (256 * 1024) whenever a cache is assigned,
        // including null.
        mBitmapAutoCacheSize = 256 * 1024;
    }

    /**
     *
     * @see #setBitmapCache(BitmapCache)
     * @return Returns the bitmap cache in use by the scene, or {@code null}.
     */
    public final BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * @see #setBitmapCache(BitmapCache)
     * @return Maximum size for a bitmap to be automatically cached.
     */
    public final long getBitmapAutoCacheSize() {
        return mBitmapAutoCacheSize;
    }

    public final void invalidate() {
        mNewFrameScheduled = true;
        mSceneView.invalidate();
    }

    public final void invalidate(RectF rect) {
        mNewFrameScheduled = true;
        // Adding 0.9999999 before truncating rounds right and bottom up, so the integer rectangle
        // covers the float one: right 10.2 becomes 11, while right 10.0 stays 10.
        mSceneView.invalidate((int)rect.left, (int)rect.top,
                (int)(rect.right + 0.9999999), (int)(rect.bottom + 0.9999999));
    }

    public final void invalidate(float left, float top, float right, float bottom) {
        mNewFrameScheduled = true;
        mSceneView.invalidate((int)left, (int)top,
                (int)(right + 0.9999999), (int)(bottom + 0.9999999));
    }

    public final void invalidateComponent(Component component) {
        mNewFrameScheduled = true;
        // Computes the component's bounding rectangle on screen into the shared scratch rect and
        // invalidates it with the same round-up of the far edges as invalidate(RectF).
        synchronized (mTempBoundingRect) {
            ComponentTransform.calculateComponentBoundingRectOnScreen(component, mTempBoundingRect);
            mSceneView.invalidate((int)mTempBoundingRect.left, (int)mTempBoundingRect.top,
                    (int)(mTempBoundingRect.right + 0.9999999),
                    (int)(mTempBoundingRect.bottom + 0.9999999));
        }
    }

    public final boolean isNewFrameScheduled() {
        return mNewFrameScheduled;
    }

    public final boolean isDrawingScene() {
        return mDrawingScene;
    }

    @Override
    public final void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        mQualityChanged = true;
    }

    /** @hide */
    protected void update() {
        // Runs every scheduler task due at the scheduler's current time.
        mScheduler.update(mScheduler.getTime());
    }

    /** @hide */
    protected final DrawingState getDrawingState() {
        return mDrawingStateStack.get();
    }

    @Override
    public void draw(Canvas canvas, float x, float y, Component.DrawingState drawingState) {
        // The frame request is being served, so the flag is cleared before drawing; invalidations
        // made during this draw set it again.
        mNewFrameScheduled = false;
        mViewLocationDirty = true;

        // Each queued bitmap is drawn at the origin once, then the queue is emptied so later
        // frames do not draw it again.
        final int size = mLoadIntoTextureMemory.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                canvas.drawBitmap(mLoadIntoTextureMemory.get(i), 0, 0,
                        mLoadIntoTextureMemoryPaint);
            }
            mLoadIntoTextureMemory.clear();
        }

        final int listenerSize = mLifeCycleListeners.size();
        for (int i = 0; i < listenerSize; i++) {
            LifeCycleListener listener = mLifeCycleListeners.get(i);
        }

        // The draw filter is replaced only after a quality change or a size change, not on every
        // frame.
        if (mQualityChanged) {
            mQualityChanged = false;
            if (mHighQuality) {
                // High quality forces anti-aliasing and bitmap filtering on for all paints; low
                // quality clears both flags.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG
                        | Paint.FILTER_BITMAP_FLAG, 0));
            }
        }

        if (mHighQuality) {
            canvas.scale(1.00001f, 1.00001f);
        }
        // mDrawingScene is true only while the tree is drawn, which isDrawingScene exposes to code
        // running inside draw.
        mDrawingScene = true;
        super.draw(canvas, x, y, drawingState);
        mDrawingScene = false;
        autoInvalidate();
        // Tasks queued with addTaskAfterDraw enter the scheduler in insertion order, only after
        // the tree for this frame has been drawn.
        if (mTasksAfterDraw != null) {
            while (!mTasksAfterDraw.isEmpty()) {
                mScheduler.addTask(mTasksAfterDraw.pollFirst());
            }
        }
        // Rotates the deque once per overlay: each is taken from the back, drawn, and put back at
        // the front only if onDraw returns true. For [A, B, C] with B finished, the calls run C,
        // B, A and the deque ends as [A, C], keeping the survivors' order.
        synchronized (mOverlays) {
            int overlaySize = mOverlays.size();
            for (int i = 0; i < overlaySize; i++) {
                Overlay overlay = mOverlays.pollLast();
                if (overlay.onDraw()) {
                    mOverlays.addFirst(overlay);
                }
            }
        }
    }

    /**
     * With mode 2, frames keep being requested only while animation work remains; with mode 1,
     * every draw or update requests another frame.
     */
    protected final void autoInvalidate() {
        if (mAutoInvalidate != 0) {
            if (mAutoInvalidate == 2) {
                if (mScheduler.hasRegularTasks()) {
                    invalidate();
                }
            } else if (mAutoInvalidate == 1) {
                invalidate();
            }
        }
    }

    /** @hide */
    public void destroy() {
        // Removes every scheduled task, then drops the component tree, pending view messages and
        // cached bitmaps.
        List<Scheduler.Task> allTasks = mScheduler.getAllTasks();
        for (int i = 0, len = allTasks.size(); i < len; ++i) {
            mScheduler.removeTask(allTasks.get(i));
        }
        clearAllDescendants();
        // getHandler is null while the view is not attached to a window; otherwise every callback
        // and message is removed, including a posted UpdateRunnable.
        Handler handler = mSceneView.getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mBitmapCache != null) {
            mBitmapCache.clear();
        }
    }

    public final boolean addDelayedTask(Scheduler.Task task) {
        // Uses TOUCH_INTERVAL (160) for both timing arguments; the overload below passes its
        // interval and 0.
        return mScheduler.addDelayedTask(task, TOUCH_INTERVAL, TOUCH_INTERVAL);
    }

    public final boolean addDelayedTask(Scheduler.Task task, long interval) {
        return mScheduler.addDelayedTask(task, interval, 0);
    }

    public final boolean addTask(Scheduler.Task task) {
        return mScheduler.addTask(task);
    }

    public final boolean removeTask(Scheduler.Task task) {
        return mScheduler.removeTask(task);
    }

    public final boolean hasTask(Scheduler.Task task) {
        return mScheduler.hasTask(task);
    }

    /**
     * The deque is created lazily on the first call; draw moves its contents into the scheduler
     * after the next frame.
     */
    public final void addTaskAfterDraw(Scheduler.Task task) {
        if (mTasksAfterDraw == null) {
            mTasksAfterDraw = new ArrayDeque<Scheduler.Task>();
        }
        mTasksAfterDraw.add(task);
    }

    public final void dispatchSceneCreated(int width, int height) {
        // Registered listeners hear first, then a pre-order walk of the tree reaches every
        // component that implements LifeCycleListener, starting with the scene itself.
        final int listenerSize = mLifeCycleListeners.size();
        for (int i = 0; i < listenerSize; i++) {
            LifeCycleListener listener = mLifeCycleListeners.get(i);
            listener.onSceneCreated();
        }

        dispatchSceneCreated(this, width, height);
    }

    private void dispatchSceneCreated(Component component, int width, int height) {
        if (component instanceof LifeCycleListener) {
            LifeCycleListener listener = (LifeCycleListener)component;
            listener.onSceneCreated();
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            dispatchSceneCreated(component.getChild(i), width, height);
        }
    }

    public final void dispatchSceneSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        final int listenerSize = mLifeCycleListeners.size();
        for (int i = 0; i < listenerSize; i++) {
            LifeCycleListener listener = mLifeCycleListeners.get(i);
            listener.onSceneSizeChanged(this, width, height, oldWidth, oldHeight);
        }

        dispatchSceneSizeChanged(this, width, height, oldWidth, oldHeight);
        // A size change re-arms mQualityChanged so the next draw installs the draw filter again.
        mQualityChanged = true;
    }

    private void dispatchSceneSizeChanged(Component component, int width, int height,
            int oldWidth, int oldHeight) {
        if (component instanceof LifeCycleListener) {
            LifeCycleListener listener = (LifeCycleListener)component;
            listener.onSceneSizeChanged(this, width, height, oldWidth, oldHeight);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            dispatchSceneSizeChanged(component.getChild(i), width, height, oldWidth, oldHeight);
        }
    }

    /**
     * Walks every descendant of the given component, depth first.
     */
    public final void dispatchConfigurationChanged(Component component, Configuration newConfig) {
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            dispatchConfigurationChanged(component.getChild(i), newConfig);
        }
    }

    /**
     * @return The {@link RuntimeMemoryLeakDetector} of this scene, or {@code null}.
     */
    public RuntimeMemoryLeakDetector getRuntimeMemoryLeakDetector() {
        return null;
    }

    /**
     * Sets mode 0, so autoInvalidate stops requesting frames and redraws happen only through
     * explicit invalidate calls.
     */
    public final void setAutoInvalidation() {
        mAutoInvalidate = 0;
    }

    public final void setConsumeTouchEvents() {
        mConsumeTouchEvents = true;
    }

    /**
     * Disables touch and then cancels any running gesture, so components that saw ACTION_DOWN
     * receive an ACTION_CANCEL.
     */
    public final void disableTouch() {
        mTouchEnabled.set(false);
        mTouchToggleAfterGesture = false;
        cancelTouch(this);
    }

    public final void enableTouch() {
        mTouchEnabled.set(true);
        mTouchToggleAfterGesture = false;
    }

    public final boolean isTouchEnabled() {
        return mTouchEnabled.get();
    }

    /**
     * Dispatches a canceled gesture to all components of the scene.
     */
    public final void cancelTouch() {
        cancelTouch(this);
    }

    public final void cancelTouch(Component component) {
        long eventTime = SystemClock.uptimeMillis();
        // A synthetic ACTION_CANCEL at (0, 0) with no meta state; both wrappers are recycled right
        // after dispatch.
        MotionEvent motionEvent = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
        TouchEvent event = TouchEvent.obtain(motionEvent);
        // Goes through dispatchTouchEventTo rather than dispatchTouchEvent, so the cancel reaches
        // components even while touch is disabled and mTouching is left unchanged.
        getScene().dispatchTouchEventTo(component, event);
        event.recycle();
        motionEvent.recycle();
    }

    /**
     * Implemented by components that handle {@link TouchEvent}s dispatched by the scene.
     */
    public interface Touchable {
        /**
         * Called to process touch screen events.
         * @param event The touch event.
         * @return  {@code True} if the component consumed the event, else {@code False}.
         */
        public boolean onTouchEvent(TouchEvent event);

        /**
         * Called to process hover events.
         * @param event The hover event.
         * @return  {@code True} if the component consumed the event, else {@code False}.
         */
        public boolean onHoverEvent(TouchEvent event);

        /**
         * Implemented by components that dispatch events to their descendants themselves.
         */
        public interface Dispatcher {
            public boolean onDispatchTouchEvent(TouchEvent event);
            public boolean onDispatchHoverEvent(TouchEvent event);
        }

        public interface BeforeDescendants {
            public boolean onTouchEventBeforeDescendants();
            public boolean onHoverEventBeforeDescendants();
        }
    }

    public interface Overlay {
        /**
         * @return {@code true} if overlay is still alive, else {@code false}
         */
        public boolean onDraw();
    }

    /**
     * A scheduler bound to one scene: adding a task asks the scene to schedule an update, and as a
     * Task itself it runs its own update when stepped by another scheduler.
     */
    public static final class SceneScheduler extends Scheduler implements Scheduler.Task {
        private final Scene mScene;

        public SceneScheduler(Scene scene) {
            mScene = scene;
        }

        @Override
        protected final void onTaskAdded() {
            mScene.scheduleUpdate();
        }

        @Override
        public final boolean onUpdate(long time) {
            update(time);
            return true;
        }
    }

    /**
     * Interface definition for events triggered from Scene lifecycle state changes.
     */
    public static interface LifeCycleListener {
        /**
         * Invoked when the scene is created.
         */
        public void onSceneCreated();

        /**
         * Invoked when the scene has changed size.
         */
        public void onSceneSizeChanged(Scene scene, int width, int height, int oldWidth,
                int oldHeight);
    }

    public final Handler getHandler() {
        return mSceneView.getHandler();
    }

    /**
     * @return The scheduler of the scene.
     */
    public final Scheduler getScheduler() {
        return mScheduler;
    }

    public final void scheduleUpdate() {
        // At most one UpdateRunnable is pending at a time, and none is posted while the scheduler
        // is paused; postOnAnimation runs it on the view's next animation frame.
        if (!mSchedulerPaused && !mNewUpdateScheduled) {
            mNewUpdateScheduled = true;
            mSceneView.postOnAnimation(mUpdateRunnable);
        }
    }
}
