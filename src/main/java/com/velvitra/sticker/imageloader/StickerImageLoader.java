/*
 * A shared loader, created on first use, that decodes sticker PNGs from asset folders. It keeps
 * every decoded bitmap in memory until clearCache. Another package's assets are reached through a
 * package context.
 */
package com.velvitra.sticker.imageloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Decodes and keeps sticker images from the assets of the app or of an installed sticker package. */
public class StickerImageLoader {
    private static StickerImageLoader instance;

    private final Context context;
    private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    private StickerImageLoader(Context context) {
        this.context = context;
    }

    public static synchronized StickerImageLoader get(Context context) {
        if (instance == null) {
            // Keeps the application context, so an Activity passed in is not held.
            instance = new StickerImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /** The context whose assets hold packageName's stickers, the app's own when null. */
    public Context contextOf(String packageName) throws PackageManager.NameNotFoundException {
        // createPackageContext throws NameNotFoundException when the package is not installed, and
        // load turns that into null.
        return packageName == null ? context : context.createPackageContext(packageName, 0);
    }

    public synchronized Bitmap load(String packageName, String path) {
        // A null package gives keys like "null:stickers/a.png", which stay separate from any real
        // package's keys.
        String key = packageName + ":" + path;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            try (InputStream in = contextOf(packageName).getAssets().open(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Failures are not cached, so the next call for the same key tries again.
                return null;
            }
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    public synchronized void clearCache() {
        cache.clear();
    }
}
