package com.sonyericsson.home.layer.appshare.facebook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sonyericsson.facebook.proxy.SemcFacebook;
import com.sonyericsson.util.LogUtil;

/**
 * The wrapper for AppShare facebook function.
 */
public class FacebookWrapper {

    /**
     * Sony Ericsson app share service app name.
     */
    protected static final String FBI_APPSHARE_PACKAGENAME = "com.sonyericsson.appshare";

    /**
     * Intent action for for the intent to forward when sharing
     * one application on Facebook.
     */
    private static final String ACTION_SHARE = FBI_APPSHARE_PACKAGENAME + ".SHARE";

    /**
     * Intent extra key used to forward the package name
     * of the application that should be shared. Will be
     * placed on ACTION_SHARE.
     */
    private static final String EXTRAS_PKG_NAME = "PKG_NAME"; //$NON-NLS-1$

    /**
     * Intent extra key used to forward the comment
     * of the application that should be shared. Will be
     * placed on ACTION_SHARE.
     */
    private static final String EXTRAS_COMMENT = "COMMENT"; //$NON-NLS-1$

    /**
     * Component name for the share service for posting app information on facebook.
     */
    private static final String FBI_APPSHARE_SHARESERVICE_PACKAGENAME =
            FBI_APPSHARE_PACKAGENAME + ".backend.facebook.ShareService";

    /**
     * Instance of our log file name.
     */
    private static final String LOG_TAG = "FacebookWrapper";

    /**
     * Context can be used.
     */
    private final Context mContext;

    /**
     * Our one and only component for the share service.
     */
    private final ComponentName mShareServiceComponent;

    /**
     * Constructor.
     * Note: You should use the @see com.sonyericsson.home.layer.appshare.facebook.FacebookWrapperFactory
     * to create the FacebookWrapper object.
     * @param context Context that can be used.
     */
    public FacebookWrapper(final Context context) {
        mContext = context;
        // The component is fixed to the ShareService class inside the app share package. Both
        // names are built from FBI_APPSHARE_PACKAGENAME.
        mShareServiceComponent = new ComponentName(FBI_APPSHARE_PACKAGENAME,
                FBI_APPSHARE_SHARESERVICE_PACKAGENAME);
    }

    /**
     * True if it is possible to share apps on Facebook.
     * @return True if it is possible to share. Otherwise false.
     */
    public boolean isFacebookShareAvailable() {
        boolean isFacebookAccountAvailable = false;
        // This may return null, and then the account counts as unavailable.
        SemcFacebook semcFacebook = SemcFacebookFactoryWrapper.createSemcFacebook();
        if (semcFacebook != null) {
            isFacebookAccountAvailable = semcFacebook.isEnabled(mContext);
        }
        // The service check runs even when the account check already failed. Both must be true.
        boolean isFbiAppShareShareServiceAvailable = isFbiAppShareAvailable(mShareServiceComponent);
        return (isFacebookAccountAvailable && isFbiAppShareShareServiceAvailable);
    }

    /**
     * Shares a given application with your friends
     * using the FBI AppShare Share Service.
     * @param pkgName The package name of the app you want to share.
     * @param comment set the comment string.
     */
    public void shareOnFacebook(final String pkgName, final String comment) {
        // Availability is checked again at share time. If it is gone, no intent is sent and the
        // caller gets no signal.
        if (isFacebookShareAvailable()) {
            Intent intent = new Intent();
            // The explicit component means only that one service receives the intent.
            intent.setComponent(mShareServiceComponent);
            intent.setAction(ACTION_SHARE);
            intent.putExtra(EXTRAS_PKG_NAME, pkgName);
            // comment may be null, and it is put into the extras as is.
            intent.putExtra(EXTRAS_COMMENT, comment);
            mContext.startService(intent);
        }
    }

    /**
     * Check FBI app share service component enable status.
     * @param component the component to be check.
     * @return true for enable, otherwise false.
     */
    private boolean isFbiAppShareAvailable(final ComponentName component) {
        boolean isFbiAppEnabled = false;
        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null) {
            PackageInfo packageInfo = null;
            // Both settings start at DISABLED, so every failure path below leads to false.
            int componentEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            int applicationEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            try {
                // getPackageInfo throws NameNotFoundException when the app share package is not
                // installed.
                packageInfo = packageManager.getPackageInfo(FBI_APPSHARE_PACKAGENAME, 0);
                if (packageInfo != null) {
                    // getComponentEnabledSetting throws IllegalArgumentException when the
                    // component does not exist.
                    componentEnabledSetting = packageManager.getComponentEnabledSetting(component);
                    applicationEnabledSetting =
                             packageManager.getApplicationEnabledSetting(FBI_APPSHARE_PACKAGENAME);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.reportError(LOG_TAG, "Couldn't find package name: " + FBI_APPSHARE_PACKAGENAME);  //$NON-NLS-1$
                packageInfo = null;
            } catch (IllegalArgumentException e) {
                LogUtil.reportError(LOG_TAG, "Either [" + FBI_APPSHARE_PACKAGENAME + "]" + //$NON-NLS-1$ //$NON-NLS-2$
                        " or [" + FBI_APPSHARE_SHARESERVICE_PACKAGENAME + "] is not available."); //$NON-NLS-1$ //$NON-NLS-2$
                packageInfo = null;
            }

            // DEFAULT counts as enabled because it means the manifest value applies. Any disabled
            // state of the component or the app gives false.
            if (packageInfo != null
                    && (componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            || componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                    && (applicationEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            || applicationEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)) {
                isFbiAppEnabled = true;
            }
        }
        return isFbiAppEnabled;
    }
}
