/*
 * Runs a drag-and-drop transfer on a scene. startTransfer builds a floating image of the picked-up
 * item, may give the item an outlined drop-hint bitmap, and plays a pop-up scaling animation.
 * Touch moves shift that image, and each draw calls findTarget, which walks an ordered list of
 * target components, picks the first one that is hit and does not yield, and drives enter, over
 * and exit on its DropTarget. Lifting the finger hands the item to the current target's drop or
 * cancels, and dropFinished reports the outcome to the DragSource, may animate the image to a drop
 * location, clears the transfer state and notifies listeners. A transfer counts as in progress
 * exactly while mDragSource is non-null.
 */
package com.velnenor.home.transfer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.util.FiFoSet;
import com.velnenor.home.util.HolographicOutlineHelper;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TransferView extends Component
        implements Scene.Touchable, DropTarget.DropCallback, TransferHandler{

    /**
     * Shared by every drop animation; a factor of 2 makes the slide-in slow down sharply near the
     * drop location.
     */
    private static final Interpolator DROP_ANIMATION_INTERPOLATOR = new DecelerateInterpolator(2.0f);

    public interface TransferViewListener{
        void onTransferStart(Transferable item);
        void onTransferDragStarted(Transferable item);
        void onTransferEnd();
        void onTransferDropAnimationFinished();
    }

    /**
     * Tracks whether a pointer is down, from DOWN until UP or CANCEL, whether or not an item is
     * being dragged.
     */
    private boolean mTouching = false;

    private Image mTransferImage;
    private DropAnimation mDropAnimation;
    private ComponentAnimation mOverFolderAnimation;
    private Animation mPopupAnimation;
    /**
     * True only while an animate-in started by animateTransferImage(true) is the latest
     * over-folder animation; cancelCurrentAnimations resets it.
     */
    private boolean mAnimateTransferInStarted;

    private DragSource mDragSource;
    private DropTarget mCurrentDropTarget;

    /**
     * Non-null from startTransfer until dropFinished; onTouchEvent treats a drag as active only
     * when this is set and mItemIsPickedUp is true.
     */
    public Transferable mTransferable;
    public final Set<TransferViewListener> mTransferListeners = new FiFoSet<TransferViewListener>();

    private final DropTarget.TransferEvent mTransferEvent;
    /**
     * Scratch arrays for projection results, overwritten by nearly every projection call, so a
     * value read from them is valid only until the next projection.
     */
    private final float[] mPoint = new float[2];
    private final float[] mPoint2 = new float[2];

    /**
     * Action mask passed to the drop target on drop; it is reset to 1 after each transfer.
     */
    private int mActions = 1;
    private float mPrevTouchX;
    private float mPrevTouchY;
    /**
     * Set by startTransfer and cleared on finger lift or in dropFinished, so findTarget stops
     * searching once the item has been let go.
     */
    private boolean mItemIsPickedUp = false;
    /**
     * Cleared by startTransfer and set after each draw; onTouchEvent records the previous touch
     * point only while it is true.
     */
    private boolean mTransferViewDrawn = false;

    /**
     * Base scaling of the transferable; the 1.15 factors used for pop-up and over-folder scaling
     * are multiplied onto it.
     */
    private float mTransferableImageScaling = 1f;

    /**
     * Reused canvas for padding and outlining bitmaps; each use points it at a bitmap and resets
     * it to null afterwards.
     */
    private final Canvas mCanvas = new Canvas();

    private final int mDropHintColor;
    /**
     * Extra pixels added on each side of an unpadded drop-hint bitmap, giving the outline room to
     * spread.
     */
    private final int mDropHintPadding;
    /**
     * Resource ids looked up on every startTransfer; their order is the priority in which
     * findTarget tests targets.
     */
    private final List<Integer> mTargets;
    /**
     * Components resolved from mTargets for the current transfer; an id that cannot be found adds
     * null, which findTarget skips.
     */
    public final List<Component> mWorkingTargets;

    private final HolographicOutlineHelper mHolographicOutlineHelper;

    private final class DropAnimation extends ComponentAnimation {

        /**
         * Runs for 125 ms and moves, scales and shifts the depth of the transfer image toward a
         * drop location.
         */
        public DropAnimation(Component component) {
            super(component, 125L);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Listeners are told before the field is cleared, so during the callback
            // isPreparedForDropAnimation still reports false.
            notifyDropAnimationFinished();
            mDropAnimation = null;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            super.onRemovedFrom(scheduler);
            // If the field still refers to an animation here, onFinish has not run, so listeners
            // are told now and the image is taken out of the scene by hand.
            if (mDropAnimation != null) {
                notifyDropAnimationFinished();
                getComponent().removeFromScene();
                mDropAnimation = null;
            }
        }

        private void notifyDropAnimationFinished() {
            // Listeners are iterated through a new FiFoSet built from mTransferListeners rather
            // than through the field itself.
            Set<TransferViewListener> listeners = new FiFoSet<TransferViewListener>(
                    mTransferListeners);
            for (TransferViewListener l : listeners) {
                l.onTransferDropAnimationFinished();
            }
        }
    }

    public TransferView(Scene scene) {
        super(scene);
        setName(TransferView.class.getSimpleName());
        mTransferEvent = new DropTarget.TransferEvent();
        setPivotPoint(0f, 0f);
        // A pivot at (0, 0) makes scaling of this view grow from its top-left corner.
        LayoutUtils.enable3dDrawing(this);

        mTargets = new ArrayList<Integer>();
        mTargets.add(R.id.open_folder);
        mTargets.add(R.id.delete_dropzone);
        mTargets.add(R.id.stage_droparea);
        mTargets.add(R.id.desktop);
        mTargets.add(R.id.dropzone_droparea);
        mTargets.add(R.id.apptray);
        mWorkingTargets = new ArrayList<Component>();

        Resources r = scene.getContext().getResources();
        mDropHintColor = r.getColor(R.color.drop_hint_color);
        // Padding is twice the display density rounded up; for example density 1.5 gives ceil(3.0)
        // = 3 pixels.
        mDropHintPadding = (int) Math.ceil(2.0f * r.getDisplayMetrics().density);

        Context context = scene.getContext();
        // The outline helper is a single shared instance, created with this scene's context by
        // whichever view is constructed first.
        if (HolographicOutlineHelper.INSTANCE == null) {
            HolographicOutlineHelper.INSTANCE = new HolographicOutlineHelper(context);
        }
        mHolographicOutlineHelper = HolographicOutlineHelper.INSTANCE;
    }

    public final void addTransferListener(TransferViewListener listener) {
        mTransferListeners.add(listener);
    }

    public final void removeTransferListener(TransferViewListener listener) {
        mTransferListeners.remove(listener);
    }

    public final void animateTransferImage(boolean animateIn) {
        // Read before cancelCurrentAnimations, which resets mAnimateTransferInStarted; with
        // animateIn false, an animation runs only if an animate-in was in progress, otherwise the
        // call just cancels the running animations, including any pop-up.
        boolean doAnimation = animateIn || mAnimateTransferInStarted;
        cancelCurrentAnimations();
        if (doAnimation) {
            mOverFolderAnimation = new ComponentAnimation(mTransferImage, 200L);
            mAnimateTransferInStarted = animateIn;
            if (animateIn) {
                // Animate in scales from 1.15 times the base down to the base, for example 0.92 to
                // 0.8 when the base is 0.8; animate out reverses that range.
                mOverFolderAnimation.setScaling(mTransferableImageScaling * 1.15f,
                        mTransferableImageScaling);
            } else {
                mOverFolderAnimation.setScaling(mTransferableImageScaling, mTransferableImageScaling
                        * 1.15f);
            }
            mOverFolderAnimation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    mOverFolderAnimation = null;
                }
            });
            mScene.addTask(mOverFolderAnimation);
        }
    }

    @Override
    public final void startTransfer(DragSource source, int actions, Transferable transferable) {
        // A drop animation still running from the previous transfer is stopped before this one
        // takes over the fields.
        cancelDropAnimationIfNeeded();

        Component comp = transferable.getComponent();

        Scene scene = getScene();

        // Targets are looked up anew on every transfer, so components added or replaced between
        // transfers are found.
        mWorkingTargets.clear();
        for (int i = 0; i < mTargets.size(); i++) {
            int targetId = mTargets.get(i);
            mWorkingTargets.add(getScene().findById(targetId));
        }
        mDragSource = source;
        mTransferable = transferable;
        mActions = actions;
        mItemIsPickedUp = true;
        mTransferViewDrawn = false;

        mTransferableImageScaling = transferable.getImageScaling();

        Component targetImage = transferable.getImage();
        if (targetImage == null) {
            targetImage = comp;
        }
        mPoint[0] = targetImage.getWorldX();
        mPoint[1] = targetImage.getWorldY();
        // The item's world position is converted into this view's local coordinates; the result
        // becomes the start position of the floating image.
        ComponentTransform.projectScreenPointOnComponent(this, mPoint[0], mPoint[1], true, mPoint);

        Bitmap originalBitmap = transferable.getBitmap();
        if (originalBitmap == null) {
            originalBitmap = comp.createBitmap();
        }

        // The drop hint is an outline of the item's shape in the drop hint color, handed to the
        // transferable; the floating image keeps the unmodified bitmap.
        if (transferable.supportsHinting()) {
            Bitmap bitmap;
            if (!transferable.bitmapHasPadding()) {
                // An unpadded bitmap is copied centered into a bitmap grown by the padding on
                // every side, so a 100 by 100 bitmap with 3 pixels of padding becomes 106 by 106.
                bitmap = Bitmap.createBitmap(originalBitmap.getWidth() + mDropHintPadding * 2,
                        originalBitmap.getHeight() + mDropHintPadding * 2,
                        Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(bitmap);
                mCanvas.drawBitmap(originalBitmap, mDropHintPadding, mDropHintPadding, null);
            } else {
                bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            outline(bitmap, mHolographicOutlineHelper, mDropHintColor, mDropHintColor);
            mCanvas.setBitmap(null);
            transferable.setDropHintBitmap(bitmap);
        }

        mTransferImage = new Image(scene, originalBitmap);
        mTransferImage.setName("TransferImage");
        // The image starts at the transferable's depth, which may differ from the depth of the
        // item's own component.
        mTransferImage.setZ(transferable.getWorldZ());
        mTransferImage.setKeepUpdatedTransformMatrix();

        boolean isOneCell = transferable.getRowSpan() == 1 && transferable.getColSpan() == 1;

        // The transferable is picked up at another depth than its component.
        boolean designModeChangeAnimation = transferable.getWorldZ() != comp.getWorldZ();

        if (!designModeChangeAnimation) {
            // Same depth: a normal pick-up animation.
            mTransferImage.setPosition(mPoint[0], mPoint[1]);
            cancelCurrentAnimations();
            float startScaling = mTransferableImageScaling;
            // One-cell items grow by 15 percent; larger items grow by 15 percent divided by their
            // larger span, for example a 2 by 1 item at base 1.0 ends at 1.075.
            float endScaling = isOneCell ?
                    mTransferableImageScaling * 1.15f
                    : mTransferableImageScaling * ((1.15f - 1) / Math.max(transferable.getColSpan(),
                     transferable.getRowSpan()) + 1.0f);
            ComponentAnimation popAnimation = new ComponentAnimation(mTransferImage, 300L, 0L);
            popAnimation.setScaling(startScaling, endScaling);
            mPopupAnimation = popAnimation;

        } else {
            // Scale from the start scaling through the middle scaling to the end scaling
            float scaleFactor = getCameraPerspectiveScaling(transferable.getWorldZ()
                    - comp.getWorldZ());

            // The position is divided by the perspective factor for the depth difference, as are
            // the start and middle scalings below.
            mTransferImage.setPosition(mPoint[0] / scaleFactor, mPoint[1] / scaleFactor);
            cancelCurrentAnimations();

            if (isOneCell) {
                // For a factor of 2, a one-cell item goes from scaling 0.5 through 0.8 to 1.15;
                // larger items go from 0.5 through 0.55 to 1.
                mPopupAnimation = new PopupAnimation(mTransferImage, 1 / scaleFactor, 1.6f
                        / scaleFactor, 1.15f);
            } else {
                mPopupAnimation = new PopupAnimation(mTransferImage, 1 / scaleFactor,
                        1.1f / scaleFactor, 1);
            }
        }
        mPopupAnimation.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
        mPopupAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                // Clearing the field on finish keeps cancelCurrentAnimations from removing an
                // animation that has already ended.
                mPopupAnimation = null;
            }
        });
        getScene().addTask(mPopupAnimation);

        // The image becomes a child of this view only after the animation is queued; dropFinished
        // or the drop animation removes it again.
        addChild(mTransferImage);

        Set<TransferViewListener> listeners = new FiFoSet<TransferViewListener>(
                mTransferListeners);
        for (TransferViewListener l : listeners) {
            l.onTransferStart(mTransferable);
        }
    }

    /**
     * Replaces the content of the bitmap with a blurred outline of its opaque pixels.
     */
    private void outline(Bitmap bitmap, HolographicOutlineHelper helper, int color,
            int thinColor) {
        // Steps: threshold the pixels to a hard mask, take an outer and a thin blur of the mask,
        // invert the mask to take an inner blur, trim the inner blur with the inverted mask, then
        // redraw the bitmap from the three blurs. All temporary bitmaps are recycled at the end.
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Pixels with alpha below 50 become fully transparent and all others opaque white, so
            // faint antialiased edges do not widen the outline.
            if (pixels[i] >>> 24 < 50) {
                pixels[i] = 0;
            } else {
                pixels[i] = 0xffffffff;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap glyph = bitmap.extractAlpha();

        helper.mBlurPaint.setMaskFilter(helper.mMediumOuterBlurMaskFilter);
        int[] outerOffset = new int[2];
        // The offset array receives where the blurred bitmap sits relative to the glyph; every
        // later draw of this blur uses it.
        Bitmap outerBlur = glyph.extractAlpha(helper.mBlurPaint, outerOffset);

        helper.mBlurPaint.setMaskFilter(helper.mThinOuterBlurMaskFilter);
        int[] thinOffset = new int[2];
        Bitmap thinBlur = glyph.extractAlpha(helper.mBlurPaint, thinOffset);

        mCanvas.setBitmap(glyph);
        // SRC_OUT with opaque black keeps the color only where the glyph was transparent, turning
        // the glyph into its inverse.
        mCanvas.drawColor(0xff000000, PorterDuff.Mode.SRC_OUT);
        helper.mBlurPaint.setMaskFilter(helper.mMediumInnerBlurMaskFilter);
        int[] innerOffset = new int[2];
        Bitmap innerBlur = glyph.extractAlpha(helper.mBlurPaint, innerOffset);

        mCanvas.setBitmap(innerBlur);
        // The inverted glyph is drawn at the negated offset so it lines up with the inner blur;
        // the two rectangles cover the strips between the blur's origin and the glyph's origin
        // that the glyph itself does not reach.
        mCanvas.drawBitmap(glyph, -innerOffset[0], -innerOffset[1], helper.mErasePaint);
        mCanvas.drawRect(0, 0, -innerOffset[0], innerBlur.getHeight(), helper.mErasePaint);
        mCanvas.drawRect(0, 0, innerBlur.getWidth(), -innerOffset[1], helper.mErasePaint);

        mCanvas.setBitmap(bitmap);
        // The original pixels are cleared, so only the blurred outline remains in the bitmap.
        mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        helper.mHolographicPaint.setColor(color);
        mCanvas.drawBitmap(innerBlur, innerOffset[0], innerOffset[1], helper.mHolographicPaint);
        mCanvas.drawBitmap(outerBlur, outerOffset[0], outerOffset[1], helper.mHolographicPaint);
        helper.mHolographicPaint.setColor(thinColor);
        mCanvas.drawBitmap(thinBlur, thinOffset[0], thinOffset[1], helper.mHolographicPaint);
        mCanvas.setBitmap(null);

        thinBlur.recycle();
        outerBlur.recycle();
        innerBlur.recycle();
        glyph.recycle();
    }

    @Override
    public final void startTransferDrag() {
        // Listeners hear about the drag start only while a transfer is active; otherwise the call
        // does nothing.
        if (isInTransfer()) {
            Set<TransferViewListener> listeners = new FiFoSet<TransferViewListener>(
                    mTransferListeners);
            for (TransferViewListener l : listeners) {
                l.onTransferDragStarted(mTransferable);
            }
        }
    }

    private void cancelCurrentAnimations() {
        if (mOverFolderAnimation != null) {
            mScene.removeTask(mOverFolderAnimation);
            mOverFolderAnimation = null;
        }

        if (mPopupAnimation != null) {
            mScene.removeTask(mPopupAnimation);
            mPopupAnimation = null;
        }

        mAnimateTransferInStarted = false;
    }

    @Override
    public final void cancelTransfer() {
        if (mCurrentDropTarget != null) {
            // The current target is told to exit before dropFinished nulls mCurrentDropTarget.
            mCurrentDropTarget.exit(mTransferImage);
        }
        if (isInTransfer()) {
            // Cancellation goes through the same path as a drop with action 0 and no drop event,
            // so the drag source is told the transfer was canceled.
            dropFinished(0, null);
        }
    }

    @Override
    public final boolean isInTransfer() {
        return mDragSource != null;
    }

    @Override
    public final boolean isOurTransfer(DropTarget dropTarget) {
        return dropTarget != null && mCurrentDropTarget == dropTarget;
    }

    @Override
    public final boolean isOurTransfer(DragSource dragSource) {
        return isInTransfer() && mDragSource == dragSource;
    }

    @Override
    public final boolean isTouching() {
        return mTouching;
    }

    @Override
    public final boolean onTouchEvent(TouchEvent event) {
        // Dragging is decided once from the state before this event, so the event that ends the
        // drag is still reported as handled.
        final boolean isDragging = mTransferable != null && mItemIsPickedUp;
        float x = event.mX;
        float y = event.mY;

        switch (event.mAction) {
        case MotionEvent.ACTION_DOWN:
            mTouching = true;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mTouching = false;
            break;
        }

        if (isDragging) {
            if (event.mAction == MotionEvent.ACTION_MOVE) {
                // At depth 0 the image moves by the raw screen delta; otherwise both touch points
                // are projected onto the image plane and the local delta is multiplied by the
                // image's scaling, so a 10 unit local delta at scaling 1.15 moves it 11.5.
                boolean cameraContext = mTransferImage.getZ() == 0f;
                if (cameraContext) {
                    mTransferImage.move(x - mPrevTouchX, y - mPrevTouchY);
                } else {
                    ComponentTransform.projectScreenPointOnComponent(mTransferImage,
                            mPrevTouchX, mPrevTouchY, mPoint);
                    float prevX = mPoint[0];
                    float prevY = mPoint[1];
                    ComponentTransform.projectScreenPointOnComponent(mTransferImage, x, y, mPoint);
                    mTransferImage.move(
                            (mPoint[0] - prevX) * mTransferImage.getScaling(),
                            (mPoint[1] - prevY) * mTransferImage.getScaling());
                }
            } else if (event.mAction == MotionEvent.ACTION_UP) {
                // Cleared before the drop so findTarget, which a redraw may trigger, no longer
                // searches for a target.
                mItemIsPickedUp = false;

                if (mCurrentDropTarget != null) {
                    // The drop target finishes the transfer by calling back into dropFinished on
                    // this handler.
                    mCurrentDropTarget.drop(mTransferable, mActions, mTransferImage, this);
                } else {
                    // Releasing the item over no target cancels the transfer.
                    dropFinished(0, null);
                }
            }
            mScene.invalidate();
        }
        // The previous point stays frozen until the view has drawn once since startTransfer; move
        // deltas and findTarget both read it.
        if (mTransferViewDrawn) {
            mPrevTouchX = x;
            mPrevTouchY = y;
        }
        return isDragging;
    }

    @Override
    public final boolean onHoverEvent(TouchEvent event) {
        return false;
    }

    @Override
    public final void draw(Canvas c, float parentAlpha, float matrixAlpha, DrawingState drawingState) {
        super.draw(c, parentAlpha, matrixAlpha, drawingState);
        if (mTransferImage != null) {
            // Target search runs once per frame instead of per touch event, using the last
            // recorded touch point.
            findTarget();
        }
        mTransferViewDrawn = true;
    }

    @Override
    public final void dropFinished(int action, DropEvent dropEvent) {
        boolean animating = false;
        if (dropEvent != null) {
            // A drop location supplied with the event takes priority; on cancel the drag source
            // may supply one when no animation has started yet.
            animating = startDropAnimation(dropEvent.dropLocation);
        }
        if (mDragSource != null) {
            // Action 1 completes and action 0 cancels; any other value skips both drag source
            // callbacks.
            if (action == 1) {
                mDragSource.onTransferCompleted(mTransferable, dropEvent);
            } else if (action == 0) {
                DropLocation dropLocation = mDragSource.onTransferCanceled(mTransferable);
                if (!animating) {
                    animating = startDropAnimation(dropLocation);
                }
            }
        }
        // Without a drop animation the image is removed at once; with one, the animation is set to
        // remove on end and the image stays until it does.
        if (!animating) {
            removeChild(mTransferImage);
        }
        mTransferImage = null;
        mDragSource = null;
        mCurrentDropTarget = null;
        mTransferable = null;
        mActions = 1;
        mItemIsPickedUp = false;

        Set<TransferViewListener> listeners = new FiFoSet<TransferViewListener>(
                mTransferListeners);
        for (TransferViewListener l : listeners) {
            l.onTransferEnd();
        }
    }

    private boolean startDropAnimation(DropLocation dropLocation) {
        // Needs a live transfer image and no running drop animation; the target position is
        // converted from screen coordinates into this view's coordinates.
        if (dropLocation != null && isPreparedForDropAnimation()) {
            float[] dropPos = new float[2];
            ComponentTransform.projectScreenPointOnComponent(this, dropLocation.positionX,
                    dropLocation.positionY, true, dropPos);
            mDropAnimation = new DropAnimation(mTransferImage);
            mDropAnimation.setX(mTransferImage.getX(), dropPos[0]);
            mDropAnimation.setY(mTransferImage.getY(), dropPos[1]);
            mDropAnimation.setZ(mTransferImage.getZ(), dropLocation.positionZ);
            mDropAnimation.setScaling(mTransferImage.getScaling(), dropLocation.scaling);
            mDropAnimation.setInterpolator(DROP_ANIMATION_INTERPOLATOR);
            mDropAnimation.setRemoveOnEnd();
            mScene.addTask(mDropAnimation);
            return true;
        }
        return false;
    }

    @Override
    public final void cancelDropAnimationIfNeeded() {
        if (mDropAnimation != null) {
            mScene.removeTask(mDropAnimation);
            mDropAnimation = null;
        }
    }

    @Override
    public final boolean isPreparedForDropAnimation() {
        // The image is non-null only between startTransfer and dropFinished, and a second drop
        // animation cannot start while one runs.
        return mTransferImage != null && mDropAnimation == null;
    }

    public final boolean isCancellable() {
        return mTransferable != null && mTransferable.isCancellable();
    }

    public final void findTarget() {
        if (mTransferImage != null && mItemIsPickedUp) {
            Component target = null;
            for (Component t : mWorkingTargets) {
                // Missing, hidden or culled targets are passed over, so the next one in priority
                // order can be chosen.
                if (t == null || !t.isVisible() || t.isCulled()) {
                    continue;
                }
                // A background drop target qualifies at any touch position; others qualify only
                // when the touch point projects onto them, and the local point then lands in
                // mPoint.
                if (t.hasProperty("DropTarget.IsBackgroundDropTarget")
                        || ComponentTransform.projectScreenPointOnComponent(
                                t, mPrevTouchX, mPrevTouchY, false, mPoint)) {
                    mTransferEvent.xScreenTouchPosition = mPrevTouchX;
                    mTransferEvent.yScreenTouchPosition = mPrevTouchY;
                    mTransferEvent.xLocalItemPosition = mPoint[0];
                    mTransferEvent.yLocalItemPosition = mPoint[1];

                    DropTarget dropTarget = getDropTargetFromComponent(t);
                    if (dropTarget != null) {
                        // A target that yields lets a later one in the list take the transfer.
                        if (!dropTarget.yield(mTransferEvent)) {
                            target = t;
                            break;
                        }
                    }
                }

                // Items spanning several rows also hit the delete zone when the middle of their
                // top row is inside or above it.
                if (t.getId() == R.id.delete_dropzone) {
                    // The value passed is half of one row's share; for example a row span of 3
                    // passes 1/6. The zone is hit if that point is above the screen, projects onto
                    // the zone, or lies above the zone's local origin.
                    if (mTransferable != null && mTransferable.getRowSpan() > 1) {
                        float scale = 1f / mTransferable.getRowSpan();
                        ComponentTransform.projectComponentPointOnScreen(mTransferImage,
                                scale / 2f, mPoint);
                        if (mPoint[1] < 0 || ComponentTransform.projectScreenPointOnComponent(
                                t, mPoint[0], mPoint[1], true, mPoint2) || mPoint2[1] < 0) {
                            target = t;
                            break;
                        }
                    }
                }
            }

            if (target != null) {
                // For the chosen target the event also carries the image center on screen and that
                // center in the target's local coordinates.
                mTransferEvent.xScreenTouchPosition = mPrevTouchX;
                mTransferEvent.yScreenTouchPosition = mPrevTouchY;
                ComponentTransform.projectComponentPointOnScreen(mTransferImage, 0.5f, mPoint);
                mTransferEvent.xScreenItemPosition = mPoint[0];
                mTransferEvent.yScreenItemPosition = mPoint[1];
                ComponentTransform.projectScreenPointOnComponent(target,
                        mPoint[0], mPoint[1], true, mPoint);
                mTransferEvent.xLocalItemPosition = mPoint[0];
                mTransferEvent.yLocalItemPosition = mPoint[1];
            }

            // With no target found this is null, and the current target is exited below.
            DropTarget dropTarget = getDropTargetFromComponent(target);

            FlixUsageWarnings.WarningType w =
                    FlixUsageWarnings.ComponentWarnings.IllegalHierarchyModification;
            // While warnings are enabled, hierarchy changes are marked as allowed for the duration
            // of the enter, over and exit callbacks and disallowed again afterwards.
            if (FlixUsageWarnings.sEnabled) {
                w.allowedNow = true;
            }
            if (dropTarget != mCurrentDropTarget) {
                // On a change the old target exits before the new one enters, and the new target
                // gets an over call in the same frame.
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.exit(mTransferImage);
                }
                mCurrentDropTarget = dropTarget;
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.enter(mTransferable, mTransferImage, mTransferEvent);
                    mCurrentDropTarget.over(mTransferable, this, mTransferEvent);
                }
            } else if (mCurrentDropTarget != null) {
                mCurrentDropTarget.over(mTransferable, this, mTransferEvent);
            }
            w = FlixUsageWarnings.ComponentWarnings.IllegalHierarchyModification;
            if (FlixUsageWarnings.sEnabled) {
                w.allowedNow = false;
            }
        }
    }

    private static DropTarget getDropTargetFromComponent(Component target) {
        if (target != null) {
            // A component can be a drop target itself or carry one as the "DropTarget.DropTarget"
            // property.
            if (target instanceof DropTarget) {
                return (DropTarget) target;
            } else {
                return (DropTarget) target.getProperty("DropTarget.DropTarget");
            }
        }
        return null;
    }

    private static final class PopupAnimation extends Animation {

        private final Component mComponent;
        private final float mStartScaling;
        private final float mEndScaling;
        private final float mMiddleScaling;

        public PopupAnimation(Component component, float startScaling, float middleScaling,
                float endScaling) {
            // Runs for 300 ms with no delay.
            super(300L, 0L);
            mComponent = component;
            mStartScaling = startScaling;
            mMiddleScaling = middleScaling;
            mEndScaling = endScaling;
            setRange(-1.0f, 1.0f);
        }

        @Override
        public void onUpdate(float progress, float value) {
            // The formula treats progress as running from -1 through 0 to 1. For negative progress
            // the scaling moves from start toward middle, reaching middle at 0; for positive
            // progress it moves from middle toward end. With start 0.5, middle 0.8 and end 1.15,
            // progress -0.5 gives 0.725 and 0.5 gives 0.8875.
            if (progress < 0) {
                mComponent.setScaling(mStartScaling + (1f - progress * progress)
                        * (mMiddleScaling - mStartScaling));
            } else {
                mComponent.setScaling(mEndScaling + (1f - progress * progress)
                        * (mMiddleScaling - mEndScaling));
            }
            mComponent.getScene().invalidate();
        }
    }
}
