// Stand-in for the ad network SDK's load error.
package com.velvitra.ads.core;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
