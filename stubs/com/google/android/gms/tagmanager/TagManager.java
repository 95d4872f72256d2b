// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager), which Maven Central does not serve.
// There is no tag manager server: a loaded container holds no values, and the data layer keeps
// what is pushed in memory.
package com.google.android.gms.tagmanager;

import android.content.Context;

/**
 * Entry to the tag manager: the data layer and the containers.
 */
public class TagManager {

    private static TagManager sInstance;
    private final DataLayer mDataLayer = new DataLayer();

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager();
        }
        return sInstance;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    /**
     * @param containerId the container's id, such as "GTM-XXXXXX"
     * @return a holder of that container, which holds no values on this machine
     */
    public ContainerHolder loadContainer(String containerId) {
        return new ContainerHolder(new Container());
    }
}
