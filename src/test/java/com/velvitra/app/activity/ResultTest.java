/*
 * Robolectric tests for what follows a capture in MainActivity: taking a photo or recording a
 * video through AppDriver, saving it to open ShareActivity, sending from there, and handing
 * ShareActivity's result back to the camera. All tests share the controller c and activity a.
 * start() fills them lazily, so a helper can run more than once in one test and still reuse the
 * same activity. end() tears them down after every test, so each test has to reach start() through
 * record() or photo(), or c is still null there.
 */
package com.velvitra.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.app.AppStorage;
import com.velvitra.encoder.VideoRecorder;
import com.velvitra.sticker.view.CameraGLSurfaceView;
import com.velvitra.utils.Prefs;
import com.velvitra.utils.TaskExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @After
    public void end() {
        c.pause().stop().destroy();
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    /**
     * Launches only on the first call. That is why cancelButtonAndBackClosePreview can call
     * photo() twice on one activity.
     */
    private void start() {
        if (c == null) {
            c = AppDriver.launch();
            a = c.get();
        }
    }

    /**
     * Checks shotModeCb before clicking mBtnRecord. The tests below treat that click as starting a
     * video recording, which the videoRecorder assertions in
     * shortRecordingToastsAndCancelStopsShot confirm.
     */
    private void record() {
        start();
        a.shotModeCb.setChecked(true);
        AppDriver.click(a.mBtnRecord);
    }

    private void photo() throws Exception {
        start();
        // The preview must be hidden before the shot, so the later isShown check proves the
        // capture itself opened it.
        assertFalse(v(R.id.img_photo_preview).isShown());
        AppDriver.photo(a);
        assertTrue(v(R.id.img_photo_preview).isShown());
    }

    /**
     * Clicks save and checks that the next started activity is ShareActivity. Its pathExtra must
     * lie under AppStorage.getSaveDir() and end in ext. For example, save("video_play_path",
     * ".jpg") requires a path such as saveDir + "/x.jpg". The intent is returned so share() can
     * rebuild ShareActivity from it.
     */
    private Intent save(String pathExtra, String ext) {
        AppDriver.click(v(R.id.img_save_result));
        // Peeks instead of consuming, so savedPhotoIsSharedAndBackRunsResultAdCheck can still pop
        // the same launch with getNextStartedActivityForResult and read its request code.
        Intent i = shadowOf(a).peekNextStartedActivity();
        AppDriver.idle(400);
        assertEquals(ShareActivity.class.getName(), i.getComponent().getClassName());
        String path = i.getStringExtra(pathExtra);
        // The path itself is the failure message, so a wrong folder or extension shows up in the
        // report.
        assertTrue(path, path.startsWith(AppStorage.getSaveDir() + "/") && path.endsWith(ext));
        return i;
    }

    /** Opens the share screen, sends, goes back; returns it (destroyed). */
    private ShareActivity share(Intent i, String path, String type) {
        // setup() carries ShareActivity through create, start and resume, so its views and buttons
        // are live before clicking.
        ActivityController<ShareActivity> s = Robolectric.buildActivity(ShareActivity.class, i).setup();
        ShareActivity sa = s.get();
        AppDriver.click(sa.findViewById(R.id.btn_share));
        // The started intent is unwrapped through EXTRA_INTENT, the way a chooser carries its
        // target. The assertions below apply to the inner ACTION_SEND.
        Intent send = shadowOf(sa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        AppDriver.click(sa.findViewById(R.id.btn_share_back));
        // The back button must finish with result code 1001. The photo test later feeds this same
        // code to MainActivity.
        assertEquals(1001, shadowOf(sa).getResultCode());
        assertTrue(sa.isFinishing());
        // The controller is destroyed here, so callers may only inspect the views of the returned
        // activity, not drive it.
        s.pause().stop().destroy();
        return sa;
    }

    @Test
    public void savedPhotoIsSharedAndBackRunsResultAdCheck() throws Exception {
        photo();
        Intent i = save("video_play_path", ".jpg");
        // The save was started for a result with request code 1000.
        assertEquals(1000, shadowOf(a).getNextStartedActivityForResult().requestCode);
        ShareActivity sa = share(i, i.getStringExtra("video_play_path"), "image/jpeg");
        assertNotNull(((BitmapDrawable) ((ImageView) sa.findViewById(R.id.img_share_photo)).getDrawable()).getBitmap());

        // Delivers ShareActivity's 1001 result to MainActivity. After a short idle, the
        // pref_result_quit_ad_count pref must have gone from 0 to 1.
        shadowOf(a).receiveResult(i, 1001, null);
        AppDriver.idle(100);
        assertEquals(1, Prefs.getInt("pref_result_quit_ad_count", 0));
    }

    @Test
    public void recordedVideoIsPreviewedCopiedToGalleryAndShared() throws Exception {
        record();
        CameraGLSurfaceView view = a.findViewById(R.id.face_camera_preview);
        // The recorder is fetched by the name videoRecorder so the test knows which file it
        // writes.
        File rec = new File(((VideoRecorder) AppDriver.get(a, "videoRecorder")).getOutputPath());
        // No GL thread draws in Robolectric, so each poll calls onDrawFrame(null) by hand. This
        // feeds frames until the output file has bytes.
        AppDriver.waitFor(() -> {
            view.onDrawFrame(null);
            return rec.length() > 0;
        });
        // Keeps recording for 3 s. A 1 s recording in shortRecordingToastsAndCancelStopsShot is
        // rejected as too short.
        AppDriver.idle(3000);
        AppDriver.click(a.mBtnRecord);
        assertTrue(v(R.id.vv_preview).isShown());

        Intent i = save("actual_file_path", ".mp4");
        String copy = i.getStringExtra("actual_file_path");
        // The default of true means this passes only if the extra is present and false.
        assertFalse(i.getBooleanExtra("rm_watermark", true));
        // A no-op task on TaskExecutor serves as a barrier. The byte comparison below expects work
        // queued earlier, such as the copy named by actual_file_path, to have finished once this
        // task runs, within 5 s.
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // video_play_path stays the recorder's own file, while actual_file_path names the saved
        // copy. Their contents must match byte for byte.
        assertEquals(rec.getPath(), i.getStringExtra("video_play_path"));
        byte[] video = Files.readAllBytes(rec.toPath());
        assertTrue(video.length > 0);
        assertArrayEquals(video, Files.readAllBytes(Paths.get(copy)));

        // Shares the copy, not the recorder's file, so the EXTRA_STREAM Uri must point at the
        // copy.
        ShareActivity sa = share(i, copy, "video/mp4");
        assertEquals(View.VISIBLE, sa.findViewById(R.id.vv_share).getVisibility());
        assertEquals(View.VISIBLE, sa.findViewById(R.id.img_share_watermark).getVisibility());
    }

    @Test
    public void shortRecordingToastsAndCancelStopsShot() throws Exception {
        record();
        // One second is under the accepted minimum, so the second click must toast instead of
        // opening the preview.
        AppDriver.idle(1000);
        AppDriver.click(a.mBtnRecord);
        assertEquals(a.getString(R.string.shooting_time_to_short), ShadowToast.getTextOfLatestToast());
        assertFalse(v(R.id.vv_preview).isShown());
        assertEquals(View.VISIBLE, a.shotModeCb.getVisibility());

        // The next click starts a fresh recording. Cancel must stop it and restore shotModeCb.
        AppDriver.click(a.mBtnRecord);
        VideoRecorder r = AppDriver.get(a, "videoRecorder");
        assertTrue(r.isStarted());
        AppDriver.click(a.cancelShotBtn);
        assertFalse(r.isStarted());
        assertEquals(View.INVISIBLE, a.cancelShotBtn.getVisibility());
        assertEquals(View.VISIBLE, a.shotModeCb.getVisibility());
        AppDriver.click(a.mBtnRecord);
        // The recorder is fetched again instead of reusing r, so the check holds even if the
        // activity replaced it after the cancel.
        assertTrue(((VideoRecorder) AppDriver.get(a, "videoRecorder")).isStarted());
    }

    @Test
    public void cancelButtonAndBackClosePreview() throws Exception {
        photo();
        AppDriver.click(v(R.id.img_cancel_preview));
        assertFalse(v(R.id.img_photo_preview).isShown());
        photo();
        // Back only closes an open preview and must not finish the activity.
        a.onBackPressed();
        assertFalse(v(R.id.img_photo_preview).isShown());
        assertFalse(a.isFinishing());
    }
}
