/*
 * A small builder over Glide that loads a sticker image from a URL into an ImageView. Each with()
 * call gives a fresh builder. load must come first, because placeholder, error, listener and into
 * all work on the request it creates, and into starts the load.
 */
package com.velvitra.sticker.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Fluent front of Glide: with(context).load(url).placeholder(res).error(res).into(view).
 */
public class StickerImageLoader2 {
    private final Context context;
    private RequestBuilder<Drawable> request;

    private StickerImageLoader2(Context context) {
        this.context = context;
    }

    public static StickerImageLoader2 with(Context context) {
        return new StickerImageLoader2(context);
    }

    public StickerImageLoader2 load(String url) {
        // Glide.with ties the request to the lifecycle of this context.
        request = Glide.with(context).load(url);
        return this;
    }

    public StickerImageLoader2 placeholder(int resId) {
        // Each option is applied on top of the current request, so it adds to the earlier ones.
        request = request.apply(RequestOptions.placeholderOf(resId));
        return this;
    }

    public StickerImageLoader2 error(int resId) {
        request = request.apply(RequestOptions.errorOf(resId));
        return this;
    }

    public StickerImageLoader2 listener(RequestListener<Drawable> listener) {
        request = request.listener(listener);
        return this;
    }

    public void into(ImageView view) {
        request.into(view);
    }
}
