package com.velnenor.home.configuration;

/**
 * The Stage specific config.
 */
public final class StageConfig extends Config {

    /**
     * The maximum number of items in the stage.
     */
    public final int mMaxNumberOfItems;
    /**
     * The page view name to use for the stage page view.
     */
    public final String mPageViewName;

    /**
     * Creates a new StageConfig object.
     * @param maxNumberOfItems The maximum number of items allowed in the stage.
     * @param pageViewName The name of the stage page view.
     */
    public StageConfig(int maxNumberOfItems, String pageViewName) {
        mMaxNumberOfItems = maxNumberOfItems;
        mPageViewName = pageViewName;
    }

    @Override
    public String toString() {
        return "StageConfig [NumberOfItems = " + mMaxNumberOfItems
                + ", items = " + mItems
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StageConfig)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        StageConfig other = (StageConfig) obj;
        return mMaxNumberOfItems == other.mMaxNumberOfItems
                && (mPageViewName == null ? other.mPageViewName == null
                        : mPageViewName.equals(other.mPageViewName));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mMaxNumberOfItems;
        return result;
    }

}
