/*
 * Reads display metrics and framework resources through the application context's Resources,
 * fetched anew on every call.
 */
package com.velvitra.utils;

import android.content.res.Resources;

import com.velvitra.app.VelviTraApp;

/**
 * Screen size, navigation bar and dp conversions of the app's display.
 */
public class ScreenUtils {

    private static Resources res() {
        return VelviTraApp.getAppContext().getResources();
    }

    public static int getScreenWidth() {
        return res().getDisplayMetrics().widthPixels;
    }

    public static boolean hasNavigationBar() {
        int id = res().getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when the framework lacks the resource, and that case counts as
        // no navigation bar.
        return id != 0 && res().getBoolean(id);
    }

    public static int getNavigationBarHeight() {
        int id = res().getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : res().getDimensionPixelSize(id);
    }

    public static int dp2px(float dp) {
        // Example: 10 dp at density 2.75 is 27.5, which rounds to 28 px.
        return Math.round(dp2pxFloat(dp));
    }

    public static float dp2pxFloat(float dp) {
        return dp * res().getDisplayMetrics().density;
    }
}
