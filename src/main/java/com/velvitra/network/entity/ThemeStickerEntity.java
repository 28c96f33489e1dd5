/*
 * Names one sticker inside an installed sticker package by pairing the package name with the
 * sticker's file name.
 */
package com.velvitra.network.entity;

/**
 * A sticker of an installed sticker package: its image file under the package's assets/stickers.
 */
public class ThemeStickerEntity {
    private String pkgName;
    private String stickerName;

    public ThemeStickerEntity(String pkgName, String stickerName) {
        this.pkgName = pkgName;
        this.stickerName = stickerName;
    }

    public boolean isNone() {
        // Null or "none" marks the empty choice, as in StickerDetailEntity.
        return stickerName == null || "none".equals(stickerName);
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getStickerName() {
        return stickerName;
    }
}
