/*
 * Builds the category tab views for a list widget: each row is a padded ImageView, reused when
 * possible and filled from the shared icon cache.
 */
package com.velvitra.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.utils.ScreenUtils;

import java.util.List;

/** One tab icon a category, the selected one highlighted. */
public class CategoryTabAdapter extends ArrayAdapter<StickerCategoryEntity> {
    /**
     * Starts at 0, so the first tab is highlighted until setSelection is called.
     */
    private int selection;

    public CategoryTabAdapter(Context context, List<StickerCategoryEntity> categories) {
        super(context, 0, categories);
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView tab = convertView != null ? (ImageView) convertView : new ImageView(getContext());
        int padding = ScreenUtils.dp2px(8);
        tab.setPadding(padding, padding, padding, padding);
        // getIc is an asset path in this app; when it cannot be decoded the cache returns null and
        // the tab is blank.
        tab.setImageBitmap(StickerIconCache.get(getContext(), getItem(position).getIc()));
        // 0x40000000 is black at about 25% opacity; every other tab is set transparent, which
        // clears a highlight left on a reused view.
        tab.setBackgroundColor(position == selection ? 0x40000000 : 0);
        return tab;
    }
}
