package com.sonyericsson.home.layer;

import com.sonyericsson.home.data.Info;

/**
 * Callback which notifies the layer when infos have changed.
 */
public interface Controller {

    /**
     * Notifies that an Info has changed.
     *
     * @param info The info that has changed.
     */
    void notifyChangedInfo(Info info);

    /**
     * Notifies that the infos have changed.
     */
    void notifyChangedInfos();
}
