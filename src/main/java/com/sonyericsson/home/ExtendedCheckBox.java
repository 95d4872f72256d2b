/*
 * Holds one selectable list entry: a label, a checked flag, an activity name and an icon, all
 * given at construction. The flag, label and activity name can be changed later, and entries sort
 * by activity name.
 */
package com.sonyericsson.home;

import android.graphics.drawable.Drawable;

public class ExtendedCheckBox implements Comparable<ExtendedCheckBox> {

    private String mText = "";
    private boolean mChecked;
    private String mActivityName = "";
    private Drawable mIcon;

    public ExtendedCheckBox(String txt, boolean chk, String actName, Drawable icon) {
        mText = txt;
        mChecked = chk;
        mActivityName = actName;
        mIcon = icon;
    }

    public void setChecked(boolean value) {
        mChecked = value;
    }

    public boolean getChecked() {
        return mChecked;
    }

    public String getText() {
        return mText;
    }

    public void setText(String set) {
        mText = set;
    }

    public String getActName() {
        return mActivityName;
    }

    public void setActName(String set) {
        mActivityName = set;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    @Override
    public int compareTo(ExtendedCheckBox other) {
        // Ordering is plain String.compareTo, so it is case-sensitive. A null name on this entry
        // throws IllegalArgumentException.
        if (mActivityName != null)
            return mActivityName.compareTo(other.getActName());
        else
            throw new IllegalArgumentException();
    }
}
