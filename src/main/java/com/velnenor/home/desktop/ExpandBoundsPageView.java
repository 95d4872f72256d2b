/*
 * A desktop page view that shows the add-pane image as its backplate, with an add-page button
 * centred on it. Clicking the button, tapping the page or long-pressing it reports this page's
 * position to mSelectionListener, if one is set. All touch events go through a touch area that is
 * resized along with the view. Detaching, destroying or releasing the view clears the listeners,
 * and release also removes the touch area.
 */
package com.velnenor.home.desktop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.ui.pageview.PageViewAdapter;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;

/**
 * A page view that contains a button that can be used to expand desktop bounds.
 */
public final class ExpandBoundsPageView extends BackplatePageView implements PageViewTouchAreaListener {

    /**
     * Receives every touch dispatched to this view. setSize keeps it the same size as the view so
     * the whole page responds.
     */
    final PageViewTouchArea mTouchArea = new PageViewTouchArea(getScene(), (byte) 0);
    PageViewSelectionListener mSelectionListener;

    public ExpandBoundsPageView(Scene scene, int position, float width, float height, float topPadding) {
        super(scene, position, new NinePatchImage(scene, R.drawable.desktop_add_pane));

        mTouchArea.setName("DesktopPageView touch area");
        mContent.addChild(mTouchArea);

        NinePatchImage backplate = mBackplate;
        backplate.setName("Expand bounds page view");
        backplate.setSize(width, height);
        backplate.move(0, topPadding);

        AddPageButton addButton = new AddPageButton(getScene());
        mContent.addChild(addButton);
        ButtonListener.Adapter buttonListener = new ButtonListener.Adapter() {

            @Override
            public void onClick() {
                if (mSelectionListener != null) {
                    mSelectionListener.onPageViewSelected(mPosition);
                }

            }
        };

        // Removes any adapter already stored on the button before the new one is added, so only
        // one click listener stays attached and a click reports once.
        if (addButton.mListener != null) {
            addButton.removeButtonListener(addButton.mListener);
            addButton.mListener = null;
        }
        addButton.addButtonListener(buttonListener);
        addButton.mListener = buttonListener;

        // Anchors the button's centre to the backplate's centre, so the button sits in the middle
        // of the pane.
        Layouter.place(addButton, 0.5f, 0.5f, backplate, 0.5f, 0.5f);

    }

    private void removePageViewSelectionListener() {
        mSelectionListener = null;
        mTouchArea.setTouchListener(null);
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        removePageViewSelectionListener();
    }

    @Override
    public boolean onDispatchTouchEvent(TouchEvent event) {
        // The touch area's return value tells the caller whether the event was consumed.
        return mTouchArea.onTouchEvent(event);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mTouchArea.setSize(width, height);
    }

    @Override
    public boolean onLongPress() {
        if (mSelectionListener != null) {
            mSelectionListener.onPageViewSelected(mPosition);
        }
        // Returns true even when no listener is set, so the long press counts as handled either
        // way.
        return true;
    }

    @Override
    public boolean onDoubleClick() {
        // Returning false leaves double clicks unhandled by this view.
        return false;
    }

    @Override
    public void onClick(float x, float y) {
        if (mSelectionListener != null) {
            // The accessibility click is performed only when a listener exists, together with the
            // selection it announces.
            mScene.getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
            mSelectionListener.onPageViewSelected(mPosition);
        }
    }

    @Override
    public void onSecondaryClick(float x, float y) {
        //Do Nothing
    }

    @Override
    public void release(PageViewAdapter factory) {
        super.release(factory);
        // The touch area's listener is cleared before the area is detached, so it holds no
        // callback once the view is released.
        mTouchArea.setTouchListener(null);
        removeChild(mTouchArea);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removePageViewSelectionListener();
    }

}
