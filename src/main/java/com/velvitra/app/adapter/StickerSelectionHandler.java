/*
 * Sits between the sticker views and one listener. Category pages call the package-private
 * methods, which update the strip adapter's highlight and then forward the pick to the listener.
 * Both setters must be called before any click, since these methods use the fields directly.
 */
package com.velvitra.app.adapter;

import android.view.View;

import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;

/**
 * Takes the sticker picks of the strip and of the category pages: the pages' go to the listener, and the
 * strip's selection follows the sticker worn.
 */
public class StickerSelectionHandler {
    public interface StickerSelectionListener {
        void onStickerSelected(View v, StickerDetailEntity entity);

        void onThemeStickerSelected(View v, ThemeStickerEntity entity);

        void onCategorySelected(View v, String category);
    }

    private StickerAdapter stickerAdapter;
    private StickerSelectionListener listener;

    public void setStickerAdapter(StickerAdapter stickerAdapter) {
        this.stickerAdapter = stickerAdapter;
    }

    public void setSelectionListener(StickerSelectionListener listener) {
        this.listener = listener;
    }

    /** Selects the strip's sticker of that name, or none. */
    public void onStickerClick(View v, String name) {
        // A name that is not in the strip gives -1 and clears the highlight.
        selectInStrip(stickerAdapter.indexOf(name));
    }

    void onCategoryStickerClick(View v, StickerDetailEntity entity) {
        // One whose images are not on the device is not worn, so the selection stays.
        if (entity.isNone() || entity.getDownStatus() == 3) {
            onStickerClick(v, entity.getN());
        }
        listener.onStickerSelected(v, entity);
    }

    void onThemeStickerClick(View v, ThemeStickerEntity entity) {
        // Package stickers are never in the strip, so its highlight is cleared.
        selectInStrip(-1);
        listener.onThemeStickerSelected(v, entity);
    }

    void onCategoryClick(View v, String category) {
        listener.onCategorySelected(v, category);
    }

    private void selectInStrip(int position) {
        stickerAdapter.setSelection(position);
        // Needed because StickerAdapter.setSelection only stores the index.
        stickerAdapter.notifyDataSetChanged();
    }
}
