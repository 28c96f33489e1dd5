/*
 * Checks the state right after a launcher start: filled sticker and filter lists, a running
 * preview on the front camera, a built sticker renderer and a visible shutter.
 */
package com.velvitra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import com.velvitra.camera.CameraPreviewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensCameraScreenWithListsFilled() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();

        assertEquals(3, activity.mStickerListView.getAdapter().getCount());
        assertEquals(6, activity.mFilterListView.getAdapter().getItemCount());
        CameraPreviewController camera = AppDriver.get(activity, "cameraController");
        assertTrue(camera.isPreviewing());
        // AppDriver registers the front camera as id 1, which equals CAMERA_FACING_FRONT, so the
        // camera id can be compared with the facing constant.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.getCameraId());
        assertNotNull(AppDriver.get(activity, "stickerRenderer"));
        assertEquals(View.VISIBLE, activity.mBtnRecord.getVisibility());
        controller.pause().stop().destroy();
    }
}
