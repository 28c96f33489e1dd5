/*
 * One sticker entry of a category. It can test for the empty slot and check whether its image
 * ships in the app's assets.
 */
package com.velvitra.network.entity;

import com.velvitra.app.VelviTraApp;

import java.io.IOException;

/**
 * One sticker of a category: n its name, v the version codes it shows for (",N", "N," or "N,M").
 */
public class StickerDetailEntity {
    private String n;
    private String v;

    public String getN() {
        return n;
    }

    public String getV() {
        return v;
    }

    public boolean isNone() {
        // A missing name counts the same as the explicit "none" entry.
        return n == null || "none".equals(n);
    }

    /** 3 when the sticker's image is on the device (the app's assets; it downloads nothing), else 0. */
    public int getDownStatus() {
        try {
            // Opening the asset is the existence test; the stream is closed at once and nothing is
            // read. A null n looks for stickers/null.png.
            VelviTraApp.getAppContext().getAssets().open("stickers/" + n + ".png").close();
            return 3;
        } catch (IOException e) {
            return 0;
        }
    }
}
