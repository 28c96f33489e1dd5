/*
 * Writes events to logcat at info level.
 */
package com.velvitra.stats;

import android.util.Log;

/**
 * The app's event log: each event is written to the Android log under the tag "Analytics".
 */
public class Analytics {
    public static final String TAG = "Analytics";

    public static void log(String category, String action) {
        // log("Camera", "shot") writes "Camera/shot"; logWithLabel adds a third part after another
        // slash.
        Log.i(TAG, category + "/" + action);
    }

    public static void logWithLabel(String category, String action, String label) {
        Log.i(TAG, category + "/" + action + "/" + label);
    }
}
