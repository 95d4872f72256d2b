package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Item view for a Folder FolderItem.
 */
public final class FolderItemView extends IconLabelView {

    /**
     * Constructor.
     *
     * @param scene the scene
     * @param item the associated item
     * @param includeLabel true if label should be displayed
     * @param listener the item view listener
     */
    public FolderItemView(final Scene scene, final Item item, final boolean includeLabel,
            final PageItemViewListener listener) {
        super(scene, item, includeLabel, listener);
    }

    /**
     * Releasing drops the references to the label and icon.
     */
    @Override
    public void onRelease() {
        mLabel = null;
        mIcon = null;
    }
}
