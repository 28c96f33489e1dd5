/*
 * Immutable description of one opened camera, built by CameraPreviewController when a camera opens
 * and passed to both listeners, whose interfaces are declared here. Its preview sizes are the
 * driver's size swapped, with the width taken from the camera's height.
 */
package com.velvitra.camera;

import com.velvitra.frame.FrameData;

/** One opened camera. The preview size is as shown on the portrait screen: the camera's size turned upright. */
public class CameraSession {
    public interface CameraFrameListener {
        /**
         * orientation is the session's sensor orientation, and fmt the ImageFormat of the frame
         * bytes, NV21 from CameraPreviewController.
         */
        void onFrameAvailable(FrameData frameData, int orientation, int fmt, CameraSession session);
    }

    public interface CameraSessionListener {
        void onCameraReady(CameraSession session);

        /**
         * camera is the id of the camera that closed; CameraPreviewController passes null data.
         */
        void onCameraClosed(CameraSession session, int camera, Object data);
    }

    private final int cameraId;
    private final int cameraFacing;
    /**
     * Sensor orientation in degrees as Camera.CameraInfo gives it, used for focus mapping and sent
     * with each frame.
     */
    private final int cameraOrientation;
    private final int previewWidth;
    private final int previewHeight;
    private final AspectRatio aspectRatio;

    CameraSession(int cameraId, int cameraFacing, int cameraOrientation, int previewWidth, int previewHeight,
        AspectRatio aspectRatio) {
        this.cameraId = cameraId;
        this.cameraFacing = cameraFacing;
        this.cameraOrientation = cameraOrientation;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.aspectRatio = aspectRatio;
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }
}
