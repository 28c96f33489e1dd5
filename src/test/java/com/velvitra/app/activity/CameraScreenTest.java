/*
 * Robolectric tests of the camera screen. They cover preview layout per aspect ratio, frame
 * release by the detection loop, face detection and sticker drawing, filter swipes, the beauty
 * toggle, camera switch, tap to focus and pause/resume. Synthetic NV21 frames go in through the
 * shadow camera's preview callback, and results are read from private fields with AppDriver.get.
 * Several tests wait in real time for the app's worker threads while the main looper is advanced
 * by hand.
 */
package com.velvitra.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;

import com.baidu.idl.facesdk.FaceInfo;
import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.app.VelviTraApp;
import com.velvitra.camera.CameraPreviewController;
import com.velvitra.filter.effect.FilterFactory;
import com.velvitra.filter.effect.ImageFilter;
import com.velvitra.frame.FrameData;
import com.velvitra.sticker.view.CameraGLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraGLSurfaceView view;
    private CameraPreviewController cam;

    private void start() throws Exception {
        controller = AppDriver.launch();
        activity = controller.get();
        view = activity.findViewById(R.id.face_camera_preview);
        cam = AppDriver.get(activity, "cameraController");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // kept across tests
        sizes("320x240,640x480");
    }

    private static void sizes(String sizes) {
        // Changes the preview sizes that camera 1 offers. tearDown puts back the default pair.
        Camera.open(1).getParameters().set("preview-size-values", sizes);
    }

    /** 640x480 NV21, grey, with a skin-toned patch at x 100..160, y 40..100 */
    private static byte[] frame(boolean patch) {
        // In NV21, a 640x480 luma plane is followed by interleaved chroma subsampled 2x2, 460800
        // bytes in all. 128 everywhere gives flat grey.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) 128);
        for (int y = 40; patch && y < 100; y++) {
            for (int x = 100; x < 160; x++) {
                // One chroma pair serves each 2x2 block, so the row is y >> 1 and the column is x
                // rounded down to even. Example: x 101, y 41 gives 307200 + 20 × 640 + 100 =
                // 320100.
                int uv = 640 * 480 + (y >> 1) * 640 + (x & ~1);
                f[y * 640 + x] = (byte) 174;
                // NV21 stores V before U in each pair.
                f[uv] = (byte) 153;
                f[uv + 1] = (byte) 106;
            }
        }
        return f;
    }

    private FaceInfo[] detect(byte[] frame) throws Exception {
        shadowOf(cam.getCamera()).invokePreviewCallback(frame);
        // The detection step is called directly once the frame is delivered, and faces then holds
        // its result.
        activity.detectFaces(null);
        return AppDriver.get(activity, "faces");
    }

    private void assertLayout(int height, int top) {
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        assertEquals(height, params.height);
        assertEquals(top, params.topMargin);
    }

    @Test
    public void screenLaysOutPreviewForRatioAndRunsLoops() throws Exception {
        start();
        // Fits a 320 px wide view: 320 × 640 / 480 = 426.7, kept as 426.
        assertLayout(426, 48);
        // With only the two default sizes, the ratio button is hidden.
        assertEquals(View.INVISIBLE, activity.mBtnAspectRatio.getVisibility());
        byte[] frame = frame(false);
        List<byte[]> buffers = shadowOf(cam.getCamera()).getAddedCallbackBuffers();
        shadowOf(cam.getCamera()).invokePreviewCallback(frame);
        // The frame's buffer is handed back to the camera once processed, so the wait watches the
        // callback buffer list.
        AppDriver.waitFor(() -> buffers.contains(frame));
        assertTrue(buffers.contains(frame));
        // A grey frame yields an empty face array, not null.
        assertEquals(0, AppDriver.<FaceInfo[]>get(activity, "faces").length);
    }

    /** counts its releases */
    private static class Frame extends FrameData {
        final AtomicInteger released = new AtomicInteger();

        Frame() {
            super(frame(false), null);
        }

        @Override
        public void release() {
            released.incrementAndGet();
        }
    }

    @Test
    public void frameTakenByDetectionIsNotReleasedByNewerFrame() throws Exception {
        start();
        Frame a = new Frame(), b = new Frame();
        activity.onFrameAvailable(a, 270, 17, null);
        // the detection loop takes a; the main looper is not idled until b has come
        for (int i = 0; i < 250 && a.released.get() == 0; i++) {
            Thread.sleep(20);
        }
        activity.onFrameAvailable(b, 270, 17, null);
        // Delivering b must not release a a second time, so each frame is released exactly once.
        assertEquals(1, a.released.get());
        AppDriver.waitFor(() -> b.released.get() > 0);
        assertEquals(1, b.released.get());
    }

    @Test
    public void rendererBuiltOnceWhenCameraReadyMeetsFaceCoverLoop() throws Exception {
        start();
        Field field = MainActivity.class.getDeclaredField("stickerRenderer");
        field.setAccessible(true);
        Object built;
        Thread loop = null;
        // the face cover loop waits for the lock while the camera-ready callback builds the renderer
        synchronized (MainActivity.class) {
            field.set(activity, null);
            for (int i = 0; i < 250 && loop == null; i++) {
                Thread.sleep(20);
                // Scans every thread's stack for one that is BLOCKED inside initStickerRenderer,
                // for up to about 5 s.
                for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    if (t.getKey().getState() == Thread.State.BLOCKED
                        && Arrays.toString(t.getValue()).contains("initStickerRenderer")) {
                        loop = t.getKey();
                    }
                }
            }
            // The monitor is reentrant, so the camera-ready callback builds the renderer on this
            // thread while the loop still waits.
            activity.onCameraReady(AppDriver.get(cam, "session"));
            built = field.get(activity);
        }
        for (int i = 0; i < 250 && loop.getState() == Thread.State.BLOCKED; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        // Once the loop gets the lock, it must keep the renderer already built instead of making
        // another.
        assertSame(built, field.get(activity));
    }

    @Test
    public void faceInFrameFoundAndStickerDrawnOnIt() throws Exception {
        start();
        FaceInfo[] faces = detect(frame(true));
        assertEquals(1, faces.length);
        // The box is the patch mapped by (x, y) → (480 − y, 640 − x) for the front camera: y
        // 40..100 becomes x 380..440, and x 100..160 becomes y 480..540.
        assertArrayEquals(new int[] {380, 480, 60, 60},
            new int[] {faces[0].x, faces[0].y, faces[0].width, faces[0].height});
        activity.mStickerListView.performItemClick(null, 2, 2);
        AppDriver.idle(10);
        int[] color = new int[1];
        // (410, 510) is the box centre. The wait ends once the sticker colour lands there, or
        // after about 5 s.
        AppDriver.waitFor(() -> (color[0] = AppDriver.<Bitmap>get(activity, "faceCoverBitmap").getPixel(410, 510))
            == 0xffe91e63);
        assertEquals(0xffe91e63, color[0]);
        // A grey frame afterwards clears the faces again.
        assertEquals(0, detect(frame(false)).length);
    }

    @Test
    public void swipeOnPreviewChangesFilterAndShowsItsName() throws Exception {
        start();
        // A 300 px swipe to the left at y 300, followed by 1300 ms of virtual time before the name
        // and filter are checked.
        touch(400, 100, 300);
        AppDriver.idle(1300);
        assertEquals(2, VelviTraApp.filterIndex);
        assertEquals("Cool", activity.filterNameTipsTxt.getText().toString());
        // The view's filter must hold the same matrix rows as a newly created cool filter.
        assertArrayEquals(FilterFactory.create(activity, "cool").getRows(),
            AppDriver.<ImageFilter>get(view, "filter").getRows(), 0f);
        for (int i = 0; i < 3; i++) {
            // Three swipes to the right move the index from 2 to 5.
            touch(100, 400, 300);
        }
        AppDriver.idle(1300);
        assertEquals(5, VelviTraApp.filterIndex);
        assertEquals("Sepia", activity.filterNameTipsTxt.getText().toString());
    }

    /** down, two moves and up over 30 ms */
    private void touch(float from, float to, float y) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // Actions 0, 2, 2, 1 are DOWN, MOVE, MOVE, UP, and x steps through thirds of the way.
            // Example: 400 to 100 gives 400, 300, 200, 100. When from equals to, the gesture is a
            // tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? 0 : i == 3 ? 1 : 2,
                from + (to - from) * i / 3, y, 0));
        }
    }

    @Test
    public void beautyButtonTurnsSmoothingOffAndOn() throws Exception {
        start();
        AppDriver.click(activity.mBtnBeauty);
        assertFalse(AppDriver.get(view, "beauty"));
        // The button's image must come from the resource that matches the new state.
        assertEquals(R.drawable.beauty_off_black, shadowOf(activity.mBtnBeauty.getDrawable()).getCreatedFromResId());
        AppDriver.click(activity.mBtnBeauty);
        assertTrue(AppDriver.get(view, "beauty"));
        assertEquals(R.drawable.beauty_on, shadowOf(activity.mBtnBeauty.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ratioButtonReopensCameraAtNextRatio() throws Exception {
        sizes("320x240,640x480,1280x720,480x480");
        start();
        assertEquals(View.VISIBLE, activity.mBtnAspectRatio.getVisibility());
        // Each step gives the expected preview width, view height and top margin after one tap.
        // Example: 320 × 1280 / 720 = 568.9, kept as 568, and the square 480x480 gives 320.
        for (int[] step : new int[][] {{1280, 568, 0}, {480, 320, 80}, {640, 426, 48}}) {
            Camera old = cam.getCamera();
            AppDriver.click(activity.mBtnAspectRatio);
            AppDriver.idle(200);
            // Every tap opens a new Camera object rather than resizing the old one.
            assertNotSame(old, cam.getCamera());
            assertEquals(step[0], cam.getCamera().getParameters().getPreviewSize().width);
            assertLayout(step[1], step[2]);
            // The button is enabled again once the reopen is done.
            assertTrue(activity.mBtnAspectRatio.isEnabled());
        }
    }

    @Test
    public void switchButtonOpensOtherCamera() throws Exception {
        start();
        AppDriver.click(activity.mBtnCameraSwitch);
        assertEquals(0, cam.getCameraId());
        assertFalse(AppDriver.get(view, "mirrored"));
        // With the back camera's 90 orientation and no mirroring, the patch's x start of 100 shows
        // up as face y 100.
        assertEquals(100, detect(frame(true))[0].y);
        AppDriver.click(activity.mBtnCameraSwitch);
        assertEquals(1, cam.getCameraId());
        assertTrue(AppDriver.get(view, "mirrored"));
    }

    @Test
    public void tapOnPreviewFocusesThere() throws Exception {
        start();
        float x = view.getWidth() / 4f, y = view.getHeight() / 4f;
        touch(x, x, y);
        AppDriver.idle(150);
        View mark = activity.findViewById(R.id.focus_iv);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The mark sits 36 px up and left of the tap point, with the view's top added for y.
        assertEquals(x - 36, mark.getX(), 1);
        assertEquals(y + view.getTop() - 36, mark.getY(), 1);
        // Camera focus areas use a −1000..1000 space. The expected area is 200 units wide, centred
        // on (500, 500).
        assertEquals(new Rect(400, 400, 600, 600), cam.getCamera().getParameters().getFocusAreas().get(0).rect);
        assertTrue(shadowOf(cam.getCamera()).hasRequestedAutoFocus());
    }

    @Test
    public void pausedScreenFindsNoFaceAndResumeReopensCamera() throws Exception {
        start();
        controller.pause();
        // Pausing releases the camera, and frames delivered while paused produce no faces.
        assertNull(cam.getCamera());
        activity.onFrameAvailable(new FrameData(frame(true), null), 270, 17, null);
        activity.detectFaces(null);
        assertEquals(0, AppDriver.<FaceInfo[]>get(activity, "faces").length);
        controller.resume();
        // Resume opens a camera again, and detection works on the next frame.
        assertEquals(1, detect(frame(true)).length);
    }
}
