/*
 * Runs the callback repeatedly on one daemon thread while running is set, starting each round at
 * most once per interval milliseconds. start, pause and release change shared flags under the
 * object's lock, and notifyAll wakes the thread from its idle wait or its pacing wait. release is
 * final: start then does nothing and the thread returns.
 */
package com.velvitra.camera;

/** A worker thread that calls its callback at a fixed rate while started. */
public class FaceDetectLoop {
    public interface FaceDetectCallback {
        void detectFaces(FaceDetectLoop loop);
    }

    private static final int DEFAULT_FRAME_RATE = 15;

    private final FaceDetectCallback callback;
    /**
     * 66 ms at the default 15 fps; integer division, so 30 fps gives 33 ms.
     */
    private long interval = 1000 / DEFAULT_FRAME_RATE;
    private Thread thread;
    private boolean running;
    private boolean released;

    public FaceDetectLoop(FaceDetectCallback callback) {
        this.callback = callback;
    }

    public synchronized void setFrameRate(int fps) {
        // fps must be positive, since 0 divides by zero.
        interval = 1000 / fps;
    }

    /** Starts the thread on the first call, resumes it after pause(). */
    public synchronized void start() {
        if (released) {
            return;
        }
        running = true;
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "FaceDetectLoop");
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    public synchronized void pause() {
        running = false;
    }

    public synchronized void release() {
        released = true;
        running = false;
        notifyAll();
    }

    private void loop() {
        try {
            while (true) {
                synchronized (this) {
                    while (!running && !released) {
                        wait();
                    }
                    if (released) {
                        return;
                    }
                }
                // The callback runs outside the lock, so start, pause and release are not blocked
                // while it works.
                long start = System.currentTimeMillis();
                callback.detectFaces(this);
                synchronized (this) {
                    // Only what is left of the interval is waited: a 50 ms callback at a 66 ms
                    // interval waits 16 ms, while a longer one starts the next round at once.
                    // release's notifyAll cuts the wait short.
                    long wait = interval - (System.currentTimeMillis() - start);
                    if (wait > 0 && !released) {
                        wait(wait);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and lets the thread end.
            Thread.currentThread().interrupt();
        }
    }
}
