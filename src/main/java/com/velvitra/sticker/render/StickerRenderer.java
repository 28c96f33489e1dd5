/*
 * Holds which sticker is worn and paints it onto an overlay bitmap at each detected face, scaling
 * from preview coordinates to the bitmap's size. It also tracks whether the sticker comes from an
 * installed package and reports changes of that alignment mode to one listener. The sticker and
 * size fields are volatile, so a draw on another thread sees the latest values.
 */
package com.velvitra.sticker.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.view.CameraGLSurfaceView;

/**
 * Knows the worn sticker and draws its image over the faces. Stickers of installed sticker
 * packages are laid out on the SDM 7-point shape, the app's own on the CDNN one.
 */
public class StickerRenderer {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile String packageName, stickerName;
    private volatile int previewWidth, previewHeight;
    private volatile boolean disabled;
    /**
     * False means the app's own stickers; only setPackageSticker changes it.
     */
    private boolean sdmAlign;
    private AlignModeListener alignModeListener;

    /** The first sticker is worn at once only when installed. */
    public StickerRenderer(Context context, String packageName, int coverWidth, String stickerName,
        CameraGLSurfaceView view, int previewHeight, int previewWidth, boolean installed) {
        // Takes height before width, as onPreviewSizeChanged does; swapped arguments would stretch
        // the sticker.
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        if (installed) {
            setPackageSticker(packageName, stickerName);
        }
    }

    public void setAlignModeListener(AlignModeListener listener) {
        alignModeListener = listener;
        // A new listener hears only later changes, so the current SDM mode is reported at once;
        // the default false is not reported.
        if (sdmAlign) {
            listener.onAlignModeChanged(true);
        }
    }

    public void setSticker(String name) {
        setPackageSticker(null, name);
    }

    /** packageName is the installed sticker package holding the images, the app's own when null. */
    public void setPackageSticker(String packageName, String name) {
        this.packageName = packageName;
        stickerName = name;
        // Notifies only when the kind of source flips, for example from an app sticker to a
        // package sticker, not on every change of sticker.
        if (sdmAlign != (packageName != null)) {
            sdmAlign = packageName != null;
            if (alignModeListener != null) {
                alignModeListener.onAlignModeChanged(sdmAlign);
            }
        }
    }

    public void clearSticker() {
        // Leaves the package and the alignment mode as they are.
        stickerName = null;
    }

    public String getStickerName() {
        return stickerName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Draws the sticker image at each face, centred between the eyes and as wide as the face.
     * Faces are in preview coordinates; the bitmap is width x height. clear erases it first.
     */
    public void drawFaceCover(FaceInfo[] faces, Bitmap bitmap, int width, int height, boolean clear) {
        if (clear) {
            // Done even when nothing is drawn afterwards, so a clearing call with no faces or no
            // sticker leaves an empty overlay.
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        // Read once into locals, so a change in the middle of the pass does not switch the sticker
        // between faces.
        String pkg = packageName, name = stickerName;
        if (disabled || faces == null || faces.length == 0 || name == null) {
            return;
        }
        Bitmap image = StickerManager.getInstance().getImage(pkg, name);
        if (image == null) {
            return;
        }
        float sx = (float) width / previewWidth, sy = (float) height / previewHeight;
        Canvas canvas = new Canvas(bitmap);
        for (FaceInfo face : faces) {
            int[] p = face.landmarks;
            // The centre is the midpoint of the first two landmark points, scaled to bitmap
            // pixels.
            float cx = (p[0] + p[2]) * sx / 2, cy = (p[1] + p[3]) * sy / 2;
            // w and h are half sizes. With sx = 2 and face.width 100, w = 100; a 200x100 image
            // then gives h = 50, so it is drawn 200x100 with its top-left corner at (cx - 100, cy
            // - 50).
            float w = face.width * sx / 2, h = w * image.getHeight() / image.getWidth();
            // Math.max(1, ...) keeps both sizes above zero, which createScaledBitmap requires.
            canvas.drawBitmap(Bitmap.createScaledBitmap(image, Math.max(1, Math.round(2 * w)),
                Math.max(1, Math.round(2 * h)), true), cx - w, cy - h, paint);
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void onPreviewSizeChanged(int previewHeight, int previewWidth) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    public void pause() {
        disabled = true;
    }

    public void resume() {
        disabled = false;
    }

    public void release() {
        // After this, drawFaceCover only clears; the listener is dropped, so no more mode changes
        // are sent.
        disabled = true;
        alignModeListener = null;
    }
}
