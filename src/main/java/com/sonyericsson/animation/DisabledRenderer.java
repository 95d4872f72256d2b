/*
 * Draws a view's snapshot bitmap into its target rectangle, optionally grayed out and with a badge
 * icon near the top-right corner. Instances come from a static pool through obtain() and go back
 * to it through recycle(). start() records the resting rectangle. Whenever draw() gets a different
 * target, a pooled SpringMoveRenderer draws the snapshot until it reports completion, and the
 * target then becomes the new resting rectangle. draw() returns true while a move or a fade is
 * still running, so the caller keeps redrawing.
 */
package com.sonyericsson.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.util.Recyclable;
import com.sonyericsson.util.ViewSnapshot;

import java.util.ArrayList;

/**
 * Renderer class for drawing snapshots.
 */
public class DisabledRenderer implements Renderer, Recyclable {
    private final Paint mGrayOutPaint = new Paint();
    private final Paint mTransparentPaint = new Paint();
    private SpringMoveRenderer mMoveRenderer;
    private final Rect mRect = new Rect();

    private Bitmap mBadgeIcon;
    private int mBadgeOffsetX;
    private int mBadgeOffsetY;
    private boolean mIsDisabled;

    private DisabledRenderer() {
        // The lighting filter multiplies each RGB channel by 0x50/0xFF and adds nothing, so a
        // disabled item is drawn at roughly a third of its brightness.
        mGrayOutPaint.setColorFilter(new LightingColorFilter(0x505050, 0x00000000));
    }

    /**
     * Factory method that returns a {@link DisabledRenderer}
     *
     * @return a {@link DisabledRenderer}
     */
    public static DisabledRenderer obtain() {
        // Takes the most recently recycled instance first, so the pool behaves as a stack.
        return sRecycleStack.isEmpty() ? new DisabledRenderer()
                : sRecycleStack.remove(sRecycleStack.size() - 1);
    }

    @Override
    public void sendCommand(String command, int x, int y, Bundle args) {
        // A "badge" or "disable" command with null args is ignored; "stop" clears both the badge
        // and the disabled state.
        if (command.equals("badge") && args != null) {
            mBadgeIcon = args.getParcelable("badge");
            mBadgeOffsetX = x;
            mBadgeOffsetY = y;
        } else if (command.equals("stop")) {
            mBadgeIcon = null;
            mIsDisabled = false;
        } else if (command.equals("disable") && args != null) {
            mIsDisabled = args.getBoolean("disable", false);
        }
    }

    @Override
    public void start(Rect rect, int xOff, int yOff, long time) {
        // mRect is the resting position; draw() compares every target against it to decide whether
        // to animate a move.
        mRect.set(rect);
    }

    @Override
    public void offset(int dx, int dy, long time) {
    }

    @Override
    public void getCurrentRect(Rect out) {
        out.set(mRect);
    }

    @Override
    public boolean draw(View view, Canvas canvas, Rect targetRect, long time) {
        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        // Any difference in position or size from the resting rectangle sends the frame through
        // the spring move.
        if (!mRect.equals(targetRect)) {
            return drawMoveAnimation(bitmap, canvas, targetRect, time);
        } else if (bitmap != null && !bitmap.isRecycled()) {
            // While the view is fading, its alpha and scale are applied to the snapshot by hand,
            // and true is returned so frames keep coming until alpha reaches 1.
            float scale = view.getAlpha();
            if (scale < 1) {
                canvas.save();
                canvas.scale(view.getScaleX(), view.getScaleY(),
                        targetRect.centerX(), targetRect.centerY());
                mTransparentPaint.setAlpha((int)(255 * scale));
                drawItem(canvas, bitmap, targetRect, mTransparentPaint);
                canvas.restore();
                return true;
            }
            drawItem(canvas, bitmap, targetRect, mIsDisabled ? mGrayOutPaint : null);
        }
        return false;
    }

    private void drawItem(Canvas canvas, Bitmap bitmap, Rect targetRect, Paint paint) {
        canvas.drawBitmap(bitmap, null, targetRect, paint);
        // The badge's right edge sits mBadgeOffsetX pixels left of the target's right edge: with
        // right 200, icon width 24 and offset 4, it is drawn at x 172.
        if (mBadgeIcon != null) {
            canvas.drawBitmap(mBadgeIcon,
                    targetRect.right - (mBadgeIcon.getWidth() + mBadgeOffsetX),
                    targetRect.top + mBadgeOffsetY, paint);
        }
    }

    private boolean drawMoveAnimation(Bitmap bitmap, final Canvas canvas,
            final Rect targetRect, final long time) {
        int badgeX = 0;
        int badgeY = 0;
        Paint paint = null;
        if (mIsDisabled) {
            paint = mGrayOutPaint;
        }
        if (mBadgeIcon != null) {
            // Badge coordinates here are relative to the target's top-left corner, unlike
            // drawItem(), which uses absolute canvas coordinates.
            badgeX = targetRect.width() - (mBadgeIcon.getWidth() + mBadgeOffsetX);
            badgeY = mBadgeOffsetY;
        }
        // The move renderer is created on the first off-target frame and kept across frames; its
        // start offset is the distance from the resting corner to the target corner.
        if (mMoveRenderer == null) {
            mMoveRenderer = SpringMoveRenderer.obtain();
            mMoveRenderer.start(mRect, targetRect.left - mRect.left, targetRect.top - mRect.top,
                    time);
        }
        boolean redraw = mMoveRenderer.draw(bitmap, canvas, targetRect, time,
                mBadgeIcon, badgeX, badgeY, paint);
        // When the move settles, the target becomes the new resting rectangle, so the next draw()
        // takes the plain path.
        if (!redraw) {
            mRect.set(targetRect);
            mMoveRenderer.recycle();
            mMoveRenderer = null;
        }
        return redraw;
    }

    @Override
    public void recycle() {
        mBadgeIcon = null;
        if (mMoveRenderer != null) {
            mMoveRenderer.recycle();
            mMoveRenderer = null;
        }
        sRecycleStack.add(this);
    }

    @Override
    public int getPreferredLayerType() {
        return View.LAYER_TYPE_SOFTWARE;
    }

    private static final ArrayList<DisabledRenderer> sRecycleStack = new ArrayList<DisabledRenderer>();
}
