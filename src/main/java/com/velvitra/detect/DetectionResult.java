/*
 * Holds one converted frame as FaceDetector returns it: ARGB pixels row by row, width times height
 * of them. The array is stored as given.
 */
package com.velvitra.detect;

public class DetectionResult {
    private final int[] pixels;
    private final int width, height;

    public DetectionResult(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
