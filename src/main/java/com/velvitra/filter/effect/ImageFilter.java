/*
 * Holds a 3x3 colour matrix and an offset, which the preview's camera shader applies to every
 * pixel.
 */
package com.velvitra.filter.effect;

/** One filter's look: each output channel is a weighted sum of the input red, green and blue, plus an offset. */
public class ImageFilter {
    private final float[] rows;
    private final float[] offset;

    public ImageFilter() {
        // Identity weights with a zero offset leave colours unchanged.
        this(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, 0f, 0f, 0f);
    }

    /** rows: the weights of (r, g, b) for the red output, then the green, then the blue. */
    public ImageFilter(float[] rows, float red, float green, float blue) {
        // Keeps the array itself, which must hold nine values; getRows returns that same array.
        this.rows = rows;
        offset = new float[] {red, green, blue};
    }

    public float[] getRows() {
        return rows;
    }

    public float[] getOffset() {
        return offset;
    }
}
