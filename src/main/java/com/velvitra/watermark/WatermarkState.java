/*
 * Stores the watermark-removed state as one boolean preference. Only this package can set it, and
 * nothing here clears it.
 */
package com.velvitra.watermark;

import com.velvitra.utils.Prefs;

public class WatermarkState {
    private static final String KEY_REMOVED = "pref_watermark_removed";

    public static boolean isRemoved() {
        return Prefs.getBoolean(KEY_REMOVED, false);
    }

    static void setRemoved() {
        Prefs.putBoolean(KEY_REMOVED, true);
    }
}
