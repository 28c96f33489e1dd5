/*
 * Robolectric tests that launch the main screen through AppDriver and check the ad features: the
 * home ad dialog, the watermark task, how often an ad follows the share screen, the one-time
 * feedback prompt and the egg ad. Network state is switched by replacing the shadow
 * ConnectivityManager's active network. Saved photos are read back from AppStorage's save
 * directory to tell whether the watermark was drawn.
 */
package com.velvitra.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.app.AppStorage;
import com.velvitra.utils.Prefs;
import com.velvitra.watermark.CongratulationsDialog;
import com.velvitra.watermark.WatermarkTaskDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private NetworkInfo net;

    private static ConnectivityManager cm() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void net(boolean on) {
        if (net == null) {
            // The first call stores the original network so later calls can restore it. A null
            // active network means offline.
            net = cm().getActiveNetworkInfo();
        }
        shadowOf(cm()).setActiveNetworkInfo(on ? net : null);
    }

    private static View ad(Dialog d) {
        // The ad view is the first child of the alert dialog's custom view container.
        return ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0);
    }

    /** Saves the preview; returns the blue of the saved photo where the watermark goes. */
    private static int save(MainActivity a) throws Exception {
        a.findViewById(R.id.img_save_result).performClick();
        String[] names = new File(AppStorage.getSaveDir()).list();
        Arrays.sort(names);
        byte[] jpg = Files.readAllBytes(new File(AppStorage.getSaveDir(), names[names.length - 1]).toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        // The sampled pixel sits 50 px from the right and 20 px from the bottom, and & 0xff keeps
        // its blue channel.
        return b.getPixel(b.getWidth() - 50, b.getHeight() - 20) & 0xff;
    }

    private static void back(MainActivity a) {
        // Sends a back press as a down and up pair, then runs the main looper's pending tasks.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(0);
    }

    @Test
    public void homeAdEntryShowsAdDialogAndLoadsAd() throws Exception {
        net(false);
        ActivityController<MainActivity> c = AppDriver.launch();
        AppDriver.click(c.get().mBtnAd);
        Dialog d = ShadowDialog.getLatestDialog();
        // Offline, the dialog still opens but its ad view stays GONE.
        assertTrue(d instanceof WatermarkTaskDialog && d.isShowing());
        assertEquals(View.GONE, ad(d).getVisibility());
        d.dismiss();
        net(true);
        AppDriver.click(c.get().mBtnAd);
        // The same dialog instance is shown again, now with the ad visible.
        assertTrue(d.isShowing());
        assertEquals(View.VISIBLE, ad(d).getVisibility());
        c.pause().stop().destroy();
    }

    @Test
    public void watermarkTaskRemovesWatermarkOnce() throws Exception {
        net(false);
        ActivityController<MainActivity> c = AppDriver.launch();
        MainActivity a = c.get();
        AppDriver.photo(a);
        View button = a.findViewById(R.id.img_watermark);
        AppDriver.click(button);
        // Offline, the watermark button only shows a toast and opens no dialog, and the saved
        // photo still has the mark.
        assertEquals(a.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(save(a) > 0x80);

        net(true);
        c.pause().stop().restart().start().resume();
        AppDriver.idle(0);
        AppDriver.click(button);
        Dialog task = ShadowDialog.getLatestDialog();
        assertTrue(task instanceof WatermarkTaskDialog && task.isShowing());
        // Tapping the ad completes the task. After the restart below, the congratulation dialog is
        // up, the task dialog is gone and the button is hidden.
        AppDriver.click(ad(task));
        c.pause().stop().restart().start().resume();
        Dialog congrats = ShadowDialog.getLatestDialog();
        assertTrue(congrats instanceof CongratulationsDialog && congrats.isShowing());
        assertFalse(task.isShowing());
        assertEquals(View.INVISIBLE, button.getVisibility());
        congrats.dismiss();
        c.pause().stop().restart().start().resume();
        // Another restart brings no new dialog, so the congratulation appears only once.
        assertSame(congrats, ShadowDialog.getLatestDialog());
        assertTrue(save(a) < 0x40);
        c.pause().stop().destroy();
    }

    /** A new screen with these preferences returns from the share screen; gives the stored count. */
    private static int resultAd(long ago, int count, int returns) {
        // Back-dates the last result-ad time by ago ms. When ago equals now, the stored time is
        // near the epoch.
        Prefs.putLong("pref_result_quit_ad_time", System.currentTimeMillis() - ago);
        Prefs.putInt("pref_result_quit_ad_count", count);
        int shown = ShadowDialog.getShownDialogs().size();
        ActivityController<MainActivity> c = AppDriver.launch();
        for (int i = 0; i < returns; i++) {
            c.get().onActivityResult(1000, 1001, null);
            AppDriver.idle(0);
        }
        // A dialog was shown exactly when the stored count changed.
        assertEquals(ShadowDialog.getShownDialogs().size() > shown, Prefs.getInt("pref_result_quit_ad_count", 0) != count);
        c.pause().stop().destroy();
        return Prefs.getInt("pref_result_quit_ad_count", 0);
    }

    @Test
    public void resultAdAtMostThreeADayTwentyMinutesApart() {
        long min = 60 * 1000L;
        // From an old time and count 0, the first of two returns shows an ad and the second,
        // moments later, does not, leaving count 1.
        assertEquals(1, resultAd(System.currentTimeMillis(), 0, 2));
        // 19 minutes after the last ad is too soon, so the count stays 1. At 21 minutes it rises
        // to 2.
        assertEquals(1, resultAd(19 * min, 1, 1));
        assertEquals(2, resultAd(21 * min, 1, 1));
        // Count 3 within 23 hours is the daily cap. After 25 hours the count starts again at 1.
        assertEquals(3, resultAd(23 * 60 * min, 3, 1));
        assertEquals(1, resultAd(25 * 60 * min, 3, 1));
    }

    @Test
    public void feedbackAskedOnceAfterThreeSaves() throws Exception {
        ActivityController<MainActivity> c = AppDriver.launch();
        MainActivity a = c.get();
        AppDriver.photo(a);
        save(a);
        save(a);
        back(a);
        // Two saves are not enough: back neither asks for feedback nor closes the screen.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
        save(a);
        // 300 ms of virtual time let delayed work from the third save run before back is pressed.
        AppDriver.idle(300);
        back(a);
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drops activities started earlier, so the next one read is the store page opened by the
        // positive button.
        app.clearNextStartedActivities();
        AppDriver.click(d.getButton(Dialog.BUTTON_POSITIVE));
        assertTrue(app.getNextStartedActivity().getDataString()
            .contains("details?id=" + a.getPackageName()));
        back(a);
        // Once the prompt has been answered, back finishes the screen.
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void eggAdFollowsTheScreen() {
        ActivityController<MainActivity> c = AppDriver.launch();
        ViewGroup eggs = c.get().findViewById(R.id.eggads);
        View egg = eggs.getChildAt(eggs.getChildCount() - 1);
        assertEquals(View.VISIBLE, egg.getVisibility());
        net(false);
        c.pause().resume();
        AppDriver.idle(0);
        // Going offline and resuming hides the last egg ad. Destroying the screen then detaches
        // it.
        assertEquals(View.GONE, egg.getVisibility());
        c.pause().stop().destroy();
        assertNull(egg.getParent());
    }
}
