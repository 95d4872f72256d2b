// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager), which Maven Central does not serve.
// There is no tag manager server, so no newer container ever arrives for the listener.
package com.google.android.gms.tagmanager;

/**
 * Holds the current container of one container id.
 */
public class ContainerHolder {

    /**
     * Hears of each newer container that the holder receives.
     */
    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder);
    }

    private final Container mContainer;
    private ContainerAvailableListener mListener;

    ContainerHolder(Container container) {
        mContainer = container;
    }

    public Container getContainer() {
        return mContainer;
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        mListener = listener;
    }
}
