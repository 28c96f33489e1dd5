/*
 * Owns the single open Camera. openCamera closes any previous one, picks a preview size at the
 * wanted ratio, starts an NV21 preview into the GL view's SurfaceTexture and hands a new
 * CameraSession to the session listener. Frames arrive in onPreviewFrame and go on to the frame
 * listener, and focus maps a touch point into the driver's focus-area coordinates. openCamera,
 * stopPreview and focus are synchronized on the controller, so a camera is never released while
 * focus works on it.
 */
package com.velvitra.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.velvitra.frame.FrameData;
import com.velvitra.sticker.view.CameraGLSurfaceView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Opens one camera at a time, previews it into the GL view's texture and hands each NV21 frame on
 * in a callback buffer. The camera is held only while it previews: stopPreview closes it.
 */
public class CameraPreviewController implements Camera.PreviewCallback {
    private static final String TAG = "CameraPreview";
    /**
     * Widest preview choosePreviewSize aims for; a wider size is kept only when none at the ratio
     * fits under it.
     */
    private static final int MAX_PREVIEW_WIDTH = 1280;
    /**
     * Half the side of the square focus area, in driver units where the frame spans -1000..1000.
     */
    private static final int FOCUS_RADIUS = 100;

    private final Activity activity;
    private final CameraGLSurfaceView cameraView;
    private Camera camera;
    private CameraSession session;
    private int cameraId;
    private boolean previewing;
    private AspectRatio aspectRatio = AspectRatio.RATIO_4_3;
    private CameraSession.CameraSessionListener sessionListener;
    private CameraSession.CameraFrameListener frameListener;

    public CameraPreviewController(Activity activity, CameraGLSurfaceView cameraView) {
        this.activity = activity;
        this.cameraView = cameraView;
        // Defaults to the first front-facing camera; with none, cameraId stays 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
    }

    public void setSessionListener(CameraSession.CameraSessionListener listener) {
        sessionListener = listener;
    }

    public void setFrameListener(CameraSession.CameraFrameListener listener) {
        frameListener = listener;
    }

    public void setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public int getCameraId() {
        return cameraId;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public synchronized void openCamera(int id) {
        // Closing first lets openCamera switch cameras; an id out of range or a failed open
        // therefore leaves no camera open.
        stopPreview();
        if (id < 0 || id >= Camera.getNumberOfCameras()) {
            return;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot open camera " + id, e);
            return;
        }
        cameraId = id;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);

        Camera.Parameters params = camera.getParameters();
        // choosePreviewSize may change aspectRatio, so the session built below gets the ratio
        // actually in use.
        Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
        params.setPreviewSize(size.width, size.height);
        params.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(params);
        // Width and height are swapped so the session holds the size turned upright: a 1280x720
        // preview gives previewWidth 720 and previewHeight 1280.
        session = new CameraSession(id, info.facing, info.orientation, size.height, size.width, aspectRatio);

        // Three NV21 buffers, each a full luma plane plus a half-size interleaved chroma plane:
        // 1280x720 needs 1382400 bytes each.
        for (int i = 0; i < 3; i++) {
            camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        }
        camera.setPreviewCallbackWithBuffer(this);
        SurfaceTexture texture = cameraView.getSurfaceTexture();
        // With no texture yet, the preview starts with no output texture set.
        if (texture != null) {
            try {
                camera.setPreviewTexture(texture);
            } catch (IOException e) {
                Log.e(TAG, "setPreviewTexture", e);
            }
        }
        camera.startPreview();
        previewing = true;
        if (sessionListener != null) {
            sessionListener.onCameraReady(session);
        }
    }

    /**
     * Falls back to the first supported ratio when the wanted one has no size. Of the sizes at the
     * ratio: the largest up to MAX_PREVIEW_WIDTH wide, else the smallest.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        AspectRatio.setPreviewSizes(sizes);
        String[] names = AspectRatio.supportedRatioNames();
        // Falls back to the first supported name, and since names keep enum order, 4:3 wins
        // whenever the camera has it.
        if (names.length > 0 && !Arrays.asList(names).contains(aspectRatio.getName())) {
            aspectRatio = AspectRatio.fromName(names[0]);
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // When no size matched any ratio, every size is a candidate. While best is wider than
            // the cap, any narrower size replaces it; otherwise a wider one replaces it only
            // within the cap. Widths 1920, 640, 1280 with cap 1280 go 1920, then 640, then 1280.
            if ((names.length == 0 || aspectRatio.matches(size)) && (best == null || (best.width > MAX_PREVIEW_WIDTH
                ? size.width < best.width : size.width > best.width && size.width <= MAX_PREVIEW_WIDTH))) {
                best = size;
            }
        }
        return best;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // With a frame listener the buffer travels inside FrameData and is not requeued here; with
        // none it is queued again at once so the preview keeps delivering frames.
        if (frameListener != null) {
            frameListener.onFrameAvailable(new FrameData(data, cam), session.getCameraOrientation(),
                ImageFormat.NV21, session);
        } else {
            cam.addCallbackBuffer(data);
        }
    }

    /** Also closes the camera. */
    public synchronized void stopPreview() {
        if (camera == null) {
            return;
        }
        previewing = false;
        // Clearing the callback first keeps onPreviewFrame from being called for a camera being
        // released.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        if (sessionListener != null) {
            // session still describes the camera just closed; the listener gets its id and null
            // data.
            sessionListener.onCameraClosed(session, cameraId, null);
        }
    }

    public void release() {
        stopPreview();
    }

    public synchronized void focus(float x, float y, int viewWidth, int viewHeight) {
        if (camera == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // the point comes in the parent's frame (the view's top added), as the focus mark needs it
        y -= cameraView.getTop();
        // driver coordinates (-1000..1000, sensor orientation) to the view, inverted
        boolean front = session.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int orientation = session.getCameraOrientation();
        // Display rotation in degrees: Surface.ROTATION_90, which is 1, gives 90.
        int display = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Builds the map from driver coordinates to view pixels: mirror for the front camera,
        // rotate by sensor and display rotation, scale 2000 units to the view size, and move the
        // origin to the centre. Inverting it maps the touch back, so in a 1080x1920 view the point
        // (540, 960) maps to (0, 0).
        Matrix matrix = new Matrix();
        matrix.setScale(front ? -1 : 1, 1);
        matrix.postRotate(front ? -(orientation + display) : orientation - display);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        matrix.invert(matrix);
        float[] point = {x, y};
        matrix.mapPoints(point);
        // Clamping the centre to ±900 keeps the 200-unit square inside -1000..1000; a tap at the
        // very edge gives a centre of 900 and a rect reaching 1000.
        int limit = 1000 - FOCUS_RADIUS;
        int cx = Math.max(-limit, Math.min(limit, Math.round(point[0])));
        int cy = Math.max(-limit, Math.min(limit, Math.round(point[1])));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(
            new Rect(cx - FOCUS_RADIUS, cy - FOCUS_RADIUS, cx + FOCUS_RADIUS, cy + FOCUS_RADIUS), 1000));

        Camera.Parameters params = camera.getParameters();
        // The area is applied only when the driver takes focus areas, cancelling any running focus
        // before the parameters change; autoFocus runs either way.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
            camera.cancelAutoFocus();
            camera.setParameters(params);
        }
        camera.autoFocus(null);
    }
}
