/*
 * Test helpers shared by the activity tests. launch registers two shadow cameras, builds
 * MainActivity, feeds the GL surface its callbacks by hand and advances the main looper. click,
 * idle and waitFor move the paused main looper forward, either by virtual time or until a
 * condition holds. get reads private fields by reflection.
 */
package com.velvitra.app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.app.VelviTraApp;
import com.velvitra.sticker.view.CameraGLSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the app as the launcher does, with a back (0) and a front (1) camera, and drives the GPU's side. */
public final class AppDriver {
    /** The main pack: this install under the main pack's package name. */
    public static class MainPackApp extends VelviTraApp {
        @Override
        public String getPackageName() {
            // Every package-name lookup on this application returns this fixed name.
            return "com.camera.snapfliter";
        }
    }

    public static ActivityController<MainActivity> launch() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        if (VelviTraApp.isMainApp()) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.camera.snapfliter";
            info.versionCode = 10;
            // Registers the package with version code 10 in the shadow package manager, so lookups
            // for it succeed.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The theme must be set before setup runs onCreate and inflates the layout.
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        CameraGLSurfaceView view = controller.get().findViewById(R.id.face_camera_preview);
        // No GL thread runs here, so the surface callbacks are called directly with a 480x800
        // surface.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 480, 800);
        idle(200);
        return controller;
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void click(View view) {
        view.performClick();
        // Runs tasks that are already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes a photo and waits for its preview. */
    public static void photo(MainActivity activity) throws Exception {
        click(activity.mBtnRecord);
        waitFor(() -> activity.findViewById(R.id.img_photo_preview).isShown());
    }

    /** Waits for the app's worker threads, idling the main looper, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries at most 250 times, 20 ms apart, about 5 s of real time. It returns quietly if the
        // condition never holds, so callers assert afterwards.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) throws Exception {
        // Finds only fields declared on the target's own class, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }
}
