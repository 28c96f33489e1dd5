/*
 * Looks up this app and other installed packages through the application context, and opens store
 * pages with a referrer string built here. openOrDownload launches an installed app and otherwise
 * falls back to openInGooglePlay.
 */
package com.velvitra.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.velvitra.app.VelviTraApp;

/**
 * Installed packages and store pages (the store app's, else the web page) with a referrer.
 */
public class PackageUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for an unknown version, returned only if the package manager cannot find
            // the app's own package.
            return 0;
        }
    }

    public static boolean isInstalled(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            VelviTraApp.getAppContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String joinParams(String a, String b) {
        // Example: ("a", "b") gives "a|b". A null argument appears as the text null.
        return a + "|" + b;
    }

    public static String buildReferrer(String source) {
        // Example: source "sticker_store" yields utm_source=sticker_store&utm_medium= followed by
        // the app's package name. The source is not escaped.
        return "utm_source=" + source + "&utm_medium=" + VelviTraApp.getAppContext().getPackageName();
    }

    public static String defaultReferrer() {
        return buildReferrer("default");
    }

    public static String getReferrer() {
        return buildReferrer("sticker_store");
    }

    public static void openInGooglePlay(String pkg, String referrer) {
        Context context = VelviTraApp.getAppContext();
        // Uri.encode escapes the referrer's & and =, so the whole referrer stays a single value of
        // the referrer parameter instead of splitting the query.
        String query = "details?id=" + pkg + "&referrer=" + Uri.encode(referrer);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query));
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles the market scheme, the same query is opened as a web URL instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/" + query));
        }
        context.startActivity(intent);
    }

    public static void openOrDownload(String pkg, String referrer) {
        Context context = VelviTraApp.getAppContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            openInGooglePlay(pkg, referrer);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
