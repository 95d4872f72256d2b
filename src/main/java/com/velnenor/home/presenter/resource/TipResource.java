package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;

/**
 * The {@link ResourceItem} for tips.
 */
public final class TipResource implements ResourceItem {

    /** The title label. */
    public final String mTitleLabel;
    /** The info label. */
    public final String mInfoLabel;

    /**
     * Creates a new {@link TipResource} instance.
     * @param titleLabel the title.
     * @param infoLabel the info.
     */
    public TipResource(String titleLabel, String infoLabel) {
        mTitleLabel = titleLabel;
        mInfoLabel = infoLabel;
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel() {
        // Label and content description are always empty. The visible text is held in mTitleLabel
        // and mInfoLabel.
        return "";
    }

    /** {@inheritDoc} */
    @Override
    public String getContentDescription() {
        return "";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        // Never default, since getResource and getDefaultResource build the same full resource.
        return false;
    }
}
