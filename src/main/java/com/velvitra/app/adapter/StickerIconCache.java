/*
 * Process-wide map from package name plus asset path to decoded bitmap; get fills it lazily and
 * only release empties it.
 */
package com.velvitra.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Icons of the category tabs and pages, decoded once from the assets of the app or a sticker package. */
public class StickerIconCache {
    private static final Map<String, Bitmap> ICONS = new HashMap<String, Bitmap>();

    static synchronized Bitmap get(Context context, String path) {
        // Prefixing the package name keeps same-named files from different sticker packages apart.
        String key = context.getPackageName() + "/" + path;
        // Checks containsKey rather than a null value, so a failed decode is stored as null and
        // not retried until release.
        if (!ICONS.containsKey(key)) {
            Bitmap icon = null;
            try {
                InputStream in = context.getAssets().open(path);
                icon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // no such image (or no path): the icon stays null
            }
            ICONS.put(key, icon);
        }
        return ICONS.get(key);
    }

    public static synchronized void release() {
        ICONS.clear();
    }
}
