package com.velvitra.sticker.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.a.a.e_2;
import com.a.a.g.e;

/**
 * Fluent front of the image loader: with(context).load(url).placeholder(res).error(res).into(view).
 */
public class StickerImageLoader2 {
    private final Context context;
    private e_2.Request request;

    private StickerImageLoader2(Context context) {
        this.context = context;
    }

    public static StickerImageLoader2 with(Context context) {
        return new StickerImageLoader2(context);
    }

    public StickerImageLoader2 load(String url) {
        request = e_2.a(context).a(url);
        return this;
    }

    public StickerImageLoader2 placeholder(int resId) {
        request.placeholder(resId);
        return this;
    }

    public StickerImageLoader2 error(int resId) {
        request.error(resId);
        return this;
    }

    public StickerImageLoader2 listener(e<Drawable> listener) {
        request.listener(listener);
        return this;
    }

    public void into(ImageView view) {
        request.a(view);
    }
}
