/*
 * Stores the Application instance at startup so static code can reach a Context and compare the
 * running package name with one fixed name.
 */
package com.velvitra.app;

import android.app.Application;
import android.content.Context;

public class VelviTraApp extends Application {
    private static Context appContext;

    public static int filterIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isMainApp() {
        return "com.camera.snapfliter".equals(appContext.getPackageName());
    }
}
