/*
 * Produces a watermarked copy of a photo and writes bitmaps to disk as JPEG at quality 95. The
 * path is handed to FileUtils.scanFile only when the file was written without an IOException.
 */
package com.velvitra.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.velvitra.app.VelviTraApp;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
    /** Returns a copy of src with mark drawn in its bottom right corner. */
    public static Bitmap addWatermark(Bitmap src, Bitmap mark, int marginX, int marginY) {
        Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, true);
        // Example: a 1000x800 photo, a 200x50 mark and margins 20 and 10 put the mark's top-left
        // corner at (780, 740).
        new Canvas(dst).drawBitmap(mark, dst.getWidth() - mark.getWidth() - marginX,
            dst.getHeight() - mark.getHeight() - marginY, null);
        return dst;
    }

    public static void save(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        FileUtils.scanFile(VelviTraApp.getAppContext(), path);
    }
}
