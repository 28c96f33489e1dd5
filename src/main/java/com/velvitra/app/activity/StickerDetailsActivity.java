/*
 * Shows the details of one sticker theme. launch packs a ThemeApkEntity and a source tag into an
 * intent, and onCreate reads them back to fill in the title, description, score, preview image and
 * a horizontal strip of sticker icons. StickerIconAdapter moves locked icons to the end, keeps one
 * selected position and passes clicks back to the activity. The activity shows the large image for
 * an unlocked icon, or a toast for a locked one. The install button hands the package name to
 * PackageUtils.openInGooglePlay, and each launch, click and resume is logged with that package
 * name.
 */
package com.velvitra.app.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvitra.app.adapter.BaseRecyclerAdapter;
import com.velvitra.network.entity.ThemeApkEntity;
import com.velvitra.stats.EventTracker;
import com.velvitra.stats.StickerListTracker;
import com.velvitra.sticker.imageloader.StickerImageLoader2;
import com.velvitra.utils.PackageUtils;
import com.velvitra.utils.ScreenUtils;
import com.sweet.snowcamera.b612camera.beautyselfie.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StickerDetailsActivity extends BaseActivity {

    @BindView(R.id.icon_rv)
    RecyclerView iconRv;
    @BindView(R.id.img_title)
    ImageView imgModel;
    @BindView(R.id.img_sticker)
    ImageView imgSticker;
    @BindView(R.id.txt_title)
    TextView titleTv;
    @BindView(R.id.txt_detail)
    TextView detailTv;
    @BindView(R.id.txt_score)
    TextView scoreTv;

    private ThemeApkEntity apkEntity;
    private StickerIconAdapter adapter;
    /**
     * Starts nothing when any argument is null. FLAG_ACTIVITY_NEW_TASK lets a context that is not
     * an activity start this screen.
     */
    public static void launch(Context context, ThemeApkEntity apkEntity, String from){
        if (context == null || apkEntity == null || from == null) {
            return;
        }

        Intent intent = new Intent(context, StickerDetailsActivity.class);
        intent.putExtra("theme.apk", apkEntity);
        intent.putExtra("source",from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        EventTracker.logEvent("Operation", "Action_View_Store_Detail",
                PackageUtils.joinParams(apkEntity.getPkg(),from));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_details);
        ButterKnife.bind(this);
        adapter = new StickerIconAdapter(this);
        Intent intent = getIntent();
        // Reads back the entity that launch stored under "theme.apk". launch rejects a null
        // entity, so the lines below use the entity directly.
        apkEntity = (ThemeApkEntity) intent.getSerializableExtra("theme.apk");
        iconRv.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL,false));
        iconRv.setAdapter(adapter);
        iconRv.addItemDecoration(new SpacingDecoration());
        // setItems reorders the list it receives so that unlocked icons come first. For example,
        // [locked A, B] becomes [B, A].
        adapter.setItems(apkEntity.getSi());
        if (apkEntity.getSi() != null && !apkEntity.getSi().isEmpty()){
            ThemeApkEntity.StickerIcon currentStickerIcon = apkEntity.getSi().get(0);
            // Preselects only the first icon, and only when it is unlocked. If every icon is
            // locked, selectedPosition stays NO_POSITION and no large image loads.
            if(!currentStickerIcon.isLock()){
                adapter.setSelectedPosition(0);
                Glide.with(this)
                        .load(apkEntity.getSi().get(0).getBigImg())
                        .into(imgSticker);
            }
        }
        titleTv.setText(apkEntity.getN());
        detailTv.setText(apkEntity.getD());
        // Keeps one decimal in the default locale, so 3.86 shows as "3.9" and 4 shows as "4.0",
        // with a comma as the separator in some locales.
        scoreTv.setText(String.format("%.1f",apkEntity.getS()));
        // When isDefaultImg is true, imgModel keeps whatever image the layout gives it.
        if(!apkEntity.isDefaultImg()) {
            StickerImageLoader2.with(this)
                    .load(apkEntity.getImg())
                    .placeholder(R.drawable.model_placeholder)
                    .error(R.drawable.model_placeholder)
                    .into(imgModel);
        }
        adapter.setOnItemClickListener(new StickerIconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // getAdapterPosition can return NO_POSITION while a row is being removed or laid
                // out again. The position indexes the reordered list, so the logged number follows
                // display order.
                if (position != RecyclerView.NO_POSITION){
                    ThemeApkEntity.StickerIcon currentStickerIcon = adapter.getItems().get(position);
                    if (currentStickerIcon.isLock()) {
                        Toast.makeText(StickerDetailsActivity.this, getString(R.string.enjoy_apk, apkEntity.getN()), Toast.LENGTH_SHORT).show();
                    } else {
                        adapter.setSelectedPosition(position);
                        Glide.with(StickerDetailsActivity.this).load(currentStickerIcon.getBigImg()).into(imgSticker);
                        EventTracker.logEvent("Operation", "Action_Click_Detail_Item",
                                PackageUtils.joinParams(apkEntity.getPkg(), String.valueOf(position)));
                    }
                }
            }
        });

    }

    /**
     * Both buttons are routed here. The install branch reads back the "source" extra that launch
     * set.
     */
    @OnClick({R.id.btn_back,R.id.btn_install})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_install:
                PackageUtils.openInGooglePlay(apkEntity.getPkg(),PackageUtils.getReferrer());
                String source = getIntent().getStringExtra("source");
                EventTracker.logEvent("Operation", "Action_Click_Go_Google",
                        PackageUtils.joinParams(apkEntity.getPkg(), source));
                StickerListTracker.trackClick("stickerlist",apkEntity.getPkg());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a show each time the screen comes back to the foreground, not once per launch.
        if (apkEntity != null){
            StickerListTracker.trackShow("stickerlist",apkEntity.getPkg());
        }
    }


    /**
     * Holds one icon cell: a spinner that turns while the icon loads, a lock badge, and a checked
     * or unchecked background.
     */
    private static final class StickerIconViewHolder extends BaseRecyclerAdapter.BaseViewHolder<ThemeApkEntity.StickerIcon> {

        private ImageView imgIcon;
        private ImageView imgIconTips;
        private ImageView imgLoading;
        private ValueAnimator loadingAnimator;
        public StickerIconViewHolder(View itemView , final StickerIconAdapter.OnItemClickListener listener) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.img_icon);
            imgIconTips = itemView.findViewById(R.id.img_icon_tips);
            imgLoading = itemView.findViewById(R.id.img_loading);
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than bind time, so the index stays
                    // correct after rows move.
                    if (listener != null) {
                        listener.onItemClick(v,getAdapterPosition());
                    }
                }
            });
            // Rotates the loading image from 0 to 360 degrees every 1500 ms, repeating until end
            // or cancel is called.
            loadingAnimator = ObjectAnimator.ofFloat(imgLoading, "rotation", 0, 360);
            loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            loadingAnimator.setDuration(1500);
        }

        @Override
        public void bind(ThemeApkEntity.StickerIcon data) {
            bindIcon(data,false);
        }


        public void bindIcon(ThemeApkEntity.StickerIcon bindBean, boolean isSelected) {
            // Started before the load, as an icon in the memory cache ends it during the call.
            imgLoading.setVisibility(View.VISIBLE);
            loadingAnimator.start();
            StickerImageLoader2.with(itemView.getContext())
                    .load(bindBean.getImg())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            // On failure the spinner keeps turning and the icon stops taking
                            // clicks. Returning false lets the target handle the failure as usual.
                            imgIcon.setClickable(false);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // end jumps to the final angle and stops the animator. INVISIBLE hides
                            // the spinner but keeps its layout space. setClickable(true) is needed
                            // because a reused holder may have been made unclickable by an earlier
                            // failed load.
                            loadingAnimator.end();
                            imgLoading.setVisibility(View.INVISIBLE);
                            imgIcon.setClickable(true);
                            return false;
                        }
                    })
                    .into(imgIcon);
            // bind always passes false here, while onBindViewHolder passes the real selection
            // state.
            if(isSelected ){
                itemView.setBackgroundResource(R.drawable.store_item_checked);
            }else {
                itemView.setBackgroundResource(R.drawable.store_item_uncheck);
            }

            if(bindBean.isLock()){
                imgIconTips.setVisibility(View.VISIBLE);
            }else {
                imgIconTips.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void stopAnimation() {
            // cancel leaves the spinner at its current angle, and an animator that is not running
            // is left alone.
            if (loadingAnimator != null && loadingAnimator.isRunning()) {
                loadingAnimator.cancel();
            }
        }
    }

    private static final class StickerIconAdapter extends BaseRecyclerAdapter<ThemeApkEntity.StickerIcon, StickerIconViewHolder>{

        private OnItemClickListener listener;
        /**
         * NO_POSITION means no icon is selected. The value changes only through
         * setSelectedPosition.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;
        public StickerIconAdapter(Context context) {
            super(context);
        }

        @Override
        public void setItems(List<ThemeApkEntity.StickerIcon> items) {
            // Reorders before the base class stores the list, so positions, selection and click
            // indices all refer to the new order.
            moveLockedToEnd(items);
            super.setItems(items);

        }

        /**
         * A stable partition: unlocked icons keep their relative order, and locked ones are
         * appended in the order met. [A locked, B, C locked, D] becomes [B, D, A, C]. A null list
         * is ignored. The list is changed in place, so an unmodifiable list would throw
         * UnsupportedOperationException on remove.
         */
        private void moveLockedToEnd(List<ThemeApkEntity.StickerIcon> items) {
            if(items != null) {
                List<ThemeApkEntity.StickerIcon> lockedItems = new ArrayList<>();
                for (Iterator<ThemeApkEntity.StickerIcon> iterator = items.iterator(); iterator.hasNext(); ) {
                    ThemeApkEntity.StickerIcon stickerIcon = iterator.next();
                    if (stickerIcon.isLock()) {
                        lockedItems.add(stickerIcon);
                        iterator.remove();
                    }
                }
                items.addAll(lockedItems);
            }
        }

        /**
         * Rebinds both the new and the old row so only one shows the checked background. Selecting
         * 0 after 2 redraws rows 0 and 2.
         */
        private void setSelectedPosition(int newPos){
            int previousPosition = selectedPosition;
            selectedPosition = newPos;
            notifyItemChanged(selectedPosition);
            if(previousPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(previousPosition);
            }
        }

        /**
         * Each holder captures the listener when it is created, so a listener set later does not
         * reach holders that already exist.
         */
        public void setOnItemClickListener(OnItemClickListener onItemClickListener){
            listener = onItemClickListener;
        }
        @Override
        public StickerIconViewHolder createItemViewHolder(View itemView, int viewType) {
            return new StickerIconViewHolder(itemView,listener);
        }

        @Override
        public int getItemLayout(int viewType) {
            return R.layout.sticker_detail_item;
        }

        @Override
        public void onBindViewHolder(StickerIconViewHolder holder, int position) {
            ThemeApkEntity.StickerIcon stickerIcon = items == null? null : items.get(position);
            // The checked background goes only to the row whose position equals selectedPosition.
            holder.bindIcon(stickerIcon,position == selectedPosition);
        }

        public interface OnItemClickListener{
            void onItemClick(View v, int position);
        }
    }

    public static final class SpacingDecoration extends RecyclerView.ItemDecoration{
        /**
         * 19 dp is converted to pixels once, when the decoration is created.
         */
        private int spacing = ScreenUtils.dp2px(19f);
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only the left edge is offset, so every item, including the first, gets the gap on
            // its left and none on its right.
            outRect.left = spacing;
        }
    }
}
