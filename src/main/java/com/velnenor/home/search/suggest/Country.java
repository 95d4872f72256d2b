/*
 * Works out the country and SIM operator codes sent with recommendation queries. cc tries the
 * network country ISO (GSM phones only), then the SIM country ISO, then the default locale's
 * country, and finally "US". mcc is the first three characters of the SIM operator string and mnc
 * is the rest, so "12345" gives "123" and "45". Both stay null when there is no SIM operator.
 */
package com.velnenor.home.search.suggest;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Holds country information
 */
public final class Country {
    public final String mcc;
    public final String cc;
    public final String mnc;

    public Country(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean gsm = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
        String cc = null;
        if (gsm) {
            cc = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(cc)) {
            cc = telephonyManager.getSimCountryIso();
        }
        if (TextUtils.isEmpty(cc)) {
            Locale locale = Locale.getDefault();
            if (locale != null) {
                cc = locale.getCountry();
            }
        }
        if (TextUtils.isEmpty(cc)) {
            cc = "US";
        }
        // Upper-cased independently of the default locale, for example "se" becomes "SE".
        this.cc = cc.toUpperCase(Locale.ROOT);

        String simMcc = null;
        String simMnc = null;
        String simOperator = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(simOperator)) {
            simMcc = simOperator.substring(0, 3);
            simMnc = simOperator.substring(3);
        }
        mcc = simMcc;
        mnc = simMnc;
    }
}
