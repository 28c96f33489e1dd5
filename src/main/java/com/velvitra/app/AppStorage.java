/*
 * Resolves the absolute path of a fixed folder inside the shared DCIM directory, creating it and
 * any missing parents on each call.
 */
package com.velvitra.app;

import android.os.Environment;

import java.io.File;

public class AppStorage {
    /** The public DCIM/VelviTra folder, made when missing. */
    public static String getSaveDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "VelviTra");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
