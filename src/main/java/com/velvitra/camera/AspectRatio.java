/*
 * Names the preview ratios a camera can offer and records which of them the opened camera's
 * preview sizes reach. That list is shared static state: setPreviewSizes rewrites it on every
 * call, and supportedRatioNames and CameraPreviewController read it.
 */
package com.velvitra.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/** Preview aspect ratios, long side to short side; the names are what the ratio button cycles through. */
public enum AspectRatio {
    RATIO_4_3("4:3", 4f / 3), RATIO_16_9("16:9", 16f / 9), RATIO_1_1("1:1", 1f);

    /**
     * Always replaced whole and never changed in place, so a reader on another thread sees either
     * the old array or the new one. It stays empty until a camera has been opened.
     */
    private static volatile String[] supportedNames = new String[0];

    private final String ratioName;
    private final float value;

    AspectRatio(String ratioName, float value) {
        this.ratioName = ratioName;
        this.value = value;
    }

    public String getName() {
        return ratioName;
    }

    boolean matches(Camera.Size size) {
        // Divides the long side by the short side, so portrait and landscape sizes match alike,
        // within 0.05: 1280x720 gives 1.778, which matches 16:9 but not 4:3 (1.333).
        return Math.abs(Math.max(size.width, size.height) / (float) Math.min(size.width, size.height) - value) < 0.05f;
    }

    /** The ratios of the last opened camera, in this enum's order (the default first). */
    public static String[] supportedRatioNames() {
        return supportedNames;
    }

    public static AspectRatio fromName(String name) {
        for (AspectRatio ratio : values()) {
            if (ratio.ratioName.equals(name)) {
                return ratio;
            }
        }
        // Returns null for an unknown name.
        return null;
    }

    static void setPreviewSizes(List<Camera.Size> sizes) {
        List<String> names = new ArrayList<String>();
        // Walking the enum in the outer loop keeps the result in enum order, and the break adds
        // each name at most once however many sizes match.
        for (AspectRatio ratio : values()) {
            for (Camera.Size size : sizes) {
                if (ratio.matches(size)) {
                    names.add(ratio.ratioName);
                    break;
                }
            }
        }
        supportedNames = names.toArray(new String[names.size()]);
    }
}
