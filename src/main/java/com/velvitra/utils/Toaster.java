/*
 * Shows string-resource toasts through the application context, so no Activity is needed. Call it
 * from a Looper thread, usually the main one.
 */
package com.velvitra.utils;

import android.widget.Toast;

import com.velvitra.app.VelviTraApp;

public class Toaster {
    public static void showShort(int resId) {
        Toast.makeText(VelviTraApp.getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(int resId) {
        Toast.makeText(VelviTraApp.getAppContext(), resId, Toast.LENGTH_LONG).show();
    }
}
