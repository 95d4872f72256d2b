package com.sonyericsson.home.layer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sonyericsson.home.R;

/**
 * A custom Hint View that can be used to display info that an EditorItem already is occupied
 */
public class HintView extends ImageView {

    // Hint types
    /**
     * Hint type that shows that the underlying place is free.
     */
    public static final int HINT_TYPE_FREE = 0;
    /**
     * Hint type that shows that the underlying place is occupied.
     */
    public static final int HINT_TYPE_OCCUPIED = 1;
    /**
     * Hint type for an action.
     */
    public static final int HINT_TYPE_ACTION = 2;
    /**
     * Hint type for deleting.
     */
    public static final int HINT_TYPE_DELETE = 3;
    /**
     * Hint type drawn as an outlined indicator.
     */
    public static final int HINT_TYPE_INDICATOR = 4;
    /**
     * Hint type that shows a folder image.
     */
    public static final int HINT_TYPE_FOLDER = 5;

    private final Paint mPaint = new Paint();
    private Bitmap mFreeBitmap;
    private Bitmap mOccupiedBitmap;
    private Bitmap mDeleteBitmap;
    private final int mCornerRadius;
    private final RectF mRect = new RectF();
    private final float mStrokeWidth;
    private boolean mDrawFolderHint;

    /**
     * Constructs a new Hint View with the occupied hint type.
     * @param context The context.
     * @param attrs The attribute set.
     */
    public HintView(final Context context, final AttributeSet attrs) {
        // All three pattern bitmaps are decoded up front as ARGB_8888 so their alpha survives
        // tiling. Changing the type only swaps shaders.
        super(context, attrs);
        final Resources res = context.getResources();
        mCornerRadius = res.getDimensionPixelSize(R.dimen.hint_corner_radius);
        mStrokeWidth = res.getDimensionPixelSize(R.dimen.hint_stroke_width);
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        mOccupiedBitmap = BitmapFactory.decodeResource(
                res, R.drawable.home_hint_occupied, bitmapOptions);
        mFreeBitmap = BitmapFactory.decodeResource(
                res, R.drawable.home_hint_free, bitmapOptions);
        mDeleteBitmap = BitmapFactory.decodeResource(
                res, R.drawable.home_hint_delete, bitmapOptions);
        setScaleType(ScaleType.FIT_CENTER);
        // Starts as an occupied hint. A HintInfo defaults to free, and AdapterHelper sets the type
        // on every bind.
        setHintType(HINT_TYPE_OCCUPIED);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Only the folder type draws the ImageView's drawable. Every other type paints a rounded
        // rectangle with the current shader.
        if (mDrawFolderHint) {
            super.onDraw(canvas);
        } else {
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Stored in local coordinates: a view laid out from left 10 to right 110 gets a rect 100
        // wide starting at 0.
        mRect.set(0, 0, right - left, bottom - top);
    }

    /**
     * Sets the type of for this specific hint.
     * @param type One of the hint types {@link HintView#HINT_TYPE_FREE},
     *             {@link HintView#HINT_TYPE_OCCUPIED},
     *             {@link HintView#HINT_TYPE_ACTION}, {@link HintView#HINT_TYPE_DELETE},
     *             {@link HintView#HINT_TYPE_INDICATOR} or {@link HintView#HINT_TYPE_FOLDER}
     */
    public void setHintType(final int type) {
        // The folder type leaves the paint untouched, since it is drawn from the image drawable
        // instead.
        mDrawFolderHint = HINT_TYPE_FOLDER == type;
        if (!mDrawFolderHint) {
            Bitmap bitmap;
            if (type == HINT_TYPE_OCCUPIED) {
                bitmap = mOccupiedBitmap;
            } else if (type == HINT_TYPE_DELETE) {
                bitmap = mDeleteBitmap;
            } else {
                // Free, action, indicator and any unknown type all use the free pattern.
                bitmap = mFreeBitmap;
            }
            final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            // The indicator draws only the outline of the rectangle, stroked with the pattern.
            if (type == HINT_TYPE_INDICATOR) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mStrokeWidth);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
            }
            // Tiles are drawn without bitmap filtering.
            mPaint.setFilterBitmap(false);
            mPaint.setShader(shader);
        }
        // Redraws for every type, including folder.
        invalidate();
    }
}
