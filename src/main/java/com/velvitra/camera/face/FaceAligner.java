/*
 * Runs FaceSDK alignment with a fixed method and returns no faces while FaceTracker is disabled,
 * so nothing is reported off the camera screen.
 */
package com.velvitra.camera.face;

import android.content.Context;

import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;

public class FaceAligner {
    private final FaceSDK.AlignMethodType method;

    public FaceAligner(Context context) {
        // The public constructor always uses CDNN; create lets the caller pick another method.
        this(FaceSDK.AlignMethodType.CDNN);
    }

    private FaceAligner(FaceSDK.AlignMethodType method) {
        this.method = method;
    }

    public static FaceAligner create(Context context, FaceSDK.AlignMethodType method) {
        return new FaceAligner(method);
    }

    public FaceInfo[] align(int[] pixels, int width, int height) {
        if (!FaceTracker.getInstance().isEnabled()) {
            // Returns an empty array rather than null, so callers can loop without a check.
            return new FaceInfo[0];
        }
        return FaceSDK.align(pixels, width, height, method);
    }
}
