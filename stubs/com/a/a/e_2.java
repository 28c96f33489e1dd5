// Stand-in for the image loader library (com.a.a.e_2), served by no registry under this name: loads an
// http(s) url, a file path ("/...") or an app asset path off the main thread, with a memory cache.
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.a.a.c.a_2;
import com.a.a.c.b.o;
import com.a.a.g.a.h;
import com.a.a.g.e;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class e_2 {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(32);
    // The latest request per view, so a late result never replaces a newer one (views are recycled).
    private static final Map<ImageView, Request> LATEST = new WeakHashMap<>();

    private final Context context;

    private e_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public static e_2 a(Context context) {
        return new e_2(context);
    }

    public Request a(String url) {
        return new Request(url);
    }

    public final class Request implements h<Drawable> {
        private final String url;
        private int placeholder;
        private int error;
        private e<Drawable> listener;
        private ImageView view;

        private Request(String url) {
            this.url = url;
        }

        public Request placeholder(int resId) {
            placeholder = resId;
            return this;
        }

        public Request error(int resId) {
            error = resId;
            return this;
        }

        public Request listener(e<Drawable> listener) {
            this.listener = listener;
            return this;
        }

        public void a(ImageView target) {
            view = target;
            LATEST.put(target, this);
            if (placeholder != 0) {
                target.setImageResource(placeholder);
            }
            Bitmap cached = url == null ? null : CACHE.get(url);
            if (cached != null) {
                post(cached, null, a_2.MEMORY_CACHE);
                return;
            }
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = decode();
                        CACHE.put(url, bitmap);
                        post(bitmap, null, url.startsWith("http") ? a_2.REMOTE : a_2.LOCAL);
                    } catch (IOException | RuntimeException ex) {
                        post(null, new o("Failed to load " + url, ex), null);
                    }
                }
            });
        }

        @Override
        public void a(Drawable resource) {
            view.setImageDrawable(resource);
        }

        private Bitmap decode() throws IOException {
            InputStream in = url.startsWith("http") ? new URL(url).openStream()
                    : url.startsWith("/") ? new FileInputStream(url) : context.getAssets().open(url);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Not an image");
                }
                return bitmap;
            } finally {
                in.close();
            }
        }

        private void post(final Bitmap bitmap, final o failure, final a_2 source) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (LATEST.get(view) != Request.this) {
                        return;
                    }
                    LATEST.remove(view);
                    if (bitmap != null) {
                        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        if (listener == null || !listener.a(drawable, url, Request.this, source, true)) {
                            a(drawable);
                        }
                    } else if ((listener == null || !listener.a(failure, url, Request.this, true)) && error != 0) {
                        view.setImageResource(error);
                    }
                }
            });
        }
    }
}
