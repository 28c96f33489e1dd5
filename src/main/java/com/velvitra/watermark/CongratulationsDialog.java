/*
 * An alert dialog saying the watermark was removed. Its OK button has no listener, so tapping it
 * only dismisses the dialog.
 */
package com.velvitra.watermark;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.sweet.snowcamera.b612camera.beautyselfie.R;

public class CongratulationsDialog extends AlertDialog {

    public CongratulationsDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.watermark_removed));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
    }
}
