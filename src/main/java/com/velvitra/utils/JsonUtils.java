/*
 * Wraps one shared Gson instance to parse JSON into any reflective Type, turning parse failures
 * into null instead of an exception.
 */
package com.velvitra.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JsonUtils {
    private static final Gson GSON = new Gson();

    /** Returns null for null, empty or malformed JSON. */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
