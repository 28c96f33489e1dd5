// Stand-in for the ad network SDK's ad unit: a load serves a plain placeholder ad (a view with the
// word AD, shown only once a load succeeded) while the device reports a network connection, and
// fails otherwise.
package com.velvitra.ads.core;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.velvitra.app.VelviTraApp;

public class AdUnit {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdEventListener listener;
    private boolean destroyed;
    private boolean loaded;
    private View view;

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void preload() {
        load();
    }

    public void load() {
        ConnectivityManager cm = (ConnectivityManager) VelviTraApp.getAppContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        final boolean online = info != null && info.isConnected();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = online;
                if (view != null) {
                    view.setVisibility(online ? View.VISIBLE : View.GONE);
                }
                if (listener == null) {
                    return;
                }
                if (online) {
                    listener.onAdLoaded(AdUnit.this);
                } else {
                    listener.onAdError(AdUnit.this, new AdError("no network"));
                }
            }
        });
    }

    public View getView(Context context) {
        TextView view = new TextView(context);
        view.setVisibility(loaded ? View.VISIBLE : View.GONE);
        this.view = view;
        view.setText("AD");
        view.setTextSize(24);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 32, 32, 32);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.BLACK);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });
        return view;
    }

    public void click() {
        if (!destroyed && loaded && listener != null) {
            listener.onAdClicked(this);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
