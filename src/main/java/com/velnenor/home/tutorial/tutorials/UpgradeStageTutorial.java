/*
 * Builds a two-page tutorial about upgrading the stage. The first page shows an overlay with an
 * icon, a message and a "next" button. The second page shows a similar overlay with a "finish"
 * button and a copy of the stage centred over the real stage view. That copy starts fully
 * transparent, appears only after this page has finished sliding in, and hides as soon as the page
 * starts sliding out. Each page forwards configuration updates and layout to its children after
 * the base page handles them.
 */
package com.velnenor.home.tutorial.tutorials;

import android.content.res.Resources;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.tutorial.Tutorial;
import com.velnenor.home.tutorial.TutorialPage;
import com.velnenor.home.tutorial.components.SimpleTutorialOverlay;
import com.velnenor.home.tutorial.components.TutorialButton;
import com.velnenor.home.tutorial.components.TutorialStage;

/**
 * Shows a tutorial to
 * the user
 */
public class UpgradeStageTutorial extends Tutorial {

    private final Stage mStage;
    private final StageView mStageView;
    /**
     * Field initializers run after the Tutorial constructor returns, so this relies on mScene
     * already being set there.
     */
    private final ResourceManager mResourceManager = HomeApplication.getResourceManager(mScene.getContext());
    /**
     * The same background colour is shared by the overlays on both pages.
     */
    private final int mBackgroundColor = mResourceManager.getColor(R.color.tutorial_background);

    public UpgradeStageTutorial(Scene scene, Stage stage, Component toAddAfter) {
        super(scene, toAddAfter);

        mStage = stage;
        mStageView = mStage.getView();

        // Pages are added in creation order, which is why the first page uses the "next" label and
        // the second the "finish" label.
        TutorialPage firstPage = createFirstPage();
        addTutorialPage(firstPage);

        TutorialPage secondPage = createSecondPage();
        addTutorialPage(secondPage);
    }

    private TutorialPage createFirstPage() {
        Resources res = mResourceManager.getResources();
        String message = res.getString(R.string.tutorial_stage_upgrade_first_message);

        final String nextButtonText = res.getString(R.string.tutorial_next);
        final SimpleTutorialOverlay overlay = new SimpleTutorialOverlay(mScene, R.drawable.tutorial_icon,
                message, mBackgroundColor);
        // The base page runs first, and then the overlay is updated or laid out, so the overlay
        // tracks every configuration or size change of the page.
        TutorialPage page = new TutorialPage(mScene) {
            @Override
            public void setupNextButton(TutorialButton button) {
                button.setText(nextButtonText);
                // Handing the button to the overlay lets it sit with the message.
                overlay.setTutorialButton(button);
            }

            @Override
            public void updateConfiguration() {
                super.updateConfiguration();
                overlay.updateConfiguration();
            }

            @Override
            public void layout() {
                super.layout();
                overlay.layout();
            }
        };
        page.addChild(overlay);

        return page;
    }

    private TutorialPage createSecondPage() {
        Resources res = mResourceManager.getResources();
        String message = res.getString(R.string.tutorial_stage_upgrade_second_message);

        final String nextButtonText = res.getString(R.string.tutorial_finish);
        final SimpleTutorialOverlay overlay = new SimpleTutorialOverlay(mScene, R.drawable.tutorial_icon,
                message, mBackgroundColor);
        final TutorialStage tutorialStage = new TutorialStage(mScene, mStage);
        // Starts invisible so the stage copy does not appear until show() is called after the
        // entry animation.
        tutorialStage.setDescendantAlpha(0.0f);
        TutorialPage page = new TutorialPage(mScene) {
            @Override
            public void setupNextButton(TutorialButton button) {
                button.setText(nextButtonText);
                overlay.setTutorialButton(button);
            }

            @Override
            public void updateConfiguration() {
                super.updateConfiguration();
                overlay.updateConfiguration();
                tutorialStage.updateConfiguration();
            }

            // Lays out both children, then aligns the copy's centre with the real stage view's
            // centre.
            @Override
            public void layout() {
                super.layout();
                overlay.layout();
                tutorialStage.layout();

                // Put the tutorial stage in the middle
                Layouter.place(tutorialStage, 0.5f, 0.5f,
                        mStageView, 0.5f, 0.5f);
            }

            @Override
            public void onSwitchPageAnimationFinished(Navigation navigation) {
                // Only arriving at this page (TO) reveals the copy, and only once the animation
                // has ended; other directions do nothing here.
                switch (navigation) {
                    case TO:
                        tutorialStage.show();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSwitchPageAnimationStart(Navigation navigation) {
                // Leaving this page (FROM) hides the copy at the start of the animation, so it is
                // not visible while the page slides away.
                switch (navigation) {
                    case FROM:
                        tutorialStage.hide();
                        break;
                    default:
                        break;
                }
            }
        };
        page.addChild(overlay);
        page.addChild(tutorialStage);

        return page;
    }
}
