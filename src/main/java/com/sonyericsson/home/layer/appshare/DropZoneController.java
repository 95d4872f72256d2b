/*
 * Runs an app-share drop zone: it shows and hides a zone layer, grows the zone with spring
 * dynamics while a dragged item hovers near it, and handles a drop by fetching a verified market
 * URL in the background. With that URL it either hands the package name and URL to the listener's
 * onDrop, when Facebook sharing is available, or opens an intent chooser; otherwise it shows an
 * error toast. A hint toast appears on show at most HINT_TOAST_MAX_COUNT times, with the count
 * loaded lazily from SharedPreferences and saved in onDestroy. show() does nothing until the
 * global customization callback enables app share, and onPause hides the zone and cancels any
 * unfinished background workers.
 */
package com.sonyericsson.home.layer.appshare;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.GlobalCustomizationManager;
import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;
import com.sonyericsson.home.bidi.Utils;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.appshare.facebook.FacebookWrapper;
import com.sonyericsson.home.layer.appshare.facebook.FacebookWrapperFactory;
import com.sonyericsson.home.layer.appshare.webservice.ServerMethodException;
import com.sonyericsson.home.layer.appshare.webservice.WebService;
import com.sonyericsson.home.layer.appshare.webservice.WebServiceHelper;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.util.AccessibilityHelper;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.SpringDynamics;

import java.lang.ref.WeakReference;

/**
 * A class for managing all the components needed for drop zone functionality.
 */
public class DropZoneController {

    /**
     * Tag used for the error reports logged through LogUtil.
     */
    private static final String LOG_TAG = "DropZoneController";

    /**
     * Key within APPSHARE_PREFERENCES for how many hint toasts have been shown; showDropZone reads
     * it and saveHintToastCounter writes it.
     */
    private  static final String PREFERENCE_APPSHARE_HINT_TOAST_COUNTER =
            "preference_appshare_hint_toast_counter";
    private static final String APPSHARE_PREFERENCES            = "home_appshare";
    /**
     * showDropZone shows the hint toast only while the counter is below this, so a stored value of
     * 2 allows one more toast and then none.
     */
    private static final int HINT_TOAST_MAX_COUNT               = 3;

    /**
     * Sentinel for both counters, meaning the stored value has not yet been read from preferences.
     */
    private static final int NOT_INITIALIZED = -1;

    /**
     * Spring target while hinting; the zone height is the base height times (position + 1), so a
     * 100px zone grows to 170px at 0.7 and returns to 100px at 0.
     */
    private static final float DROP_ZONE_GROW_RATIO = 0.7f;

    /**
     * Bundle keys for the package name and market URL that onDrop receives.
     */
    public static final String DIALOG_FBI_APP_SHARE_PKG_NAME_ARGS = "PKG_NAME";
    public static final String DIALOG_FBI_APP_SHARE_MARKET_URL_ARGS = "MARKET_URL";

    /**
     * Milliseconds the hint toast stays before the timed task fades it out.
     */
    private static final int HINT_TOAST_TIMEOUT = 5000;
    /**
     * Values passed to animateHintToast to choose which visibility change its listener applies.
     */
    private static final int TOAST_HIDE = 0;
    private static final int TOAST_SHOW = 1;

    /**
     * Set by show and cleared by hide; hint accepts a drag only while this is true.
     */
    private boolean mIsShowing;
    private Context mContext;
    private TextView mDropZoneHintToast;
    private RelativeLayout mDropZone;
    private Animation mHintToastHideAnimation;
    private Animation mHintToastShowAnimation;
    private Animation mHideDropLayerAnimation;
    private View mDropZoneLayer;
    private Handler mHintToastTimeoutHandler;
    private TransferTarget mSharingTarget;
    private AccessibilityHelper mAccessibilityHelper;

    private DropZoneControllerListener mDropZoneControllerListener;
    private View mAppShareFBIBadge;
    /**
     * Written on the availability worker's background thread and read in its onPostExecute to set
     * the badge.
     */
    private boolean mIsFbiActive;
    private ProgressDialog mAppShareProgressDialog;
    private AsyncTask<Void, Void, Void> mAppShareGetMarketUrlWorker;
    private AsyncTask<Void, Void, Void> mFacebookAvailabilityCheckWorker;
    private FacebookWrapper mFacebookWrapper;
    /**
     * Stays false until the customization callback enables it; while it is false show() does
     * nothing.
     */
    private boolean mIsAppShareEnabled;
    /**
     * Number of displayed hint toasts.
     */
    private int mHintToastCounter = NOT_INITIALIZED;
    /**
     * Value last read from or written to preferences; saveHintToastCounter compares against it so
     * it stops writing once the limit was already stored.
     */
    private int mSavedAppShareHintToastCounter = NOT_INITIALIZED;

    /**
     * Listener interface for various events in drop zone.
     */
    public interface DropZoneControllerListener {

        /**
         * Callback method called when drop zone shows.
         */
        void onShow();

        /**
         * Callback method called when drop zone hides.
         */
        void onHide();

        /**
         * Callback method called when dragged element
         * hinted for drop zone.
         */
        void onHint();

        /**
         * Callback method called when element
         * cancel hinting in drop zone.
         */
        void onCancelHint();

        /**
         * Callback method called when element
         * is dropped in drop zone.
         * @param eventData An information about the dropped shortcut.
         */
        void onDrop(Bundle eventData);
    }


    /**
     * Creates a new DropZoneController.
     *
     * @param context The context to use for resources, etc.
     * @param parent The parent view where this controller bind to.
     */
    public DropZoneController(final Context context, View parent,
            final AccessibilityHelper accessibilityHelper) {
        mContext = context;
        mContext.getSharedPreferences(APPSHARE_PREFERENCES, Context.MODE_PRIVATE);
        mIsAppShareEnabled = false;
        mDropZoneLayer = parent;
        mAccessibilityHelper = accessibilityHelper;
        mDropZone = (RelativeLayout) mDropZoneLayer.findViewById(R.id.app_share_dropzone);
        // Forces left-to-right layout on the zone regardless of locale direction.
        Utils.setDirectionalityLeftToRight(mDropZone);
        mAppShareFBIBadge = (ImageView) mDropZoneLayer.findViewById(R.id.app_share_fbi_badge);
        mDropZoneHintToast = (TextView) mDropZoneLayer.findViewById(R.id.app_share_hint_toast);

        mHintToastShowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
        mHintToastHideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
        mHideDropLayerAnimation = AnimationUtils.loadAnimation(mContext, R.anim.hide_drop_layer);

        mHintToastTimeoutHandler = new Handler();
        // The same wrapper serves the badge check in show() and the share decision after a drop.
        mFacebookWrapper = FacebookWrapperFactory.createFacebookWrapper(mContext);

        // Base zone height; mExpandRunnable scales it, so a scale of 1 means the unhinted size.
        final int height = context.getResources().getDimensionPixelSize(
                R.dimen.app_share_drop_zone_height);

        /**
         * SharingTarget for dropZone.
         */
        mSharingTarget = new TransferTarget() {

            // Makes startHinting run once per hover rather than on every hint call while the item
            // moves.
            private boolean mIsHinting = false;

            // Each run advances the spring to the current time, resizes the zone, and reposts
            // itself, one frame per post, until the spring settles.
            private Runnable mExpandRunnable = new Runnable() {

                @Override
                public void run() {
                    mDynamics.update(AnimationUtils.currentAnimationTimeMillis());
                    float scale = mDynamics.getPosition() + 1;

                    mDropZone.getLayoutParams().height = Math.round(height * scale);
                    mDropZone.requestLayout();

                    // Tolerances of 0.01 for position and velocity; once both are reached the
                    // runnable stops reposting and the height stays where it is.
                    if (!mDynamics.isAtRest(0.01f, 0.01f)) {
                        mDropZone.post(this);
                    }
                }
            };

            private SpringDynamics mDynamics;

            {
                // Spring with friction 1 and spring constant 500; min and max positions are set
                // per hint change in startHinting and stopHinting.
                mDynamics = new SpringDynamics();
                mDynamics.setFriction(1);
                mDynamics.setSpring(500, 1);
            }

            @Override
            public boolean hint(View source, int x, int y, Renderer renderer) {
                // Accepts only while showing and when y is under twice the zone's current height,
                // e.g. y < 200 for a 100px zone; because the grown height is used, a 170px zone
                // accepts y < 340.
                boolean hint = mIsShowing && (y < (mDropZone.getHeight() * 2));
                if (hint) {
                    if (!mIsHinting) {
                        startHinting();
                    }
                }
                return hint;
            }

            @Override
            public void cancelHint(Renderer renderer) {
                stopHinting();
            }

            @Override
            public void drop(View source, Renderer renderer, DropListener listener) {
                // The drop is reported as accepted before the zone shrinks back and the share flow
                // starts.
                listener.dropFinished(DropListener.DROP_ACCEPTED_SOURCE_INFO);
                stopHinting();
                // Info can be null here; showAppShareDialog then does nothing.
                Info info = AdapterHelper.getInfoFromView(source);
                showAppShareDialog(info);
            }

            private void startHinting() {
                // Restarts the spring from its current position and velocity, so a hint that
                // arrives mid-shrink continues smoothly instead of jumping.
                mDynamics.setState(mDynamics.getPosition(), mDynamics.getVelocity(),
                        AnimationUtils.currentAnimationTimeMillis());
                // Equal min and max positions pin the spring's target at the grow ratio.
                mDynamics.setMinPosition(DROP_ZONE_GROW_RATIO);
                mDynamics.setMaxPosition(DROP_ZONE_GROW_RATIO);
                mDropZone.post(mExpandRunnable);
                mIsHinting = true;
                if (mDropZoneControllerListener != null) {
                    mDropZoneControllerListener.onHint();
                }
                // Announces the drop target to accessibility services only when they are enabled.
                if (mAccessibilityHelper.isEnabled()) {
                    String description =
                            mContext.getString(R.string.home_accessibility_Drop_to_share);
                    mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED,
                            description);
                }
            }

            private void stopHinting() {
                mDynamics.setState(mDynamics.getPosition(), mDynamics.getVelocity(),
                        AnimationUtils.currentAnimationTimeMillis());
                // Target 0 brings the height back to the base value.
                mDynamics.setMinPosition(0);
                mDynamics.setMaxPosition(0);
                mDropZone.post(mExpandRunnable);
                mIsHinting = false;
                if (mDropZoneControllerListener != null) {
                    mDropZoneControllerListener.onCancelHint();
                }
            }
        };
        // The transfer framework finds the target through this tag; the tag holds only a weak
        // reference, and mSharingTarget keeps the strong one.
        mDropZone.setTag(TransferView.TRANSFER_TARGET_TAG, new WeakReference<TransferTarget>(
                mSharingTarget));
        // Registers a callback that applies the global app-share setting whenever the manager runs
        // it.
        checkCustomization();
   }

    private void checkCustomization() {
        final GlobalCustomizationManager gcm = ((HomeApplication)mContext
                .getApplicationContext()).getGlobalCustomizationManager();
        gcm.addCustomizationCallback(new Runnable() {
            @Override
            public void run() {
                // Goes through setAppShareEnabled so a visible zone is hidden when the setting
                // changes.
                setAppShareEnabled(gcm.isAppShareEnabled());
            }
        });
    }

    /**
     * Sets listener to receive callbacks when some event occurred
     * in the drop zone.
     * @param listener drop zone listener.
     */
    public void setDropZoneControllerListener(DropZoneControllerListener listener) {
        mDropZoneControllerListener = listener;
    }

    /**
     * Shows the drop zone if it is not already visible.
     */
    public void show() {
        // Requires app share to be enabled and skips repeated calls while already showing.
        if (mIsAppShareEnabled && !mIsShowing) {
            showDropZone();
            // Checks Facebook availability off the UI thread; the badge is updated in
            // onPostExecute, which runs on the UI thread.
            mFacebookAvailabilityCheckWorker = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... parameters) {
                    mIsFbiActive = mFacebookWrapper.isFacebookShareAvailable();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    showFbiBadge(mIsFbiActive);
                }
            };
            mFacebookAvailabilityCheckWorker.execute((Void[]) null);
            // Set only after the worker starts; hint relies on it to accept drags.
            mIsShowing = true;
        }
    }

    private void showDropZone() {
        if (mDropZoneControllerListener != null) {
            mDropZoneControllerListener.onShow();
        }
        mDropZoneLayer.setVisibility(View.VISIBLE);
        // On the first show only, loads the stored count and remembers it as the saved value for
        // saveHintToastCounter.
        if (mHintToastCounter == NOT_INITIALIZED) {
            SharedPreferences sharedPreferences =
                    mContext.getSharedPreferences(APPSHARE_PREFERENCES, Context.MODE_PRIVATE);
            mHintToastCounter = sharedPreferences.getInt(
                    PREFERENCE_APPSHARE_HINT_TOAST_COUNTER, 0);
            mSavedAppShareHintToastCounter = mHintToastCounter;
        }
        // The counter grows once per show while below the limit, e.g. stored 2 gives one toast and
        // a counter of 3.
        if (mHintToastCounter < HINT_TOAST_MAX_COUNT) {
            showHintToast();
            mHintToastCounter++;
        }
    }

    private void showFbiBadge(boolean isFbiActive) {
        if (isFbiActive) {
            mAppShareFBIBadge.setVisibility(View.VISIBLE);
        } else {
            mAppShareFBIBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the drop zone.
     */
    public void hide() {
        // Visibility changes wait until the hide animation ends; mIsShowing is cleared first so a
        // second hide during the animation does nothing.
        if (mIsShowing) {
            mIsShowing = false;
            AnimationListener l = new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing.
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing.
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDropZoneLayer.setVisibility(View.GONE);
                    mDropZoneHintToast.setVisibility(View.GONE);
                    if (mDropZoneControllerListener != null) {
                        mDropZoneControllerListener.onHide();
                        mAppShareFBIBadge.setVisibility(View.GONE);
                    }
                }
            };
            mHideDropLayerAnimation.setAnimationListener(l);
            mDropZoneLayer.startAnimation(mHideDropLayerAnimation);
            // Drops a pending timed hide; the toast is set GONE at animation end instead.
            mHintToastTimeoutHandler.removeCallbacks(mHideHintToastTimedTask);
        }
    }

    /**
     * Rescheduling resets the timeout, so each show gets the full HINT_TOAST_TIMEOUT.
     */
    private void showHintToast() {
        animateHintToast(mHintToastShowAnimation, TOAST_SHOW);
        mHintToastTimeoutHandler.removeCallbacks(mHideHintToastTimedTask);
        mHintToastTimeoutHandler.postDelayed(mHideHintToastTimedTask, HINT_TOAST_TIMEOUT);
    }

    private void hideHintToast() {
        // Fades out only a visible toast, so the timed task does nothing if the toast is already
        // gone.
        if (mDropZoneHintToast.getVisibility() == View.VISIBLE) {
            animateHintToast(mHintToastHideAnimation, TOAST_HIDE);
        }
    }

    /**
     * The same Animation objects are reused, so the listener is replaced on each call; show sets
     * VISIBLE at animation start and hide sets GONE at animation end.
     */
    private void animateHintToast(Animation hintToastAnimation, final int visibility) {
        hintToastAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (visibility == TOAST_SHOW) {
                    mDropZoneHintToast.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (visibility == TOAST_HIDE) {
                    mDropZoneHintToast.setVisibility(View.GONE);
                }
            }
        });

        mDropZoneHintToast.setAnimation(hintToastAnimation);
        mDropZoneHintToast.startAnimation(hintToastAnimation);
    }

    /**
     * Runnable run when the hint toast should be hidden.
     */
    private Runnable mHideHintToastTimedTask = new Runnable() {

        @Override
        public void run() {
            hideHintToast();
        }
    };

    /**
     * Writes only when both counters were loaded and the stored value is below the limit, e.g.
     * saved 1 and current 3 writes 3, while saved 3 writes nothing; apply() commits
     * asynchronously.
     */
    private void saveHintToastCounter() {
        if (mSavedAppShareHintToastCounter != NOT_INITIALIZED
                && mHintToastCounter != NOT_INITIALIZED
                && mSavedAppShareHintToastCounter < HINT_TOAST_MAX_COUNT) {
            SharedPreferences sharedPreferences =
                    mContext.getSharedPreferences(APPSHARE_PREFERENCES, Context.MODE_PRIVATE);
            Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putInt(PREFERENCE_APPSHARE_HINT_TOAST_COUNTER,
                    mHintToastCounter);
            sharedPreferencesEditor.apply();
            mSavedAppShareHintToastCounter = mHintToastCounter;
        }
    }

    /**
    *
    * Shows the app share dialog including getting a market URL for the app that
    * is about to be shared.
    *
    * @param info The info object representing the view.
    */
   public void showAppShareDialog(final Info info) {
       // A null info skips the whole share flow.
       if (info != null) {
           final String packageNameToShare = info.getPackageName();
           // Shows a progress dialog, fetches the URL off the UI thread, then dispatches on the UI
           // thread based on the URL and whether the fetch failed.
           mAppShareGetMarketUrlWorker = new AsyncTask<Void, Void, Void>() {
               String marketUrl = null;
               // Only a ServerMethodException clears this, so a null URL with no exception means
               // the app cannot be shared, while an exception means a connection error.
               boolean getMarketUrlSuccessful = true;

               @Override
               protected void onPreExecute() {
                   super.onPreExecute();
                   mAppShareProgressDialog = new ProgressDialog(mContext);
                   mAppShareProgressDialog.setMessage(mContext.getResources().getString(
                       R.string.appdialog_progress_info));
                   mAppShareProgressDialog.show();
                   mAppShareProgressDialog.setCancelable(true);
               }

               @Override
               protected Void doInBackground(Void... params) {
                   WebService appShareService = new WebService(
                       mContext.getApplicationContext());
                   WebServiceHelper helper = new WebServiceHelper(appShareService);
                   try {
                       marketUrl = helper.getVerifiedMarketUrl(packageNameToShare);
                   } catch (ServerMethodException e) {
                       getMarketUrlSuccessful = false;
                   }
                   return null;
               }

               @Override
               protected void onPostExecute(Void result) {
                   super.onPostExecute(result);

                   // Skips all UI work when the task was cancelled, for example by onPause.
                   if (!isCancelled()) {
                       try {
                           if (mAppShareProgressDialog != null) {
                              mAppShareProgressDialog.dismiss();
                           }
                       } catch (IllegalArgumentException e) {
                           LogUtil.reportError(LOG_TAG,
                               "App share progress dialog dismissed: " + e.toString());
                       }
                       mAppShareProgressDialog = null;
                       if (marketUrl != null) {
                           // Availability is checked again at this point rather than reusing
                           // mIsFbiActive from show().
                           if (mFacebookWrapper.isFacebookShareAvailable()) {
                               Bundle bundle = new Bundle();
                               bundle.putString(DIALOG_FBI_APP_SHARE_PKG_NAME_ARGS,
                                       packageNameToShare);
                               bundle.putString(DIALOG_FBI_APP_SHARE_MARKET_URL_ARGS, marketUrl);
                               if (mDropZoneControllerListener != null) {
                                   mDropZoneControllerListener.onDrop(bundle);
                               } else {
                                   LogUtil.reportError(LOG_TAG,
                                           "mDropZoneControllerListener was null when about "
                                           + "to call onDrop()");
                               }
                           } else {
                               // Without Facebook sharing, the URL is offered as plain text to any
                               // matching apps.
                               AppShareIntentChooser chooser = new AppShareIntentChooser(
                                       mContext,
                                       marketUrl,
                                       "text/plain");
                               chooser.show();
                           }
                       } else if (getMarketUrlSuccessful) {
                           Toast.makeText(
                               mContext.getApplicationContext(),
                                   R.string.appdialog_toast_cannot_be_shared,
                                   Toast.LENGTH_LONG).show();
                       } else {
                           Toast.makeText(
                               mContext.getApplicationContext(),
                                   R.string.appdialog_toast_connection_error,
                                   Toast.LENGTH_LONG).show();
                       }
                   }
               }
           };
           // Each drop starts a new worker and replaces the field, so onPause can cancel only the
           // latest one.
           mAppShareGetMarketUrlWorker.execute((Void[]) null);
       }
   }

   /**
    * Performs clean up when the controller is destroyed.
    */
   public void onDestroy() {
       // Persists the hint count before the wrapper reference is dropped.
       saveHintToastCounter();
       if (mFacebookWrapper != null) {
           mFacebookWrapper = null;
       }
   }

   /**
    * Performs clean up when the controller is paused.
    */
   public void onPause() {
       // Hides the zone, then cancels unfinished workers; the dialog is dismissed here because a
       // cancelled task skips its own dismissal.
       hide();
       if (mAppShareGetMarketUrlWorker != null
               && mAppShareGetMarketUrlWorker.getStatus() != Status.FINISHED) {
           if (mAppShareProgressDialog != null) {
               mAppShareProgressDialog.dismiss();
           }
           mAppShareGetMarketUrlWorker.cancel(true);
       }
       if (mFacebookAvailabilityCheckWorker != null
               && mFacebookAvailabilityCheckWorker.getStatus() != Status.FINISHED) {
           mFacebookAvailabilityCheckWorker.cancel(true);
       }
   }

   private void setAppShareEnabled(boolean appShareEnabled) {
       // Acts only on a real change; hide() does nothing when the zone is not showing.
       if (mIsAppShareEnabled != appShareEnabled) {
           hide();
           mIsAppShareEnabled = appShareEnabled;
       }
   }

   /**
    * Sets a mocked FacebookWrapper for testing purposes.
    * @param mockedFacebookWrapper the wrapper to use instead of the default one.
    */
   public void setMockedFacebookWrapper(FacebookWrapper mockedFacebookWrapper) {
       // Replaces the wrapper used by both the availability check and the drop handling.
       mFacebookWrapper = mockedFacebookWrapper;
   }

}
