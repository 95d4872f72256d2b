package com.sonyericsson.storage;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Util class that handles modifications of String that are required for the usage of Strings
 * with the Storage classes, by encoding them with BASE64 into plain ASCII.
 */
public class StringUtil {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Takes a String and encodes it so that it will survive the encoding even if using ASCII. As
     * the encoding is based on BASE64 encoding the resulting String will be larger than the
     * original one.
     */
    public static String encodeSafeString(String value) {
        // Base64.DEFAULT breaks lines at 76 characters and ends with a newline. For example, "hé"
        // is UTF-8 bytes 68 C3 A9 and encodes to "aMOp" plus a newline.
        return Base64.encodeToString(value.getBytes(CHARSET), Base64.DEFAULT);
    }

    /**
     * Takes a string that is encoded from {@link #encodeSafeString(String)}
     * and returns the same data as it was before it was encoded.
     */
    public static String decodeSafeString(String value) {
        // Base64.decode throws IllegalArgumentException when the input is not valid Base64.
        return new String(Base64.decode(value, Base64.DEFAULT), CHARSET);
    }

}
