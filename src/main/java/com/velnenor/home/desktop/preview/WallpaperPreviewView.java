/*
 * Shows a display-sized preview of a wallpaper bitmap inside a clipping container, with a drop
 * shadow, an optional bottom overlay and a rendered text label underneath, and lets the user pan
 * and pinch-zoom the image when cropping is enabled. In cropping mode each touch event takes two
 * paths: the summed movement of all fingers drives one virtual pointer into a gesture detector,
 * whose two ListTouchHelpers move the image along x and y, while the raw event goes to a
 * ScaleGestureDetector that calls onScale. Both paths store the image position through
 * setWallpaperPositionInsideView, which limits it to half the overflow of the scaled image.
 * getCropInfo turns that position and scale into a fractional crop rectangle, widens it toward the
 * wallpaper manager's desired minimum size and maps it back for rotated images. Checksums record
 * whether the shown wallpaper differs from the original, and updatePosition moves the whole view,
 * optionally with a spring.
 */
package com.velnenor.home.desktop.preview;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Size;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.DisplayData;
import com.velnenor.home.presenter.view.HomeAccessibleButton;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.OnClickListener;
import com.velnenor.home.ui.Point3D;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;

import java.util.Objects;

public class WallpaperPreviewView extends Component
        implements ScaleGestureDetector.OnScaleGestureListener, Scene.Touchable.Dispatcher {

    /**
     * Alignment fractions for the image inside the container, where 0.5 centers it;
     * updateWallpaperLayout re-applies them and getCropInfo uses the horizontal one to share out
     * extra crop width.
     */
    private float mOffsetX = 0.5f;
    private float mOffsetY = 0.5f;

    /**
     * Bitmap size multiplied by the density passed to setWallpaper; it is compared with the
     * container size to choose between fitting and natural size.
     */
    private float mOriginalWidth;
    private float mOriginalHeight;

    /**
     * Fade-in used when one gallery image replaces another; setWallpaper finishes and removes it
     * before starting a new swap.
     */
    private ComponentAnimation mReplaceImageAnim;

    /**
     * Reset to -1 by every setWallpaper call.
     */
    public int mWallpaperId = -1;
    public long mWallpaperChecksum;
    /**
     * Baseline that hasWallpaperChanged compares mWallpaperChecksum against.
     */
    private long mOriginalWallpaperChecksum;

    /**
     * Gates custom touch handling and the start of scale gestures, and forces the image to be
     * fitted to the container.
     */
    private boolean mIsCroppingEnabled = false;

    private GestureDetector mGestureDetector;
    private ListTouchHelper mScrollHelperX;
    private ListTouchHelper mScrollHelperY;
    private ScaleGestureDetector mScaleDetector;

    /**
     * Last seen position of each pointer, keyed by pointer id, used to work out per-move deltas;
     * cleared on up, cancel, scale end and enableCropping.
     */
    private final SparseArray<PointF> mPointers = new SparseArray<PointF>();
    /**
     * Pointer count of the previous event; onScale does nothing while it differs from the current
     * count, so the event in which a finger is added or lifted never scales.
     */
    int mNumberOfPointers = 0;
    private int mNewNumberOfPointers = 0;
    /**
     * Upper bound for pinch zoom, recomputed for each non-null bitmap.
     */
    private float mMaxScaling = 1f;
    /**
     * Accumulated position of the virtual single pointer fed to the gesture detector; reset to 0
     * on ACTION_DOWN.
     */
    private float mScrollX;
    private float mScrollY;
    /**
     * Endpoints interpolated by mZoomTask.
     */
    Point3D mStartPosition;
    Point3D mEndPosition;
    private DynamicsTask<SpringDynamics> mZoomTask;
    /**
     * Scale at which this view is shown; dragging speed is its inverse and mMaxScaling is computed
     * against the container at this scale.
     */
    private float mViewScaling;
    private final NinePatchImage mWallpaperDropShadow;
    protected final Component mWallpaperContainer;
    public RotatableImage mWallpaperImage;
    /**
     * Holds the previous image while the new one fades in; the two fields swap roles on each
     * gallery replacement.
     */
    RotatableImage mTempWallpaperImage;
    final Image mOverlayBottom;
    private final TextView mTextView;
    private final Image mLabelImage;
    public OnClickListener mClickListener;
    protected final HomeAccessibleButton mButton;

    /**
     * Adds the drop shadow first, then the clipping container holding the image and overlay, then
     * the label, and the button last. Both scroll helpers listen to one gesture detector, and each
     * helper's onMove changes only its own axis before re-clamping.
     */
    public WallpaperPreviewView(final Scene scene) {
        super(scene);
        setCameraProjection(2);
        mWallpaperDropShadow = new NinePatchImage(scene, R.drawable.wallpaper_dropshadow_trans);
        mWallpaperDropShadow.cacheBitmapIfAbsent();
        mWallpaperDropShadow.setAlpha(0.35f);
        addChild(mWallpaperDropShadow);
        mWallpaperContainer = new Component(scene);
        mWallpaperContainer.setClippingEnabled(true);
        mWallpaperImage = new RotatableImage(scene, 0);
        mWallpaperContainer.addChild(mWallpaperImage);
        addChild(mWallpaperContainer);
        mOverlayBottom = new Image(scene);
        mOverlayBottom.setVisible(false);
        mWallpaperContainer.addChild(mOverlayBottom);
        Context context = scene.getContext();
        int color = context.getResources().getColor(R.color.desktop_text_shadow_color);
        mTextView = TextViewUtilities.createTextView(context,
                context.getResources().getDimensionPixelSize(R.dimen.wallpaper_preview_text_size));
        mTextView.setShadowLayer(4f, 2f, 2f, color);
        mLabelImage = new Image(scene);
        addChild(mLabelImage);

        mButton = new HomeAccessibleButton(scene) {
            @Override
            public void onClick(float x, float y) {
                if (mClickListener != null) {
                    mClickListener.onClick();
                }
            }
        };
        mGestureDetector = new GestureDetector(scene.getContext());
        mGestureDetector.setTouchSlop();
        mScrollHelperX = new ListTouchHelper(scene.getContext(), scene.getScheduler());
        mScrollHelperX.addListener(new ListTouchHelper.Listener.Adapter() {
            @Override
            public void onMove(float deltaPosition) {
                // Adds only this helper's delta to x and keeps y, then re-clamps the result.
                float x = mWallpaperImage.getX() + mScrollHelperX.getDeltaPosition();
                float y = mWallpaperImage.getY();
                setWallpaperPositionInsideView(x, y);
                scene.invalidate();
            }
        });
        mScrollHelperX.setDirection(1);
        mGestureDetector.addGestureListener(mScrollHelperX);
        setupScrollHelper(mScrollHelperX);

        mScrollHelperY = new ListTouchHelper(scene.getContext(), scene.getScheduler());
        mScrollHelperY.addListener(new ListTouchHelper.Listener.Adapter() {
            @Override
            public void onMove(float deltaPosition) {
                float x = mWallpaperImage.getX();
                float y = mWallpaperImage.getY() + mScrollHelperY.getDeltaPosition();
                setWallpaperPositionInsideView(x, y);
                scene.invalidate();
            }
        });
        mScrollHelperY.setDirection(0);
        mGestureDetector.addGestureListener(mScrollHelperY);
        setupScrollHelper(mScrollHelperY);
        // Must run after both helpers exist because it sets their dragging speed.
        saveViewScaling(1f);
        addChild(mButton);
        if (CompatUtils.hasNougatOrHigher()) {
            mButton.setProperty("KeyboardFocusGroup", "ApplyCuiGridViewGroup");
        }
    }

    protected final void setButtonId(int id) {
        mButton.setId(id);
    }

    /**
     * Gives both axes the same settings; with rubberbanding off, setWallpaperPositionInsideView is
     * the only limit on how far the image moves.
     */
    private static void setupScrollHelper(ListTouchHelper helper) {
        helper.setPixelPreciseParams();
        helper.setRubberbandEnabled(false, false);
        helper.adjustFlingFriction(4f);
    }

    /**
     * Re-renders the label bitmap only when the resolved text actually changes, using the view's
     * current width.
     */
    public final void setLabel(int labelResId) {
        CharSequence oldText = mTextView.getText();
        mTextView.setText(labelResId);
        CharSequence newText = mTextView.getText();
        if (!Objects.equals(oldText, newText)) {
            mLabelImage.setBitmap(Utils.createBitmapFromView(
                    mTextView, (int) getWidth(), -1, Bitmap.Config.ARGB_4444));
        }
    }

    /**
     * In right-to-left layouts the overlay's horizontal scaling is negated so the image appears
     * mirrored.
     */
    final void setOverlayBottom(int resId) {
        mOverlayBottom.setBitmap(resId);
        mOverlayBottom.setVisible(true);
        if (LayoutUtils.useRtlLayoutDirection(mScene)) {
            mOverlayBottom.setScaling(
                    -mOverlayBottom.getScalingX(),
                    mOverlayBottom.getScalingY());
        }
    }

    /**
     * The label padding is applied before the size check, so it is set even when the display size
     * is still unknown (zero) and the method returns early. The container takes the full display
     * size including bars, and the view's height adds the label image height below it.
     */
    public final void updateLayout() {
        Resources res = mScene.getContext().getResources();
        mLabelImage.setPadding(0, res.getDimensionPixelSize(
                R.dimen.wallpaper_preview_text_padding_top), 0, res.getDimensionPixelSize(
                R.dimen.wallpaper_preview_text_padding_bottom));
        Point displaySize = DisplayData.getDisplaySizeIncludingBars();
        if (displaySize.x == 0 || displaySize.y == 0) {
            return;
        }
        mWallpaperContainer.setSize(displaySize.x, displaySize.y);
        mWallpaperDropShadow.setContentSize(
                mWallpaperContainer.getWidth(), mWallpaperContainer.getHeight());
        Rect pad = mWallpaperDropShadow.getNinePatchPadding();
        // Pivots the shadow at the centre of its content area, offset by the nine-patch padding so
        // the shadow's transparent margin is not counted.
        mWallpaperDropShadow.setPivotPoint(
                mWallpaperDropShadow.convertPxToPivotX(
                        pad.left + mWallpaperDropShadow.getContentWidth() * 0.5f),
                mWallpaperDropShadow.convertPxToPivotY(
                        pad.top + mWallpaperDropShadow.getContentHeight() * 0.5f));
        mOverlayBottom.setSizeToFit(
                mWallpaperContainer.getWidth(), Float.POSITIVE_INFINITY, false);
        setSize(displaySize.x, displaySize.y + mLabelImage.getHeight());
    }

    /**
     * Predicts the size updateLayout produces without building a view, measuring the label text
     * with the default typeface. For example a 1920 px display, text height 20 and paddings 8 and
     * 4 give a height of 1952; without a label it is 1920.
     */
    public static Size getSize(Context context, boolean withLabel) {
        Point displaySize = DisplayData.getDisplaySizeIncludingBars();
        int width = displaySize.x;
        int height;
        if (withLabel) {
            Resources res = context.getResources();
            Typeface font = Typeface.DEFAULT;
            int size = res.getDimensionPixelSize(R.dimen.wallpaper_preview_text_size);
            Paint textPaint = new Paint();
            textPaint.setTextSize(size);
            textPaint.setTypeface(font);
            int textHeight = Math.round(textPaint.descent() - textPaint.ascent());
            int textPaddingTop = res.getDimensionPixelSize(R.dimen.wallpaper_preview_text_padding_top);
            int textPaddingBottom = res.getDimensionPixelSize(R.dimen.wallpaper_preview_text_padding_bottom);
            height = displaySize.y + textHeight + textPaddingTop + textPaddingBottom;
        } else {
            height = displaySize.y;
        }
        return new Size(width, height);
    }

    /**
     * The container is placed top-centred and the label bottom-centred, so the label fills the
     * extra height below the container; the wallpaper image is re-fitted to the new container
     * size.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mButton.setSizeToParent();
        Layouter.place(mWallpaperContainer, 0.5f, 0, this, 0.5f, 0);
        Layouter.place(mWallpaperDropShadow, mWallpaperContainer, 0.5f, 0.5f);
        updateWallpaperLayout();
        Layouter.place(mOverlayBottom, 0.5f, 1, mWallpaperContainer, 0.5f, 1);
        Layouter.place(mLabelImage, 0.5f, 1, this, 0.5f, 1);
    }

    /**
     * Places the image so that its point at the given fractions lines up with the container's
     * point at the same fractions: 0 aligns left edges, 1 right edges, 0.5 centres. Because this
     * sets the position again, any pan is discarded. Before Android N an axis on which the image
     * is smaller than the container is always centred.
     */
    public final void updateWallpaperOffsets(float horizontalOffset, float verticalOffset) {
        mOffsetX = horizontalOffset;
        mOffsetY = verticalOffset;

        float alignX = horizontalOffset;
        float alignY = verticalOffset;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (mOriginalWidth < mWallpaperContainer.getWidth()) {
                alignX = 0.5f;
            }
            if (mOriginalHeight < mWallpaperContainer.getHeight()) {
                alignY = 0.5f;
            }
        }
        Layouter.place(mWallpaperImage, alignX, alignY, mWallpaperContainer, alignX, alignY);
    }

    /**
     * Any running fade is finished first so the old image's bitmap is released before the fields
     * are reused.
     */
    public final void setWallpaper(Bitmap bitmap, long checksum, float density, int rotation, boolean fromGallery) {
        if (mReplaceImageAnim != null) {
            mReplaceImageAnim.stop();
            mReplaceImageAnim.onFinish();
            mScene.removeTask(mReplaceImageAnim);
            mReplaceImageAnim = null;
        }
        // Swaps the two images so the new bitmap goes into a component placed at the old one's
        // position, while the old image stays in the container until the fade ends.
        if (mWallpaperImage.getBitmap() != null && fromGallery) {
            if (mTempWallpaperImage == null) {
                mTempWallpaperImage = new RotatableImage(mScene, rotation);
            } else {
                mTempWallpaperImage.setImageRotation(rotation);
            }

            RotatableImage temp = mTempWallpaperImage;
            mTempWallpaperImage = mWallpaperImage;
            mWallpaperImage = temp;
            mWallpaperImage.setPosition(
                    mTempWallpaperImage.getX(),
                    mTempWallpaperImage.getY(),
                    mTempWallpaperImage.getZ());
            mWallpaperContainer.addChildAfter(mTempWallpaperImage, mWallpaperImage);
        } else {
            mWallpaperImage.setImageRotation(rotation);
        }

        mWallpaperImage.setBitmap(bitmap);
        mWallpaperId = -1;
        mWallpaperChecksum = checksum;
        if (bitmap != null) {
            mOriginalWidth = bitmap.getWidth() * density;
            mOriginalHeight = bitmap.getHeight() * density;
            // Five times the scaling that Utils.calculateScalingToFit returns for the on-screen
            // container, never below 1. For example a returned 0.5 allows zoom up to 2.5, while
            // 0.1 gives 0.5 and is raised to 1.
            mMaxScaling = Math.max(1f, 5f * Utils.calculateScalingToFit(
                    mWallpaperContainer.getWidth() * mViewScaling,
                    mWallpaperContainer.getHeight() * mViewScaling,
                    mOriginalWidth,
                    mOriginalHeight,
                    false));

            updateWallpaperLayout();
            // Stops any fling still running so it cannot move the new image.
            mScrollHelperX.abort();
            mScrollHelperY.abort();

            if (mTempWallpaperImage != null && fromGallery) {
                // Fades the new image in over 300 ms, removes the old component at the end and
                // clears its bitmap in onFinish.
                mReplaceImageAnim = new ComponentAnimation(mWallpaperImage, 300);
                mReplaceImageAnim.addListener(new Animation.Listener() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onFinish(Animation source) {
                        mTempWallpaperImage.setBitmap(null);
                    }
                });
                mReplaceImageAnim.setAlpha(0, 1);
                mReplaceImageAnim.setVisibleOnStart(mWallpaperImage);
                mReplaceImageAnim.setRemoveOnEnd(mTempWallpaperImage);
                mScene.addTask(mReplaceImageAnim);
            } else {
                mWallpaperImage.setVisible(true);
            }
        } else {
            // A null bitmap only hides the image; the size fields and mMaxScaling keep their
            // earlier values.
            mWallpaperImage.setVisible(false);
        }

        mScene.invalidate();
    }

    /**
     * Returns early without a bitmap. Otherwise the image is fitted to the container when it is
     * rotated, taller than wide, smaller than the container on either axis or in cropping mode,
     * and is shown at natural size in all other cases; the stored offsets are then applied again.
     */
    private void updateWallpaperLayout() {
        if (mWallpaperImage.getBitmap() == null) {
            return;
        }
        // Reset any zoom before sizing the image again.
        mWallpaperImage.setScaling(1);
        if (mWallpaperImage.hasImageRotation()
                || mWallpaperImage.isHeightOfBitmapLargerThanWidth()
                || mOriginalWidth < mWallpaperContainer.getWidth()
                || mOriginalHeight < mWallpaperContainer.getHeight()
                || mIsCroppingEnabled) {
            mWallpaperImage.setSizeToFit(
                    mWallpaperContainer.getWidth(),
                    mWallpaperContainer.getHeight(),
                    true);
        } else {
            mWallpaperImage.setSize(mOriginalWidth, mOriginalHeight);
        }
        updateWallpaperOffsets(mOffsetX, mOffsetY);
    }

    /**
     * The scale detector is created once, on the first call, and onDispatchTouchEvent relies on it
     * whenever cropping is on. Pointer state is cleared so stale positions cannot produce a jump
     * on the next move.
     */
    public final void enableCropping(boolean cropping, boolean showLabel) {
        mIsCroppingEnabled = cropping;
        mLabelImage.setVisible(showLabel);
        if (mScaleDetector == null) {
            mScaleDetector = new ScaleGestureDetector(mScene.getContext(), this);
        }
        clearAllPointers();
    }

    /**
     * Dragging speed is the inverse of the view scale, so for example a view shown at 0.5 moves
     * the image 2 px per screen pixel and the image tracks the finger.
     */
    public final void saveViewScaling(float scaling) {
        mViewScaling = scaling;
        mScrollHelperX.setDraggingSpeed(1f / scaling);
        mScrollHelperY.setDraggingSpeed(1f / scaling);
    }

    @Override
    public final boolean onDispatchHoverEvent(TouchEvent e) {
        return mButton.onHoverEvent(e);
    }

    /**
     * Outside cropping mode events go to the children, where the button handles them. In cropping
     * mode every event is consumed: the gesture detector sees one virtual pointer at the
     * accumulated scroll position, and the scale detector sees the real event.
     */
    @Override
    public final boolean onDispatchTouchEvent(TouchEvent e) {
        if (!mIsCroppingEnabled) {
            return mScene.dispatchTouchEventToChildren(this, e);
        }
        MotionEvent event = e.mMotionEvent;

        mNewNumberOfPointers = event.getPointerCount();

        // The copy starts from the first pointer's coordinates, but scrollTouch overwrites its
        // location before it is used; it is recycled after the switch.
        MotionEvent singlePointerEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getX(), event.getY(), 0);

        singlePointerEvent.setAction(event.getAction());

        float deltaX = 0;
        float deltaY = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScrollX = 0;
                mScrollY = 0;
                scrollTouch(singlePointerEvent);
                break;

            case MotionEvent.ACTION_MOVE:
                // Deltas are summed over all pointers, so two fingers each moving 10 px right add
                // 20 to mScrollX. A pointer first seen in a move only records its position, so a
                // new finger adds no delta on that event.
                for (int i = 0; i < mNewNumberOfPointers; i++) {
                    PointF p = mPointers.get(event.getPointerId(i));
                    float x = event.getX(i);
                    float y = event.getY(i);

                    if (p == null) {
                        p = new PointF(-1f, -1f);
                        mPointers.append(event.getPointerId(i), p);
                    } else {
                        deltaX += x - p.x;
                        deltaY += y - p.y;
                    }
                    p.x = x;
                    p.y = y;
                }
                mScrollX += deltaX;
                mScrollY += deltaY;
                scrollTouch(singlePointerEvent);

                // Resets the detector's velocity on every multi-pointer move, so velocity builds
                // up only from single-pointer movement.
                if (mNewNumberOfPointers > 1) {
                    mGestureDetector.resetVelocity();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The up or cancel reaches the gesture detector only when a single pointer is
                // down.
                if (mNewNumberOfPointers == 1) {
                    scrollTouch(singlePointerEvent);
                }
                clearAllPointers();
                break;

            default:
                break;
        }

        singlePointerEvent.recycle();

        // Runs after the scroll handling; mNumberOfPointers is still the previous count here,
        // which lets onScale spot a change in finger count.
        mScaleDetector.onTouchEvent(e.mMotionEvent);

        getScene().invalidate();

        mNumberOfPointers = mNewNumberOfPointers;

        return true;
    }

    /**
     * Moves the event to the accumulated scroll position, wraps it in a TouchEvent for the gesture
     * detector and recycles the wrapper.
     */
    private void scrollTouch(MotionEvent event) {
        event.setLocation(mScrollX, mScrollY);
        TouchEvent te  = TouchEvent.obtain(event);
        mGestureDetector.onTouchEvent(te);
        te.recycle();
    }

    private void clearAllPointers() {
        mPointers.clear();
        mNumberOfPointers = 0;
        mNewNumberOfPointers = 0;
    }

    /**
     * The zoom is kept between 1 and mMaxScaling, and the position is scaled by the same ratio so
     * the same image point stays at the container centre. For example x = 100 at scaling 1 becomes
     * 200 at scaling 2, before clamping.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        if (mNumberOfPointers != mNewNumberOfPointers) {
            return true;
        }

        float oldScaling = mWallpaperImage.getScaling();
        float newScaling = mWallpaperImage.getScaling() * detector.getScaleFactor();

        newScaling = MathUtil.clamp(newScaling, 1, mMaxScaling);

        float scaleProportion = 1;

        if (oldScaling != newScaling) {
            scaleProportion = newScaling / oldScaling;

            float newX = mWallpaperImage.getX() * scaleProportion;
            float newY = mWallpaperImage.getY() * scaleProportion;

            mWallpaperImage.setScaling(newScaling);

            setWallpaperPositionInsideView(newX, newY);
        }

        return true;
    }

    /**
     * The allowed offset on each axis is half of how much the scaled image exceeds the container.
     * For example a 1080 px wide image at scaling 2 in a 1080 px container has 540 px to spare, so
     * x is clamped to the range -540 to 540.
     */
    private void setWallpaperPositionInsideView(float xPosition, float yPosition) {
        float imageHeight = mWallpaperImage.getHeight() * mWallpaperImage.getScaling();
        float imageWidth = mWallpaperImage.getWidth() * mWallpaperImage.getScaling();

        float freeVerticalSpace = (imageHeight - mWallpaperContainer.getHeight()) / 2;
        float freeHorizontalSpace = (imageWidth - mWallpaperContainer.getWidth()) / 2;

        xPosition = Utils.clamp(xPosition, -freeHorizontalSpace, freeHorizontalSpace);
        yPosition = Utils.clamp(yPosition, -freeVerticalSpace, freeVerticalSpace);

        mWallpaperImage.setPosition(xPosition, yPosition);
    }

    /**
     * Scale gestures begin only in cropping mode.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return mIsCroppingEnabled;
    }

    /**
     * Clearing pointers makes the next move seed fresh positions instead of measuring from where
     * the pinch ended.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        clearAllPointers();
    }

    /**
     * Returns null when no WallpaperManager is available. Crop values are fractions of the image.
     * For example a 1080 px container over a 1080 px image at scaling 2 with x = 0 gives cropX = 0
     * - 0.25 + 0.5 = 0.25 and cropWidth = 0.5.
     */
    public final CropInfo getCropInfo() {
        WallpaperManager manager = WallpaperManager.getInstance(mScene.getContext());
        if (manager == null) {
            return null;
        }

        float imageWidth = mWallpaperImage.getWidth();
        float imageHeight = mWallpaperImage.getHeight();
        float cropImageWidth = imageWidth * mWallpaperImage.getScaling();
        float cropImageHeight = imageHeight * mWallpaperImage.getScaling();
        float screenWidth = mWallpaperContainer.getWidth();
        float screenHeight = mWallpaperContainer.getHeight();

        float cropX = -mWallpaperImage.getX() / cropImageWidth - 0.5f * screenWidth / cropImageWidth + 0.5f;
        float cropY = -mWallpaperImage.getY() / cropImageHeight - 0.5f * screenHeight / cropImageHeight + 0.5f;
        float cropWidth = screenWidth / cropImageWidth;
        float cropHeight = screenHeight / cropImageHeight;

        //Extend crop area to honor the desired minimum size.
        float extraWidth = Math.max(0, (manager.getDesiredMinimumWidth() - screenWidth) / cropImageWidth);

        //Move crop area horizontally to honor the offset if possible.
        float maxDistH = MathUtil.min(
                mOffsetX == 0 ? Float.POSITIVE_INFINITY : cropX / mOffsetX,
                mOffsetX == 1 ? Float.POSITIVE_INFINITY : (1 - cropX - cropWidth) / (1 - mOffsetX),
                extraWidth);
        // Splits the widening by the horizontal offset: offset 0 adds it all on the right, 1 all
        // on the left. maxDistH is capped by the free space on each side divided by that side's
        // share, so neither edge passes the image bounds; for example offset 0.5 and maxDistH 0.2
        // move cropX left by 0.1 and widen the crop by 0.2.
        float distH = mOffsetX * maxDistH;
        float distH2 = (1 - mOffsetX) * maxDistH;
        cropX -= distH;
        cropWidth += distH + distH2;

        //Extend crop area to honor the desired minimum size, half on each side.
        float extraHeight = Math.max(0, (manager.getDesiredMinimumHeight() - screenHeight) / (2 * cropImageHeight));

        //Move crop area vertically around center.
        float maxDistV = MathUtil.min(extraHeight, cropY, 1 - cropY - cropHeight);
        // extraHeight is already half of the needed growth, so the crop grows by the same amount
        // up and down, capped by the smaller of the two free margins.
        cropY -= maxDistV;
        cropHeight += maxDistV * 2;

        // For rotated images the crop is rotated by the negative angle about the centre of the
        // unit square to get back to the bitmap's own orientation; mapRect yields the bounding
        // box, so at 90 degrees width and height swap.
        if (mWallpaperImage.hasImageRotation()) {
            CropInfo crop = new CropInfo(cropX, cropY, cropWidth, cropHeight);
            RectF cropFractionRect = new RectF(crop.cropFractionRect);
            Matrix matrix = new Matrix();
            matrix.setRotate(-mWallpaperImage.mDegreesRotation, 0.5f, 0.5f);
            matrix.mapRect(cropFractionRect);

            cropX = cropFractionRect.left;
            cropY = cropFractionRect.top;
            cropWidth = cropFractionRect.width();
            cropHeight = cropFractionRect.height();
        }

        return new CropInfo(cropX, cropY, cropWidth, cropHeight);
    }

    /**
     * Sets both checksums, so hasWallpaperChanged stays false until setWallpaper supplies a
     * different checksum.
     */
    public final void setOriginalWallpaperChecksum(long checksum) {
        mOriginalWallpaperChecksum = checksum;
        mWallpaperChecksum = checksum;
    }

    public final boolean hasWallpaperChanged() {
        return mOriginalWallpaperChecksum != mWallpaperChecksum;
    }

    /**
     * When animating, one spring task is created and reused; a running one is removed and
     * restarted from the current position, so a new target during a move continues from where the
     * view is now. The spring drives a value from 0 to 1 that onUpdate uses as the fraction
     * between the start and end positions.
     */
    public final void updatePosition(Point3D position, boolean animate) {
        if (animate) {
            if (mZoomTask == null) {
                mStartPosition = new Point3D();
                mEndPosition = new Point3D();
                SpringDynamics dynamics = new SpringDynamics(400, 1.1f);
                mZoomTask = new DynamicsTask<SpringDynamics>(dynamics) {
                    @Override
                    public void onUpdate(float deltaTime) {
                        setPosition(
                                Utils.linear(mStartPosition.x, mEndPosition.x, deltaTime),
                                Utils.linear(mStartPosition.y, mEndPosition.y, deltaTime),
                                Utils.linear(mStartPosition.z, mEndPosition.z, deltaTime));
                        mScene.invalidate();
                    }
                };
            } else {
                mScene.removeTask(mZoomTask);
            }
            Dynamics dynamics = mZoomTask.getDynamics();
            dynamics.setValue(0f);
            dynamics.setTarget(1f);
            mStartPosition.x = getX();
            mStartPosition.y = getY();
            mStartPosition.z = getZ();
            mEndPosition.x = position.x;
            mEndPosition.y = position.y;
            mEndPosition.z = position.z;
            mScene.addTask(mZoomTask);
            mScene.invalidate();

        } else {
            setPosition(position.x, position.y, position.z);
        }
    }
}
