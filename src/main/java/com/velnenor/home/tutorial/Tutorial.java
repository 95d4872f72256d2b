package com.velnenor.home.tutorial;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.home.presenter.HomeAnimationUtils;

import java.util.ArrayList;

/**
 * The tutorial component is responsible for adding and switching between {@link TutorialPage}s in
 * the tutorial.
 */
public class Tutorial {

    /**
     * The direction of page navigation.
     */
    public enum Direction {
        /** Move to next page. */
        NEXT,

        /** Move to previous page. */
        BACK
    }

    /**
     * A listener interface used by other classes that often wants to be notified about the
     * current state of the Tutorial.
     */
    public interface TutorialListener {
        /** Called when the Tutorial is done. */
        void onTutorialFinished();

        /** Called when the Tutorial starts. */
        void onTutorialStart();
    }

    protected final Scene mScene;

    private final Component mView;

    private int mCurrentIndex;

    private final ArrayList<TutorialPage> mPages = new ArrayList<>();

    private TutorialPage mCurrentPage;

    private TutorialListener mTutorialListener;

    private boolean mTutorialInProgress;

    private boolean mTutorialFinished;

    private boolean mAnimationRunning;

    /**
     * Finish events are ignored while a slide or fade is running, so a next-button click during an
     * animation does nothing.
     */
    private final TutorialPage.TutorialPageListener mPageListener = new TutorialPage.TutorialPageListener() {
        /**
         * Called when the page is done.
         */
        @Override
        public void onPageFinished() {
            if (!mAnimationRunning) {
                switchPage(Direction.NEXT);
            }
        }
    };

    /**
     * Constructor. Prepares the Tutorial for usage.
     *
     * @param scene The scene the tutorial should be added to.
     * @param toAddAfter After which component the tutorial should be added, may be null for that
     *                   the tutorial will be added to the top.
     */
    protected Tutorial(Scene scene, Component toAddAfter) {
        mScene = scene;
        // mView resizes itself to its parent on every add, including the re-add in layout().
        mView = new Component(mScene) {
            @Override
            public void onAddedTo(Component parent) {
                super.onAddedTo(parent);
                setSizeToParent();
            }
        };
        // Inserts after toAddAfter only when it is a direct child of the scene; otherwise mView
        // goes in with order 100.
        if (toAddAfter != null && mScene.hasChild(toAddAfter)) {
            mScene.addChildAfter(toAddAfter, mView);
        } else {
            mView.setOrder(100);
            mScene.addChild(mView);
        }
    }

    /**
     * Adds a new tutorial page to the tutorial.
     * @param page The page to add.
     */
    protected void addTutorialPage(TutorialPage page) {
        // Null pages are dropped, so page indexes count only the pages actually added.
        if (page != null) {
            mPages.add(page);
        }
    }

    /**
     * Sets the tutorial listener.
     *
     * @param listener The listener.
     */
    public void setTutorialListener(TutorialListener listener) {
        mTutorialListener = listener;
    }

    /**
     * Starts the tutorial by showing its first page.
     */
    public void start() {
        // Does nothing if a page is already showing, the tutorial has finished, or there are no
        // pages; a finished tutorial never restarts.
        if (mCurrentPage == null && !mTutorialFinished && mPages.size() > 0) {
            // mTutorialInProgress is set whether or not a listener exists.
            mTutorialInProgress = true;
            if (mTutorialListener != null) {
                mTutorialListener.onTutorialStart();
            }
            mCurrentIndex = 0;
            mCurrentPage = mPages.get(mCurrentIndex);
            // The first page is shown directly, without a slide animation.
            preparePageSwitch(null, mCurrentPage);
            mScene.invalidate();
        }
    }

    /**
     * Layouts the tutorial and its pages.
     */
    public void layout() {
        mView.setSizeToParent();
        // -1 means mView is not in the scene, which is also the case after finishTutorial has
        // removed it.
        if (mScene.getChildIndex(mView) == -1 && !mTutorialFinished) {
            mScene.addChild(mView);
        }
        if (mCurrentPage != null) {
            mCurrentPage.layout();
        }
    }

    /**
     * Updates the orientation and language-specific configuration of the tutorial pages.
     */
    public void updateConfiguration() {
        for (TutorialPage page : mPages) {
            page.updateConfiguration();
        }
    }

    /**
     * Tells the tutorial that the back button has been pressed.
     *
     * @return True if the press was consumed by the tutorial.
     */
    public boolean onBackButtonPressed() {
        // Back is always consumed, even on the first page, where switchPage leaves everything as
        // it is.
        if (mAnimationRunning) {
            return true;
        }
        switchPage(Direction.BACK);
        return true;
    }

    /**
     * Gets whether the tutorial is in progress.
     *
     * @return True if tutorial is in progress.
     */
    public boolean isInProgress() {
        return mTutorialInProgress;
    }

    /**
     * Method to continue to next or previous page, or to finish the tutorial if needed.
     * This method moves forward through the tutorial page array or backward through it depending on
     * the direction parameter. It will return true if we can continue, i.e. we are not at any end
     * of the array.
     *
     * @param direction The direction we want to move.
     * @return True if we can continue to a new page.
     */
    private boolean continueTutorial(Direction direction) {
        // With 3 pages, NEXT from index 2 makes it 3, which is past the end, so the tutorial fades
        // out; BACK from index 0 clamps to 0 and stays.
        switch (direction) {
            case NEXT:
                mCurrentIndex++;
                if (mCurrentIndex > mPages.size() - 1) {
                    // mCurrentIndex is left one past the last page here, so it must not be used to
                    // index mPages afterwards.
                    finishTutorial();
                    return false;
                }
                break;
            case BACK:
                mCurrentIndex--;
                if (mCurrentIndex < 0) {
                    mCurrentIndex = 0;
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Animates between pages.
     *
     * @param direction The direction of the animation. Forward moves the tutorial page to the left.
     */
    private void switchPage(Direction direction) {
        if (!mAnimationRunning && continueTutorial(direction)) {
            final TutorialPage fromPage = mCurrentPage;
            final TutorialPage toPage = mPages.get(mCurrentIndex);

            // toPage is added and laid out before its width is read below, so toWidth reflects the
            // current layout.
            preparePageSwitch(fromPage, toPage);

            AnimationSet animationSet = new AnimationSet();
            ComponentAnimation fromPageAnimation = createPageAnimation(fromPage);
            ComponentAnimation toPageAnimation = createPageAnimation(toPage);

            float fromX = fromPage.getX();
            float fromWidth = fromPage.getWidth();
            float toWidth = toPage.getWidth();

            // Each page moves by its own width; for NEXT with fromX 0 and width 1080, the old page
            // goes 0 to -1080 and the new one 1080 to 0.
            switch (direction) {
                case NEXT: {
                    fromPageAnimation.setX(fromX, fromX - fromWidth);
                    toPageAnimation.setX(fromX + toWidth, fromX);
                    break;
                }
                case BACK: {
                    fromPageAnimation.setX(fromX, fromX + fromWidth);
                    toPageAnimation.setX(fromX - toWidth, fromX);
                    break;
                }
                default:
                    break;
            }

            animationSet.addAnimation(fromPageAnimation);
            animationSet.addAnimation(toPageAnimation);
            animationSet.addListener(new Animation.Listener() {

                @Override
                public void onStart(Animation animation) {
                    mAnimationRunning = true;
                    fromPage.onSwitchPageAnimationStart(TutorialPage.Navigation.FROM);
                    toPage.onSwitchPageAnimationStart(TutorialPage.Navigation.TO);
                }

                @Override
                public void onFinish(Animation animation) {
                    fromPage.onSwitchPageAnimationFinished(TutorialPage.Navigation.FROM);
                    toPage.onSwitchPageAnimationFinished(TutorialPage.Navigation.TO);
                    // The old page is removed only when the slide ends, so it stays visible while
                    // moving out.
                    mView.removeChild(fromPage);
                    mAnimationRunning = false;
                }
            });
            // mCurrentPage switches before the animation runs, so layout() during the slide lays
            // out the incoming page.
            mCurrentPage = toPage;
            mScene.addTask(animationSet);
            mScene.invalidate();
        }
    }

    /**
     * Both pages use the same 300 ms decelerating slide so they move in step.
     */
    private static ComponentAnimation createPageAnimation(TutorialPage page) {
        ComponentAnimation pageAnimation = new ComponentAnimation(page);
        pageAnimation.setDuration(300);
        pageAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        return pageAnimation;
    }

    private void preparePageSwitch(TutorialPage fromPage, TutorialPage toPage) {
        if (fromPage != null) {
            // Detaching the outgoing page's listener stops its next button from triggering another
            // switch.
            fromPage.setTutorialPageListener(null);
        }
        mView.addChild(toPage);
        // Centers toPage inside mView before it is laid out and animated.
        Layouter.place(toPage, 0.5F, 0.5F, mView, 0.5F, 0.5F);
        toPage.layout();
        toPage.setTutorialPageListener(mPageListener);
    }

    /**
     * Fades the current page and its descendants out over 400 ms; cleanup and the finished
     * callback run only after the fade ends.
     */
    private void finishTutorial() {
        ComponentAnimation doneAnimation = new ComponentAnimation(mCurrentPage);
        doneAnimation.setDuration(400);
        doneAnimation.setAlpha(1, 0);
        doneAnimation.setDescendantAlpha(1, 0);
        doneAnimation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        doneAnimation.addListener(new Animation.Listener() {

            @Override
            public void onStart(Animation animation) {
                mAnimationRunning = true;
            }

            @Override
            public void onFinish(Animation animation) {
                mCurrentPage.setTutorialPageListener(null);
                mView.removeChild(mCurrentPage);
                mAnimationRunning = false;
                // Setting mTutorialFinished keeps start() from showing pages again.
                mTutorialFinished = true;
                mTutorialInProgress = false;
                // mView leaves the scene only after its last page is removed.
                mScene.removeChild(mView);
                if (mTutorialListener != null) {
                    mTutorialListener.onTutorialFinished();
                }
            }
        });

        mScene.addTask(doneAnimation);
        mScene.invalidate();
    }
}
