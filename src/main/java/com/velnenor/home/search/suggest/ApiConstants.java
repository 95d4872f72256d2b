/*
 * Supplies the suggestion service's key and host path by decrypting them on demand and caching
 * them. getKey and getPath read a server name from a string resource and turn it into a base index
 * of 0, 2 or 4. They add 0 for the key or 1 for the path, then decrypt the three joined fragments
 * of the matching array. Both getters synchronize on the class, so each cached static value is
 * written once per process. If decryption yields null, the value stays uncached and the next call
 * decrypts again.
 */
package com.velnenor.home.search.suggest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;

import com.sonyericsson.home.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Constants used by the Suggestions API.
 */
public final class ApiConstants {

    // Placeholder AES key (32 bytes)
    private final static byte[] byteArray = new byte[32];

    /**
     * Each server owns a key array and a path array; decrypt(int) joins its three fragments in
     * order into one URL-safe Base64 text.
     */
    private static final String[] sProdArray = new String[]{
        "b_IKVH0NkAtHvtLvN",
        "NeUWAZMTTNysqFnH6l",
        "znmMnvkb09_ShMwg0B-3CrfF3dTJn"
    };

    private static final String[] sProdPathArray = new String[]{
        "3ZTcsE4S0NMyJtvIBN",
        "zSLB2qGC2mxfs",
        "WVDPLgo5hjtE="
    };

    private static final String[] sStageArray = new String[]{
        "DM9h5EuKgegTLIGjI",
        "3QYj62OAIXZjJFjMopXdLvBog309",
        "_ShMwg0B-3CrfF3dTJn"
    };

    private static final String[] sStagePathArray = new String[]{
        "zplZJk10UBZkn-Sna6wr",
        "wN4hAkJKJMsaU0-Ff99qsM",
        "tnxKCMD73gSFYNDqmxnYTQ"
    };

    private static final String[] sDevArray = new String[]{
        "xbkUOkq",
        "v2Qd6f6",
        "NMoavNfQ=="
    };

    private static final String[] sDevPathArray = new String[]{
        "YSSQFi9qDez5aksxraS-",
        "VXFSraIV_OzgsFBjRFXLw",
        "MkxDRuovk6kj4zPiOk3Q_O3"
    };

    /**
     * Cached results, null until a decrypt call returns a value.
     */
    private static String sKey;
    private static String sPath;

    /**
     * Retrieves the API key.
     * @param context a context
     * @return the decrypted api key
     */
    public static synchronized String getKey(Context context) {
        if (sKey == null) {
            // For a STAGE build the index is 2 + 0 = 2, which selects sStageArray.
            sKey = decrypt(getServerToUse(context) + 0);
        }
        return sKey;
    }

    /**
     * Retrieves the online search api path
     * @param context a context
     * @return the decrypted api path
     */
    public static synchronized String getPath(Context context) {
        if (sPath == null) {
            // For a STAGE build the index is 2 + 1 = 3, which selects sStagePathArray.
            sPath = decrypt(getServerToUse(context) + 1);
        }
        return sPath;
    }

    private static int getServerToUse(Context context) {
        Resources res = context.getResources();
        String serverString = res.getString(R.string.home_online_search_server);

        // Index of the key entry; the path entry follows it
        final int PROD = 0, STAGE = 2, DEV = 4;
        int serverToUse;

        // Matching is exact and case-sensitive; any other value falls to the default and uses the
        // production entries.
        switch (serverString) {
            case "DEV":
                serverToUse = DEV;
                break;
            case "STAGE":
                serverToUse = STAGE;
                break;
            case "PROD":
                serverToUse = PROD;
                break;
            default:
                //unknown build
                serverToUse = PROD;
        }
        return serverToUse;
    }

    /**
     * Maps a combined index from 0 to 5 onto one fragment array; even indexes are keys and odd
     * ones are paths, and anything outside the range throws IllegalArgumentException.
     */
    private static String decrypt(int i) {
        String encryptedText;
        switch (i) {
            case 0:
                encryptedText = sProdArray[0] + sProdArray[1] + sProdArray[2];
                break;
            case 1:
                encryptedText = sProdPathArray[0] + sProdPathArray[1] + sProdPathArray[2];
                break;
            case 2:
                encryptedText = sStageArray[0] + sStageArray[1] + sStageArray[2];
                break;
            case 3:
                encryptedText = sStagePathArray[0] + sStagePathArray[1] + sStagePathArray[2];
                break;
            case 4:
                encryptedText = sDevArray[0] + sDevArray[1] + sDevArray[2];
                break;
            case 5:
                encryptedText = sDevPathArray[0] + sDevPathArray[1] + sDevPathArray[2];
                break;
            default:
                throw new IllegalArgumentException("Illegal index");
        }

        return decrypt(encryptedText);
    }

    /**
     * Decodes with the URL-safe Base64 alphabet, decrypts the bytes and reads the plaintext as
     * UTF-8; a bad block size or padding returns null.
     */
    private static String decrypt(final String txt) {
        String ret = null;
        try {
            byte[] encryptedTextBytes = Base64.decode(txt, Base64.URL_SAFE);
            byte[] finalArray = getCipher().doFinal(encryptedTextBytes);
            ret = new String(finalArray, StandardCharsets.UTF_8);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
        }
        return ret;
    }

    /**
     * Builds a fresh cipher on each call, initialized for decryption with an AES key made from the
     * fixed byte array.
     */
    @SuppressLint("GetInstance")
    private static Cipher getCipher() {
        Cipher cipher = null;
        try {
            final Key aesKey = new SecretKeySpec(byteArray, "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
        } catch (GeneralSecurityException e) {
        }
        return cipher;
    }

    public static String getFacebookPlacementId() {
        return "YOUR_FACEBOOK_PLACEMENT_ID";
    }
}
