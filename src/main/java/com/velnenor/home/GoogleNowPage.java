/*
 * Singleton that links the desktop MainView to the Google Now overlay through a LauncherClient.
 * Gesture events from GoogleNowGestureDetector drive the overlay: a started drag disables scene
 * touch and begins a move, each drag sends a scroll fraction of distance over view width, and
 * release or cancel ends the move and re-enables touch. GoogleNowPageCallbacksAdapter receives
 * overlay scroll and service state changes, translates MainView, toggles hotword detection at
 * fully open or closed, and notifies UserSettings when the attached state flips. doDetach tears
 * all of this down and resets the visible fraction.
 */
package com.velnenor.home;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.libraries.gsa.launcherclient.LauncherClient;
import com.google.android.libraries.gsa.launcherclient.LauncherClientCallbacksAdapter;
import com.google.android.libraries.gsa.launcherclient.c;
import com.sonyericsson.home.R;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeDebug;

/**
 * The GoogleNowPage handles the attach and detachments to google
 */
public final class GoogleNowPage implements GoogleNowGestureDetector.GoogleNowGestureEventListener {

    private static GoogleNowPage sInstance;
    final UserSettings mUserSettings;
    MainView mMainView;

    /**
     * Client for the Google Now overlay.
     */
    LauncherClient mAttachHelper;

    /** True if layout direction is RTL */
    boolean mIsLayoutDirectionRtl;

    /** True while dragging this page */
    private boolean mDragging;
    /**
     * onAttachedToWindow acts only when its id matches this; -1 until set.
     */
    long mLatestAttachId = -1;
    GoogleNowPageCallbacksAdapter mCallbacksAdapter;
    GoogleNowGestureDetector mGoogleNowGestureDetector;
    /**
     * Last overlay scroll fraction, 0 when hidden and 1 when fully shown.
     */
    float mVisibleFraction = 0;
    boolean mHotwordEnabled;

    private GoogleNowPage(UserSettings userSettings) {
        mUserSettings = userSettings;
    }

    /**
     * The application context must be a HomeApplication; UserSettings is captured once, at first
     * creation.
     */
    public static synchronized GoogleNowPage getInstance(Context context) {
        if (sInstance == null) {
            UserSettings userSettings =
                    ((HomeApplication) context.getApplicationContext()).mUserSettings;
            sInstance = new GoogleNowPage(userSettings);
        }
        return sInstance;
    }

    /** Should clean up all references. */
    final void doDetach() {
        // Hotword shutdown and detaching run before mAttachHelper is nulled, since both return
        // early without a client.
        if (mAttachHelper != null) {
            enableHotwordDetection(false);
            safelyDetachAndDestroy(true);
        }
        mAttachHelper = null;

        if (mCallbacksAdapter != null) {
            // Marking the adapter destroyed makes any later onServiceStateChanged leave it
            // reporting unattached.
            mCallbacksAdapter.mIsDestroyed = true;
            mCallbacksAdapter.mIsServiceStateAttached = false;

            mCallbacksAdapter = null;
        }
        if (mGoogleNowGestureDetector != null) {
            mGoogleNowGestureDetector.mGestureEventListener = null;
            mGoogleNowGestureDetector = null;
        }

        // Resetting the fraction makes isVisible false after detaching.
        mVisibleFraction = 0f;
    }

    public final boolean isDragged() {
        return mGoogleNowGestureDetector != null
                && mGoogleNowGestureDetector.mState == GoogleNowGestureDetector.TouchState.DRAGGING;
    }

    public final boolean isVisible() {
        return mVisibleFraction > 0f;
    }

    @Override
    public final void onGestureEvent(GoogleNowGestureDetector gestureDetector, int gestureType) {
        switch (gestureType) {
            case GoogleNowGestureDetector.GestureEvent.STARTED_DRAGGING:
                // Touch stays disabled until RELEASED or CANCELED arrives with mDragging set.
                mMainView.mScene.disableTouch();
                if (mMainView.mCurrentMainViewResident != null) {
                    mMainView.mCurrentMainViewResident.onDefocus();
                }
                // Start moving the overlay
                mAttachHelper.d.a$616009b8(0, "startMove");
                if (mAttachHelper.b()) {
                    try {
                        mAttachHelper.i.a_();
                    } catch (RemoteException e) {
                        // Overlay not reachable, nothing to move
                    }
                }
                // Release and cancel only undo the drag setup when this flag shows a drag actually
                // started.
                mDragging = true;
                break;
            case GoogleNowGestureDetector.GestureEvent.DRAGGED:
                float dx = gestureDetector.mLastX - gestureDetector.mDragStartX;
                // Rightward drags always update; leftward ones only while the overlay is partly
                // shown. Example: width 1080 and dx 540 gives 0.5, while dx -200 gives a negative
                // value that clamps to 0.
                if (dx > 0 || (dx < 0 && mVisibleFraction > 0f)) {
                    float scrollFraction = Utils.clamp(dx / mMainView.getWidth(), 0, 1);
                    // Update the overlay scroll position
                    mAttachHelper.d.a$616009b8(1, "updateMove");
                    if (mAttachHelper.b()) {
                        try {
                            mAttachHelper.i.a(scrollFraction);
                        } catch (RemoteException e) {
                            // Overlay not reachable, nothing to move
                        }
                    }
                }
                break;
            case GoogleNowGestureDetector.GestureEvent.CANCELED:
            case GoogleNowGestureDetector.GestureEvent.RELEASED:
                if (mDragging) {
                    mDragging = false;
                    mAttachHelper.endMove();
                    mMainView.mScene.enableTouch();
                }
                break;
            default: // Do nothing
        }
    }

    /**
     * Calls with an older attach id are ignored; a SecurityException while attaching tears the
     * page down via doDetach.
     */
    public final void onAttachedToWindow(long attachId) {
        if (mAttachHelper != null && attachId == mLatestAttachId) {
            // Remove the attachment if attaching fails with a SecurityException
            try {
               mAttachHelper.onAttachedToWindow();
            } catch (SecurityException e) {
                if (HomeDebug.DEBUG_PLATFORM) Log.d("GoogleNowPage", "Could not attach to Window", e);
                doDetach();
            }
        }
    }

    /**
     * With destroy true, the service connection is torn down further when the page is hidden on
     * Nougat or higher, or when isChangingConfigurations on mAttachHelper.b returns false.
     */
    final void safelyDetachAndDestroy(boolean destroy) {
        if(mAttachHelper != null) {
            try {
                if (destroy) {
                    boolean destroyService = (!isVisible() && CompatUtils.hasNougatOrHigher())
                            || !mAttachHelper.b.isChangingConfigurations();
                    if (!mAttachHelper.k) {
                        mAttachHelper.b.unregisterReceiver(mAttachHelper.h);
                    }
                    mAttachHelper.k = true;
                    mAttachHelper.f.a();
                    if (mAttachHelper.o != null) {
                        LauncherClient.a helperData = mAttachHelper.o;
                        helperData.b = null;
                        helperData.c = null;
                        helperData.e = null;
                        mAttachHelper.o = null;
                    }
                    c serviceConnection = mAttachHelper.g;
                    LauncherClient boundClient = serviceConnection.d();
                    // Shared connection state is cleared only when serviceConnection.d() returns
                    // this same client.
                    if (boundClient != null && boundClient.equals(mAttachHelper)) {
                        serviceConnection.c = null;
                        if (destroyService) {
                            serviceConnection.a();
                            if (c.a == serviceConnection) {
                                c.a = null;
                            }
                        }
                    }
                }
                // Detach from window if not already destroyed
                if (!mAttachHelper.k) {
                    mAttachHelper.d.a$616009b8(0, "detachedFromWindow");
                    mAttachHelper.a(null);
                }
            } catch (Exception e) {
                Log.w("GoogleNowPage", "safelyDetachAndDestroy", e);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            }
        }
    }

    /**
     * Never available under a right-to-left layout, even when the overlay is attached.
     */
    public final boolean isAvailable(){
        return isServiceStateAttached() && !mIsLayoutDirectionRtl;
    }

    public final boolean isServiceStateAttached() {
        return mCallbacksAdapter != null && mCallbacksAdapter.mIsServiceStateAttached;
    }

    /**
     * Needs both the resource flag and the Google search app package installed.
     */
    public static boolean isGoogleNowFeatureEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.enable_google_now_on_desktop)
                && PackageHandler.getPackageInfo(context,
                "com.google.android.googlequicksearchbox") != null;
    }

    final void enableHotwordDetection(boolean enable) {
        if (mAttachHelper != null) {
            // The flag is recorded even when the remote call below fails; nothing happens without
            // a client.
            mHotwordEnabled = enable;
            mAttachHelper.d.a("requestHotwordDetection", enable);
            if (mAttachHelper.i != null) {
                try {
                    mAttachHelper.i.b(enable);
                } catch (RemoteException e) {
                    // Overlay not reachable
                }
            }
        }
    }

    final class GoogleNowPageCallbacksAdapter extends LauncherClientCallbacksAdapter {

        boolean mIsServiceStateAttached = false;
        boolean mIsDestroyed = false;

        @Override
        public final void onOverlayScrollChanged(float fraction) {
            super.onOverlayScrollChanged(fraction);
            if (mAttachHelper != null) {
                // Hotword turns on only at fully open and off only at fully closed; in-between
                // fractions leave it unchanged.
                if (!mHotwordEnabled && Utils.equals(fraction, 1f)) {
                    enableHotwordDetection(true);
                } else if (mHotwordEnabled && Utils.equals(fraction, 0f)) {
                    enableHotwordDetection(false);
                }
            }

            if (mMainView != null) {
                // mVisibleFraction still holds the previous value here, so onFocus fires only on
                // the change to closed, not on repeated zeros.
                if (Utils.equals(fraction, 0f) && !Utils.equals(mVisibleFraction, 0f)) {
                    mMainView.onFocus();
                }
                // Example: a width of 1080 and a fraction of 0.25 shifts MainView right by 270 px.
                mMainView.setTranslationX(mMainView.getWidth() * fraction);
            }
            mVisibleFraction = fraction;
        }

        @Override
        public final void onServiceStateChanged(boolean overlayAttached, boolean hotwordActive) {
            super.onServiceStateChanged(overlayAttached, hotwordActive);
            // When the overlay detaches, MainView is refocused and moved back to its resting
            // position.
            if (!overlayAttached && mMainView != null) {
                mMainView.onFocus();
                mMainView.setTranslationX(0f);
            } else if (hotwordActive) {
                enableHotwordDetection(false);
            }
            boolean oldState = mIsServiceStateAttached;
            // A destroyed adapter never reports attached, and settings are notified only when the
            // value actually changes.
            mIsServiceStateAttached = !mIsDestroyed && overlayAttached;
            if (mIsServiceStateAttached != oldState) {
                mUserSettings.notifyGoogleNowPageOnDesktopChanged(false, false);
            }
        }
    }
}
