/*
 * Builds an ImageFilter from a filter name and remembers the last name it was asked for. The
 * preview's fling gesture reads that name back to find its place in the filter list.
 */
package com.velvitra.filter.effect;

import android.content.Context;

public class FilterFactory {
    /**
     * Holds the last name passed to create, even an unknown one; it stays null until the first
     * call.
     */
    private static String currentName;

    public static ImageFilter create(Context context, String name) {
        currentName = name;
        // An unknown name falls to default, the identity filter, yet it still becomes currentName.
        switch (name) {
            case "warm":
                return new ImageFilter(new float[] {1.1f, 0, 0, 0, 1.02f, 0, 0, 0, 0.85f}, 0.04f, 0.02f, 0f);
            case "cool":
                return new ImageFilter(new float[] {0.88f, 0, 0, 0, 1f, 0, 0, 0, 1.15f}, 0f, 0.01f, 0.05f);
            case "mono":
                // All three outputs use the same weights, so red, green and blue come out equal.
                return new ImageFilter(new float[] {0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f, 0.299f, 0.587f,
                    0.114f}, 0f, 0f, 0f);
            case "vivid":
                return new ImageFilter(new float[] {1.42f, -0.35f, -0.07f, -0.18f, 1.25f, -0.07f, -0.18f, -0.35f,
                    1.53f}, 0f, 0f, 0f);
            case "sepia":
                return new ImageFilter(new float[] {0.393f, 0.769f, 0.189f, 0.349f, 0.686f, 0.168f, 0.272f, 0.534f,
                    0.131f}, 0f, 0f, 0f);
            default:
                return new ImageFilter();
        }
    }

    public static String getCurrentName() {
        return currentName;
    }
}
