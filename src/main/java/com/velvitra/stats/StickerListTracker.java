/*
 * Helpers for logging when a sticker pack is shown or tapped in a list.
 */
package com.velvitra.stats;

/**
 * Shows and clicks of sticker packs in a list, logged as "StickerList/show_<list>/<pkg>".
 */
public class StickerListTracker {
    public static void trackShow(String list, String pkg) {
        // trackShow("store", "a.b") logs "StickerList/show_store/a.b".
        Analytics.logWithLabel("StickerList", "show_" + list, pkg);
    }

    public static void trackClick(String list, String pkg) {
        Analytics.logWithLabel("StickerList", "click_" + list, pkg);
    }
}
