package com.velnenor.home.presenter.view;

import android.content.Context;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * View for an InternalFunction for InternalFunctionItem.
 * <p>
 * This includes a Label and an icon.
 * <p>
 * The InternalFunctionItem always perform a specific action.
 */
public final class InternalFunctionView extends IconLabelView {

    /**
     * Constructor.
     *
     * @param scene the scene
     * @param item the associated item
     * @param includeLabel true if label should be displayed
     * @param listener the item view listener
     */
    public InternalFunctionView(final Scene scene, final InternalFunctionItem item,
            final boolean includeLabel, final PageItemViewListener listener) {

        super(scene, item, includeLabel, listener);
        // Long press follows the static InternalFunctionItem.isMovable(), so it is the same for
        // every item.
        setLongPressEnabled(InternalFunctionItem.isMovable());

        // mType must be non-null. Only "apptray" items get the fixed id, name and accessibility
        // description.
        if (item.mType.equals("apptray")) {
            setId(R.id.app_tray_button);
            setName("AppTrayButton");
            setContentDescription(scene.getContext().getString(
                    R.string.home_accessibility_apptray_button));
        }
    }

    @Override
    public boolean doHandleClick(final Context context) {
        // A click always reports handled once the action has run.
        InternalFunctionItem.doAction();
        return true;
    }
}
