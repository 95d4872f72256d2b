package com.velnenor.home.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.util.Pools;
import android.util.Log;

/*
 * The WallpaperWorker spawns a thread that handles the calls to the WallpaperManager as messages
 * from a Handler, so that they run off the calling thread and in the order they are posted.
 */
public final class WallpaperWorker {
    private static WallpaperWorker sWallpaperWorker = null;

    private static final String LOG_TAG = "WallpaperWorker";
    private static final int WHAT_SET_WALLPAPER_OFFSETS = 1;
    private static final int WHAT_SET_WALLPAPER_OFFSET_STEPS = 2;
    private static final int WHAT_SEND_WALLPAPER_COMMAND = 3;
    private static final int WHAT_SUGGEST_DESIRED_DIMENSIONS = 4;

    final WallpaperManager mWallpaperManager;
    private Handler mHandler;
    private final HandlerThread mHandlerThread;
    public final OffsetAsyncParamsPool mOffsetAsyncParamsPool;

    /**
     * Gives the singleton instance of a WallpaperWorker.
     * @param context context of the application
     * @return the singleton instance of the WallpaperWorker
     */
    public static WallpaperWorker getInstance(Context context) {
        // The first call creates the worker and starts its thread. Later calls return that same
        // instance and ignore their context argument.
        if (sWallpaperWorker == null) {
            sWallpaperWorker = new WallpaperWorker(context);
        }
        return sWallpaperWorker;
    }

    /**
     * Private constructor to enable the singleton instance to be created.
     * @param context context to be supplied to the singleton created
     */
    private WallpaperWorker(Context context) {
        mWallpaperManager = WallpaperManager.getInstance(context);
        mOffsetAsyncParamsPool = new OffsetAsyncParamsPool();

        // The worker thread runs with background priority.
        mHandlerThread = new HandlerThread("WallpaperWorker", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread is started here so that its looper can be requested later.
        // HandlerThread.getLooper waits for the looper to be prepared and returns null only if the
        // thread is not alive.
        mHandlerThread.start();
    }

    /**
     * Creates and initializes a handler to the WallpaperWorker thread if the current handler is
     * null.
     * @return A handler which will execute tasks on the WallpaperWorker thread.
     * @throws IllegalStateException if the WallpaperWorker thread has no looper.
     */
    public Handler lazilyInitializeHandler() {
        // The handler is created on first use and then reused, so every message goes to the one
        // worker thread in posting order.
        if (mHandler == null) {
            Looper threadLooper = mHandlerThread.getLooper();
            if (threadLooper != null) {
                mHandler = new WallpaperHandler(threadLooper);
            } else {
                // This is reached only when the worker thread is no longer alive and has no looper
                // to give.
                throw new IllegalStateException();
            }
        }
        return mHandler;
    }

    /**
     * Checks the passed message argument to be of the expected instance.
     * @param arg message argument to check
     * @param clazz the expected class to that the passed object should be an instance of
     * @throws IllegalArgumentException if the passed arg is not of the expected instance.
     */
    static void checkMessageParameter(Object arg, Class<?> clazz) throws IllegalArgumentException {
        // A null arg fails isInstance, so a message with no obj is rejected as well.
        if (!clazz.isInstance(arg)) {
            throw new IllegalArgumentException(
                    "Message parameter was not of expected class:" + clazz);
        }
    }

    /**
     * A Handler connected to the WallpaperWorker thread.
     */
    private final class WallpaperHandler extends Handler {

        /**
         * Creates a WallpaperHandler on the passed looper.
         * @param looper looper to execute the messages handled
         */
        public WallpaperHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_SUGGEST_DESIRED_DIMENSIONS:
                // arg1 and arg2 carry the width and height. The suggestion is sent only if it
                // differs from the current desired size. For example, a current size of 2160x1920
                // and a message of 2160x1920 sends nothing.
                int minimumWidth = msg.arg1;
                int minimumHeight = msg.arg2;
                int desiredMinimumWidth = mWallpaperManager.getDesiredMinimumWidth();
                int desiredMinimumHeight = mWallpaperManager.getDesiredMinimumHeight();
                if (minimumWidth != desiredMinimumWidth
                        || minimumHeight != desiredMinimumHeight) {
                    mWallpaperManager.suggestDesiredDimensions(minimumWidth, minimumHeight);
                }
                break;
            case WHAT_SET_WALLPAPER_OFFSET_STEPS:
                checkMessageParameter(msg.obj, OffsetStepsAsyncParams.class);
                OffsetStepsAsyncParams steps = (OffsetStepsAsyncParams) msg.obj;
                mWallpaperManager.setWallpaperOffsetSteps(steps.xStep, steps.yStep);
                break;
            case WHAT_SET_WALLPAPER_OFFSETS:
                checkMessageParameter(msg.obj, OffsetAsyncParams.class);
                OffsetAsyncParams offsets = (OffsetAsyncParams) msg.obj;
                // An IllegalArgumentException here is logged rather than rethrown, so one bad call
                // does not stop the worker thread.
                try {
                    mWallpaperManager.setWallpaperOffsets(
                            offsets.winToken, offsets.xOffset, offsets.yOffset);
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, "IllegalArgumentException " + e.getMessage());
                }
                // The params go back to the pool whether or not the call threw, so the sender must
                // not touch them after posting. Releasing an instance that is already in the pool
                // makes Pools throw IllegalStateException.
                mOffsetAsyncParamsPool.mOffsetAsyncParamsPool.release(offsets);
                break;
            case WHAT_SEND_WALLPAPER_COMMAND:
                checkMessageParameter(msg.obj, CommandAsyncParams.class);
                // Command params are not pooled, so each command carries its own object.
                final CommandAsyncParams commandParam = (CommandAsyncParams) msg.obj;
                try {
                    mWallpaperManager.sendWallpaperCommand(commandParam.winToken, commandParam.action,
                            commandParam.x, commandParam.y, commandParam.z, commandParam.extras);
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, "IllegalArgumentException " + e.getMessage());
                }
                break;
            default:
                // Messages with an unknown what are logged and dropped.
                Log.e(LOG_TAG, "Unknown message sent:" + msg);
                break;
            }
        }
    }

    /**
     * Entity to hold the parameters to be sent to the wallpaper manager for a sendWallpaperCommand
     */
    static class CommandAsyncParams {
        public final IBinder winToken;
        public final String action;
        public final int x;
        public final int y;
        public final int z;
        public final Bundle extras;

        public CommandAsyncParams(IBinder winToken, String action, int x, int y, Bundle extras) {
            this.winToken = winToken;
            this.action = action;
            this.x = x;
            this.y = y;
            // z is always 0 for commands built here.
            this.z = 0;
            this.extras = extras;
        }
    }

    /**
     * Entity to hold the parameters to be sent to the wallpaper manager for a setWallpaperOffsetSteps
     */
    static class OffsetStepsAsyncParams {
        public final float xStep;
        public final float yStep;

        public OffsetStepsAsyncParams(float xStep) {
            this.xStep = xStep;
            // yStep is always 1.0f, and only the horizontal step varies.
            this.yStep = 1.0f;
        }
    }

    /**
     * Entity to hold the parameters to be sent to the wallpaper manager for a setWallpaperOffsets
     */
    static class OffsetAsyncParams {
        /**
         * These fields are mutable so that instances can be refilled and reused through the pool.
         */
        public IBinder winToken;
        public float xOffset;
        public float yOffset;
    }

    final static class OffsetAsyncParamsPool {
        public final Pools.SynchronizedPool<OffsetAsyncParams> mOffsetAsyncParamsPool;

        public OffsetAsyncParamsPool() {
            // At most 15 released instances are kept. When the pool is full, release returns false
            // and the object is left for garbage collection.
            mOffsetAsyncParamsPool = new Pools.SynchronizedPool<>(15);
        }
    }
}
