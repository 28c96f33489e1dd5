/*
 * Connects a MainActivity to its inflated layout. The constructor looks up each view by id and
 * stores it in the activity's fields. For eight buttons it also installs a click listener that
 * forwards to an activity method, and keeps those eight views here so unbind can detach them. The
 * binding must be built after the layout exists, and unbind may run only once. After unbind every
 * view field of the activity is null and no bound button calls back into it.
 */
package com.velvitra.app.activity;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.view.HorizontalListView;
import com.velvitra.view.LightImageButton;
import com.velvitra.view.RecordButton2;

import pl.droidsonroids.gif.GifImageView;

/**
 * Wires MainActivity's fields and click handlers to the given view tree.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * The activity being filled in; it is non-null from construction until unbind, which uses null
   * to mark the binding as already cleared.
   */
  private MainActivity target;

  /**
   * This field and the seven after it hold the views that received listeners, so unbind can remove
   * those listeners without looking anything up again.
   */
  private View ibStickerStoreView;

  private View ibStickerStoreTopView;

  private View btnAspectRatioView;

  private View ibFilterView;

  private View ibCameraSwitchView;

  private View btnBackView;

  private View cancelShotIvView;

  private View ibBeautyView;

  /**
   * source is the root to search. Every lookup below is required, so a layout that lacks any of
   * these ids, or holds a view of another type at one, throws here rather than leaving a null
   * field.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The quoted string names the field only for the exception message raised when the view is
    // absent or of the wrong class.
    target.layoutCategory = Utils.findRequiredViewAsType(source, R.id.layout_category, "field 'layoutCategory'", RelativeLayout.class);
    target.vpCategory = Utils.findRequiredViewAsType(source, R.id.vp_category, "field 'vpCategory'", ViewPager.class);
    target.hlvStickerCategory = Utils.findRequiredViewAsType(source, R.id.hlv_sticker_category, "field 'hlvStickerCategory'", HorizontalListView.class);
    target.eggAdsLayout = Utils.findRequiredViewAsType(source, R.id.eggads, "field 'eggAdsLayout'", ViewGroup.class);
    target.mBtnAd = Utils.findRequiredViewAsType(source, R.id.ad, "field 'mBtnAd'", GifImageView.class);
    target.mTopToolbar = Utils.findRequiredViewAsType(source, R.id.top_toolbar, "field 'mTopToolbar'", ViewGroup.class);
    target.mFilterListView = Utils.findRequiredViewAsType(source, R.id.filter_listview, "field 'mFilterListView'", RecyclerView.class);
    target.mStickerListView = Utils.findRequiredViewAsType(source, R.id.sticker_listview, "field 'mStickerListView'", HorizontalListView.class);
    target.mStickerMore = Utils.findRequiredViewAsType(source, R.id.sticker_more, "field 'mStickerMore'", ImageView.class);
    // For clickable views the untyped lookup comes first, so the same View can be cast into the
    // field and also given a listener; the message names the method too.
    view = Utils.findRequiredView(source, R.id.ib_sticker_store, "field 'mBtnStickerStore' and method 'gotoStickerStore'");
    target.mBtnStickerStore = Utils.castView(view, R.id.ib_sticker_store, "field 'mBtnStickerStore'", ImageButton.class);
    ibStickerStoreView = view;
    // DebouncingOnClickListener passes a click on to doClick only when it does not count it as a
    // too-quick repeat of an earlier click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The bottom store button calls the overload that takes the clicked view, while the top
        // one below calls the no-argument overload; MainActivity must keep both.
        target.gotoStickerStore(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_sticker_store_top, "field 'mStickerStore' and method 'gotoStickerStore'");
    target.mStickerStore = Utils.castView(view, R.id.ib_sticker_store_top, "field 'mStickerStore'", ImageButton.class);
    ibStickerStoreTopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoStickerStore();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_aspect_ratio, "field 'mBtnAspectRatio' and method 'switchAspectRatio'");
    target.mBtnAspectRatio = Utils.castView(view, R.id.btn_aspect_ratio, "field 'mBtnAspectRatio'", ImageButton.class);
    btnAspectRatioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchAspectRatio(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_filter, "field 'mBtnFilter' and method 'switchFilterClick'");
    target.mBtnFilter = Utils.castView(view, R.id.ib_filter, "field 'mBtnFilter'", ImageButton.class);
    ibFilterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchFilterClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_camera_switch, "field 'mBtnCameraSwitch' and method 'switchCamera'");
    target.mBtnCameraSwitch = Utils.castView(view, R.id.ib_camera_switch, "field 'mBtnCameraSwitch'", ImageButton.class);
    ibCameraSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchCamera(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBack, "field 'mBtnBack' and method 'exit'");
    target.mBtnBack = Utils.castView(view, R.id.btnBack, "field 'mBtnBack'", ImageButton.class);
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exit(p0);
      }
    });
    // Views without handlers need only the typed lookup.
    target.mRedDot = Utils.findRequiredViewAsType(source, R.id.tv_red_dot, "field 'mRedDot'", ImageView.class);
    target.mBottomToolbar = Utils.findRequiredViewAsType(source, R.id.bottom_toolbar, "field 'mBottomToolbar'", ViewGroup.class);
    target.shotModeCb = Utils.findRequiredViewAsType(source, R.id.shot_mode, "field 'shotModeCb'", CheckBox.class);
    target.mBtnRecord = Utils.findRequiredViewAsType(source, R.id.btn_record, "field 'mBtnRecord'", RecordButton2.class);
    target.filterNameTipsTxt = Utils.findRequiredViewAsType(source, R.id.filter_name_tips, "field 'filterNameTipsTxt'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cancel_shot_iv, "field 'cancelShotBtn' and method 'cancelShot'");
    // The field's class is the custom LightImageButton, so the view at this id must be one, or
    // castView throws.
    target.cancelShotBtn = Utils.castView(view, R.id.cancel_shot_iv, "field 'cancelShotBtn'", LightImageButton.class);
    cancelShotIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelShot(p0);
      }
    });
    target.stickerListContainer = Utils.findRequiredViewAsType(source, R.id.sticker_list_container, "field 'stickerListContainer'", View.class);
    target.filterContainer = Utils.findRequiredViewAsType(source, R.id.filter_container, "field 'filterContainer'", View.class);
    view = Utils.findRequiredView(source, R.id.ib_beauty, "field 'mBtnBeauty' and method 'switchBeautyFilter'");
    target.mBtnBeauty = Utils.castView(view, R.id.ib_beauty, "field 'mBtnBeauty'", ImageButton.class);
    ibBeautyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam narrows the clicked View to ImageButton before the call, and throws with both
        // method names in the message if it is some other class.
        target.switchBeautyFilter(Utils.castParam(p0, "doClick", 0, "switchBeautyFilter", 0, ImageButton.class));
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be cleared before the activity's own fields are.
    MainActivity target = this.target;
    // A second unbind finds target null and throws instead of touching fields that are already
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every view field lets the old view tree be collected even if the activity object
    // lives on.
    target.layoutCategory = null;
    target.vpCategory = null;
    target.hlvStickerCategory = null;
    target.eggAdsLayout = null;
    target.mBtnAd = null;
    target.mTopToolbar = null;
    target.mFilterListView = null;
    target.mStickerListView = null;
    target.mStickerMore = null;
    target.mBtnStickerStore = null;
    target.mStickerStore = null;
    target.mBtnAspectRatio = null;
    target.mBtnFilter = null;
    target.mBtnCameraSwitch = null;
    target.mBtnBack = null;
    target.mRedDot = null;
    target.mBottomToolbar = null;
    target.shotModeCb = null;
    target.mBtnRecord = null;
    target.filterNameTipsTxt = null;
    target.cancelShotBtn = null;
    target.stickerListContainer = null;
    target.filterContainer = null;
    target.mBtnBeauty = null;

    // Removing each listener breaks the link from the button, through the anonymous listener, to
    // the activity; the saved view is then dropped too.
    ibStickerStoreView.setOnClickListener(null);
    ibStickerStoreView = null;
    ibStickerStoreTopView.setOnClickListener(null);
    ibStickerStoreTopView = null;
    btnAspectRatioView.setOnClickListener(null);
    btnAspectRatioView = null;
    ibFilterView.setOnClickListener(null);
    ibFilterView = null;
    ibCameraSwitchView.setOnClickListener(null);
    ibCameraSwitchView = null;
    btnBackView.setOnClickListener(null);
    btnBackView = null;
    cancelShotIvView.setOnClickListener(null);
    cancelShotIvView = null;
    ibBeautyView.setOnClickListener(null);
    ibBeautyView = null;
  }
}
