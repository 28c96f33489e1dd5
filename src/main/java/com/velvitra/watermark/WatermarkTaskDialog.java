/*
 * Wraps an AdUnit's view in an alert dialog with a close button. The two-argument constructor
 * always builds the task version.
 */
package com.velvitra.watermark;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.ads.core.AdUnit;

/**
 * Shows an ad unit's ad. As the watermark task, tapping the ad removes the watermark for good.
 */
public class WatermarkTaskDialog extends AlertDialog {

    public WatermarkTaskDialog(Context context, AdUnit adUnit) {
        this(context, true, adUnit);
    }

    public WatermarkTaskDialog(Context context, boolean task, final AdUnit adUnit) {
        super(context);
        View adView = adUnit.getView(context);
        if (task) {
            setMessage(context.getString(R.string.watermark_task));
            // This listener replaces any existing one on the ad view. The removed flag is saved
            // before the click is forwarded to adUnit.
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WatermarkState.setRemoved();
                    adUnit.click();
                }
            });
        }
        setView(adView);
        // A null listener makes the button only dismiss the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.ad_close), (OnClickListener) null);
    }
}
