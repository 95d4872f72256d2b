/*
 * Looks up, once when the class loads and by reflection, a ViewGroup directionality setter, its
 * left-to-right constant and an internal boolean resource id. It then uses them to force
 * left-to-right layout on a view group and to read whether the current alphabet is right-to-left.
 * A single flag set in the static block gates both public methods, so if any lookup fails they do
 * nothing or return false.
 */
package com.sonyericsson.home.bidi;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.sonyericsson.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Utils {

    private static Method sSetDirectionalityMethod;
    private static int sLeftToRightField;
    private static boolean sReflectionOk;
    private static int sRtlAlphabetField;

    static {
        // All three lookups must succeed before the flag is set; any of the caught exceptions
        // leaves it false, so a partial result is never used.
        try {
            sSetDirectionalityMethod = ViewGroup.class.getMethod("setDirectionality", int.class);
            sLeftToRightField = ViewGroup.class.getField("DIRECTIONALITY_LEFT_TO_RIGHT").getInt(null);
            // getInt(null) reads a static field, giving the resource id that isRtlAlphabet later
            // passes to getBoolean.
            sRtlAlphabetField = Class.forName("com.android.internal.R$bool").getField("alphabet_isRtl").getInt(null);
            sReflectionOk = true;
        } catch (SecurityException e) {
            sReflectionOk = false;
        } catch (NoSuchMethodException e) {
            sReflectionOk = false;
        } catch (NoSuchFieldException e) {
            sReflectionOk = false;
        } catch (IllegalArgumentException e) {
            sReflectionOk = false;
        } catch (IllegalAccessException e) {
            sReflectionOk = false;
        } catch (ClassNotFoundException e) {
            sReflectionOk = false;
        }
    }

    private Utils() {

    }

    public final static void setDirectionalityLeftToRight(ViewGroup viewGroup) {
        if (sReflectionOk) {
            try {
                // Failures are logged and swallowed, leaving the view with its default
                // directionality.
                sSetDirectionalityMethod.invoke(viewGroup, sLeftToRightField);
            } catch (IllegalArgumentException e) {
                LogUtil.reportError("Bidi", "Set directionality failed", e);
            } catch (IllegalAccessException e) {
                LogUtil.reportError("Bidi", "Set directionality failed", e);
            } catch (InvocationTargetException e) {
                LogUtil.reportError("Bidi", "Set directionality failed", e);
            }
        }
    }

    public final static boolean isRtlAlphabet(Context context) {
        boolean retVal = false;

        if (sReflectionOk) {
            try {
                // A missing resource is logged and the default of false is returned.
                retVal = context.getResources().getBoolean(sRtlAlphabetField);
            } catch (Resources.NotFoundException e) {
                LogUtil.reportError("Bidi", "Get rtl alphabet resource failed", e);
            }
        }

        return retVal;
    }
}
