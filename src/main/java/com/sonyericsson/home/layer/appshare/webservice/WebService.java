package com.sonyericsson.home.layer.appshare.webservice;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The entry point for all call to the webservice. Here subcalls to {@link ServerMethod} are made.
 */
public class WebService {

    private static final String ERROR_MESSAGE_NETWORK_OPERATOR = "The network operator string "
            + "mustn't be an empty string (or null)";
    private static final String OPERATOR_CODE_TMO_US = "310260";


    /** The calling objects {@link Context}. */
    protected final Context mContext;

    /** The MCC. */
    private final String mMcc;

    /** Returned Network operator. */
    private final String mNetworkOperator;

    /** The user's locale. */
    private final String mLocale;

    /**
     * @param context The context
     */
    public WebService(Context context) {
        mContext = context;

        // Fetch the locale from Java
        mLocale = Locale.getDefault().toString();

        //This only works on devices with SIM cards so we cant trust the results.
        // Use SIM to set the operatingCode (if possible)
        TelephonyManager tel = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator gives MCC+MNC of the registered network, or an empty string when
        // there is none.
        String code = tel.getNetworkOperator();

        // Without a usable operator code, fall back to the US operator code 310260.
        if (code == null || code.length() < 3) {
            code = OPERATOR_CODE_TMO_US;
        }
        mNetworkOperator = code;

        // Parse values
        mMcc = mNetworkOperator.substring(0, 3);
    }

    private void assertNetworkOperatorCode() throws ServerMethodException {
        // After the constructor's fallback, both fields are at least 3 characters long, so this
        // check never fails for instances built by this constructor.
        if (mNetworkOperator == null || mNetworkOperator.length() == 0
                || mMcc == null || mMcc.length() == 0) {
            throw new ServerMethodException(new Exception(ERROR_MESSAGE_NETWORK_OPERATOR));
        }
    }

    /**
     * Check if the app is available in the store
     *
     * @param pkgName The package name of the app to check
     * @return true if available, false otherwise
     * @throws ServerMethodException if problem fetching content
     */
    public boolean isAppAvailable(String pkgName) throws ServerMethodException {

        // Verify the input
        assertNetworkOperatorCode();

        // Start the web service
        AppAvailability appAvailability = new AppAvailability(pkgName, mLocale, mNetworkOperator,
                Integer.toString(Build.VERSION.SDK_INT), Build.DEVICE);
        // Blocks for the network round trip; connect and read can each take up to 60 s. The result
        // is unboxed on return.
        return (Boolean) appAvailability.execute();
    }

}
