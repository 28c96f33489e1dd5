/*
 * Reads text assets, copies files through one shared 8 KB buffer loop, and asks the platform media
 * scanner to index a file. Both readAsset and the path copy go through the private stream copy.
 * Failures never reach the caller: readAsset reports them as null and the path copy only prints
 * them.
 */
package com.velvitra.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /** The asset's text, or null when it is missing. */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Decoding happens only after the whole asset is buffered, so a multi-byte character
            // is never split across read chunks.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static void copy(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Tells the media scanner about the file so the gallery shows it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
    }
}
