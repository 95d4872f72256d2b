/*
 * Reads an advanced widget's cell spans from the meta-data of its provider activity, with the
 * method chosen by the framework version stored in that meta-data. From 5.0 up, dimension
 * resources for the portrait and landscape minimum size are turned into cells using the cell sizes
 * in mGridData. From 3.0 up to below 5.0, a plain span value or an integer resource id is read.
 * Below 3.0 the span is 1. mGridData must be assigned before any 5.0 lookup runs.
 */
package com.velnenor.home.ui.widget;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.home.storage.GridData;

public final class AdvWidgetProviderHelper {
    volatile GridData mGridData;

    public int getMinWidgetSpanX(final ActivityInfo activityInfo, final Resources res) {
        return getCellSpan(activityInfo, res, true, getVersion(activityInfo),
                "com.sonyericsson.advwidget.minwidthport",
                "com.sonyericsson.advwidget.minwidthland", "com.sonyericsson.advwidget.defaultspanx");
    }

    public int getMinWidgetSpanY(final ActivityInfo activityInfo, final Resources res) {
        return getCellSpan(activityInfo, res, false, getVersion(activityInfo),
                "com.sonyericsson.advwidget.minheightport", "com.sonyericsson.advwidget.minheightland",
                "com.sonyericsson.advwidget.defaultspany");
    }

    public int getMinResizeWidgetSpanX(final ActivityInfo activityInfo, final Resources res) {
        return getCellSpan(activityInfo, res, true, getVersion(activityInfo),
                "com.sonyericsson.advwidget.minresizewidthport", "com.sonyericsson.advwidget.minresizewidthland",
                "com.sonyericsson.advwidget.minresizewidth");
    }

    public int getMinResizeWidgetSpanY(final ActivityInfo activityInfo, final Resources res) {
        return getCellSpan(activityInfo, res, false, getVersion(activityInfo),
                "com.sonyericsson.advwidget.minresizeheightport",
                "com.sonyericsson.advwidget.minresizeheightland", "com.sonyericsson.advwidget.minresizeheight");
    }

    private static float getVersion(final ActivityInfo activityInfo) {
        // The version is 0 when the activity has no meta-data or no version entry, which sends
        // getCellSpan to a span of 1.
        float version = 0f;
        if (activityInfo.metaData != null) {
            Bundle meta = activityInfo.metaData;
            version = meta.getFloat("com.sonyericsson.advwidget.frameworkversion", 0f);
        }
        return version;
    }

    public static boolean isVersionSupported(final ActivityInfo activityInfo) {
        return getVersion(activityInfo) >= 3.0f;
    }

    private int getCellSpan(final ActivityInfo activityInfo, final Resources res,
            final boolean xSpan, final float version, final String mdMinWidthPort,
            final String mdMinWidthLand,
            final String defaultSpan) {
        int span = 1;
        // md is read only when the version is at least 3.0, and getVersion can report that only
        // when metaData is non-null.
        Bundle md = activityInfo.metaData;

        if (version >= 5.0f) {
            // getDimenFromMetadata returns -1 for a missing key or an unknown resource, and the
            // ceiling of -1 is still -1, so the check below catches it.
            int minWidthPortInPx = (int) Math.ceil(getDimenFromMetadata(md, res, mdMinWidthPort));
            int minWidthLandInPx = (int) Math.ceil(getDimenFromMetadata(md, res, mdMinWidthLand));

            // If either orientation lacks a size, the span stays 1.
            if (minWidthPortInPx != -1 && minWidthLandInPx != -1) {
                if (xSpan) {
                    span = getMinCellSpan(minWidthPortInPx, minWidthLandInPx, mGridData.cellWidthPort,
                            mGridData.cellWidthLand);
                } else {
                    span = getMinCellSpan(minWidthPortInPx, minWidthLandInPx, mGridData.cellHeightPort,
                            mGridData.cellHeightLand);
                }
            }
        } else if (version >= 3.0f) {
            // Values of 4 or less, including zero and negatives, are returned as they are.
            span = md.getInt(defaultSpan, 1);
            // Values above 4 are treated as integer resource ids
            if (span > 4) {
                try {
                    span = res.getInteger(span);
                } catch (Resources.NotFoundException e) {
                    // A missing resource falls back to a single cell and logs a warning.
                    span = 1;
                    Log.w("AdvWidgetProviderHelper",
                            "Resource not found for " + activityInfo.name + " : " + defaultSpan);
                }
            }
        }
        return span;
    }

    static String getStringFromMetaData(final Bundle metadata,
            final Resources res, final String metadataKey) {
        String ret = null;
        // A String value is returned as it is. An Integer value is taken as a string resource id.
        // A missing key, another type or an unresolved id gives null.
        Object obj = metadata.get(metadataKey);
        if (obj instanceof String) {
            ret = (String) obj;
        } else if (obj instanceof Integer) {
            int stringRes = (Integer) obj;
            // Meta data did not exist at all or it's not of supported type
            if (stringRes != -1) {
                try {
                    ret = res.getString(stringRes);
                } catch (Resources.NotFoundException e) {
                }
            }
        }
        return ret;
    }

    static boolean getBooleanFromMetaData(final Bundle metadata,
            final Resources res, final String metadataKey) {
        // The default has to be "true"
        boolean ret = true;
        // A Boolean value is returned as it is and an Integer value is taken as a boolean resource
        // id. A missing key, another type or an unresolved id keeps the true default.
        Object obj = metadata.get(metadataKey);
        if (obj instanceof Boolean) {
            ret = (Boolean) obj;
        } else if (obj instanceof Integer) {
            int stringRes = (Integer) obj;
            // Meta data did not exist at all or it's not of supported type
            if (stringRes != -1) {
                try {
                    ret = res.getBoolean(stringRes);
                } catch (Resources.NotFoundException e) {
                }
            }
        }
        return ret;
    }

    private static float getDimenFromMetadata(final Bundle metadata,
            final Resources res, final String metadataKey) {
        // A resource id is expected; the dimension is returned in pixels.
        int resId = metadata.getInt(metadataKey, -1);
        if (resId != -1) {
            try {
                return res.getDimension(resId);
            } catch (Resources.NotFoundException e) {
            }
        }
        return -1;
    }

    private static int getMinCellSpan(final float minWidthPort, final float minWidthLand,
            final float cellWidthPort, final float cellWidthLand) {
        // The orientation that needs more cells decides, rounded up: portrait 250 px over 100 px
        // cells gives 2.5, landscape 300 px over 160 px cells gives 1.875, so the span is 3.
        return (int) Math.ceil(Math.max(minWidthPort/cellWidthPort, minWidthLand/cellWidthLand));
    }

}
