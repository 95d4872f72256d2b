package com.sonyericsson.home.layer.appshare;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.home.GlobalCustomizationManager;
import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.layer.appshare.facebook.FacebookWrapper;
import com.sonyericsson.home.layer.appshare.facebook.FacebookWrapperFactory;
import com.sonyericsson.home.layer.appshare.webservice.WebServiceHelper;

/**
 * Class that's controlling the logic of the dialog used to decide how to
 * share an application.
 */
public class AppShareController {

    /**
     * Argument key used to send data to AppShareDialog for package name.
     * i.e. "com.SomeApp"
     */
    public static final String DIALOG_FBI_APP_SHARE_PKG_NAME_ARGS = "PKG_NAME";

    /**
     * Argument key used to send data to AppShareDialog for market URL.
     */
    public static final String DIALOG_FBI_APP_SHARE_MARKET_URL_ARGS = "MARKET_URL";

    /**
     * Application context.
     */
    private Context mContext;

    /**
     * Listener for the AppShareController.
     */
    private AppShareControllerListener mAppShareControllerListener;

    /**
     * The main facebook wrapper object,
     * via invoking shareOnFacebook(), we can share app on Facebook.
     */
    private FacebookWrapper mFacebookWrapper;

    /**
     * The customiztion value for app share.
     */
    private boolean mIsAppShareEnabled = false;

    /**
     * Interface for callbacks.
     */
    public interface AppShareControllerListener {
        /**
         * Show the dialog for sharing an application on Facebook.
         * @param bundle The bundle send to the dialog.
         */
        void showFbiAppShareDialog(Bundle bundle);
    }

    /**
     * Constructor.
     * @param context valid application Context.
     */
    public AppShareController(final Context context) {
        // The wrapper comes from the factory, so a mock registered with FacebookWrapperFactory is
        // used here instead of a real one.
        mContext = context;
        mFacebookWrapper = FacebookWrapperFactory.createFacebookWrapper(mContext);
        checkCustomization();
    }

    /**
     * check the customization settings to get AppShare enable setting.
     */
    private void checkCustomization() {
        // The cast assumes the application object is a HomeApplication. Any other application
        // class throws ClassCastException here.
        HomeApplication application = (HomeApplication) mContext.getApplicationContext();
        final GlobalCustomizationManager gcm = application.getGlobalCustomizationManager();
        // mIsAppShareEnabled stays false until the customization callback runs. Until then,
        // isAppShareEnabled() reports false.
        gcm.addCustomizationCallback(new Runnable() {
            @Override
            public void run() {
                mIsAppShareEnabled = gcm.isAppShareEnabled();
            }
        });
    }

    /**
     * Sets a listener for the AppShareController.
     * @param listener A listener.
     */
    public void setAppShareControllerListener(AppShareControllerListener listener) {
        mAppShareControllerListener = listener;
    }

    /**
     * Shows the dialog where the user should be able to chose
     * how to share an application with someone else.
     * @param info The application represented by the context menu icon.
     */
    public void showAppShareDialog(final Info info) {
        // Only ActivityInfo items can be shared. Null and other Info types return without doing
        // anything.
        if (info != null && info instanceof ActivityInfo) {
            ActivityInfo shareInfo = (ActivityInfo) info;
            if (shareInfo.isSharable()) {
                String packageNameToShare = info.getPackageName();
                // The market URL is computed before branching because both the Facebook dialog and
                // the generic chooser need it.
                String marketUrl = WebServiceHelper.getMarketUrl(packageNameToShare);
                if (mFacebookWrapper.isFacebookShareAvailable()) {
                    Bundle args = new Bundle();
                    args.putString(DIALOG_FBI_APP_SHARE_PKG_NAME_ARGS, packageNameToShare);
                    args.putString(DIALOG_FBI_APP_SHARE_MARKET_URL_ARGS, marketUrl);
                    // With no listener set, the Facebook path shows nothing and does not fall back
                    // to the generic share.
                    if (mAppShareControllerListener != null) {
                        mAppShareControllerListener.showFbiAppShareDialog(args);
                    }
                } else {
                    // There is no possibility to share on Facebook.
                    // Do a generic share.
                    AppShareIntentChooser chooser = new AppShareIntentChooser(mContext,
                            marketUrl,
                            "text/plain"); //$NON-NLS-1$
                    chooser.show();
                }
            }
        }
    }

    /**
     * Is AppShare enabled by customization.
     * @return true if AppShare is enabled, false otherwise
     */
    public boolean isAppShareEnabled() {
        return mIsAppShareEnabled;
    }

    /**
     * Set the facebook wrapper mock, this function is only used in unit test.
     * @param facebookWrapper set the mock facebook wrapper object.
     */
    public void setMockedFacebookWrapper(FacebookWrapper facebookWrapper) {
        // This replaces only this controller's wrapper, unlike
        // FacebookWrapperFactory.setMockedFacebookWrapper(), which affects every later creation.
        mFacebookWrapper = facebookWrapper;
    }
}
