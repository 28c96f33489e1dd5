/*
 * One process-wide on/off switch, which FaceAligner and FaceDetector read before doing face work.
 */
package com.velvitra.camera.face;

/** Face tracking is on only while the camera screen is shown; while off no face is reported. */
public class FaceTracker {
    private static final FaceTracker INSTANCE = new FaceTracker();

    /**
     * volatile, so a change is seen by readers on other threads without locking.
     */
    private volatile boolean enabled;

    public static FaceTracker getInstance() {
        return INSTANCE;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
