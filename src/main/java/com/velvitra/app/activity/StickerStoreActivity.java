/*
 * Parses the bundled store file into pack entities once in onCreate. It feeds them to a generic
 * recycler adapter that supplies only the row layout and the holder. The holder draws each row and
 * keeps the pack it shows, so its click handler acts on the current pack.
 */
package com.velvitra.app.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvitra.app.adapter.BaseRecyclerAdapter;
import com.velvitra.network.entity.ThemeApkEntity;
import com.velvitra.sticker.imageloader.StickerImageLoader2;
import com.velvitra.utils.FileUtils;
import com.velvitra.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.sweet.snowcamera.b612camera.beautyselfie.R;

import java.util.List;

/**
 * Lists the sticker packs of assets/store.json; a tap opens the pack's details.
 */
public class StickerStoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_store);
        // The anonymous TypeToken subclass captures the generic List<ThemeApkEntity> type, which a
        // plain class literal cannot express, and passes it to the parser.
        List<ThemeApkEntity> packs = JsonUtils.fromJson(FileUtils.readAsset(this, "store.json"),
                new TypeToken<List<ThemeApkEntity>>() {
                }.getType());
        BaseRecyclerAdapter<ThemeApkEntity, PackViewHolder> adapter =
                new BaseRecyclerAdapter<ThemeApkEntity, PackViewHolder>(this) {
                    @Override
                    public int getItemLayout(int viewType) {
                        return R.layout.sticker_store_item;
                    }

                    @Override
                    public PackViewHolder createItemViewHolder(View itemView, int viewType) {
                        return new PackViewHolder(itemView);
                    }
                };
        // If parsing yields null, the adapter reports zero items and the list shows empty.
        adapter.setItems(packs);
        RecyclerView packRv = findViewById(R.id.pack_rv);
        packRv.setLayoutManager(new LinearLayoutManager(this));
        packRv.setAdapter(adapter);
    }

    public void onBack(View v) {
        finish();
    }

    private final class PackViewHolder extends BaseRecyclerAdapter.BaseViewHolder<ThemeApkEntity> {

        /**
         * Reassigned on every bind, so the listener set once in the constructor opens the pack
         * that this recycled row shows now.
         */
        private ThemeApkEntity pack;

        PackViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StickerDetailsActivity.launch(StickerStoreActivity.this, pack, "store");
                }
            });
        }

        @Override
        public void bind(ThemeApkEntity data) {
            // The title joins the name and the score with two spaces, the score rounded to one
            // decimal in the default locale. For example, name Cute and score 4.26 give "Cute
            // 4.3".
            pack = data;
            ((TextView) itemView.findViewById(R.id.txt_title))
                    .setText(data.getN() + "  " + String.format("%.1f", data.getS()));
            // A pack without its own picture (null img) gets the error image, the placeholder.
            StickerImageLoader2.with(itemView.getContext())
                    .load(data.isDefaultImg() ? null : data.getImg())
                    .placeholder(R.drawable.model_placeholder)
                    .error(R.drawable.model_placeholder)
                    .into((ImageView) itemView.findViewById(R.id.img_pack));
        }
    }
}
