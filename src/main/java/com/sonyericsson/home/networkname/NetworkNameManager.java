/*
 * Shows the carrier name in a set of registered views. It is enabled only when two telephony
 * intent constants resolve by reflection and a system property reads true. The constructor fixes
 * that flag once; when enabled, it builds a broadcast receiver that stores the name from the
 * intent extra and pushes it to every registered view. onResume and onPause register and
 * unregister that receiver, so calls must come in matching pairs. hide and show fade views out or
 * in, skipping views already in the target state. When disabled, every instance method except
 * isEnabled does nothing.
 */
package com.sonyericsson.home.networkname;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.home.R;
import com.sonyericsson.util.LogUtil;

import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Manager class for NetworkNames.
 */
public class NetworkNameManager {

    private final static String TAG = "NetworkNameManager";

    private final boolean mIsEnabled;

    private final LinkedList<NetworkNameView> mNetworkNameViews = new LinkedList<NetworkNameView>();

    /**
     * Shared by all instances; null means the property has not been read yet or the read failed,
     * so a failed read is tried again on the next call.
     */
    private static Boolean sShowNetworkName;
    private Context mContext;
    private String mSpnStringsUpdatedAction;
    private BroadcastReceiver mReceiver;
    /**
     * Last received name, null until the first broadcast arrives; views added later start with
     * this value.
     */
    private String mText;
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    /**
     * Constructor.
     * @param context the context to be used to setup listeners.
     */
    public NetworkNameManager(final Context context) {
        final String extraPlmn = getExtraPlmn();
        final String spnStringsUpdatedAction = getSpnStringsUpdatedAction();
        // Both constants must resolve, since the receiver needs the action to filter on and the
        // extra key to read the name.
        if (extraPlmn != null && spnStringsUpdatedAction != null) {
            mIsEnabled = showNetworkName();
        } else {
            mIsEnabled = false;
        }

        if (mIsEnabled) {
            mContext = context;
            mSpnStringsUpdatedAction = spnStringsUpdatedAction;
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    // Only the SPN update action changes the text; any other action leaves views
                    // untouched.
                    if (mSpnStringsUpdatedAction.equals(action)) {
                        mText = intent.getStringExtra(extraPlmn);
                        for (NetworkNameView networkNameView : mNetworkNameViews) {
                            networkNameView.setText(mText);
                        }
                    }
                }
            };

            mFadeInAnimation = AnimationUtils.loadAnimation(mContext,
                    R.anim.indicator_fadein);
            mFadeOutAnimation = AnimationUtils.loadAnimation(mContext,
                    R.anim.indicator_fadeout);
        }
    }

    /**
     * Should be called from the host's onPause().
     */
    public void onPause() {
        if (mIsEnabled) {
            // Needs a preceding onResume, because unregistering a receiver that is not registered
            // throws an IllegalArgumentException.
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Should be called from the host's onResume().
     */
    public void onResume() {
        if (mIsEnabled) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(mSpnStringsUpdatedAction);
            // With a null permission and null handler, any sender may deliver the broadcast and
            // onReceive runs on the main thread.
            mContext.registerReceiver(mReceiver, filter, null, null);
        }
    }

    /**
     * Hides the registered views.
     */
    public void hide() {
        if (mIsEnabled) {
            for (NetworkNameView view : mNetworkNameViews) {
                // Views that are already invisible are skipped, so repeated hide calls do not
                // restart the fade; all views share one animation instance.
                if (view.getVisibility() != View.INVISIBLE) {
                    view.clearAnimation();
                    view.startAnimation(mFadeOutAnimation);
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Shows the registered views.
     */
    public void show() {
        if (mIsEnabled) {
            for (NetworkNameView view : mNetworkNameViews) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.clearAnimation();
                    view.startAnimation(mFadeInAnimation);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Add a NetworkNameView to be updated.
     * @param view the view to add.
     */
    public void addNetworkNameView(final NetworkNameView view) {
        if (mIsEnabled && view != null) {
            mNetworkNameViews.add(view);
            view.setVisibility(View.VISIBLE);
            // Gives the new view the current name at once, which is null if no broadcast has
            // arrived yet.
            view.setText(mText);
        }
    }

    /**
     * @return whether showing the network name is enabled.
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * @return if we should show network name
     */
    public static boolean showNetworkName() {
        if (sShowNetworkName == null) {
            try {
                Method getBoolean = Class.forName("android.os.SystemProperties")
                        .getMethod("getBoolean", String.class, boolean.class);
                // android.os.SystemProperties is not public API, so its getBoolean is called by
                // reflection with a null receiver as a static method; the property defaults to
                // false when unset.
                sShowNetworkName = (Boolean) getBoolean.invoke(null, "cust.att.carriername", false);
            } catch (Exception e) {
                sShowNetworkName = null;
                LogUtil.reportError(TAG, "Failed to get system property for carrier name", e);
            }
        }
        // A failed read leaves the cache null, and the method then reports false.
        return sShowNetworkName != null ? sShowNetworkName.booleanValue() : false;
    }

    /**
     * Get the key for the extra identifying the plmn
     * @return the key name
     */
    private String getExtraPlmn() {
        String extraPlmn = null;
        try {
            // Reads a public static field from a class outside the public API; a missing class or
            // field is logged and yields null, which disables the manager.
            extraPlmn = (String) Class.forName(
                    "android.provider.Telephony$Intents")
                    .getField("EXTRA_PLMN").get(null);
        } catch (Exception e) {
            LogUtil.reportError(TAG, "Failed to get EXTRA_PLMN", e);
        }
        return extraPlmn;
    }

    /**
     * Get the intent action for SPN updates
     * @return the action
     */
    private String getSpnStringsUpdatedAction() {
        String spnStringUpdatedAction = null;
        try {
            spnStringUpdatedAction = (String) Class.forName(
                    "android.provider.Telephony$Intents").
                    getField("SPN_STRINGS_UPDATED_ACTION").get(null);
        } catch (Exception e) {
            LogUtil.reportError(TAG, "Failed to get spn string update action", e);
        }
        return spnStringUpdatedAction;
    }
}
