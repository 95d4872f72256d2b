package com.sonyericsson.home.layer.folder;

import com.sonyericsson.home.data.InfoGroup;

public class FolderModelManager {

    /**
     * Hint value meaning that no cell is held free.
     */
    public static final int HINT_POSITION_NO_HINT = -1;

    private InfoGroup mFolder;
    private int mHintPosition = HINT_POSITION_NO_HINT;

    public void setFolder(InfoGroup infoGroup) {
        mFolder = infoGroup;
    }

    public InfoGroup getFolder() {
        return mFolder;
    }

    /**
     * Sets the hint position. If hint position is the same no change is done.
     * @param hintPosition The index where the hint should be placed.
     * @return True if hint position changed
     */
    public boolean setHint(int hintPosition) {
        // Returns true only on a change, so callers can skip work when the hint stays put.
        if (hintPosition != mHintPosition) {
            mHintPosition = hintPosition;
            return true;
        }
        return false;
    }

    public void stopHinting() {
        mHintPosition = HINT_POSITION_NO_HINT;
    }

    public int getHintPosition() {
        return mHintPosition;
    }

}
