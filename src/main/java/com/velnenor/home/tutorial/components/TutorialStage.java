/*
 * Overlays the home stage with a bitmap snapshot of its view, an app tray icon at the centre, and
 * faint circles marking empty stage slots. updateConfiguration sizes this component to the stage
 * view and picks the slot count and slot width for the orientation. A resource flag can force the
 * portrait arrangement in landscape. layout places the icon at once, and when the stage holds
 * items it posts a task that refreshes the snapshot and rebuilds the placeholders. show fades
 * everything in, while hide drops descendant alpha to zero and drops the fade.
 */
package com.velnenor.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.util.LayoutUtils;

public class TutorialStage extends Component {
    private final Stage mStage;
    private final Image mAppTrayIcon;
    /**
     * Holds only placeholder circles; positionPlaceHolders clears and refills it on every run.
     */
    private final Component mPlaceHolderContainer;
    /**
     * When true, landscape uses the portrait slot arrangement along the horizontal axis.
     */
    private final boolean mPortraitInLandscape;
    private final Handler mHandler;
    private ComponentAnimation mShowAnimation;
    private final int mMaxItems;
    /**
     * mSlots and mSlotSize are written only by updateConfiguration, so it must run before the
     * posted layout work positions placeholders.
     */
    private int mSlots;
    private float mSlotSize;
    private final ResourceManager mResourceManager;
    /**
     * Replaced on each posted layout run with a new snapshot of the stage view.
     */
    private Image mStageViewCopy;

    public TutorialStage(Scene scene, Stage stage) {
        super(scene);
        prepareForDrawing();
        mStage = stage;
        mResourceManager = HomeApplication.getResourceManager(mScene.getContext());
        // The no-argument Handler binds to the looper of the constructing thread, so the posted
        // layout work runs later on that thread.
        mHandler = new Handler();

        mAppTrayIcon = new Image(mScene, R.drawable.rd_ic_allapps);
        addChild(mAppTrayIcon);

        mPlaceHolderContainer = new Component(mScene);
        addChild(mPlaceHolderContainer);

        mMaxItems = mResourceManager.getInteger(R.integer.tutorial_max_stage_items);
        mPortraitInLandscape = mResourceManager.getBoolean(R.bool.tutorial_stage_portrait_in_landscape);
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        updateConfiguration();
        layout();
    }

    public void updateConfiguration() {
        setSizeTo(mStage.getView());
        boolean isLandscape = LayoutUtils.isLandscape(mScene);
        if (isLandscape && !mPortraitInLandscape) {
            mSlots = mResourceManager.getInteger(R.integer.column_count_landscape);
            mSlotSize = mResourceManager.getDimensionPixelSize(R.dimen.column_width_landscape);
        } else {
            mSlots = mResourceManager.getInteger(R.integer.column_count_portrait);
            mSlotSize = mResourceManager.getDimensionPixelSize(R.dimen.column_width_portrait);
        }
    }

    public void layout() {
        if (isStagePopulated()) {
            // Posting defers the snapshot and placeholder work until after this call returns; the
            // app tray placement below happens immediately.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace the previous snapshot of the stage view with a fresh one
                    removeChild(mStageViewCopy);
                    mStageViewCopy = new Image(mScene, mStage.getView().createBitmap());
                    addChild(mStageViewCopy);
                    Layouter.place(mStageViewCopy, 0.5f, 0.5f, TutorialStage.this, 0.5f, 0.5f);
                    // Restores full opacity for placeholders that hide may have faded out through
                    // setDescendantAlpha.
                    mPlaceHolderContainer.setDescendantAlpha(1f);
                    mPlaceHolderContainer.setSizeToParent();
                    positionPlaceHolders();
                }
            });
        }
        // Layout the other children.
        Layouter.place(mAppTrayIcon, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.envelopDescendants(this);
    }

    private void positionPlaceHolders() {
        boolean isLandscape = LayoutUtils.isLandscape(mScene);

        float width;
        float height;
        float anchor;
        // Old placeholders are removed first so repeated layouts do not stack duplicates.
        mPlaceHolderContainer.clear();
        if (isLandscape && !mPortraitInLandscape) {
            width = mPlaceHolderContainer.getWidth();
            height = mSlotSize * mSlots;
            // The anchor is one slot as a fraction of the span; for example, 5 slots of 100 pixels
            // give a span of 500 and an anchor of 0.2.
            anchor = mSlotSize / height;
        } else {
            width = mSlotSize * mSlots;
            height = mPlaceHolderContainer.getHeight();
            anchor = mSlotSize / width;
        }
        mPlaceHolderContainer.setSize(width, height);

        // Use an even item count, split equally between both sides
        int maxItems = mMaxItems - (mMaxItems % 2);
        int side = maxItems / 2;
        for (int i = 0; i < side; i++) {
            // Do not show placeholder if there is an item in that position
            Item leftItem = mStage.getModel().getItemAtLocation(new ItemLocation(0, i));
            // The right slot mirrors the left one, so location indices run from left to right as
            // 0, 1, 2, 3 for four items.
            Item rightItem = mStage.getModel().getItemAtLocation(new ItemLocation(0, maxItems - i - 1));
            // Offsets shrink toward the centre; with an anchor of 0.2 and side 2, i = 0 gives plus
            // or minus 0.4 (slot fractions 0.1 and 0.9) and i = 1 gives plus or minus 0.2 (0.3 and
            // 0.7), leaving the centre at 0.5 for the app tray icon.
            float position = anchor * (side - i);

            if (leftItem == null) {
                // Left placeholder
                addPlaceHolder(isLandscape, -position);
            }
            if (rightItem == null) {
                // Right placeholder
                addPlaceHolder(isLandscape, position);
            }
        }
    }

    private void addPlaceHolder(boolean isLandscape, float position) {
        // The radius is half the icon width, so each placeholder matches the app tray icon's
        // diameter.
        PlaceHolder placeHolder = new PlaceHolder(mScene, mAppTrayIcon.getWidth() / 2f);
        mPlaceHolderContainer.addChild(placeHolder);
        if (isLandscape && !mPortraitInLandscape) {
            // In landscape the offset is applied vertically; otherwise it is applied horizontally.
            Layouter.place(placeHolder, 0.5f, 0.5f, mPlaceHolderContainer, 0.5f, 0.5f + position);
        } else {
            Layouter.place(placeHolder, 0.5f, 0.5f, mPlaceHolderContainer, 0.5f + position, 0.5f);
        }
    }

    public void show() {
        // Any previous fade is removed so two animations never drive alpha at the same time.
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
        }
        mShowAnimation = new ComponentAnimation(this);
        mShowAnimation.setAlpha(0, 1);
        mShowAnimation.setDescendantAlpha(0, 1);
        mShowAnimation.setDuration(600);
        mShowAnimation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        mScene.addTask(mShowAnimation);
    }

    public void hide() {
        setDescendantAlpha(0f);
        mScene.removeTask(mShowAnimation);
        mShowAnimation = null;
    }

    private boolean isStagePopulated() {
        // The stage counts as populated only when its model holds at least one item, which gates
        // the snapshot and placeholder work in layout.
        return mStage.getModel().getCount() > 0;
    }

    private static class PlaceHolder extends Component {
        private final Paint mPaint;
        private final float mRadius;

        public PlaceHolder(Scene scene, float radius) {
            super(scene);
            prepareForDrawing();
            setSize(radius * 2f, radius * 2f);

            mRadius = radius;
            mPaint = getPaint();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xffffffff);
            // A 0.1 alpha keeps the white circles faint against the snapshot.
            setAlpha(0.1f);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
        }
    }
}
