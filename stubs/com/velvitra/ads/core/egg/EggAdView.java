// Stand-in for the ad network SDK's egg ad: a small placeholder ad entry in the given layout,
// shown while its ad loads.
package com.velvitra.ads.core.egg;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.velvitra.ads.core.AdUnit;

public class EggAdView {
    private final AdUnit adUnit = new AdUnit();
    private final ViewGroup container;
    private final View view;

    public EggAdView(Activity activity, ViewGroup container) {
        this.container = container;
        view = adUnit.getView(activity);
        container.addView(view);
    }

    public void resume() {
        adUnit.load();
    }

    public void destroy() {
        adUnit.destroy();
        container.removeView(view);
    }
}
