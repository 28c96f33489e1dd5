/*
 * A single shared checker that decides whether a cached sticker-category JSON string can be used.
 */
package com.velvitra.network;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.utils.JsonUtils;

import java.util.List;

public class NetworkCache {
    private static final NetworkCache INSTANCE = new NetworkCache();

    public static NetworkCache getInstance() {
        return INSTANCE;
    }

    /** A cached category list is used when it parses as a list with at least one category. */
    public boolean isValid(String cachedJson) {
        // Null or empty text is rejected before any parsing.
        if (TextUtils.isEmpty(cachedJson)) {
            return false;
        }
        List<StickerCategoryEntity> list = JsonUtils.fromJson(cachedJson,
            new TypeToken<List<StickerCategoryEntity>>() {
            }.getType());
        // A null result from fromJson counts as unusable, and so does an empty array such as "[]".
        return list != null && !list.isEmpty();
    }
}
