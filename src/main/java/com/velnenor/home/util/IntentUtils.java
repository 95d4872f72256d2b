/*
 * Formats a Bundle's entries as readable text and tests an Intent's action. bundleToString writes
 * each key=value pair in the bundle's key order, expanding arrays element by element and recursing
 * into nested bundles, so a whole tree of extras appears in one bracketed string.
 */
package com.velnenor.home.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Utility class for using intents.
 */
public final class IntentUtils {

    /**
     * Creates the string for the bundle fields with
     * the correct formatting.
     * @return The string for the bundle fields.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // A null bundle yields "[null]" rather than throwing, and an empty bundle yields "[]".
        if (bundle == null) {
            sb.append("null");
        } else {
            boolean firstExtra = true;
            for (String key : bundle.keySet()) {
                // The separator goes before every entry but the first, so two entries print as
                // "a=1, b=2" with no trailing comma.
                if (!firstExtra) {
                    sb.append(", ");
                }
                firstExtra = false;
                sb.append(key);
                sb.append('=');
                Object value = bundle.get(key);
                // Arrays go through Arrays.toString because appending an array directly would
                // print its type and hash code instead of its elements.
                if (value instanceof int[]) {
                    sb.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    sb.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    sb.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    sb.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    sb.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    sb.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    sb.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    sb.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    sb.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    sb.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    // Nested bundles recurse, so a bundle holding a=1 and b={c=true} prints "[a=1,
                    // b=[c=true]]".
                    sb.append(bundleToString((Bundle) value));
                } else {
                    // Any other value, including null, goes through StringBuilder.append(Object),
                    // which writes "null" for a null value.
                    sb.append(value);
                }
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Checks if intent matches a given action
     * @param intent the intent
     * @param action the action
     * @return Returns true if intent has given action
     */
    public static boolean hasAction(Intent intent, String action) {
        // A null intent gives false, and so does an intent with no action. The action argument
        // must be non-null, since equals is called on it.
        return intent != null && action.equals(intent.getAction());
    }
}
