/*
 * Converts NV21 camera frames into upright ARGB images for face work. configure sets the frame
 * size, sensor orientation and mirroring; detect walks every output pixel back to its source
 * position and decodes it with toArgb. lastFaces, set from outside, only decides whether detect
 * may skip the work while tracking is off.
 */
package com.velvitra.detect;

import android.hardware.Camera;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.camera.face.FaceTracker;

/** Turns NV21 camera frames into upright ARGB pixels, mirrored for the front camera. */
public class FaceDetector {
    private static final DetectionResult NONE = new DetectionResult(new int[0], 0, 0);

    private int width, height, orientation;
    private boolean mirror;
    private volatile FaceInfo[] lastFaces;

    /** width and height are the frame's as the sensor gives it; backCamera is camera 0. */
    public void configure(int width, int height, int orientation, int facing, boolean backCamera) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        // Mirrors whenever the camera faces front or is not camera 0.
        mirror = !backCamera || facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void setLastFaces(FaceInfo[] faces) {
        lastFaces = faces;
    }

    /**
     * With track, frames are no longer converted once FaceTracker is off and the last faces are
     * gone; the aligner finds no face while it is off either way.
     */
    public DetectionResult detect(byte[] nv21, boolean track) {
        FaceInfo[] last = lastFaces;
        if (track && !FaceTracker.getInstance().isEnabled() && (last == null || last.length == 0)) {
            return NONE;
        }
        int w = width, h = height;
        boolean turned = orientation == 90 || orientation == 270;
        // At 90 or 270 degrees the sides swap: a 640x480 frame at 90 becomes 480 wide and 640
        // high.
        int outW = turned ? h : w, outH = turned ? w : h;
        // w*h equals outW*outH either way.
        int[] pixels = new int[w * h];
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                // Columns are flipped before the rotation, so the image is mirrored as seen
                // upright.
                int mx = mirror ? outW - 1 - x : x;
                int sx, sy;
                // Inverse rotation: at 90, output row y reads source column y, and output column
                // mx reads source row h-1-mx. With 640x480, output (0, 0) unmirrored reads source
                // (0, 479).
                if (orientation == 90) {
                    sx = y;
                    sy = h - 1 - mx;
                } else if (orientation == 180) {
                    sx = w - 1 - mx;
                    sy = h - 1 - y;
                } else if (orientation == 270) {
                    sx = w - 1 - y;
                    sy = mx;
                } else {
                    sx = mx;
                    sy = y;
                }
                pixels[y * outW + x] = toArgb(nv21, w, h, sx, sy);
            }
        }
        return new DetectionResult(pixels, outW, outH);
    }

    private static int toArgb(byte[] nv21, int w, int h, int x, int y) {
        // Chroma starts after the w*h luma bytes, and each pair of rows shares one chroma row of w
        // bytes in V,U pairs; x & ~1 picks the pair. For w=640, pixel (3, 5) reads chroma at
        // 307200 + 2*640 + 2 = 308482.
        int uv = w * h + (y >> 1) * w + (x & ~1);
        // Fixed point scaled by 1024: 1192/1024 is about 1.164 times the luma above 16.
        int luma = 1192 * Math.max((nv21[y * w + x] & 0xff) - 16, 0);
        int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
        int r = clamp(luma + 1634 * v), g = clamp(luma - 833 * v - 400 * u), b = clamp(luma + 2066 * u);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int c) {
        // Clamping to 0..262143 makes the shift by 10 leave 0..255.
        return Math.min(Math.max(c, 0), 262143) >> 10;
    }
}
