package com.velnenor.home;

/**
 * Base of the parts of the main view (desktop, app tray) that follow the life cycle of the fragment
 * and activity that host them. Each call does nothing unless a subclass overrides it.
 */
public abstract class LifeCycleBase {

    /** Called when the hosting fragment's activity has been created. */
    public void onActivityCreated() {
    }

    /** Called when the hosting fragment starts. */
    public void onStart() {
    }

    /** Called when the hosting fragment resumes. */
    public void onResume() {
    }

    /** Called when the hosting activity resumes. */
    public void onActivityResume() {
    }

    /** Called when the hosting fragment pauses. */
    public void onPause() {
    }

    /** Called when the hosting fragment stops. */
    public void onStop() {
    }

    /** Called when the hosting fragment is destroyed. */
    public void onDestroy() {
    }

    /** Called when the hosting fragment is detached from its activity. */
    public void onDetach() {
    }
}
