// Stand-in for the ad network SDK's ad event callback.
package com.velvitra.ads.core;

public interface AdEventListener {
    void onAdLoaded(AdUnit adUnit);

    void onAdError(AdUnit adUnit, AdError error);

    void onAdClicked(AdUnit adUnit);
}
