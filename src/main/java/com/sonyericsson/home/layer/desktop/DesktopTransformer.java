/*
 * Animates desktop items from their laid-out rectangles toward a spread-out arrangement, with a
 * progress value from 0 to 1 interpolating position and alpha between a start and a target state
 * per item. Setup runs as beginSetup, then setupItem for each item, then finishSetup, which packs
 * the widget target rectangles with fillAlg. While running, update moves the widget targets with a
 * small force simulation (mutual repulsion plus oscillating edge walls), and accelerometer shakes
 * add random velocity and flip draw order. Each frame, addItemToDraw queues a cached, pre-scaled
 * snapshot bitmap per view, and draw sorts the queue by zOrder, renders it and clears it.
 */
package com.sonyericsson.home.layer.desktop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;

import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.paneview.Transformer;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.ViewSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DesktopTransformer implements Transformer {

    /**
     * Caps each single repulsion term; for the edge forces at density 1 the cap applies while
     * 3.33e7 / (1 + d*d) > 40000, that is within about 29 px of the wall.
     */
    private static final float MAX_REPEL_FORCE = 40000;
    private static final float DAMPING = 4;
    /**
     * Multiplies uptime in milliseconds, so the sine argument advances one radian per 1500 ms, a
     * full wave period of about 9.4 s.
     */
    private static final float WAVE_FREQUENCY_FACTOR = 1.0f / (5 * 300);
    private static final float MAX_EDGE_DISTANCE = 230;
    /**
     * The per-draw counter cycles 0..99, and a view's cached bitmap is rebuilt on the draw where
     * its hashCode modulo 100 matches the counter.
     */
    private static final int INVALIDATE_TRANSFORM_CACHE_COUNT = 100;
    /**
     * A packing attempt is accepted when its packed height is at most 1.4 times the screen height
     * at the same scale.
     */
    private static final float OVERFILL = 1.4f;
    /**
     * Compared against the magnitude of the change in acceleration divided by the event timestamp
     * gap in nanoseconds, so it equals 300 units per second.
     */
    private static final float SHAKE_THRESHOLD = 0.0000003f;
    private static final float REPEL_FACTOR = 3.33e7f;
    private static final float SHAKE_VELOCITY_FACTOR = 650;

    /**
     * Ascending order, so lower zOrder is drawn first and ends up underneath; non-widgets carry
     * Integer.MIN_VALUE and are drawn before every widget.
     */
    private static final Comparator<Transformation> DRAW_QUEUE_COMPARATOR = new Comparator<Transformation>() {
        @Override
        public int compare(Transformation lhs, Transformation rhs) {
            return lhs.zOrder < rhs.zOrder ? -1
                    : lhs.zOrder > rhs.zOrder ? 1 : 0;
        }
    };

    private int mWidth;
    private int mHeight;

    private final Paint mPaint = new Paint();

    /**
     * One entry per item passed to setupItem, kept until cleanup clears it.
     */
    private final HashMap<DesktopItem, Transformation> mTransformations =
            new HashMap<DesktopItem, Transformation>();

    /**
     * Filled by addItemToDraw and consumed and cleared by draw on every frame.
     */
    private final LinkedList<Transformation> mDrawQueue = new LinkedList<Transformation>();
    private final LinkedHashMap<Transformation, Bitmap> mBitmapsToDraw =
            new LinkedHashMap<Transformation, Bitmap>();

    /**
     * All three sensor fields are null together when the device has no accelerometer; each use
     * checks mSensorManager first.
     */
    private final SensorManager mSensorManager;
    private final AccelerometerListener mSensorEventListener;
    private final Sensor mSensor;

    /**
     * Tracks whether the transformer is resumed; draw returns it.
     */
    private boolean mRunning = false;
    /**
     * Scaled snapshots keyed by view; bitmaps stored here are recycled on invalidation and in
     * cleanup.
     */
    private HashMap<View, Bitmap> mTransformCache = new HashMap<View, Bitmap>();
    /**
     * SRC replaces destination pixels instead of blending over them.
     */
    private PorterDuffXfermode mSrcXferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    /** Current transform progress. */
    private float mProgress;

    private long mTimeOfLastUpdate;
    private boolean mSetupFinished;
    /**
     * Counts widgets during setup; it gives each widget its initial zOrder and divides the
     * pairwise repulsion in updateStep.
     */
    private int mNbrOfEnabledTransformations;
    private final int mBottomMargin;
    private final float mRepelFactor;
    private final float mMaxEdgeDistance;
    private final float mShakeVelocityFactor;

    private int mTransformCacheInvalidationCounter;

    /**
     * Uses the first accelerometer reported and scales the pixel-based constants by densityScale,
     * e.g. density 2 gives an edge distance of 460 px.
     */
    public DesktopTransformer(int bottomMargin, SensorManager sensorManager, float densityScale) {
        mBottomMargin = bottomMargin;
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (list.size() > 0) {
            mSensorManager = sensorManager;
            mSensorEventListener = new AccelerometerListener();
            mSensor = list.get(0);
        } else {
            mSensorManager = null;
            mSensorEventListener = null;
            mSensor = null;
        }
        mRepelFactor = REPEL_FACTOR * densityScale;
        mMaxEdgeDistance = MAX_EDGE_DISTANCE * densityScale;
        mShakeVelocityFactor = SHAKE_VELOCITY_FACTOR * densityScale;
    }

    /**
     * Stops sensor callbacks only if currently running.
     */
    public void onPause() {
        if (mRunning) {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(mSensorEventListener);
            }
            mRunning = false;
        }
    }

    /**
     * Resets the time base so update measures from now; if setup has not finished, the listener is
     * registered later by finishSetup.
     */
    public void onResume() {
        if (!mRunning) {
            if (mSetupFinished) {
                mTimeOfLastUpdate = SystemClock.uptimeMillis();
                if (mSensorManager != null) {
                    mSensorManager.registerListener(mSensorEventListener, mSensor,
                            SensorManager.SENSOR_DELAY_GAME);
                }
            }
            mRunning = true;
        }
    }

    /**
     * Stored unclamped; draw clamps it for alpha, but calculateDrawRect uses the raw value, so
     * rectangles extrapolate outside 0..1.
     */
    public void setProgress(float progress) {
        mProgress = progress;
    }

    /**
     * Hit-tests only widget target rectangles, not the interpolated rectangles, so non-widget
     * items never match; with overlapping widgets the match follows HashMap iteration order.
     */
    public DesktopItem getItemAt(int x, int y) {
        for (Map.Entry<DesktopItem, Transformation> entry : mTransformations.entrySet()) {
            Transformation transformation = entry.getValue();
            if (transformation.enabled && transformation.target.drawRect.contains(x, y)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Start rectangles move horizontally; a non-widget's target moves too because it is derived
     * from its start, while widget targets keep their packed positions.
     */
    public void offsetSourceRects(int offset) {
        for (Transformation t : mTransformations.values()) {
            t.start.drawRect.offset(offset, 0);
            if (!t.enabled) {
                t.target.drawRect.offset(offset, 0);
            }
        }
    }

    /**
     * Returns false when the bottom margin leaves no height; finishSetup then skips packing and
     * setup stays unfinished.
     */
    @Override
    public boolean beginSetup(int width, int height) {
        mSetupFinished = false;
        mWidth = width;
        mHeight = height - mBottomMargin;
        mNbrOfEnabledTransformations = 0;
        return mHeight > 0;
    }

    @Override
    public void setupItem(Object item, Rect startRect) {
        DesktopItem desktopItem = (DesktopItem)item;
        Transformation transformation = new Transformation();
        transformation.start = new State();
        Rect rect = RectPool.obtainRect();
        rect.set(startRect);
        transformation.start.drawRect = new RectF();
        transformation.start.drawRect.set(rect);
        transformation.start.alpha = 255;

        // Only widgets are transformed over the whole screen.
        // Other items shrink and fade out.
        if (desktopItem.getInfo() instanceof WidgetInfo
                || desktopItem.getInfo() instanceof AdvWidgetInfo) {
            transformation.enabled = true;
            // Widgets get zOrder 0, 1, 2, ... in setup order.
            transformation.zOrder = mNbrOfEnabledTransformations;
            transformation.target = new State();
            transformation.target.drawRect = new RectF();
            transformation.target.drawRect.set(rect);
            transformation.target.alpha = 255;
            mNbrOfEnabledTransformations++;
        } else {
            transformation.enabled = false;
            transformation.zOrder = Integer.MIN_VALUE;
            transformation.target = new State();
            transformation.target.drawRect = new RectF();
            transformation.target.drawRect.set(rect);
            transformation.target.alpha = 0;
            // Insetting by a third on each side leaves a centered rectangle one third the size,
            // e.g. 90x60 becomes 30x20.
            transformation.target.drawRect.inset(rect.width() / 3.0f, rect.height() / 3.0f);
        }
        RectPool.recycleRect(rect);
        mTransformations.put(desktopItem, transformation);
    }

    /**
     * Packs only when there is usable height, and registers the accelerometer if the transformer
     * is already running.
     */
    @Override
    public void finishSetup() {
        if (mHeight > 0) {
            fillAlg();
            mSetupFinished = true;
        }
        mTimeOfLastUpdate = SystemClock.uptimeMillis();
        if (mRunning && mSensorManager != null) {
            mSensorManager.registerListener(mSensorEventListener, mSensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public boolean isSetupFinished() {
        return mSetupFinished;
    }

    @Override
    public boolean isSelected(Object item) {
        return false;
    }

    /**
     * Writes the rectangle interpolated at the current progress and returns false for unknown
     * items or before setup finishes.
     */
    @Override
    public boolean getDrawRect(Object item, Rect outRect) {
        boolean result = false;
        if (!mSetupFinished) {
            LogUtil.reportError("DesktopTransformer",
                    "getDrawRect() called when setup has not finished.");
        } else {
            DesktopItem desktopItem = (DesktopItem)item;
            Transformation transformation = mTransformations.get(desktopItem);
            if (transformation != null) {
                calculateDrawRect(transformation, outRect);
                result = true;
            }
        }
        return result;
    }

    @Override
    public void update() {
        if (!mSetupFinished) {
            LogUtil.reportError("DesktopTransformer",
                    "update() called when setup has not finished.");
        } else {
            long now = SystemClock.uptimeMillis();
            long dt = now - mTimeOfLastUpdate;
            mTimeOfLastUpdate = now;
            // The millisecond gap is taken modulo 100 and converted to seconds, e.g. 250 ms
            // becomes 0.05 s and exactly 100 ms becomes 0, so one step never exceeds 0.099 s.
            updateStep((dt % 100) / 1000f);
        }
    }

    @Override
    public void addItemToDraw(Object item, View view) {
        if (!mSetupFinished) {
            LogUtil.reportError("DesktopTransformer",
                    "addItemToDraw() called when setup has not finished.");
        } else {
            Bitmap target = mTransformCache.get(view);
            // A cached bitmap whose invalidation turn has come is recycled and taken again from a
            // fresh snapshot below.
            if (target != null && shouldInvalidateTransformCache(view)) {
                mTransformCache.remove(view);
                target.recycle();
                target = null;
            }
            if (target == null) {
                Bitmap source = ViewSnapshot.getSnapshot(view);
                if (source != null) {
                    // Scaling once to the final size (the widget's target size, or the start size
                    // for other items) avoids rescaling on every frame.
                    target = Bitmap.createScaledBitmap(source,
                            getTargetWidth(item), getTargetHeight(item), true);
                    mTransformCache.put(view, target);
                    // Releases the view's drawing cache once the snapshot is scaled, for
                    // hardware-accelerated views not on a software layer.
                    if (view.isHardwareAccelerated()) {
                        if (view.getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                            view.destroyDrawingCache();
                        }
                    }
                }
            }

            // Items without a snapshot are not queued and so are not drawn this frame.
            if (target != null) {
                Transformation transformation = mTransformations.get(item);
                mDrawQueue.add(transformation);
                mBitmapsToDraw.put(transformation, target);
            }
        }
    }

    @Override
    public boolean draw(Canvas canvas) {
        if (!mSetupFinished) {
            LogUtil.reportError("DesktopTransformer",
                    "finishDraw() called when setup has not finished.");
        }

        // Collections.sort is stable, so items with equal zOrder keep the order in which they were
        // added.
        Collections.sort(mDrawQueue, DRAW_QUEUE_COMPARATOR);

        // Clamp the progress between 0 and 1.
        final float clampedProgress = MathUtil.clamp(mProgress, 0f, 1f);

        ArrayList<Rect> processedRects = new ArrayList<Rect>(mDrawQueue.size());
        for (Transformation transformation : mDrawQueue) {
            // Linear alpha blend, e.g. a non-widget at progress 0.5 gets 255 + (0 - 255) * 0.5 =
            // 127; at progress 1 it reaches 0 and is skipped.
            int alpha = (int) (transformation.start.alpha + (transformation.target.alpha -
                    transformation.start.alpha) * clampedProgress);
            if (alpha > 0) {
                Rect drawRect = RectPool.obtainRect();
                calculateDrawRect(transformation, drawRect);
                // A bitmap that overlaps nothing drawn earlier this frame is drawn with SRC,
                // replacing destination pixels; an overlapping one uses the default mode so it
                // blends over what lies beneath.
                boolean intersectsPreviousRect = false;
                final int size = processedRects.size();
                for (int i = 0; i < size; i++) {
                    if (Rect.intersects(drawRect, processedRects.get(i))) {
                        intersectsPreviousRect = true;
                        break;
                    }
                }
                mPaint.setAlpha(alpha);
                if (intersectsPreviousRect) {
                    mPaint.setXfermode(null);
                } else {
                    mPaint.setXfermode(mSrcXferMode);
                }
                canvas.drawBitmap(mBitmapsToDraw.get(transformation), null, drawRect, mPaint);
                processedRects.add(drawRect);
            }
        }
        // Returns the pooled rectangles only after all drawing is done, since each one is used for
        // the overlap test of the items that follow.
        final int size = processedRects.size();
        for (int i = 0; i < size; i++) {
            RectPool.recycleRect(processedRects.get(i));
        }
        mDrawQueue.clear();
        mBitmapsToDraw.clear();
        // Advances the invalidation slot once per frame, wrapping from 99 back to 0.
        mTransformCacheInvalidationCounter =
                (mTransformCacheInvalidationCounter + 1) % INVALIDATE_TRANSFORM_CACHE_COUNT;
        return mRunning;
    }

    /**
     * Drops all transformations and recycles every cached bitmap; mRunning is left as is, so a
     * later finishSetup re-registers the sensor if still running.
     */
    @Override
    public void cleanup() {
        mSetupFinished = false;
        mTransformations.clear();
        for (Bitmap bitmap : mTransformCache.values()) {
            bitmap.recycle();
        }
        mTransformCache.clear();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    private boolean shouldInvalidateTransformCache(View view) {
        return (view.hashCode() % INVALIDATE_TRANSFORM_CACHE_COUNT
                == mTransformCacheInvalidationCounter);
    }


    /**
     * Bitmap width: a widget's packed target width, or a non-widget's start width, which is then
     * drawn scaled down as its rectangle shrinks.
     */
    public int getTargetWidth(Object item) {
        DesktopItem desktopItem = (DesktopItem)item;
        Transformation transformation = mTransformations.get(desktopItem);
        RectF rect;
        if (transformation.enabled) {
            rect = transformation.target.drawRect;
        } else {
            rect = transformation.start.drawRect;
        }
        return (int)(rect.right - rect.left);
    }

    public int getTargetHeight(Object item) {
        DesktopItem desktopItem = (DesktopItem)item;
        Transformation transformation = mTransformations.get(desktopItem);
        RectF rect;
        if (transformation.enabled) {
            rect = transformation.target.drawRect;
        } else {
            rect = transformation.start.drawRect;
        }
        return (int)(rect.bottom - rect.top);
    }

    /**
     * Linear interpolation per edge with the raw progress, e.g. start.left 100, target.left 300
     * and progress 0.25 give 150.
     */
    private void calculateDrawRect(Transformation transformation, Rect outRect) {
        RectF start = transformation.start.drawRect;
        RectF target = transformation.target.drawRect;
        outRect.left = Math.round(start.left + (target.left - start.left) * mProgress);
        outRect.top = Math.round(start.top + (target.top - start.top) * mProgress);
        outRect.right = Math.round(start.right + (target.right - start.right) * mProgress);
        outRect.bottom = Math.round(start.bottom + (target.bottom - start.bottom) * mProgress);
    }

    /**
     * Widget targets are sorted tallest first (ties broken by wider first) and packed at scale
     * factors 1.0, 1.25, 1.5, ...; a larger factor widens the packing area, so more rectangles fit
     * per row and the packed height drops. For example, with mHeight 800, scale 1.0 accepts a
     * bottom up to 1120; if the bottom is 1300, scale 1.25 tries a width of mWidth * 1.25 with a
     * limit of 1400.
     */
    private void fillAlg() {
        float smallScaleFactor = 0.75f;
        float availableAreaWidth;
        float largestBottomOfAScreen;
        ArrayList<RectF> sortedByHeightIndex =
                new ArrayList<RectF>(mNbrOfEnabledTransformations);
        for (Transformation transformation : mTransformations.values()) {
            if (transformation.enabled) {
                sortedByHeightIndex.add(transformation.target.drawRect);
            }
        }
        Collections.sort(sortedByHeightIndex, new Comparator<RectF>() {
            /**
             * Sorts the RectF elements in reversed order according to their height,
             * placing the largest elements first in the ArrayList.
             */
            @Override
            public int compare(RectF object1, RectF object2) {
                return (object1.height() > object2.height()) ? -1
                        : (object1.height() == object2.height()) ?
                            ((object1.width() > object2.width()) ? -1 :
                                (object1.width() == object2.width()) ? 0 : 1)
                            : 1;
            }
        });
        do {
            // Scale down rectangle and try to fill our wallpaper
            smallScaleFactor += 0.25f;
            availableAreaWidth = mWidth * smallScaleFactor;
            // Computes the location for each rect in an orderly fashion, effectively filling
            // the area and updating each rect to point to the computed location.
            LinkedList<RectF> swap = new LinkedList<RectF>(sortedByHeightIndex);
            largestBottomOfAScreen = fillArea(0f, availableAreaWidth, 0f, Float.MAX_VALUE, swap);
        } while (largestBottomOfAScreen > OVERFILL * mHeight * smallScaleFactor);

        for (RectF rect : sortedByHeightIndex) {
            // Dividing every edge by the scale maps the packing area back to screen width and
            // shrinks each widget by the same factor, truncated to whole pixels, e.g. 200 px wide
            // at 1.25 becomes 160.
            rect.left = (int)(rect.left / smallScaleFactor);
            rect.top = (int)(rect.top / smallScaleFactor);
            rect.right = (int)(rect.right / smallScaleFactor);
            rect.bottom = (int)(rect.bottom / smallScaleFactor);
        }
    }

    /**
     * Recursive first-fit packing. It takes the first rectangle in list order that fits the
     * region, places it at the top-left corner, fills the strip to its right (as tall as the
     * rectangle) with further rectangles, then fills the region below across the full width. It
     * returns the y just below the last row placed, or ymin when nothing fits. A rectangle wider
     * than the region is never placed and keeps its current position.
     */
    private float fillArea(float xmin, float xmax, float ymin, float ymax, List<RectF> rects) {

        RectF alot = null;
        for (RectF rect : rects) {
            if ((rect.width() <= xmax - xmin) &&
                    (rect.height() <= ymax - ymin)) {
                alot = rect;
                break;
            }
        }

        if (alot != null) {
            rects.remove(alot);
            alot.offsetTo(xmin, ymin);
            fillArea(xmin + (int)alot.width(), xmax, ymin, ymin + (int)alot.height(),
                    rects);
            ymin = fillArea(xmin, xmax, ymin + (int)alot.height(), ymax, rects);
        }

        return ymin;
    }

    private void updateStep(float dt) {
        // Dividing by the widget count keeps the total pairwise push per widget about the same
        // however many widgets there are.
        float scaledRepelFactor = mRepelFactor / mNbrOfEnabledTransformations;
        long now = SystemClock.uptimeMillis();
        for (Transformation t : mTransformations.values()) {
            if (t.enabled) {
                float fx = 0;
                float fy = 0;
                // Repel from each other transformation.
                for (Transformation t2 : mTransformations.values()) {
                    if (t2.enabled && t2 != t) {
                        float dx = t.target.drawRect.centerX() -
                                t2.target.drawRect.centerX();
                        float dy = t.target.drawRect.centerY() -
                                t2.target.drawRect.centerY();
                        float dist2 = dx * dx + dy * dy;
                        float dist = (float) Math.sqrt(dist2);
                        float nDx = dx / dist;
                        float nDy = dy / dist;
                        // Inverse square law for repulsion.
                        fx += Math.min(MAX_REPEL_FORCE, scaledRepelFactor / (1 + dist2)) * nDx;
                        fy += Math.min(MAX_REPEL_FORCE, scaledRepelFactor / (1 + dist2)) * nDy;
                    }
                }

                // The allowed distance outside the edges oscillates over time, with a
                // phase that depends on the angle from the center of the desktop.
                float angleRad = (float) (Math.atan2(t.target.drawRect.centerX() - mWidth / 2f,
                        t.target.drawRect.centerY() - mHeight / 2f));
                float fullWaveAngle = 5;
                float phaseOffset = angleRad / fullWaveAngle;
                float wave = (float) Math.sin(now * WAVE_FREQUENCY_FACTOR + phaseOffset);
                float waveFactor = 0.3f;
                // ((wave + 1) / 2)^2 spans 0..1, so the allowed overshoot swings between the full
                // edge distance and 70% of it, e.g. 230 down to 161 px at density 1.
                float pixOutside = mMaxEdgeDistance * (1 - waveFactor * (wave + 1) / 2
                        * (wave + 1) / 2);
                // Each wall sits pixOutside beyond the screen edge; the distance is clamped at 0,
                // so a rectangle past a wall gets the largest, capped push back inward.
                float dLeft = Math.max(0, t.target.drawRect.left + pixOutside);
                fx += Math.min(MAX_REPEL_FORCE, mRepelFactor / (1 + dLeft * dLeft));
                float dRight = Math.max(0, mWidth + pixOutside - t.target.drawRect.right);
                fx -= Math.min(MAX_REPEL_FORCE, mRepelFactor / (1 + dRight * dRight));
                float dTop = Math.max(0, t.target.drawRect.top + pixOutside);
                fy += Math.min(MAX_REPEL_FORCE, mRepelFactor / (1 + dTop * dTop));
                float dBottom = Math.max(0, mHeight + pixOutside - t.target.drawRect.bottom);
                fy -= Math.min(MAX_REPEL_FORCE, mRepelFactor / (1 + dBottom * dBottom));

                // Explicit Euler integration with linear damping, e.g. dt 0.05 removes 20% of the
                // velocity before the force is added; only target rectangles move.
                t.targetVx -= t.targetVx * DAMPING * dt;
                t.targetVy -= t.targetVy * DAMPING * dt;
                t.targetVx += fx * dt;
                t.targetVy += fy * dt;
                t.target.drawRect.offset(t.targetVx * dt, t.targetVy * dt);
            }
        }
    }

    /**
     * Velocity is in pixels per second and applies to the target state only; start stays where
     * setup put it.
     */
    private static class Transformation {
        State start;
        State target;
        boolean enabled;
        int zOrder;
        float targetVx;
        float targetVy;
    }

    private static class State {
        RectF drawRect;
        int alpha;
    }

    /**
     * Detects shakes from how fast the acceleration vector changes between consecutive events.
     */
    class AccelerometerListener implements SensorEventListener {

        private static final long INVALID_TIME_STAMP = -1;
        /**
         * Milliseconds that must pass between two z-order flips, so a long shake flips draw order
         * at most once per two seconds.
         */
        private final static long MINIMUM_TIME_BETWEEN_Z_ORDER_SHUFFLES = 2000;
        private final float[] mPrevEventValues = new float[3];
        private long mTimeOfLastSensorUpdate = INVALID_TIME_STAMP;
        private long mLastZOrderShuffleTime;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The first event only records values and time, since there is nothing to compare
            // against yet.
            if (mTimeOfLastSensorUpdate != INVALID_TIME_STAMP) {
                // Sensor timestamps are in nanoseconds, so dfdt is the change in acceleration per
                // nanosecond.
                long dt = event.timestamp - mTimeOfLastSensorUpdate;
                float dfx = (event.values[0] - mPrevEventValues[0]);
                float dfy = (event.values[1] - mPrevEventValues[1]);
                float dfz = (event.values[2] - mPrevEventValues[2]);
                float dfdt = (float) (Math.sqrt((dfx * dfx + dfy * dfy + dfz * dfz)) / dt);
                if (dfdt > SHAKE_THRESHOLD) {
                    long now = SystemClock.uptimeMillis();
                    if (now - mLastZOrderShuffleTime > MINIMUM_TIME_BETWEEN_Z_ORDER_SHUFFLES) {
                        for (Transformation t : mTransformations.values()) {
                            if (t.enabled) {
                                // Negation reverses stacking, e.g. 0, 1, 2 becomes 0, -1, -2, and
                                // a second flip restores it; non-widgets stay at
                                // Integer.MIN_VALUE.
                                t.zOrder = -t.zOrder;
                            }
                        }
                        mLastZOrderShuffleTime = now;
                    }

                    for (Transformation t : mTransformations.values()) {
                        if (t.enabled) {
                            // Scales with how far the shake exceeds the threshold: at exactly the
                            // threshold the amount equals mShakeVelocityFactor (650 px/s at
                            // density 1), and each axis gets a random share in [-0.5, 0.5).
                            float amount = mShakeVelocityFactor * dfdt / SHAKE_THRESHOLD;
                            t.targetVx += ((float) Math.random() - 0.5) * amount;
                            t.targetVy += ((float) Math.random() - 0.5) * amount;
                        }
                    }
                }
            }
            // Keeps this event as the baseline for the next difference.
            System.arraycopy(event.values, 0, mPrevEventValues, 0, 3);
            mTimeOfLastSensorUpdate = event.timestamp;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
