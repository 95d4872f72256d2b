package com.sonyericsson.home.layer.appshare.webservice;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether a package is available for this device's locale, operator code, SDK
 * level and device name. The reply's "available" flag becomes the result.
 */
class AppAvailability extends ServerMethod {

    private static final String IN_PARAM_LOCALE = "locale";
    private static final String IN_PARAM_OPERATOR_CODE = "operatorCode";
    private static final String IN_PARAM_ANDROID_VERSION = "androidVersion";
    private static final String IN_PARAM_PHONE_NAME = "phoneName";
    private static final String OUT_PARAM_AVAILBLE = "available";
    private static final String AVAILABILITY_URL = BASE_URL + "/apps/google/{pkgName}/availability";

    private final String mPkgName;
    private final String mLocale;
    private final String mOperatorCode;
    private final String mAndroidVersion;
    private final String mPhoneName;

    /**
     * @param pkgName The package name of the app to check
     * @param locale the locale; language and country
     * @param operatorCode The mobile network operator code
     * @param androidVersion The sdk version, ex: "4"
     * @param phoneName The name of the device
     */
    AppAvailability(String pkgName, String locale, String operatorCode,
            String androidVersion, String phoneName) {
        mPkgName = pkgName;
        mLocale = locale;
        mOperatorCode = operatorCode;
        mAndroidVersion = androidVersion;
        mPhoneName = phoneName;
    }

    @Override
    protected Uri getHttpUri() {
        // The package name is put into the path by plain text replacement. Only the query values
        // are encoded by appendQueryParameter.
        return Uri.parse(AVAILABILITY_URL.replace("{pkgName}", mPkgName))
                .buildUpon()
                .appendQueryParameter(IN_PARAM_LOCALE, mLocale)
                .appendQueryParameter(IN_PARAM_OPERATOR_CODE, mOperatorCode)
                .appendQueryParameter(IN_PARAM_ANDROID_VERSION, mAndroidVersion)
                .appendQueryParameter(IN_PARAM_PHONE_NAME, mPhoneName)
                .build();
    }

    @Override
    protected Boolean handleResponse(JSONObject json) throws JSONException {
        // getBoolean throws JSONException when the key is missing or not a boolean. execute
        // reports that as a ServerMethodException.
        return json.getBoolean(OUT_PARAM_AVAILBLE);
    }
}
