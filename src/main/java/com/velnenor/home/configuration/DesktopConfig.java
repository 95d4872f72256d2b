/*
 * Desktop layout settings fixed in the constructor, stored alongside the item list and done flag
 * inherited from Config. Equality and hashing extend Config's with page count, default page and
 * the two spans.
 */
package com.velnenor.home.configuration;

/**
 * Representation of the desktop's config
 */
public final class DesktopConfig extends Config {
    public final int mNumberOfPages;
    public final int mDefaultPage;    
    public final int mLeftmostPage;
    public final int mColSpan;
    public final int mRowSpan;
    public final String mPageViewName;

    /**
     * The arguments come in a different order from the fields: colSpan and rowSpan come before
     * leftmostPage.
     */
    public DesktopConfig(int numberOfPages, int defaultPage, int colSpan, int rowSpan,
            int leftmostPage, String pageViewName) {
        mNumberOfPages = numberOfPages;
        mDefaultPage = defaultPage;
        mLeftmostPage = leftmostPage;
        mColSpan = colSpan;
        mRowSpan = rowSpan;
        mPageViewName = pageViewName;
    }
    
    @Override
    public String toString() {
        return "DesktopConfig{" + "mNumberOfPages=" + mNumberOfPages + ", mDefaultPage="
                + mDefaultPage + ", mColSpan=" + mColSpan + ", mRowSpan=" + mRowSpan + ", mItems="
                + mItems + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means a DesktopConfig never equals another Config subclass, even
        // where Config.equals alone would accept it.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // This compares the items and the done flag before any desktop field.
        if (!super.equals(o)) {
            return false;
        }

        DesktopConfig that = (DesktopConfig) o;

        if (mColSpan != that.mColSpan) {
            return false;
        }
        if (mDefaultPage != that.mDefaultPage) {
            return false;
        }
        if (mNumberOfPages != that.mNumberOfPages) {
            return false;
        }
        if (mRowSpan != that.mRowSpan) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // This uses the same four ints that equals compares, keeping equal configs at equal
        // hashes.
        int result = super.hashCode();
        result = 31 * result + mNumberOfPages;
        result = 31 * result + mDefaultPage;
        result = 31 * result + mColSpan;
        result = 31 * result + mRowSpan;
        return result;
    }
}
