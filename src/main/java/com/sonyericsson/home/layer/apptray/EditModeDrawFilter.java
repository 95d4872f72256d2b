/*
 * Gives the apptray's edit mode a wobble effect by redrawing an off-screen bitmap through a warped
 * grid. onSizeChanged must run first, since it creates the bitmap behind both getOffScreenCanvas
 * and draw. Content is drawn into the cleared off-screen canvas, then draw warps it onto the real
 * canvas. startEffect and stopEffect only set a target strength, and draw eases the strength
 * toward it.
 */
package com.sonyericsson.home.layer.apptray;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.SystemClock;

import com.sonyericsson.graphics.mesh.Mesh;
import com.sonyericsson.graphics.mesh.MeshUtils;
import com.sonyericsson.paneview.PaneView;

/**
 * A drawing filter for apptray edit mode.
 */

public class EditModeDrawFilter implements PaneView.DrawFilter {

    private static final int ROWS = 5;
    private static final int COLS = 5;
    private static final float AMPLITUDE = 5;
    private static final double FREQUENCY_FACTOR = 0.003; // Multiply by value in ms to get
                                                          // temporal frequency
    private static final float STRENGTH_THRESHOLD = 0.1f;
    private static final float MOVE_SPEED = 0.2f;
    /**
     * Grid vertices are stored as x,y pairs, 5 by 5 giving 50 floats; the source holds the
     * undistorted grid.
     */
    private final float[] mSourceMesh = new float[2 * ROWS * COLS];
    private final float[] mDrawMesh = new float[2 * ROWS * COLS];
    private final Canvas mCanvas = new Canvas();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    private float mStrength;
    private float mTargetStrength;

    @Override
    public void onSizeChanged(int width, int height) {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // A zero or negative size leaves mBitmap null.
        if (width > 0 && height > 0) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
            Mesh tmpMesh = new Mesh(COLS, ROWS);
            MeshUtils.setupMeshAsRect(tmpMesh, 0, 0, width, height);
            tmpMesh.getVertexArray(mSourceMesh);
        }
    }

    @Override
    public Canvas getOffScreenCanvas() {
        // Clearing to transparent stops the previous frame's pixels from showing through.
        mCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        return mCanvas;
    }

    @Override
    public boolean isActive() {
        return mTargetStrength > 0 || mStrength > STRENGTH_THRESHOLD;
    }

    @Override
    public boolean draw(Canvas canvas) {
        long time = SystemClock.uptimeMillis();
        // Eases 20% of the way toward the target per frame: 0, 0.2, 0.36 after start; after stop,
        // 1 decays below 0.1 in 11 frames.
        mStrength = MOVE_SPEED * mTargetStrength + (1 - MOVE_SPEED) * mStrength;
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                // The sin/cos pair moves each vertex in a circle of radius strength times 5
                // pixels, repeating about every 2094 ms; x+y offsets the phase diagonally.
                mDrawMesh[y * COLS * 2 + x * 2 + 0] =
                        mSourceMesh[y * COLS * 2 + x * 2 + 0] + mStrength * AMPLITUDE
                                * (float)Math.sin(x + y + time * FREQUENCY_FACTOR);
                mDrawMesh[y * COLS * 2 + x * 2 + 1] =
                        mSourceMesh[y * COLS * 2 + x * 2 + 1] + mStrength * AMPLITUDE
                                * (float)Math.cos(x + y + time * FREQUENCY_FACTOR);
            }
        }
        // Five vertices per side form 4 by 4 cells.
        canvas.drawBitmapMesh(mBitmap, COLS - 1, ROWS - 1, mDrawMesh, 0, null, 0, mPaint);

        return isActive();
    }

    /**
     * Starts the mesh drawing effect.
     */
    public void startEffect() {
        mTargetStrength = 1.0f;
    }
    /**
     * Stops the mesh drawing effect.
     */
    public void stopEffect() {
        mTargetStrength = 0.0f;
    }

}
