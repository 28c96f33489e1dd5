/*
 * Robolectric tests for moving from the camera to the sticker store, then to a pack's details and
 * out again. Each step pops the next launched intent with next(), checks its target class and
 * builds that activity with setup(). at() lays a RecyclerView out at 2000×2000 before asking for a
 * holder, so rows exist without a real window. sel() reads the icon adapter's selectedPosition.
 * end() tears down any number of controllers in the order given.
 */
package com.velvitra.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sweet.snowcamera.b612camera.beautyselfie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> next(Class<T> c) {
        Intent i = started();
        // Fails at once if the app launched a different activity than the test expects next.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    static View at(Activity a, int list, int pos) {
        RecyclerView rv = a.findViewById(list);
        // Without this layout pass, no holders are bound and findViewHolderForAdapterPosition
        // returns null.
        rv.layout(0, 0, 2000, 2000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static int sel(StickerDetailsActivity d) throws Exception {
        return AppDriver.get(d.iconRv.getAdapter(), "selectedPosition");
    }

    static void end(ActivityController<?>... cs) {
        for (ActivityController<?> c : cs) c.pause().stop().destroy();
    }

    @Test
    public void cameraOpensStoreAndPack() throws Exception {
        ActivityController<MainActivity> main = AppDriver.launch();
        AppDriver.click(main.get().mStickerStore);
        // The store opened by mStickerStore is closed at once. The one opened by mBtnStickerStore
        // is the one used below.
        end(next(StickerStoreActivity.class));
        AppDriver.click(main.get().mBtnStickerStore);
        ActivityController<StickerStoreActivity> s = next(StickerStoreActivity.class);
        View row = at(s.get(), R.id.pack_rv, 2);
        assertEquals(3, ((RecyclerView) row.getParent()).getAdapter().getItemCount());
        row.performClick();
        ActivityController<StickerDetailsActivity> d = next(StickerDetailsActivity.class);
        assertEquals("Love Hearts", "" + d.get().titleTv.getText());
        assertEquals(-1, sel(d.get())); // all locked
        // Back on the store finishes it even while the details activity it opened is still alive.
        AppDriver.click(s.get().findViewById(R.id.btn_back));
        assertTrue(s.get().isFinishing());
        end(d, s, main);
    }

    @Test
    public void packDetails() throws Exception {
        ActivityController<StickerStoreActivity> s = Robolectric.buildActivity(StickerStoreActivity.class).setup();
        at(s.get(), R.id.pack_rv, 0).performClick();
        ActivityController<StickerDetailsActivity> c = next(StickerDetailsActivity.class);
        StickerDetailsActivity d = c.get();
        // Title, score and detail are concatenated so one assertion checks all three text views.
        assertEquals("Cute Friends4.5Bunny ears, kitty whiskers and a puppy nose.",
                "" + d.titleTv.getText() + d.scoreTv.getText() + d.detailTv.getText());
        // The big preview loads asynchronously. Its first drawable is kept in c1 so a later change
        // can be detected.
        AppDriver.waitFor(() -> d.imgSticker.getDrawable() != null);
        Object c1 = d.imgSticker.getDrawable();
        // c3 is the icon at position 1 and c2 the one at position 2.
        View c3 = at(d, R.id.icon_rv, 1), c2 = at(d, R.id.icon_rv, 2);
        View spin = c3.findViewById(R.id.img_loading);
        AppDriver.waitFor(() -> spin.getVisibility() != View.VISIBLE);
        // c1 selected, locked c2 last with its lock, loaded c3's spinner gone
        assertEquals("004", "" + sel(d) + c2.findViewById(R.id.img_icon_tips).getVisibility() + spin.getVisibility());
        AppDriver.click(c2.findViewById(R.id.img_icon));
        // A locked icon only toasts and leaves the selection at 0.
        assertEquals("Install Cute Friends to use this sticker", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sel(d));
        AppDriver.click(c3.findViewById(R.id.img_icon));
        // Tapping the loaded icon swaps the preview drawable and moves the selection to 1.
        AppDriver.waitFor(() -> d.imgSticker.getDrawable() != c1);
        assertNotSame(c1, d.imgSticker.getDrawable());
        assertEquals(1, sel(d));
        assertEquals(View.INVISIBLE, at(d, R.id.icon_rv, 1).findViewById(R.id.img_loading).getVisibility());
        AppDriver.click(d.findViewById(R.id.btn_install));
        // The install button opens the store details link for the pack with a referrer.
        assertTrue(started().getDataString().startsWith("https://play.google.com/store/apps/details"
                + "?id=com.velvitra.stickerpack.cute&referrer=utm_source%3Dsticker"));
        String log = ShadowLog.getLogsForTag("Analytics").toString();
        // Each analytics event must be logged under the Analytics tag with the pack's package id.
        for (String e : "show_stickerlist click_stickerlist Detail_Item".split(" ")) {
            assertTrue(log.contains(e + "/com.velvitra.stickerpack.cute"));
        }
        AppDriver.click(d.findViewById(R.id.btn_back));
        assertTrue(d.isFinishing());
        end(c, s);
    }
}
