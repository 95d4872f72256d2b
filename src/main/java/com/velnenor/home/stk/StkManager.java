/*
 * Holds the STK SET UP MENU titles for up to two SIM slots and whether showing them is enabled.
 * The state loads lazily: the first loadPreferences call, made directly or through
 * getSetUpMenuTitle, applies the global customization XML to read the
 * stk-usim-name-display-enabled setting. It then copies both stored titles from shared preferences
 * into the preference manager's array. StkCommandReceiver writes the same array and file under the
 * same lock, and uses mPackageHandler to announce changes. The constructor also reads the phone
 * count by reflection and falls back to one.
 */
package com.velnenor.home.stk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;

import com.sonyericsson.home.R;
import com.velnenor.home.ApplicationPreferenceManager;
import com.velnenor.home.customization.CustomizationBase;
import com.velnenor.home.model.PackageHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Manage stk functionality.
 */

public final class StkManager {
    public static final String[] STK_LEGACY_ACTIVITIES = new String[]{
        "com.android.stk.StkLauncherActivity",
        "com.android.stk.StkLauncherActivity2"
    };

    private static final class State {
        public static final int UNINITIALIZED = 1;
        public static final int INITIALIZED = 2;
    }

    /**
     * Volatile because it is written in loadPreferences and read in getSetUpMenuTitle, which may
     * run on different threads. It stays true when the customization does not carry the setting.
     */
    private volatile boolean mStkEnabled = true;

    private final Object mStateLock = new Object();
    /**
     * Guarded by mStateLock. It moves from UNINITIALIZED to INITIALIZED once and never goes back.
     */
    private int mState = State.UNINITIALIZED;
    final PackageHandler mPackageHandler;
    final ApplicationPreferenceManager mPrefManager;
    private final Context mContext;
    public int mPhoneCount; // default 1

    /**
     * Creates the manager and reads the phone count if available.
     */
    public StkManager(Context context, PackageHandler packageHandler, final TelephonyManager tm) {
        mPackageHandler = packageHandler;
        mContext = context;
        mPrefManager = new ApplicationPreferenceManager(mContext);

        mPhoneCount = 1;
        if (tm != null) {
            try {
                // getPhoneCount is looked up by reflection. Any failure is swallowed, and the
                // count stays 1.
                Method method = TelephonyManager.class.getMethod("getPhoneCount");
                mPhoneCount = (Integer) method.invoke(tm);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Get the title of the STK CAT app SET UP MENU.
     */
    public String getSetUpMenuTitle(int simId) {
        String ret = null;

        loadPreferences();

        if (mStkEnabled) {
            synchronized (mPrefManager) {
                // Returns null for ids outside 0 and 1, when STK display is disabled, or when no
                // title was stored for the slot.
                if (simId >= 0 && simId < 2) {
                    ret = mPrefManager.mSetUpMenuTitles[simId];
                }
            }
        }
        return ret;
    }

    final void loadPreferences() {
        // Skipped once the state is INITIALIZED. The state is set only after both titles are
        // loaded, so a caller that sees INITIALIZED finds them in place.
        if (!isInitialized()) {
            StkCustomization customization = new StkCustomization(mContext);
            customization.applyCustomization();
            mStkEnabled = customization.isStkEnabled();

            synchronized (mPrefManager) {
                SharedPreferences sharedPreferences = mPrefManager.mContext
                        .getSharedPreferences("home_application_preferences", Context.MODE_PRIVATE);
                // A missing key reads as null, so a slot with no stored title reports null.
                for (int i = 0; i < 2; i++) {
                    mPrefManager.mSetUpMenuTitles[i] =
                            sharedPreferences.getString("stk_preference_set_up_menu_title" + i, null);
                }
            }

            synchronized (mStateLock) {
                mState = State.INITIALIZED;
            }
        }
    }

    private boolean isInitialized() {
        synchronized (mStateLock) {
            return mState == State.INITIALIZED;
        }
    }

    /**
     * A customization that handles only one setting. Its clearData and storeData do nothing, so it
     * persists nothing of its own.
     */
    private static final class StkCustomization extends CustomizationBase {
        boolean mStkEnabled = true;

        public StkCustomization(Context context) {
            super(context);
        }

        @Override
        public XmlResourceParser getCustomSettingsResource() {
            return getXmlResource(R.xml.custom_settings_global);
        }

        @Override
        public XmlResourceParser getDefaultResource() {
            // No default resource is supplied. Only the custom settings XML is consulted.
            return null;
        }

        @Override
        public boolean supportsGooglePlayContainer(String container) {
            return true;
        }

        @Override
        public boolean supportsGroup(String group) {
            return true;
        }

        @Override
        public boolean handleSetting(String name, String value) {
            boolean handled = true;
            if ("stk-usim-name-display-enabled".equals(name)) {
                // parseBoolean gives true only for "true", ignoring case. Any other value,
                // including null, disables display.
                mStkEnabled = Boolean.parseBoolean(value);
            } else {
                // Returning false marks any other setting name as not handled by this
                // customization.
                handled = false;
            }
            return handled;
        }

        @Override
        public void clearData() {
            // Do nothing
        }

        @Override
        public void storeData() {
            // Do nothing
        }

        @Override
        public int getCustomizationIdentifier() {
            return 0;
        }

        public boolean isStkEnabled() {
            return mStkEnabled;
        }
    }
}
