package com.velnenor.home;

import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.util.LayoutUtils;

/**
 * Adds Home-specific key event handling to the {@link KeyboardFocusManager}.
 */
public final class HomeKeyboardFocusManager extends KeyboardFocusManager
        implements View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * Inserts a level of interaction between the activity and the keyboard focus manager. The
     * activity must implement this interface in order to receive some services from the keyboard
     * focus manager.
     */
    public interface ViewInteractionConnector {

        /**
         * Focuses an appropriate {@link View} in the {@link ViewWrappersRoot} if any, otherwise
         * does nothing.
         *
         * @return True if a View was focused, false otherwise.
         */
        boolean focusView();

        /**
         * Tells whether the device is in pointer navigation mode (such as touch or mouse).
         *
         * @return True if in pointer navigation mode, false otherwise.
         */
        boolean isInPointerNavigationMode();

        /**
         * Remembers the source of the last key event, which can be e.g. a game controller or a
         * keyboard. Call this method when receiving key events from a focusable source.
         */
        void setLastEventSource(int source);

        /**
         * Checks if a specific special transition is expected in the fragment.
         *
         * @return The component to transition to.
         */
        Component getSpecialCaseFocusComponent(int direction);

    }

    /**
     * The number of keyboard events since the start.
     */
    private static long sKeyboardEventCount;

    /**
     * True if key events are blocked.
     */
    public boolean mIsBlockingKeyEvents = false;

    /**
     * Invariant: mFocusHighlight is a single instance, so it is attached to at most one component
     * at a time.
     */
    final Scene mScene;

    private final ViewInteractionConnector mViewInteractionConnector;

    final NinePatchImage mFocusHighlight;

    /**
     * True if we are focusing a view wrapper at the moment. This is used so we won't clear focus
     * mid-focus.
     */
    protected boolean mIsFocusingViewWrapper;

    private Component mPrevFrom;

    private String mPrevGroup = "";

    final ComponentListeners.BoundsChangeListener mBoundsChangeListener
            = new ComponentListeners.BoundsChangeListener() {
        @Override
        public final void onSizeChanged(float width, float height) {
            // Keeps the highlight the same size as the focused component while that component
            // resizes.
            mFocusHighlight.setSize(width, height);
        }
    };

    final ComponentListeners.HierarchyChangeListener mHierarchyChangeListener =
            new ComponentListeners.HierarchyChangeListener.Recursive() {
                @Override
                public final void onComponentAdded(Component component) {
                    if (component instanceof ViewWrapper) {
                        // A ViewWrapper has appeared - remove the
                        // highlight image to prevent it to be
                        // displayed on top of the view wrapper.
                        mFocusHighlight.removeFromScene();

                        // The flag is raised around the focus call so that onFocusChange, fired by
                        // the view gaining focus, does not clear scene focus mid-transition.
                        mIsFocusingViewWrapper = true;
                        ViewWrappersRoot root = mScene.getViewWrappersRoot();
                        if (root != null) {
                            // Direction 0 is used because this focus change comes from a view
                            // appearing, not from a key move.
                            root.focus((ViewWrapper) component, 0);
                        }
                        mIsFocusingViewWrapper = false;
                    }
                }

                @Override
                public final void onComponentRemoved(Component component) {
                    // Ignore
                }
            };

    /**
     * @param scene The scene.
     * @param viewInteractionConnector Mediates interaction between the keyboard focus manager and
     * the activity.
     */
    public HomeKeyboardFocusManager(Scene scene, ViewInteractionConnector viewInteractionConnector) {
        mScene = scene;
        mViewInteractionConnector = viewInteractionConnector;
        mFocusHighlight = new NinePatchImage(scene, R.drawable.focus_highlight);

        // Initially, the focus isn't allowed
        mFocusAllowed = false;

        setDefaultFocusHandler(new FocusHandler() {

            // Event 2 means focus gained, event 1 means focus lost.
            @Override
            public final void onKeyboardFocusEvent(int event, Component component, int direction) {
                // Only the nearest ancestor implementing ComponentFocusListener is told; a
                // component with no such ancestor reports to no one.
                if (event == 2) {
                    Component parent = component.getParent();
                    while (parent != null && !(parent instanceof ComponentFocusListener)) {
                        parent = parent.getParent();
                    }
                    if (parent != null) {
                        ((ComponentFocusListener) parent).onComponentFocused(component);
                    }
                }
                if (event == 2) {
                    // Listeners added on gain are removed on loss, so gain and loss events must
                    // stay paired or listeners accumulate.
                    component.getListeners().addListener(mBoundsChangeListener);

                    if (component instanceof HasViewWrapper) {
                        component.getListeners().addListener(mHierarchyChangeListener);
                    }

                } else if (event == 1) {
                    component.getListeners().removeListener(mBoundsChangeListener);

                    if (component instanceof HasViewWrapper) {
                        component.getListeners().removeListener(mHierarchyChangeListener);
                    }
                }

                if (component instanceof HasViewWrapper) {
                    HasViewWrapper hasViewWrapper = (HasViewWrapper) component;
                    ViewWrapper viewWrapper = hasViewWrapper.getViewWrapper();
                    // A HasViewWrapper component whose wrapper is null gets neither view focus nor
                    // the highlight.
                    if (viewWrapper == null) {
                        return;
                    }

                    switch (event) {
                        case 1:
                            viewWrapper.getView().clearFocus();
                            break;
                        case 2:
                            mIsFocusingViewWrapper = true;
                            mScene.getViewWrappersRoot().focus(viewWrapper, direction);
                            mIsFocusingViewWrapper = false;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (event) {
                        case 2:
                            // The highlight is detached from its previous owner before it is
                            // re-parented, then sized and centred on the new component.
                            mFocusHighlight.removeFromScene();
                            component.addChild(mFocusHighlight);
                            mFocusHighlight.setSizeToParent();
                            Layouter.place(mFocusHighlight, component, 0.5f, 0.5f);
                            break;
                        case 1:
                            component.removeChild(mFocusHighlight);
                            break;
                        default:
                    }
                }
            }
        });
    }

    @Override
    protected final float onChangeDistance(
            int direction, Component from, Component to, float distance) {
        // A null source means no focus to move from, so the distance is left unchanged.
        if (from == null) {
            return distance;
        }

        final String fromGroup;
        // The group is cached per source component, because this is called once per candidate for
        // the same source. It assumes a component's group does not change while it stays the
        // source.
        if (from == mPrevFrom) {
            fromGroup = mPrevGroup;
        } else {
            fromGroup = from.getProperty("KeyboardFocusGroup", "");
            mPrevFrom = from;
            mPrevGroup = fromGroup;
        }
        String toGroup = to.getProperty("KeyboardFocusGroup", "");

        // Returning infinity removes the candidate from the search. Moves inside the same group
        // are never blocked.
        if (!fromGroup.equals(toGroup)) {
            if (fromGroup.equals("OpenFolderViewGroup")) {
                // Moving away from a folder view by distance is never allowed.
                return Float.POSITIVE_INFINITY;
            }
            if (fromGroup.equals("ApplyCuiGridViewGroup")) {
                // Same case as the previous, but for apps grid instead.
                return Float.POSITIVE_INFINITY;
            }

            if (fromGroup.equals("CuiGridViewGroup") || toGroup.equals("CuiGridViewGroup")) {
                if (LayoutUtils.useLandscapeLayout(mScene)) {
                    if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
                        // Block vertical moves into or out of the grid in landscape.
                        return Float.POSITIVE_INFINITY;
                    }
                } else {
                    if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                        // Block horizontal moves into or out of the grid in portrait.
                        return Float.POSITIVE_INFINITY;
                    }
                }
            }
        }

        return distance;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Blocked events are consumed, not passed on, so the view does nothing with them either.
        if (mIsBlockingKeyEvents) {
            return true;
        }

        // The source is recorded for every event that is not blocked, including ACTION_UP and keys
        // that are not handled.
        mViewInteractionConnector.setLastEventSource(event.getSource());

        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    handled = focusNextComponent(View.FOCUS_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = focusNextComponent(View.FOCUS_RIGHT);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = focusNextComponent(View.FOCUS_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled = focusNextComponent(View.FOCUS_LEFT);
                    break;
                default:
                    // Centre and Enter select on key down and activate on key up. Only the down
                    // event reports handled.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        handled = true;
                        select();
                    }
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activate();
            }
        }

        if (handled) {
            mScene.invalidate();

            sKeyboardEventCount++;
            long interval = GaTracking.getSampleRateKeyboardNavigation();
            // Sampling example: with interval 10, handled events 1, 11, 21… are sent. The first
            // reports a value of 1; later ones report 10, the number of events each sample stands
            // for.
            if (sKeyboardEventCount % interval == 1 /* Track first event */) {
                GaTracking.sendEvent("General",
                        "HighlightNavigation", "",
                        sKeyboardEventCount > 1 ? interval : 1);
            }
        }
        return handled;
    }

    private boolean focusNextComponent(int direction) {
        boolean processed;
        // With nothing focused, the first arrow key only asks the activity to focus a view and
        // moves nothing.
        if (getFocused() != null) {
            processed = focusNext(direction);

            if (!processed) {
                // Special case looping using the keyboard
                Component focused = getFocused();
                String group = focused != null ? focused.getProperty("KeyboardFocusGroup", "") : "";
                // These two groups never loop, which matches the infinite-distance rule in
                // onChangeDistance.
                if (!group.equals("OpenFolderViewGroup") && !group.equals("ApplyCuiGridViewGroup")) {
                    final Component component =
                            mViewInteractionConnector.getSpecialCaseFocusComponent(direction);
                    if (component != null) {
                        processed = focus(component, direction);
                    }
                }
            }
        } else {
            processed = mViewInteractionConnector.focusView();
        }
        return processed;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Only focus Scene Components if this View has focus...
        if (hasFocus && !mViewInteractionConnector.isInPointerNavigationMode()) {
            // ...but don't allow a touch interaction to focus Scene Components
            mFocusAllowed = true;
            // The last focused component is restored first; the activity picks a view only if none
            // was remembered.
            if (getFocused() == null) {
                Component component = getLastFocused();
                if (component != null) {
                    focus(component);
                } else {
                    mViewInteractionConnector.focusView();
                }
            }
        } else {
            // Focus is removed from this View (and is possibly moved to another View);
            // clear focus in the Scene...
            // except if we are transitioning
            if (!mIsFocusingViewWrapper) {
                clearFocus();
                // Scene focus stays disallowed until this view regains focus outside pointer mode.
                mFocusAllowed = false;
            }
        }
        mScene.invalidate();
    }
}
