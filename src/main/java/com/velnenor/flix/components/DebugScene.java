/*
 * Wraps the scene's input, update and draw passes with optional timing, touch-ripple drawing and
 * diagnostics. When mBenchmark is set, dispatchTouchEvent, dispatchHoverEvent, update and draw
 * each add wall-clock and thread-CPU milliseconds into the shared Benchmarks totals, and draw logs
 * and then zeroes all of those totals on every frame. Touch dispatch records each pointer's last
 * position and release time in mDrawTouchPointers, and draw reads them to paint fading circles.
 * destroy closes the runtime leak detector, snapshots the live tracked objects and starts a
 * background count before handing off to the superclass.
 */
package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.MemoryLeakDetector;
import com.velnenor.flix.util.RuntimeMemoryLeakDetector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Special {@link Scene} for more debug functionality like benchmarks.
 */
public final class DebugScene extends Scene {

    /**
     * One accumulator pair in milliseconds: mDuration comes from elapsedRealtime (wall time,
     * including waits) and mThreadDuration from currentThreadTimeMillis (CPU time of the calling
     * thread only).
     */
    private static final class Benchmark {
        public long mDuration;
        public long mThreadDuration;
    }

    /**
     * Per-pass totals. Because draw logs and resets all of them, each log line covers the work
     * done since the previous draw.
     */
    private static final class Benchmarks {
        public Benchmark mDraw = new Benchmark();
        public Benchmark mUpdate = new Benchmark();
        public Benchmark mInput = new Benchmark();
    }

    /**
     * Parameters for the touch debugging.
     */
    public static final class DrawTouchParameters {
        /** Color used for drawing the touch ripple */
        protected int mRgbColor = 0x0000ffff;
        /** Scale of the ripple in device resolution independent pixels */
        protected float mRadiusDp = (float) 20.0;
        /** Alpha for active touch */
        protected float mTouchingAlpha = (float) 0.75;
        /** Alpha for released touch */
        protected float mReleasingAlpha = (float) 0.5;
        /** Duration in ms for the ripple to fade out when touch is released */
        protected long mReleasingDuration = 750;
    }

    /**
     * Touch event info used for drawing ripple.
     */
    public static final class DrawTouchPointer {
        /** Location on screen where used for drawing ripple */
        protected float mLastX;
        /** Location on screen where used for drawing ripple */
        protected float mLastY;
        /** System time when user released this pointer */
        protected long mReleaseTime;
    }

    protected Benchmarks mBenchmarks = new Benchmarks();
    DrawTouchParameters mDrawTouchParams = new DrawTouchParameters();
    boolean mBenchmark;
    boolean mDrawInvalidatedRegion;
    FpsCounter mFpsCounter;
    boolean mDebugDrawEveryOther;
    Paint mDebugPaint;
    String mCreationTimeString;
    MemoryLeakDetector mMemoryLeakDetector;
    RuntimeMemoryLeakDetector mRuntimeMemoryLeakDetector;

    /**
     * Enabling or disabling the drawing of the touch on screen. Can be used for screeen recording with
     *  touch visible.
     */
    boolean mDrawTouch;
    /**
     * Indexed directly by the event's pointer id, so while mDrawTouch is set this array must be
     * non-null and longer than any pointer id that arrives.
     */
    DrawTouchPointer[] mDrawTouchPointers;
    /**
     * Printed after "consumed by:" in the touch log line; it stays empty unless something assigns
     * it.
     */
    String mTouchConsumer = "";
    boolean mPrintTouchConsumer;
    boolean mPrintTouchConsumerForAllEvents;

    /**
     * The byte parameter only tells this constructor apart from the public one. mCreationTime is
     * read after super returns and is formatted with Locale.US so the digits do not depend on the
     * device locale.
     */
    private DebugScene(byte b) {
        super((byte) 0);
        final Date creationTime = new Date(mCreationTime);
        mCreationTimeString = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.US)
                .format(creationTime);
    }

    public DebugScene() {
        this((byte) 0);
    }

    /**
     * Returns the {@link RuntimeMemoryLeakDetector} for this scene.
     * @see RuntimeMemoryLeakDetector
     */
    @Override
    public final RuntimeMemoryLeakDetector getRuntimeMemoryLeakDetector() {
        return mRuntimeMemoryLeakDetector;
    }

    @Override
    public final void destroy() {
        // Both detectors are optional, so each one is used only when it is present.
        if (mRuntimeMemoryLeakDetector != null) {
            mRuntimeMemoryLeakDetector.close();
        }
        if (mMemoryLeakDetector != null) {
            MemoryLeakDetector detector = mMemoryLeakDetector;
            int liveObjects;
            // Counts the tracked references whose referent has not been collected, holding the
            // detector's lock while the list is walked; for example, three tracked objects with
            // one cleared give 2.
            synchronized (detector) {
                liveObjects = 0;
                for (int i = 0; i < detector.mTrackedObjects.size(); i++) {
                    if (detector.mTrackedObjects.get(i).get() != null) {
                        liveObjects++;
                    }
                }
            }
            // Written before the thread starts; Thread.start makes this value visible to the new
            // thread.
            detector.mNbrLiveObjectsBefore = liveObjects;
            // Count the objects still alive afterwards on a background thread
            new Thread(detector.new LiveObjectsCounter()).start();
        }

        // Runs after the snapshot, so the before-count reflects the objects alive before the scene
        // tears itself down.
        super.destroy();
    }

    /**
     * Logs input events if debug features are enabled.
     */
    @Override
    public final boolean dispatchTouchEvent(TouchEvent event) {

        // Initialize timers for performance measurements.

        long updateStartRealtime = 0;
        long updateStartThreadtime = 0;
        // Start times are taken only when benchmarking; otherwise they stay 0 and are never read.
        if (mBenchmark) {
            updateStartRealtime = SystemClock.elapsedRealtime();
            updateStartThreadtime = SystemClock.currentThreadTimeMillis();
        }

        boolean result;

        //debug info for touch events
        if (mDrawTouch) {
            // Unpacks the combined action value. For example, ACTION_POINTER_UP for pointer index
            // 1 is 0x0106: the masked action is 6 and the index is (0x0106 & 0xff00) >> 8 = 1.
            int action = event.mAction & MotionEvent.ACTION_MASK;
            int index = (event.mAction & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = event.getPointerId(index);
            DrawTouchPointer dp = mDrawTouchPointers[pointerId];

            switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Stamping the release with uptimeMillis starts the fade, because draw measures
                // the ripple's age against this same clock.
                dp.mReleaseTime = SystemClock.uptimeMillis();
                break;
            default:
                break;
            }

            // The position is copied after dispatch, so on an up event the ripple stays where the
            // finger lifted.
            result = super.dispatchTouchEvent(event);

            dp.mLastX = event.mX;
            dp.mLastY = event.mY;
            // Forces a draw pass so the ripple shows even if dispatch changed nothing.
            invalidate();
        } else {
            result = super.dispatchTouchEvent(event);
        }

        // Update input benchmarks.

        if (mBenchmark) {
            // Uses += so that several events in one frame add up into the single total logged at
            // the next draw.
            mBenchmarks.mInput.mThreadDuration +=
                    SystemClock.currentThreadTimeMillis() - updateStartThreadtime;
            mBenchmarks.mInput.mDuration +=
                    SystemClock.elapsedRealtime() - updateStartRealtime;
        }

        if (mPrintTouchConsumer) {
            final int action = event.getActionMasked();
            // Unless all events are requested, only down and up events are logged.
            if (mPrintTouchConsumerForAllEvents
                    || action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_UP) {
                StringBuilder sb = new StringBuilder();
                sb.append("TOUCH EVENT: ");
                // MotionEvent.actionToString exists only from API 19, so older platforms print the
                // raw integer instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    sb.append(MotionEvent.actionToString(event.mAction));
                } else {
                    sb.append(event.mAction);
                }
                sb.append(" consumed by: ");
                sb.append(mTouchConsumer);
                Logx.Short.d(sb.toString());
            }
        }

        return result;
    }

    /**
     * Logs input events if debug features are enabled.
     */
    @Override
    public final boolean dispatchHoverEvent(TouchEvent event) {

        // Initialize timers for performance measurements.

        long updateStartRealtime = 0;
        long updateStartThreadtime = 0;
        if (mBenchmark) {
            updateStartRealtime = SystemClock.elapsedRealtime();
            updateStartThreadtime = SystemClock.currentThreadTimeMillis();
        }

        boolean result;

        // Hover events are only timed; they get no ripple or consumer logging.
        result = super.dispatchHoverEvent(event);

        // Update input benchmarks.

        if (mBenchmark) {
            mBenchmarks.mInput.mThreadDuration +=
                    SystemClock.currentThreadTimeMillis() - updateStartThreadtime;
            mBenchmarks.mInput.mDuration +=
                    SystemClock.elapsedRealtime() - updateStartRealtime;
        }

        return result;
    }

    @Override
    protected final void update() {

        // Initialize timers for performance measurements.

        long updateStartRealtime = 0;
        long updateStartThreadtime = 0;
        if (mBenchmark) {
            updateStartRealtime = SystemClock.elapsedRealtime();
            updateStartThreadtime = SystemClock.currentThreadTimeMillis();
        }

        // The measured span covers the whole superclass update.
        super.update();

        // Update update benchmarks.

        if (mBenchmark) {
            mBenchmarks.mUpdate.mThreadDuration +=
                    SystemClock.currentThreadTimeMillis() - updateStartThreadtime;
            mBenchmarks.mUpdate.mDuration +=
                    SystemClock.elapsedRealtime() - updateStartRealtime;
        }
    }

    @Override
    public final void draw(Canvas canvas, float visibleTop, float visibleBottom,
            DrawingState state) {
        long drawingStartRealtime = 0;
        long drawingStartThreadtime = 0;
        if (mBenchmark) {
            drawingStartRealtime = SystemClock.elapsedRealtime();
            drawingStartThreadtime = SystemClock.currentThreadTimeMillis();
        }

        super.draw(canvas, visibleTop, visibleBottom, state);

        if (mDrawTouch) {
            long time = SystemClock.uptimeMillis();
            // While a touch is active, every pointer's release time is set to now. This makes t 0
            // in the loop below, so each entry is drawn at the touching alpha, including pointers
            // with no finger down.
            if(mTouching) {
                for(int i = 0; i < mDrawTouchPointers.length; i++) {
                    mDrawTouchPointers[i].mReleaseTime = time;
                }
            }
            //requires invalidate for touch
            for (int i = 0; i < mDrawTouchPointers.length; i++) {
                DrawTouchPointer dp = mDrawTouchPointers[i];
                // t is the number of milliseconds since release. A ripple is drawn only while 0 <=
                // t < mReleasingDuration, so a release time in the future draws nothing.
                long t = time - dp.mReleaseTime;
                if (t < mDrawTouchParams.mReleasingDuration && t >= 0) {
                    if (mDebugPaint == null) {
                       // The Paint is created once and takes its color from the parameters at that
                       // moment; later changes to mRgbColor do not reach it, and setAlpha below
                       // replaces the alpha on every draw.
                       mDebugPaint = new Paint();
                       mDebugPaint.setColor(mDrawTouchParams.mRgbColor);
                    }
                    if (t == 0) {
                        //touching
                        mDebugPaint.setAlpha((int) (mDrawTouchParams.mTouchingAlpha * 255f));
                    } else {
                        //fading out
                        float s = mDrawTouchParams.mReleasingAlpha; //starting alpha
                        // A linear fade from the releasing alpha down to 0. For example, with s =
                        // 0.5, a duration of 750 and t = 375: (0.5 - 0.25) * 255 = 63.75, which
                        // the cast truncates to 63.
                        mDebugPaint.setAlpha((int) ((s - (t * s /
                                (float)mDrawTouchParams.mReleasingDuration)) * 255f));
                    }
                    // Converts dp to pixels; with the default 20 dp at density 2.0 this gives 40.5
                    // px.
                    float r = mDrawTouchParams.mRadiusDp
                            * getContext().getResources().getDisplayMetrics().density + 0.5f;
                    canvas.drawCircle(dp.mLastX, dp.mLastY, r, mDebugPaint);
                }
                // Called for every pointer, even ones not drawn, which keeps frames coming so
                // fades can advance while touch drawing is on.
                invalidate();
            }
        }

        if (mBenchmark) {
            mBenchmarks.mDraw.mThreadDuration +=
                    SystemClock.currentThreadTimeMillis() - drawingStartThreadtime;
            mBenchmarks.mDraw.mDuration +=
                    SystemClock.elapsedRealtime() - drawingStartRealtime;

            // Logs the totals gathered since the last frame and then zeroes all six counters.
            if (mBenchmark) {
                Logx.Short.d("BENCHMARKS:"
                        + " Draw: " + mBenchmarks.mDraw.mDuration + " ms"
                        + " [" + mBenchmarks.mDraw.mThreadDuration + " ms],"
                        + " Update: " + mBenchmarks.mUpdate.mDuration + " ms"
                        + " [" + mBenchmarks.mUpdate.mThreadDuration + " ms],"
                        + " Input: " + mBenchmarks.mInput.mDuration
                        + " [" + mBenchmarks.mInput.mThreadDuration + " ms]");
                mBenchmarks.mDraw.mDuration = 0;
                mBenchmarks.mDraw.mThreadDuration = 0;
                mBenchmarks.mUpdate.mDuration = 0;
                mBenchmarks.mUpdate.mThreadDuration = 0;
                mBenchmarks.mInput.mDuration = 0;
                mBenchmarks.mInput.mThreadDuration = 0;
            }
        }

        if (mDrawInvalidatedRegion) {
            // Toggles on each draw, so the translucent overlay appears on every other frame and
            // makes redrawn areas flicker.
            mDebugDrawEveryOther = !mDebugDrawEveryOther;
            if (mDebugDrawEveryOther) {
                canvas.drawColor(0x3fff00ff);
            }
        }

        if (mFpsCounter != null) {
            mFpsCounter.showFps(canvas);

            // The frame counter is resumed while another frame is scheduled and paused once none
            // is, and showFps runs before that decision.
            if (isNewFrameScheduled()) {
                if (mFpsCounter.mFrameCounter.mPaused) {
                    mFpsCounter.mFrameCounter.resume();
                }
            } else {
                mFpsCounter.pause();
            }
        }
    }
}
