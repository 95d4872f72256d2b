package com.sonyericsson.home.layer;

import android.content.Intent;

import com.sonyericsson.home.data.Info;

/**
 * A HintInfo is used to present an {@link Info} in form of a
 * {@link Layer} for a hint view. The hint types are defined in
 * HintView.
 */
public class HintInfo extends Info {

    /**
     * Defaults to the free hint until a type is set.
     */
    private int mHintType = HintView.HINT_TYPE_FREE;
    private Info mIntersectedInfo;

    /**
     * Set the hint type. The hint types are defined in HintView.
     *
     * @param value The hint type.
     */
    public void setHintType(final int value) {
        mHintType = value;
    }

    /**
     * Get the hint type. The hint types are defined in HintView.
     */
    public int getHintType() {
        return mHintType;
    }

    /**
     * Set the info that is intersected for the moving info.
     *
     * @param info The info.
     */
    public void setIntersectedInfo(final Info info) {
        mIntersectedInfo = info;
    }

    /**
     * Get the info that is intersected for the moving info.
     *
     * @return The info.
     */
    public Info getIntersectedInfo() {
        return mIntersectedInfo;
    }

    /**
     * A hint carries no intent or package and always reports itself as disabled.
     */
    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
