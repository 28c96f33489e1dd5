/*
 * Connects StickerDetailsActivity's annotated fields and click handler to the views under a root
 * view. The constructor looks up each required view by id and casts it, and wires the back and
 * install buttons to target.onClick through a debouncing listener. unbind undoes this by clearing
 * the fields and listeners. It works once, and a second call throws IllegalStateException.
 */
package com.velvitra.app.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sweet.snowcamera.b612camera.beautyselfie.R;

public class StickerDetailsActivity_ViewBinding implements Unbinder {
  private StickerDetailsActivity target;

  /**
   * The button views are kept so that unbind can remove their listeners.
   */
  private View btnBackView;

  private View btnInstallView;

  public StickerDetailsActivity_ViewBinding(final StickerDetailsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has the wrong type. The
    // description string names the field in that error.
    target.iconRv = Utils.findRequiredViewAsType(source, R.id.icon_rv, "field 'iconRv'", RecyclerView.class);
    target.imgModel = Utils.findRequiredViewAsType(source, R.id.img_title, "field 'imgModel'", ImageView.class);
    target.imgSticker = Utils.findRequiredViewAsType(source, R.id.img_sticker, "field 'imgSticker'", ImageView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'titleTv'", TextView.class);
    target.detailTv = Utils.findRequiredViewAsType(source, R.id.txt_detail, "field 'detailTv'", TextView.class);
    target.scoreTv = Utils.findRequiredViewAsType(source, R.id.txt_score, "field 'scoreTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onClick'");
    btnBackView = view;
    // The debouncing listener filters out rapid repeated clicks before they reach onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_install, "method 'onClick'");
    btnInstallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    StickerDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later call fail the check above instead of clearing the
    // fields twice.
    this.target = null;

    target.iconRv = null;
    target.imgModel = null;
    target.imgSticker = null;
    target.titleTv = null;
    target.detailTv = null;
    target.scoreTv = null;

    btnBackView.setOnClickListener(null);
    btnBackView = null;
    btnInstallView.setOnClickListener(null);
    btnInstallView = null;
  }
}
