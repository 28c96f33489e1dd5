/*
 * Robolectric tests for the camera's sticker strip, the sticker category panel, the filter list
 * and the back button in MainActivity. Tests marked with AppDriver.MainPackApp run under that
 * application class, and their sticker data and back-button behavior differ from the default
 * tests. The shadow package manager pm lets a test install fake packages before start(). started()
 * flattens the next launched intent to a string, so link targets are checked by substring. worn()
 * and page() read what the renderer wears and what the strip shows through the StickerRenderer
 * field fetched at start.
 */
package com.velvitra.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.filter.effect.FilterFactory;
import com.velvitra.filter.effect.ImageFilter;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;
import com.velvitra.sticker.render.StickerRenderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StickerPanelTest {
    /**
     * Package names the tests look for in launched intents: as "id=" in store links and as
     * "component=" in a direct launch.
     */
    private static final String MAIN = "com.camera.snapfliter", CUTE = "com.velvitra.stickerpack.cute";
    /**
     * Shadow of the application's package manager. Packages installed through it before start()
     * are visible to MainActivity.
     */
    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private StickerRenderer r;

    /**
     * Call it once per test, since end() tears down only the last controller. When panel is true,
     * it also clicks mStickerMore to open the category panel.
     */
    private void start(boolean panel) throws Exception {
        c = AppDriver.launch();
        a = c.get();
        r = AppDriver.get(a, "stickerRenderer");
        if (panel) {
            AppDriver.click(a.mStickerMore);
        }
    }

    @After
    public void end() {
        c.pause().stop().destroy();
    }

    /**
     * toUri(0) turns the whole intent, including component and data, into one string for contains
     * checks.
     */
    private static String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().toUri(0);
    }

    /** Checks the worn sticker and the strip item that looks selected (-1 none). */
    private void worn(String name, int selected) {
        // Strip children are scanned after a 50 ms idle. A child whose background alpha is not 0
        // counts as highlighted, and if several are, the last one wins. For example, worn("cat",
        // 1) needs the renderer to report "cat" and only child 1 to be highlighted.
        AppDriver.idle(50);
        int found = -1;
        for (int i = 0; i < a.mStickerListView.getChildCount(); i++) {
            if (a.mStickerListView.getChildAt(i).getBackground().getAlpha() != 0) {
                found = i;
            }
        }
        assertEquals(name, r.getStickerName());
        assertEquals(selected, found);
    }

    /** Taps item tap (unless -1) of a category page, returns its names. */
    private String page(int index, int tap) {
        // Page index is taken as the index-th child of vpCategory. tap is passed as the view, the
        // position and the id of the click. Items are named with getN() for StickerDetailEntity
        // and getStickerName() for ThemeStickerEntity, joined by single spaces, so page 0 reads
        // "none crown heart star".
        AdapterView<?> grid = (AdapterView<?>) a.vpCategory.getChildAt(index);
        if (tap >= 0) {
            grid.performItemClick(grid.getChildAt(tap), tap, tap);
        }
        String names = "";
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            names += (item instanceof StickerDetailEntity ? ((StickerDetailEntity) item).getN()
                : ((ThemeStickerEntity) item).getStickerName()) + " ";
        }
        return names.trim();
    }

    private void filter(String name) throws Exception {
        // Compares the row arrays of a freshly created filter with the camera preview's own filter
        // field, with zero tolerance.
        assertArrayEquals(FilterFactory.create(a, name).getRows(),
            ((ImageFilter) AppDriver.get(a.findViewById(R.id.face_camera_preview), "filter")).getRows(), 0);
    }

    @Test
    @Config(application = AppDriver.MainPackApp.class)
    public void stripTapWearsPreviewsAndClears() throws Exception {
        start(false);
        // Tapping the worn item again clears it: the renderer then reports "none" and nothing is
        // highlighted.
        AppDriver.click(a.mStickerListView.getChildAt(1));
        worn("cat", 1);
        AppDriver.click(a.mStickerListView.getChildAt(1));
        worn("none", -1);
        AppDriver.click(a.mStickerListView.getChildAt(4));
        worn("heart", 4);
    }

    @Test
    @Config(application = AppDriver.MainPackApp.class)
    public void categoryPanelFollowsListJsonAndClosesOnTapAbove() throws Exception {
        start(true);
        assertTrue(a.layoutCategory.isShown());
        // Four category tabs are expected from the list data.
        assertEquals(4, a.hlvStickerCategory.getChildCount());
        assertEquals("none crown heart star", page(0, 1));
        // Crown is the second panel item but sits at strip index 2, and wearing it from the panel
        // highlights that strip item too.
        worn("crown", 2);
        // Tapping star on the panel leaves crown worn.
        page(0, 3);
        worn("crown", 2);
        page(0, 0);
        // Clearing from the panel's "none" item leaves a null sticker name, unlike the strip,
        // which reports "none".
        worn(null, -1);
        assertEquals("bunny moon", page(1, -1));
        AppDriver.click(a.hlvStickerCategory.getChildAt(1));
        assertEquals(1, a.vpCategory.getCurrentItem());
        // The fourth page belongs to the cute pack, which is not installed, so tapping it opens a
        // store link carrying its package id.
        AppDriver.click(a.vpCategory.getChildAt(3));
        assertTrue(started().contains("id=" + CUTE));
        // A touch down at (10, 5), above the panel, must close it.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        assertFalse(a.layoutCategory.isShown());
    }

    @Test
    @Config(application = AppDriver.MainPackApp.class)
    public void installedStickerPackageReplacesItsOfferWithItsStickers() throws Exception {
        // Builds a real zip file with a single assets/stickers/star.png entry. Registering it as
        // the pack's publicSourceDir makes that file the sticker source.
        File apk = File.createTempFile("cute", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/stickers/star.png"));
        zip.close();
        PackageInfo info = new PackageInfo();
        info.packageName = CUTE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.publicSourceDir = apk.getPath();
        pm.installPackage(info);
        start(true);
        // Still four tabs: the installed pack replaces its own store offer instead of adding a
        // tab.
        assertEquals(4, a.hlvStickerCategory.getChildCount());
        // Names from the installed pack keep their file extension, while the worn name below drops
        // it.
        assertEquals("none star.png", page(3, 1));
        // The strip shows no highlight, because star from this pack is worn, not a strip item.
        worn("star", -1);
        assertEquals(CUTE, r.getPackageName());
    }

    @Test
    public void moreOutsideMainPackShowsGuideOrOpenDialog() throws Exception {
        // Without MainPackApp, opening the panel shows a guide dialog instead.
        start(true);
        Dialog guide = ShadowDialog.getLatestDialog();
        AppDriver.click(guide.findViewById(R.id.imgbtn_gotogp));
        // The guide's button opens the store link for MAIN.
        assertTrue(started().contains("id=" + MAIN));
        AppDriver.click(guide.findViewById(R.id.view_close));
        assertFalse(guide.isShowing());

        // MAIN is installed with a launcher activity, so the next click on mStickerMore shows a
        // dialog whose positive button launches MAIN directly.
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(MAIN, ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(launcher);
        pm.addIntentFilterForActivity(launcher, filter);
        AppDriver.click(a.mStickerMore);
        AppDriver.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertTrue(started().contains("component=" + MAIN));
    }

    @Test
    public void filterPickSetsFilterAndShowsName() throws Exception {
        start(false);
        // Before any pick, the preview uses the warm filter.
        filter("warm");
        AppDriver.click(a.mBtnFilter);
        assertEquals(View.VISIBLE, a.mFilterListView.getVisibility());
        AppDriver.click(a.mFilterListView.findViewHolderForAdapterPosition(3).itemView);
        // Waits 1250 ms after picking adapter position 3 before reading the name tip, which must
        // read "Mono".
        AppDriver.idle(1250);
        assertEquals("Mono", a.filterNameTipsTxt.getText().toString());
        filter("mono");
    }

    @Test
    public void backLeaves() throws Exception {
        start(false);
        // Outside the main pack mBtnBack is gone, and system back finishes the activity.
        assertEquals(View.GONE, a.mBtnBack.getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(application = AppDriver.MainPackApp.class)
    public void backButtonLeavesMainPack() throws Exception {
        start(false);
        AppDriver.click(a.mBtnBack);
        assertTrue(a.isFinishing());
    }
}
