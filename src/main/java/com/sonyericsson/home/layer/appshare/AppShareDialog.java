/*
 * Builds an alert dialog that offers three ways to handle an app: share it on Facebook with an
 * optional comment, share its market URL through a generic send chooser, or cancel. createDialog
 * inflates the layout, wires the buttons and the comment box, and keeps the dialog. prepareDialog
 * then reads the package name and market URL from the bundle keys defined by AppShareController
 * and loads the app's icon and label on a background task. The click handlers share the current
 * package, URL and comment fields, and resetShareData clears them after each action. createDialog
 * must run before prepareDialog, because the background task uses the package manager that
 * createDialog sets.
 */
package com.sonyericsson.home.layer.appshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.sonyericsson.home.layer.appshare.facebook.FacebookWrapper;
import com.sonyericsson.home.layer.appshare.facebook.FacebookWrapperFactory;
import com.sonyericsson.home.statistics.TrackingUtil;
import com.sonyericsson.util.LogUtil;

/**
 * Class that handles the app share dialog.
 */
public class AppShareDialog implements DialogInterface.OnShowListener,
                                       DialogInterface.OnDismissListener {

    /**
     * The log tag.
     */
    private static final String LOG_TAG = "AppShareDialog";

    /**
     * The facebook wrapper,
     * via invoking shareOnFacebook() of the wrapper, we can share app on Facebook.
     */
    private FacebookWrapper mFacebookWrapper;

    /**
     * The application's PackageManager.
     */
    private PackageManager mPackageManager;

    /**
     * The context to use.
     */
    private Context mContext;

    /**
     * The package name of the shared application.
     */
    private String mPackageNameToShare;

    /**
     * The url to the application in market.
     */
    private String mMarketUrl;

    /**
     * The dialog.
     */
    private Dialog mDialog;

    /**
     * A comment that can be posted to Facebook.
     */
    private String mShareComment;

    /**
     * Dialog listener.
     */
    private AppShareDialogListener mListener;

    /**
     * Async task for getting application name and application icon
     * for performance issue.
     */
    private AsyncTask<String, Void, Void> mPrepareDialogWorker;

    /**
     * Interface to implement if you are interested in the state changes of this.
     * dialog.
     */
    public interface AppShareDialogListener {

        /**
         * Called when the dialog is shown.
         * @param dialog The dialog.
         */
        void onShow(final DialogInterface dialog);

        /**
         * Called when the dialog is dismissed.
         * @param dialog The dialog.
         */
        void onDismiss(final DialogInterface dialog);
    }

    /**
     * Constructor.
     * @param context A context to use.
     */
    public AppShareDialog(final Context context) {
        // Only the context is stored here; the Facebook wrapper and package manager are obtained
        // later, in createDialog.
        mContext = context;
    }

    /**
     * Set a dialog listener.
     * This instance of AppShareDialog will hold a strong
     * reference to the listener.
     * @param appShareDialogListener The listener.
     */
    public void setDialogListener(final AppShareDialogListener appShareDialogListener) {
        mListener = appShareDialogListener;
    }

    /**
     * Creates the actual dialog.
     * @return The dialog.
     */
    public Dialog createDialog() {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        Context appContext = mContext.getApplicationContext();
        // The wrapper comes from the factory, so a wrapper set there for tests replaces the real
        // one. The factory returns null only for a null context.
        mFacebookWrapper = FacebookWrapperFactory.createFacebookWrapper(appContext);
        mPackageManager = appContext.getPackageManager();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.fbi_app_share_dialog_content, null);
        builder.setTitle(mContext.getResources().getString(R.string.appdialog_title));
        builder.setIcon(R.drawable.fbi_app_popup_title_icn);
        builder.setView(layout);

        View otherOptionsView = layout.findViewById(R.id.fbi_dialog_app_share_other);
        otherOptionsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The package name is read for tracking before resetShareData clears it at the end
                // of this handler.
                TrackingUtil.trackEvent("ApplicationSharedGeneral", mPackageNameToShare, 0); //$NON-NLS-1$
                mDialog.dismiss();
                // mMarketUrl is passed to the chooser here, before resetShareData sets it to null,
                // so the chooser's text is the URL of the app being shared.
                AppShareIntentChooser chooser =
                        new AppShareIntentChooser(mContext, mMarketUrl, "text/plain"); //$NON-NLS-1$
                chooser.show();
                resetShareData();
            }
        });

        View shareButton = layout.findViewById(R.id.fbi_dialog_app_share_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                TrackingUtil.trackEvent("ApplicationSharedFBI", mPackageNameToShare, 0); //$NON-NLS-1$
                mDialog.dismiss();
                // The comment is null if the user never typed in the box. shareOnFacebook checks
                // availability again and starts no service when sharing is unavailable.
                mFacebookWrapper.shareOnFacebook(mPackageNameToShare, mShareComment);
                Toast.makeText(mContext.getApplicationContext(),
                        R.string.appdialog_toast_sharing,
                        Toast.LENGTH_LONG).show();
                resetShareData();
            }
        });

        View cancelButton = layout.findViewById(R.id.fbi_dialog_app_share_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mDialog.dismiss();
                resetShareData();
            }
        });

        EditText commentBox = (EditText) layout.findViewById(R.id.fbi_dialog_app_share_comment_box);
        commentBox.setHint(R.string.appdialog_comment_hint);
        commentBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {
                // Keeps the whole current text of the box rather than the changed range, so
                // mShareComment always matches what is shown.
                mShareComment = s.toString();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                    final int count, final int after) {
                // Nothing to do.
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Nothing to do.
            }
        });

        // The created dialog is kept in mDialog because every click handler and resetShareData
        // look up views or dismiss through it.
        mDialog = builder.create();
        // Registering this object for both events lets onShow and onDismiss forward them to the
        // optional listener.
        mDialog.setOnDismissListener(this);
        mDialog.setOnShowListener(this);
        return mDialog;
    }

    /**
     * Prepares the dialog.
     * @param dialog          The dialog to prepare.
     * @param args            All arguments needed for the preparation.
     */
    public void prepareDialog(final Dialog dialog, final Bundle args) {
        // A null bundle leaves the previous share data in place and starts no background task.
        if (args != null) {
            mPackageNameToShare = args.getString(AppShareController.DIALOG_FBI_APP_SHARE_PKG_NAME_ARGS);
            mMarketUrl = args.getString(AppShareController.DIALOG_FBI_APP_SHARE_MARKET_URL_ARGS);
            // The dialog passed in replaces the stored one, so the handlers and the task act on
            // the dialog being prepared.
            mDialog = dialog;
            // The icon and label lookup runs off the UI thread. Its results wait in the two task
            // fields until onPostExecute applies them on the UI thread.
            mPrepareDialogWorker = new AsyncTask <String, Void, Void>() {
                Drawable mSharedAppIcon;
                CharSequence mSharedAppName;

                @Override
                protected Void doInBackground(String... params) {
                    String packageNameToShare = params[0];
                    // Depends on createDialog having set mPackageManager beforehand.
                    PackageManager packageManager = mPackageManager;
                    try {
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageNameToShare, 0);
                        mSharedAppIcon = packageManager.getApplicationIcon(appInfo);
                        mSharedAppName = packageManager.getApplicationLabel(appInfo);
                    } catch (PackageManager.NameNotFoundException e) {
                        // On failure both results stay null, so onPostExecute sets an empty icon
                        // and name on the views.
                        LogUtil.reportError(LOG_TAG, "Failed to get application info; " + //$NON-NLS-1$
                                e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onDestroy sets mDialog to null, so a result that arrives after destruction
                    // touches no views.
                    if (mDialog != null) {
                        ImageView sharedIconView =
                                (ImageView) mDialog.findViewById(R.id.fbi_dialog_shared_app_icon);
                        sharedIconView.setImageDrawable(mSharedAppIcon);

                        TextView appNameView =
                                (TextView) mDialog.findViewById(R.id.fbi_dialog_shared_app_name);
                        appNameView.setText(mSharedAppName);
                    }
                }
            };
            // The package name is passed as the task's single parameter, which doInBackground
            // reads as params[0].
            mPrepareDialogWorker.execute(mPackageNameToShare);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Share data is reset here only when a listener is set. The button handlers reset it
        // themselves either way.
        if (mListener != null) {
            mListener.onDismiss(dialog);
            resetShareData();
        }
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        if (mListener != null) {
            mListener.onShow(dialog);
        }
    }

    /**
     * Resets internal share data.
     */
    private void resetShareData() {
        // Clearing the fields means a later click cannot reuse the previous app's data until
        // prepareDialog sets it again.
        mShareComment = null;
        mPackageNameToShare = null;
        mMarketUrl = null;
        // This needs mDialog to be set, so the method must not run after onDestroy or before
        // createDialog.
        EditText commentBox = (EditText) mDialog.findViewById(R.id.fbi_dialog_app_share_comment_box);
        // Empties the comment box so the next share starts with a blank comment.
        commentBox.setText(null);
    }

    /**
     * Must be called before releasing this object.
    */
    public void onDestroy() {
        // Drops the references this object holds so that it can be released.
        mListener = null;
        mContext = null;
        mFacebookWrapper = null;
        // Only a task that has not finished is cancelled. Passing true allows its background
        // thread to be interrupted, and a cancelled task does not run onPostExecute.
        if ((mPrepareDialogWorker != null)
                && (mPrepareDialogWorker.getStatus() != AsyncTask.Status.FINISHED)) {
            mPrepareDialogWorker.cancel(true);
        }
        mPrepareDialogWorker = null;
        if (mDialog != null) {
            // The anonymous click handlers refer back to this object. Clearing them stops the
            // dialog's views from keeping it reachable.
            mDialog.findViewById(R.id.fbi_dialog_app_share_other).setOnClickListener(null);
            mDialog.findViewById(R.id.fbi_dialog_app_share_share_button).setOnClickListener(null);
            mDialog.findViewById(R.id.fbi_dialog_app_share_cancel_button).setOnClickListener(null);
            mDialog = null;
        }
    }
}
