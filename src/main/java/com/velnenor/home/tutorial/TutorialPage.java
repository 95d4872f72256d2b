package com.velnenor.home.tutorial;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.tutorial.components.TutorialButton;

/**
 * A TutorialPage contains all nodes related to one tutorial page.
 * @see Tutorial
 */

public class TutorialPage extends Component {

    /**
     * Interface that handles the different tutorial page callbacks.
     */
    public interface TutorialPageListener {
        /** Called when this tutorial page is done. */
        void onPageFinished();
    }

    /**
     * A set of constants describing navigation direction.
     */
    public enum Navigation {
        /** Specifies that this page is navigating from. */
        FROM,

        /** Specifies that this page is navigating to. */
        TO
    }

    private final TutorialButton mNextButton;

    private TutorialPageListener mListener;

    /**
     * Constructor that prepares the node for drawing and adds the next-button.
     * @param scene The scene the tutorial page should be added to.
     */
    public TutorialPage(Scene scene) {
        super(scene);
        prepareForDrawing();
        mNextButton = new TutorialButton(mScene);
        // A click reports the page as finished only while a listener is set; Tutorial sets one
        // only on the page it shows.
        mNextButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                super.onClick(button, x, y);
                if (mListener != null) {
                    mListener.onPageFinished();
                }
            }
        });
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        // The hasChild check stops the button from being added twice when the page is added again
        // after switching back.
        if (!hasChild(mNextButton)) {
            addChild(mNextButton);
        }
    }

    /**
     * Places the next button in the center of the page.
     * @param button The button to place.
     */
    public void setupNextButton(TutorialButton button) {
        // Aligns the button's center with the page's center.
        Layouter.place(button, 0.5F, 0.5F, this, 0.5F, 0.5F);
    }

    /**
     * Called when the page animation is starting to navigating to or from the page.
     * @param navigation Used to know what direction the navigation is directed to.
     * @see Navigation
     */
    public void onSwitchPageAnimationStart(Navigation navigation) {
    }

    /**
     * Called when the page animation is done after navigating to or from the page.
     * @param navigation Used to know what direction the navigation is directed to.
     * @see Navigation
     */
    public void onSwitchPageAnimationFinished(Navigation navigation) {
    }

    /**
     * Sets the tutorial page listener.
     * @param listener The listener.
     */
    public void setTutorialPageListener(TutorialPageListener listener) {
        mListener = listener;
    }

    /**
     * Updates tutorial page layout.
     */
    public void layout() {
        // The page takes its parent's size first so the button is centered against the updated
        // size.
        setSizeToParent();
        setupNextButton(mNextButton);
    }

    /** Updates flix elements in the Tutorial Page that needs language-dependent layout. */
    public void updateConfiguration() {
    }
}
