/*
 * Pairs a preview frame's byte buffer with the camera that filled it, so the buffer can be given
 * back for reuse once the frame is done.
 */
package com.velvitra.frame;

import android.hardware.Camera;

/** One NV21 preview frame in a camera callback buffer. */
public class FrameData {
    private final byte[] data;
    private Camera camera;

    public FrameData(byte[] data, Camera camera) {
        this.data = data;
        this.camera = camera;
    }

    public byte[] getData() {
        return data;
    }

    /** Gives the buffer back to the camera for a later frame; only the first call does. */
    public synchronized void release() {
        if (camera != null) {
            try {
                // Re-queues the same array so the camera can fill it with a later frame.
                camera.addCallbackBuffer(data);
            } catch (RuntimeException e) {
                // the camera was released meanwhile
            }
            // Cleared even after a failure, so later calls leave the camera alone.
            camera = null;
        }
    }
}
