/*
 * Finds installed sticker packs by a package-name prefix and derives sticker names from asset file
 * names.
 */
package com.velvitra.utils;

import android.content.pm.PackageInfo;

import com.velvitra.app.VelviTraApp;

import java.util.ArrayList;
import java.util.List;

public class StickerUtils {
    private static final String PACK_PREFIX = "com.velvitra.stickerpack.";

    public static List<String> getInstalledPackages() {
        List<String> names = new ArrayList<String>();
        for (PackageInfo info : VelviTraApp.getAppContext().getPackageManager().getInstalledPackages(0)) {
            // Only packages whose name begins with PACK_PREFIX count. The list keeps the package
            // manager's order.
            if (info.packageName.startsWith(PACK_PREFIX)) {
                names.add(info.packageName);
            }
        }
        return names;
    }

    /** The tab icon (an asset path) of an installed sticker package's category. */
    public static String getCategoryIcon() {
        // The method takes no argument, so every package gets this same asset path.
        return "category/pack.png";
    }

    /** "stickers/star.png" or "star.png" -> "star". */
    public static String toStickerName(String fileName) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        // The extension check is case-sensitive, so "star.PNG" is returned whole. With no slash,
        // lastIndexOf gives -1 and the name starts at index 0.
        return name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
    }
}
