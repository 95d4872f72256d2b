/*
 * Draws a view's snapshot as a two by two vertex bitmap mesh whose corners are joined by spring
 * constraints and stepped by a PhysicsBox, so the image stretches and trails like fabric as it
 * moves. start must run first: it lays the mesh over the start rectangle, sets the constraint rest
 * lengths and pins the vertex nearest the touch point. Each draw call advances springs for alpha
 * and for the target's left and top, places the pinned vertex through moveTo, steps the physics by
 * the elapsed time and paints the snapshot plus an optional badge overlay with one shared paint.
 * sendCommand changes alpha, scale, colour filter, pinning or badge between frames, and offset
 * shifts all position state at once.
 */
package com.sonyericsson.graphics.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.Recyclable;
import com.sonyericsson.util.SpringDynamics;
import com.sonyericsson.util.ViewSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link com.sonyericsson.animation.Renderer} that draws a snapshot of a view like a fabric/pliable item.
 * Also capable of showing a badge over the view snapshot.
 *
 * @see android.graphics.Canvas#drawBitmapMesh(android.graphics.Bitmap, int, int, float[], int,
 * int[], int, android.graphics.Paint)
 */
public class MeshRenderer implements Renderer, Recyclable {
    /**
     * Time of the previous physics step in the same units as now; draw divides the gap by 1000 to
     * get seconds.
     */
    private long mAnimTime;

    /**
     * Snapshot-sized bitmap holding the badge icon at its offsets, built lazily in draw and
     * dropped when the icon, offsets or snapshot size change.
     */
    private Bitmap mBadgeOverlayBitmap;
    private final Paint mPaintBitmapMesh = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean mStarted;

    private final Mesh mMesh;
    private final List<Constraint> mConstraints;
    private final PhysicsBox mPhysicsBox;
    /**
     * Reused buffer of x,y pairs for the four vertices, eight floats, refilled each frame instead
     * of allocating.
     */
    private final float[] mMeshVertexArray;
    /**
     * Rectangle the mesh was last placed for; draw measures the jump to the target against it and
     * moveTo uses it to detect resizing.
     */
    private Rect mCurrentRect;
    private Bitmap mBadgeIcon;
    private int mBadgeOffsetX;
    private int mBadgeOffsetY;
    private final SpringDynamics mAlpha;
    /**
     * Position of the pinned vertex in the row-major list: 0 top-left, 1 top-right, 2 bottom-left,
     * 3 bottom-right, or -1 when none is pinned.
     */
    private int mClosestVertexIndex;
    private final SpringDynamics mDynamicsLeft;
    private final SpringDynamics mDynamicsTop;
    private float mScaleFactor;

    /**
     * Constructor
     */
    public MeshRenderer() {
        // Two by two vertices form a single quad, which is what the four corner cases in moveTo
        // assume.
        mMesh = new Mesh(2, 2);
        mMeshVertexArray = new float[mMesh.getWidth() * mMesh.getHeight() * 2];
        // The constraints come back horizontal first, then vertical, the order
        // setupAbsoluteConstraintsForMeshRect writes rest lengths in.
        mConstraints = MeshUtils.createConstraintListForMesh(mMesh, 750.0f);
        mPhysicsBox = new PhysicsBox(mMesh.getVertexList(), mConstraints, 15.0f);

        mCurrentRect = new Rect();

        mAlpha = new SpringDynamics();
        mAlpha.setSpring(100f, 0.75f);

        mDynamicsLeft = new SpringDynamics();
        mDynamicsTop = new SpringDynamics();
        mDynamicsLeft.setSpring(400f, 0.9f);
        mDynamicsTop.setSpring(400f, 0.9f);
    }

    @Override
    public void start(Rect startRect, int touchedX, int touchedY, long now) {
        // Later calls are ignored once started, so the mesh and pinned vertex keep the first
        // call's setup.
        if (!mStarted) {
            mAnimTime = now;
            mCurrentRect.set(startRect);

            mScaleFactor = 1.0f;
            mAlpha.setMinPosition(255f);
            mAlpha.setMaxPosition(255f);
            mAlpha.setState(255f, 0f, SystemClock.uptimeMillis());

            // Prime dynamics with start values
            mDynamicsLeft.setState(startRect.left, 0f, now);
            // Priming with the start corner and zero velocity makes the first far move spring out
            // from where the view began.
            mDynamicsTop.setState(startRect.top, 0f, now);

            MeshUtils.setupMeshAsRect(mMesh, startRect.left, startRect.top, startRect.right, startRect.bottom);
            MeshUtils.setupAbsoluteConstraintsForMeshRect(mConstraints, mMesh.getWidth(), mMesh.getHeight(),
                    startRect.width(), startRect.height());

            // touchedX and touchedY are relative to startRect and are converted to absolute
            // coordinates; a touch at (10, 10) in a rect at left 100, top 50 searches near (110,
            // 60).
            float touchedPointX = startRect.left + touchedX;
            float touchedPointY = startRect.top + touchedY;

            Vertex closestVertex = MeshUtils.findClosestVertex(touchedPointX, touchedPointY, mMesh.getVertexList());
            if (closestVertex != null) {
                mClosestVertexIndex = mMesh.getVertexList().indexOf(closestVertex);
                // AbsoluteConstraint then pushes only the other vertex of each pair, so moveTo can
                // place this one directly while the rest trail behind.
                closestVertex.movable = false;
            } else {
                mClosestVertexIndex = -1;
            }

            mStarted = true;
        }
    }

    @Override
    public void sendCommand(String command, int data1, int data2, Bundle data) {
        if (command.equals("COMMAND_PICKUP")) {
            // Pick up
            mScaleFactor = 1.2f;
            mAlpha.setMinPosition(192f);
            mAlpha.setMaxPosition(192f);
            // Re-priming with the current position and velocity lets alpha move on from its
            // present value instead of jumping.
            mAlpha.setState(mAlpha.getPosition(), mAlpha.getVelocity(), SystemClock.uptimeMillis());

        } else if (command.equals("COMMAND_DROP")) {
            // Drop
            mScaleFactor = 1.0f;
            mAlpha.setMinPosition(255f);
            mAlpha.setMaxPosition(255f);
            mAlpha.setState(mAlpha.getPosition(), mAlpha.getVelocity(), SystemClock.uptimeMillis());

        } else if (command.equals("delete_action_on")) {
            // Flag on
            mPaintBitmapMesh.setColorFilter(new LightingColorFilter(Color.RED, 0xff444444));

        } else if (command.equals("delete_action_off")) {
            // Flag off
            mPaintBitmapMesh.setColorFilter(null);

        } else if (command.equals("set_alpha")) {
            // data1 is the target alpha; both bounds take it, as in pickup and drop.
            mAlpha.setMinPosition(data1);
            mAlpha.setMaxPosition(data1);
            mAlpha.setState(mAlpha.getPosition(), mAlpha.getVelocity(), SystemClock.uptimeMillis());

        } else if (command.equals("set_scale")) {
            // Float division, so 3 and 2 give 1.5; a zero data2 yields infinity or NaN rather than
            // an exception.
            mScaleFactor = (float) data1 / (float) data2;

        } else if (command.equals("reset_closest_vertex")) {
            // Make the closest vertex movable again
            if (mClosestVertexIndex != -1) {
                // Once unpinned, the next moveTo pins whichever vertex lies nearest the target
                // rectangle's centre.
                mMesh.getVertexList().get(mClosestVertexIndex).movable = true;
                mClosestVertexIndex = -1;
            }

        } else if (command.equals("badge")) {
            if (data != null) {
                // A Bundle without a badge entry clears the icon, so no badge is drawn; a null
                // Bundle leaves everything unchanged.
                mBadgeIcon = data.getParcelable("badge");
                mBadgeOffsetX = data1;
                mBadgeOffsetY = data2;
                // Rebuild the overlay on the next draw with the new icon and offsets
                if (mBadgeOverlayBitmap != null) {
                    mBadgeOverlayBitmap.recycle();
                    mBadgeOverlayBitmap = null;
                }
            }
        }
    }

    @Override
    public void getCurrentRect(Rect inClipRect) {
        inClipRect.set(mCurrentRect);
    }

    @Override
    public boolean draw(View view, Canvas canvas, Rect endRect, long now) {
        mAlpha.update(now);

        // Update current left and top
        mDynamicsLeft.setMaxPosition(endRect.left);
        mDynamicsLeft.setMinPosition(endRect.left);
        mDynamicsTop.setMaxPosition(endRect.top);
        mDynamicsTop.setMinPosition(endRect.top);
        mDynamicsLeft.update(now);
        mDynamicsTop.update(now);

        int xDelta = endRect.left - mCurrentRect.left;
        int yDelta = endRect.top - mCurrentRect.top;

        // Check if we're dragging and really need to use springs for x and y
        if (xDelta > 100f || xDelta < -100f || yDelta > 100f || yDelta < -100f) {
            // Farther targets get softer springs: a 300 px gap gives stiffness 700, and any gap of
            // 950 px or more bottoms out at 50.
            mDynamicsLeft.setSpring(Math.max(1000 - Math.abs(xDelta), 50), 0.9f);
            mDynamicsTop.setSpring(Math.max(1000 - Math.abs(yDelta), 50), 0.9f);

            // Update location of the vertices
            Rect animRect = RectPool.obtainRect();
            animRect.set(endRect);
            // The rectangle keeps the target's size but takes its corner from the spring
            // positions, so the pinned vertex lags toward endRect.
            animRect.offsetTo((int) mDynamicsLeft.getPosition(), (int) mDynamicsTop.getPosition());
            moveTo(animRect);
            RectPool.recycleRect(animRect);
        } else {
            // Dragging
            moveTo(endRect);
        }

        // Update physics
        boolean isAnimating = mPhysicsBox.update((now - mAnimTime) / 1000.0f) || !mAlpha.isAtRest(1.0f, 0.5f);
        // The renderer reports animating while either the mesh or the alpha spring is still
        // moving.
        mAnimTime = now;

        // Get bitmap from the associated view
        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        // Without a usable snapshot nothing is painted this frame, though the physics and springs
        // have already advanced.
        if (bitmap != null && !bitmap.isRecycled()) {

            // Draw view snapshot as mesh
            mPaintBitmapMesh.setAlpha(MathUtil.clamp((int) mAlpha.getPosition(), 0, 255));
            // Mesh size is given in cells, one less than vertices per side, so the whole bitmap
            // maps onto one quad from the four x,y pairs.
            canvas.drawBitmapMesh(bitmap, mMesh.getWidth() - 1, mMesh.getHeight() - 1,
                    mMesh.getVertexArray(mMeshVertexArray), 0, null, 0, mPaintBitmapMesh);

            // The overlay reuses the filled vertex array and the same paint, so it bends with the
            // snapshot and shares its alpha and colour filter.
            if (mBadgeIcon != null) {
                // Keep the badge bitmap the same size as the snapshot
                if (mBadgeOverlayBitmap == null || (mBadgeOverlayBitmap.getWidth() != bitmap.getWidth()
                        || mBadgeOverlayBitmap.getHeight() != bitmap.getHeight())) {
                    // The overlay is rebuilt with the icon mBadgeOffsetX from the right edge and
                    // mBadgeOffsetY from the top; a 20 px icon with offset 4 on a 100 px snapshot
                    // lands at x 76.
                    if (mBadgeOverlayBitmap != null) {
                        mBadgeOverlayBitmap.recycle();
                        mBadgeOverlayBitmap = null;
                    }

                    // Create badge bitmap if needed
                    mBadgeOverlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas badgeCanvas = new Canvas(mBadgeOverlayBitmap);
                    badgeCanvas.drawBitmap(mBadgeIcon,
                            mBadgeOverlayBitmap.getWidth() - (mBadgeIcon.getWidth() + mBadgeOffsetX), mBadgeOffsetY,
                            null);
                }

                // Draw the badge bitmap as a mesh on top of the snapshot
                canvas.drawBitmapMesh(mBadgeOverlayBitmap, mMesh.getWidth() - 1, mMesh.getHeight() - 1,
                        mMeshVertexArray, 0, null, 0, mPaintBitmapMesh);
            }
        }
        return isAnimating;
    }

    @Override
    public void offset(int dx, int dy, long now) {
        // Offset vertex positions and velocity/springs
        ArrayList<Vertex> vertexList = mMesh.getVertexList();
        int N = vertexList.size();
        for (int i = 0; i < N; i++) {
            Vertex vertex = vertexList.get(i);
            vertex.x += dx;
            vertex.y += dy;
        }

        // Vertices, rectangle and springs shift together, so relative geometry and spring
        // velocities carry on unchanged.
        mCurrentRect.offset(dx, dy);
        
        mDynamicsLeft.setState(mDynamicsLeft.getPosition() + dx, mDynamicsLeft.getVelocity(), now);
        mDynamicsTop.setState(mDynamicsTop.getPosition() + dy, mDynamicsTop.getVelocity(), now);
    }

    /**
     * Moves the mesh using a absolute rectangle
     * @param endRect The rectangle for mesh
     */
    private void moveTo(Rect endRect) {
        if (mClosestVertexIndex == -1) {
            // If this is a dragDrop we do not get a start position.
            // So lets find the vertex closest to the center...
            Vertex closestVertex = MeshUtils.findClosestVertex(endRect.exactCenterX(),
                    endRect.exactCenterY(), mMesh.getVertexList());
            // Reached when start found no vertex or the pin was reset; indexOf gives the row-major
            // position of the nearest vertex.
            mClosestVertexIndex = mMesh.getVertexList().indexOf(closestVertex);
            mMesh.getVertexList().get(mClosestVertexIndex).movable = false;
        }

        // Move fixed vertex to keep up with the movements of icons
        Vertex closestVertex = mMesh.getVertexList().get(mClosestVertexIndex);
        // The pinned vertex is placed exactly on the matching corner of endRect, following the
        // row-major layout.
        switch (mClosestVertexIndex) {
            case 0: // top-left
                closestVertex.x = endRect.left;
                closestVertex.y = endRect.top;
                break;
            case 1: // top-right
                closestVertex.x = endRect.right;
                closestVertex.y = endRect.top;
                break;
            case 2: // bottom-left
                closestVertex.x = endRect.left;
                closestVertex.y = endRect.bottom;
                break;
            case 3: // bottom-right
                closestVertex.x = endRect.right;
                closestVertex.y = endRect.bottom;
                break;
        }

        // Check if we're resizing or just moving
        if (endRect.width() != mCurrentRect.width() || endRect.height() != mCurrentRect.height()) {
            // Shrinking from width 100 to 80 gives dw 20, moving a right-side pin 20 px left of
            // endRect.right; a top-left pin has no case here.
            int dw = mCurrentRect.width() - endRect.width();
            int dh = mCurrentRect.height() - endRect.height();
            // Adjust other vertices according to the change in size
            switch (mClosestVertexIndex) {
                case 1: // top-right
                    closestVertex.x -= dw;
                    break;
                case 2: // bottom-left
                    closestVertex.y -= dh;
                    break;
                case 3: // bottom-right
                    closestVertex.x -= dw;
                    closestVertex.y -= dh;
                    break;
            }
        }

        // Rest lengths are the new size times mScaleFactor over one cell, so 80 by 60 at scale 1.2
        // gives dx 96 and dy 72.
        MeshUtils.setupAbsoluteConstraintsForMeshRect(mConstraints, mMesh.getWidth(), mMesh.getHeight(),
                (endRect.width() * mScaleFactor), (endRect.height() * mScaleFactor));
        // Stored only after the comparisons above, so the next frame measures against this
        // rectangle.
        mCurrentRect.set(endRect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recycle() {
        // Remove reference to badge bitmap
        if (mBadgeOverlayBitmap != null) {
            // Only the overlay this renderer created is recycled; the snapshot and badge icon are
            // left untouched.
            mBadgeOverlayBitmap.recycle();
            mBadgeOverlayBitmap = null;
        }
    }

    @Override
    public int getPreferredLayerType() {
        return View.LAYER_TYPE_SOFTWARE;
    }
}
