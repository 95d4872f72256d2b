package com.sonyericsson.home.stk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sonyericsson.home.GlobalCustomizationManager;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Provides the feature for appearances of the name of the main folder
 * on the SIM card (if any).
 */
public class StkManager {

    /**
     * Package of the SIM toolkit application.
     */
    public static final String STK_PACKAGE = "com.android.stk";
    /**
     * Launcher activity of the SIM toolkit application.
     */
    public static final String STK_ACTIVITY = "com.android.stk.StkLauncherActivity";
    protected static final String SET_UP_MENU_TITLE = "set_up_menu_title";
    private static final String STK_PREFERENCES = "stk_preferences";
    private static final String STK_PREFERENCE_SET_UP_MENU_TITLE =
            "stk_preference_set_up_menu_title";

    private final Context mContext;
    private Object mLock = new Object();
    private boolean mStkCustomizationEnabled = true;
    private State mState = State.UNINITIALIZED;
    private ArrayList<StkListener> mStkListeners = new ArrayList<StkListener>();
    private LinkedList<Runnable> mOnLoadCompletedCallbacks = new LinkedList<Runnable>();

    /**
     * Constructor for {@link StkManager}
     *
     * @param context The context.
     * @param gcm The {@link GlobalCustomizationManager} that is used to
     *        retrieve the customization status
     */
    public StkManager(final Context context, final GlobalCustomizationManager gcm) {
        mContext = context;

        gcm.addCustomizationCallback(new Runnable() {

            @Override
            public void run() {
                synchronized (mLock) {
                    mState = State.INITIALIZED;
                    mStkCustomizationEnabled = gcm.isUsimStkNameDisplayEnabled();
                }
                for (Runnable runnable : mOnLoadCompletedCallbacks) {
                    runnable.run();
                }
                mOnLoadCompletedCallbacks.clear();
                mOnLoadCompletedCallbacks = null;
            }
        });
    }

    /**
     * Adds a callback that is called when StkManager is initialized.
     * If StkManager is already initialized, the callback will be called immediately.
     *
     * @param runnable the method to be called (needs to be thread safe)
     */
    public void addOnLoadCompletedCallback(final Runnable runnable) {
        if (mState == State.INITIALIZED) {
            runnable.run();
        } else {
            mOnLoadCompletedCallbacks.add(runnable);
        }
    }

    /**
     * Adds listener for changes in the main folder name.
     *
     * @param stkListener A listener.
     */
    public void addStkListener(final StkListener stkListener) {
        mStkListeners.add(stkListener);
    }

    /**
     * Removes a listener for changes in the main folder name.
     *
     * @param stkListener A listener to be removed.
     */
    public void removeStkListener(final StkListener stkListener) {
        mStkListeners.remove(stkListener);
    }

    /**
     * Asynchronously stores the specified name of the main folder.
     *
     * @param setUpMenuTitle The main folder's name.
     * @param storeCompletedCallback A callback to be run when
     *        the asynchronous task completes and StkManager is initialized.
     */
    public void storeSetUpMenuTitleAsync(final String setUpMenuTitle,
            final Runnable storeCompletedCallback) {
        AsyncTask<String, Void, String> storeMenuTitleAsyncTask =
                new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(final String... arg) {
                String setUpMenuTitle = arg[0];
                SharedPreferences prefs =
                        mContext.getSharedPreferences(STK_PREFERENCES,
                                Context.MODE_PRIVATE);
                prefs.edit().putString(STK_PREFERENCE_SET_UP_MENU_TITLE, setUpMenuTitle).commit();
                return setUpMenuTitle;
            }

            @Override
            protected void onPostExecute(final String setUpMenuTitle) {
                addOnLoadCompletedCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (storeCompletedCallback != null) {
                            storeCompletedCallback.run();
                        }
                        ActivityInfo info = new ActivityInfo(STK_PACKAGE, STK_ACTIVITY);
                        for (StkListener stkListener : mStkListeners) {
                            stkListener.onSetUpMenuTitleChanged(info);
                        }
                    }
                });
            }
        };
        storeMenuTitleAsyncTask.execute(setUpMenuTitle);
    }

    /**
     * Gets the stored name of the main folder.
     *
     * @return The name of the main folder, if it exists,
     *         <code>null</code> otherwise.
     */
    public String getSetUpMenuTitle() {
        synchronized (mLock) {
            String setupMenuTitle = null;
            if (isCustomizationReady() && isStkSetUpMenuEnabled()) {
                SharedPreferences prefs =
                        mContext.getSharedPreferences(STK_PREFERENCES,
                                Context.MODE_PRIVATE);
                setupMenuTitle = prefs.getString(STK_PREFERENCE_SET_UP_MENU_TITLE, null);
            }
            return setupMenuTitle;
        }
    }

    private boolean isCustomizationReady() {
        return mState == State.INITIALIZED;
    }

    private boolean isStkSetUpMenuEnabled() {
        return mStkCustomizationEnabled;
    }

    private enum State {
        UNINITIALIZED,
        INITIALIZED
    }

    /**
     * Listener that notifies when the StkManager info has changed.
     */
    public interface StkListener {

        /**
         * Called when the SIM menu title has changed.
         *
         * @param stkInfo
         *            The SIM menu ActivityInfo.
         */
        public void onSetUpMenuTitleChanged(Info stkInfo);
    }
}
