/*
 * Turns tracker codes passed to onTouch into press, release, click and long-press events. Each
 * event goes to an overridable hook on the subclass and to every registered ButtonListener.
 * Tracker 3 inside the area sets the pressed state. Most other codes call release, which clears
 * that state and notifies. The flags set in init decide which codes release, and which also abort
 * the gesture.
 */
package com.velnenor.flix.components;

import java.util.ArrayList;

public class Button extends TouchArea {
    /**
     * Created lazily by addButtonListener and null until then, so every loop guards it and counts
     * zero listeners.
     */
    protected ArrayList<ButtonListener> mButtonListeners;
    /**
     * 0 releases and aborts on tracker 4, 1 does so on tracker 8 once outside the touch slop, and
     * other values do neither.
     */
    protected int mReleaseOnDrag;
    /**
     * Set by tracker 3 when inside and cleared by release; tracker 13 releases only while it is
     * true.
     */
    protected boolean mPressed;
    protected boolean mReleaseOnClick;
    protected boolean mReleaseOnLongPress;
    protected boolean mReleaseOnLongLongPress;
    protected boolean mConsumeEvents;
    protected boolean mDragged;
    /**
     * Non-null only while onTouch or onHover runs, so hooks such as onPress or onClick can read
     * the event that triggered them.
     */
    protected TouchEvent mSourceEvent;

    public Button(Scene scene) {
        super(scene);
        init();
    }

    public Button(Scene scene, float width, float height) {
        super(scene);
        setSize(width, height);
        init();
    }

    /**
     * Defaults: release before a click and on both long presses, release on tracker 4, and consume
     * events that land inside.
     */
    private void init() {
        setTouchSlop(-1);

        mReleaseOnClick = true;
        mReleaseOnLongPress = true;
        mReleaseOnLongLongPress = true;
        mReleaseOnDrag = 0;
        mConsumeEvents = true;
    }

    /**
     * Clears mReleaseOnClick, so tracker 0 calls click without releasing first; nothing here sets
     * it back to true.
     */
    public final void setReleaseOnClick() {
        mReleaseOnClick = false;
    }

    public final void setReleaseOnLongPress(boolean b) {
        mReleaseOnLongPress = b;
    }

    public final void setConsumeTouchEvents(boolean b) {
        mConsumeEvents = b;
    }

    public final void addButtonListener(ButtonListener buttonListener) {
        if (mButtonListeners == null) {
            mButtonListeners = new ArrayList<ButtonListener>();
        }
        mButtonListeners.add(buttonListener);
    }

    public final void removeButtonListener(ButtonListener buttonListener) {
        if (mButtonListeners != null) {
            mButtonListeners.remove(buttonListener);
        }
    }

    @Override
    public boolean onTouch(int tracker, boolean inside, float sceneX, float sceneY,
            TouchEvent sourceEvent) {

        mSourceEvent = sourceEvent;

        switch (tracker) {
            case 0: {
                // With the default flag, onRelease and listener onRelease run before onClick for
                // the same local point.
                if (mReleaseOnClick) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                }
                click(mLocalLatest[0], mLocalLatest[1]);
                break;
            }
            case 4: {
                if (!mDragged) {
                    mDragged = true;
                    int buttonListenerCount = (mButtonListeners != null) ? mButtonListeners.size() : 0;
                    for (int i = 0; i < buttonListenerCount; i++) {
                        mButtonListeners.get(i);
                    }
                }
                // With the default value 0, the button releases at the latest local point and
                // aborts the gesture on the first such tracker.
                if (mReleaseOnDrag == 0) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                    abortTouchGesture();
                }
                break;
            }
            case 8: {
                // Only mode 1 reaches this, and only after the pointer has left the touch slop, so
                // small movements keep the button pressed.
                if (mReleaseOnDrag == 1 && !isWithinTouchSlop()) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                    abortTouchGesture();
                }
                break;
            }
            case 1:
            case 2: {
                release(mLocalLatest[0], mLocalLatest[1]);
                break;
            }
            case 13: {
                // Guarded so a button already released by an earlier tracker does not send a
                // second onRelease.
                if (mPressed) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                }
                break;
            }
            case 6: {
                if (mReleaseOnLongPress) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                    abortTouchGesture();
                }
                // The hook and listeners run whether or not the flag released the button first.
                onLongPress(mLocalLatest[0], mLocalLatest[1]);

                int buttonListenerCount = (mButtonListeners != null) ? mButtonListeners.size() : 0;
                for (int i = 0; i < buttonListenerCount; i++) {
                    mButtonListeners.get(i).onLongPress();
                }
                break;
            }
            case 7: {
                if (mReleaseOnLongLongPress) {
                    release(mLocalLatest[0], mLocalLatest[1]);
                    abortTouchGesture();
                }
                int buttonListenerCount = (mButtonListeners != null) ? mButtonListeners.size() : 0;
                for (int i = 0; i < buttonListenerCount; i++) {
                    mButtonListeners.get(i).onLongLongPress();
                }
                break;
            }
            case 3: {
                // Outside presses set no state and fire no callbacks, and the method then returns
                // false.
                if (inside) {
                    float lastLocalX = mLocalLatest[0];
                    float lastLocalY = mLocalLatest[1];
                    mPressed = true;
                    mDragged = false;
                    onPress(lastLocalX, lastLocalY);

                    int buttonListenerCount = (mButtonListeners != null) ? mButtonListeners.size() : 0;
                    for (int i = 0; i < buttonListenerCount; i++) {
                        mButtonListeners.get(i).onPress();
                    }
                }
                break;
            }
        }
        mSourceEvent = null;
        // Consumed only when inside and consuming is on; for example, an inside touch after
        // setConsumeTouchEvents(false) returns false.
        return (inside && mConsumeEvents);
    }

    @Override
    public final boolean onHover(int tracker, boolean inside, float sceneX, float sceneY,
            TouchEvent sourceEvent) {
        mSourceEvent = sourceEvent;
        switch (tracker) {
            case 11: {
                hoverEnter();
                break;
            }
            case 10: {
                int buttonListenerCount = (mButtonListeners != null) ? mButtonListeners.size() : 0;
                for (int i = 0; i < buttonListenerCount; i++) {
                    mButtonListeners.get(i);
                }
            }
        }
        mSourceEvent = null;
        return (inside && mConsumeEvents);
    }

    private void release(float x, float y) {
        mPressed = false;

        onRelease(x, y);

        // Iterates over a copy, so a listener that adds or removes listeners from onRelease does
        // not shift the loop's indices or count.
        ArrayList<ButtonListener> buttonListeners = (mButtonListeners != null) ? new ArrayList<ButtonListener>(mButtonListeners) : null;
        int buttonListenerCount = (buttonListeners != null) ? buttonListeners.size() : 0;
        for (int i = 0; i < buttonListenerCount; i++) {
            buttonListeners.get(i).onRelease();
        }
    }

    public void click(float x, float y) {
        onClick(x, y);

        int buttonListenerCount = (mButtonListeners != null) ? mButtonListeners.size() : 0;
        for (int i = 0; i < buttonListenerCount; i++) {
            mButtonListeners.get(i).onClick();
        }
    }

    public void hoverEnter() {
        int buttonListenerCount = (mButtonListeners != null) ? mButtonListeners.size() : 0;
        for (int i = 0; i < buttonListenerCount; i++) {
            mButtonListeners.get(i);
        }
    }

    public final boolean isPressed() {
        return mPressed;
    }

    public void onPress(float x, float y) {
    }

    public void onRelease(float x, float y) {
    }

    public void onLongPress(float x, float y) {
    }

    public void onClick(float x, float y) {
    }
}
