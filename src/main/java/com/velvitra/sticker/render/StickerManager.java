/*
 * A shared store of the sticker images of one package at a time, keyed by file name without
 * ".png". The renderer asks for an image by package and name. Switching to another package throws
 * away the kept images and loads the new package's whole stickers folder.
 */
package com.velvitra.sticker.render;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velvitra.app.VelviTraApp;
import com.velvitra.sticker.imageloader.StickerImageLoader;

import java.util.HashMap;
import java.util.Map;

/** Keeps the images of one sticker package (assets/stickers/<name>.png) ready for drawing. */
public class StickerManager {
    private static final StickerManager INSTANCE = new StickerManager();

    private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();
    private String packageName;
    private boolean prepared;

    public static StickerManager getInstance() {
        return INSTANCE;
    }

    /** Loads the images of packageName, the app's own when null, unless they are kept already. */
    public synchronized void preparePackage(String packageName) {
        // TextUtils.equals treats two nulls as equal, so the app's own images stay kept across
        // calls.
        if (prepared && TextUtils.equals(packageName, this.packageName)) {
            return;
        }
        images.clear();
        this.packageName = packageName;
        // Set before loading, so a folder that fails to list is not retried on every frame; that
        // package then keeps whatever did load.
        prepared = true;
        StickerImageLoader loader = StickerImageLoader.get(VelviTraApp.getAppContext());
        try {
            for (String file : loader.contextOf(packageName).getAssets().list("stickers")) {
                Bitmap image = file.endsWith(".png") ? loader.load(packageName, "stickers/" + file) : null;
                if (image != null) {
                    // Drops the four-character suffix: "cat.png" is stored as "cat".
                    images.put(file.substring(0, file.length() - 4), image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized Bitmap getImage(String packageName, String name) {
        // The first request for a new package loads that whole package before the lookup.
        preparePackage(packageName);
        return images.get(name);
    }

    public synchronized void clear() {
        images.clear();
        prepared = false;
    }
}
