/*
 * Fills a list widget with sticker icons inflated from a layout chosen by the caller, and
 * highlights the selected position with a background that depends on the style. It also adds two
 * fixed, installed stickers to a list and finds stickers by name for StickerSelectionHandler,
 * which sets the selection and refreshes the view.
 */
package com.velvitra.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.sweet.snowcamera.b612camera.beautyselfie.R;

import java.util.List;

/**
 * The sticker strip. The selected sticker is framed in white over a dark preview (white style), in grey
 * over a light one.
 */
public class StickerAdapter extends ArrayAdapter<StickerAdapter.StickerItem> {
    public static class StickerItem {
        public boolean installed;
        public int iconRes;
        public String name;
    }

    private final int layoutRes;
    /**
     * -1 means no sticker is highlighted.
     */
    private int selection = -1;
    private boolean whiteStyle;

    public StickerAdapter(Context context, List<StickerItem> items, int layoutRes) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
    }

    /** Adds the main pack's own installed stickers. */
    public static void addBuiltInStickers(List<StickerItem> items) {
        items.add(builtIn("bunny", R.drawable.sticker_bunny));
        items.add(builtIn("cat", R.drawable.sticker_cat));
    }

    private static StickerItem builtIn(String name, int iconRes) {
        StickerItem item = new StickerItem();
        item.installed = true;
        item.iconRes = iconRes;
        item.name = name;
        return item;
    }

    /**
     * Does not redraw; StickerSelectionHandler calls notifyDataSetChanged after it.
     */
    public void setSelection(int position) {
        selection = position;
    }

    public void setWhiteStyle(boolean whiteStyle) {
        if (this.whiteStyle != whiteStyle) {
            this.whiteStyle = whiteStyle;
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan by exact name; returns -1 when the name is absent, and -1 as a selection
     * highlights nothing.
     */
    int indexOf(String name) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root must be an ImageView, since both inflated and reused views are cast to
        // it.
        ImageView icon = (ImageView) (convertView != null ? convertView
            : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false));
        icon.setImageResource(getItem(position).iconRes);
        // White style uses 0xB0FFFFFF, white at about 69% opacity; otherwise 0x80333333, dark grey
        // at half opacity. Rows that are not selected are set transparent.
        int frame = whiteStyle ? 0xB0FFFFFF : 0x80333333;
        icon.setBackgroundColor(position == selection ? frame : 0);
        return icon;
    }
}
