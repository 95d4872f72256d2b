package com.velnenor.flix.debug;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

/**
 * The class measures frames per seconds, and prints the results on the screen.
 * <p>
 * Once started, samples are gathered for interval ms, then measured frame times are written to
 * the screen and the counter is reset. You can pause/resume the measurements, using there
 * respective functions, to stop the counter but preserve the previous measurements.
 * </p>
 * <p>
 * There are two ways of outputting the measurements. You can write them repeatedly to the screen.
 * Or a more screen-efficient way could be to write them only every interval-ms when FPS is started.
 * </p>
 * <ul>
 * <li>{@link #mScreenOutput} to show the measurement result on the screen</li>
 * <li>{@link #mScreenOutputInvalidateStrategy} to adjust the way the output is showed on
 * the screen</li>
 * <li>{@link #mLogOutput} to show the result in the logcat</li>
 * <li>{@link #mInterval} to set the interval in ms between how often measurements are gathered</li>
 * </ul>
 */
public final class FpsCounter {
    /* The view to invalidate */
    private View mView;

    /* Current length of fps string */
    private int mStringLength;

    /* Fps string buffer */
    private StringBuilder mFpsText = new StringBuilder();

    /* Time interval over which fps is calculated and printed */
    private long mInterval;

    /* If true, output graphically to the screen */
    private boolean mScreenOutput;

    /*
     * How output on the screen should be displayed: 1 invalidates the view every time the
     * output is drawn, 2 invalidates it every time the result is updated.
     */
    private int mScreenOutputInvalidateStrategy;

    /* If true, output frame times to log */
    private boolean mLogOutput;

    /* Keeps track of the frame times */
    public FrameCounter mFrameCounter;

    /* Max measured frame time in last frame count */
    private long mMaxFrameTime = -1;

    /* Min measured frame time in last frame count */
    private long mMinFrameTime = -1;

    /**
     * Pauses the frame counter.
     */
    public final void pause() {
        // Only a running, unpaused counter can pause. A second pause would overwrite mPauseTime
        // and lose the time already paused.
        if (!mFrameCounter.mPaused && mFrameCounter.mRunning) {
            mFrameCounter.mPaused = true;
            mFrameCounter.mPauseTime = System.nanoTime();
        }
    }

    /**
     * Draw the text on screen
     *
     * @param canvas The canvas used for rendering
     */
    public final void showFps(final Canvas canvas) {

        /* Increase the total frame count even when paused */
        if (mFrameCounter.mPaused) {
            // While paused only the total count moves. Frame count, start time and durations stay
            // frozen, so the FPS covers active time only.
            mFrameCounter.mTotalFrameCount++;

        } else {
            /* If it's running, record the frame */
            if (mFrameCounter.mRunning) {
                long time = System.nanoTime();

                // A value of -1 marks the first frame after a (re)start. That frame becomes the
                // start time and has no duration, since there is no earlier frame to measure from.
                if (mFrameCounter.mLastFrameTime == -1) {
                    mFrameCounter.mStartTime = time;
                    mFrameCounter.mFrameDuration = -1;
                    mFrameCounter.mFramePauseDuration = 0;
                    mFrameCounter.mPauseDuration = 0;
                } else {
                    ++mFrameCounter.mFrameCount;
                    // Pause time that fell between the two frames is taken out. For example, 50 ms
                    // between frames with 30 ms paused gives a 20 ms frame.
                    mFrameCounter.mFrameDuration =
                        (time - mFrameCounter.mLastFrameTime) - mFrameCounter.mFramePauseDuration;
                    // Cleared so one pause is only subtracted from a single frame.
                    mFrameCounter.mFramePauseDuration = 0;
                }
                mFrameCounter.mLastFrameTime = time;

                ++mFrameCounter.mTotalFrameCount;
            }

            /* Find the FPS */
            long frameTimeMs = mFrameCounter.mFrameDuration > 0
                ? mFrameCounter.mFrameDuration / 1000000L : -1;
            // A value of -1 means there is no duration yet. Frames shorter than 1 ms pass the
            // check above but truncate to 0 ms and are still recorded.
            if (frameTimeMs != -1) {
                if ((mMinFrameTime == -1) || (frameTimeMs < mMinFrameTime)) {
                    mMinFrameTime = frameTimeMs;
                }
                if ((mMaxFrameTime == -1) || (frameTimeMs > mMaxFrameTime)) {
                    mMaxFrameTime = frameTimeMs;
                }
            }

            /* Counted time without pauses */
            long endTime = mFrameCounter.mEndTime == 0
                ? System.nanoTime() - mFrameCounter.mPauseDuration : mFrameCounter.mEndTime;

            /* It's time to write the result to the log? */
            if ((endTime - mFrameCounter.mStartTime) / 1000000L >= mInterval) {

                /* Stop counting */
                if (mFrameCounter.mRunning) {
                    // Any pending pause is folded into mPauseDuration before the end time is
                    // frozen, so the end time excludes it.
                    mFrameCounter.resume();
                    mFrameCounter.mEndTime = System.nanoTime() - mFrameCounter.mPauseDuration;
                    mFrameCounter.mRunning = false;
                }

                /* Get the number of frames per second */
                mFpsText.setLength(0);
                mFpsText.append("FPS: ");
                // Frames are divided by the nominal interval, not the measured span, which can be
                // longer. For example, 55 frames in a 1000 ms interval gives 55.0.
                mFpsText.append(format(
                    (float) (mFrameCounter.mFrameCount * 1E09 / (mInterval * 1000000L))));
                mFpsText.append("  (min: ").append(mMinFrameTime).append("ms");
                mFpsText.append("  max: ").append(mMaxFrameTime).append("ms)");
                mFpsText.append("  Frames: ").append(mFrameCounter.mFrameCount).append(" / ")
                    .append(format(mInterval / 16.66666f));
                // The length is taken before "Total" is added, so drawing can cut the text here
                // and append a live total each frame.
                mStringLength = mFpsText.length();
                mFpsText.append("  Total: ").append(mFrameCounter.mTotalFrameCount);

                /* Print the output in the log */
                if (mLogOutput) {
                    Log.i("FPS", mFpsText.toString());
                }

                /* Toggle the text color and invalidate the screen output on update */
                if (mScreenOutput) {
                    if (mScreenOutputInvalidateStrategy == 2) {
                        // Two greens alternate on each new result so an update is visible. Any
                        // other color set from outside is left unchanged.
                        if (FrameCounter.ScreenOutput.getTextColor() == 0xFF7FFF7F) {
                            FrameCounter.ScreenOutput.setTextColor(0xFFBFFFBF);
                        } else if (FrameCounter.ScreenOutput.getTextColor() == 0xFFBFFFBF) {
                            FrameCounter.ScreenOutput.setTextColor(0xFF7FFF7F);
                        }
                        mView.invalidate(FrameCounter.ScreenOutput.getDirtyRegion());
                    }
                }

                // Min and max only cover one interval.
                mMinFrameTime = -1;
                mMaxFrameTime = -1;

                /* Reset and start counting again */
                if (!mFrameCounter.mRunning) {
                    // This also starts a counter that was never running. Its start and end times
                    // are 0, so the first call finds the interval elapsed.
                    mFrameCounter.mRunning = true;
                    mFrameCounter.mEndTime = 0;
                    mFrameCounter.mPaused = false;
                    // Set to -1 so the next recorded frame becomes the new start time.
                    mFrameCounter.mLastFrameTime = -1;
                    mFrameCounter.mFrameCount = 0;
                    mFrameCounter.mPauseDuration = 0;
                    mFrameCounter.mFramePauseDuration = 0;
                }
            }
        }

        /* Draw the screen output */
        if (mScreenOutput) {
            /* Clean up the string and draw it */
            mFpsText.setLength(mStringLength);
            // mStringLength stays 0 until the first result, so no separator is needed before
            // "Total".
            if (mStringLength != 0) {
                mFpsText.append("  ");
            }
            // The total is rebuilt on every draw, so it keeps moving between results and while
            // paused.
            mFpsText.append("Total: ").append(mFrameCounter.mTotalFrameCount);
            FrameCounter.ScreenOutput.draw(canvas, mFpsText);

            /* Invalidate the screen every time the screen output is drawn */
            if (mScreenOutputInvalidateStrategy == 1) {
                mView.invalidate(FrameCounter.ScreenOutput.getDirtyRegion());
            }
        }
    }

    /**
     * Formats the given float to two decimals only
     * @param value
     * @return The formatted value
     */
    private static float format(final float value) {
        // Rounds to two decimals, e.g. 59.876 becomes 5987.6, then 5988, then 59.88.
        return Math.round(value * 100f) / 100f;
    }

    /**
     * Keeps track of the frame rate.
     */
    public static final class FrameCounter {

        /**
         * Outputs the fps on the screen.
         */
        public static final class ScreenOutput {

            /* Position of the drawn text */
            private static int sX = 0;
            /**
             * Position, color, paint and region are static, so every FpsCounter shares them.
             */
            private static int sY = 0;

            /* The color of the text drawn */
            private static int sTextColor = 0xFF7FFF7F;

            /* The paint used when drawing the string */
            private static Paint sTextPaint;

            /* The region defining the last drawn text */
            private static Rect sDirtyRegion;

            /*
             * Static initialization
             */
            static {
                sTextPaint = new Paint();
                // The text size is in pixels.
                sTextPaint.setTextSize(26.0f);
                sTextPaint.setAntiAlias(true);
                sDirtyRegion = new Rect();
            }

            /**
             * Sets the color of the text drawn on screen.
             *
             * @param color The new color to use
             */
            public static void setTextColor(final int color) {
                sTextColor = color;
            }

            /**
             * Gets the current text color.
             * @return The color used for the text
             */
            public static int getTextColor() {
                return sTextColor;
            }

            /**
             * Gets the dirty region.
             *
             * @return The dirty region
             */
            public static Rect getDirtyRegion() {
                // This is the same Rect every time, and it is overwritten on each draw.
                return sDirtyRegion;
            }

            /**
             * Draw the string on the screen.
             *
             * @param canvas The canvas used for rendering
             * @param text The text to draw
             */
            public static void draw(final Canvas canvas, final CharSequence text) {

                /* Get the height of the string */
                float fontHeight = sTextPaint.descent() - sTextPaint.ascent();

                /* Draw a shadow behind the text */
                sTextPaint.setColor(0xFF000000);
                // The black pass is drawn first so the colored pass lands on top of it.
                canvas.drawText(
                    text, 0, text.length(),
                    sX + 2, sY + fontHeight + 2,
                    sTextPaint
                );

                /* Draw the text on the canvas at the predefined position */
                sTextPaint.setColor(sTextColor);
                canvas.drawText(
                    text, 0, text.length(),
                    sX, sY + fontHeight,
                    sTextPaint
                );

                /* Set the dirty region */
                sDirtyRegion.set(
                    sX, sY,
                    canvas.getWidth(), sY + (int) Math.ceil(fontHeight + sTextPaint.descent()) + 2
                );
            }
        } // ScreenOutput

        /* The time of the first measured frame */
        long mStartTime;

        /* The time of the last recorded frame */
        long mEndTime;

        /* Number of frames counted from start time to current time */
        int mFrameCount;

        /* Time the fps timer has been paused in ns */
        long mPauseDuration;

        /* Time when we paused in ns */
        long mPauseTime;

        /* Time the frame timer has been paused */
        long mFramePauseDuration;

        /* True if timer is paused */
        public boolean mPaused;

        /* The time it took to render the last frame in ns */
        long mFrameDuration = -1;

        /* When counting the FPS, it keeps track of the last frame time */
        long mLastFrameTime = -1;

        /* The total number of frames rendered since start was called */
        int mTotalFrameCount;

        /* Indicate if timer is running */
        boolean mRunning = false;

        /**
         * Resumes the counter when it is paused.
         */
        public final void resume() {
            if (mPaused) {
                mPaused = false;
                // This pause's length is kept so the next frame duration excludes it, and it is
                // also added to the running total.
                mFramePauseDuration = System.nanoTime() - mPauseTime;
                mPauseDuration += mFramePauseDuration;
            }
        }

    } // FrameCounter

} // FpsCounter
