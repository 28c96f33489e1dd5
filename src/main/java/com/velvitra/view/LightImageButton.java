/*
 * Ties the image's color filter to the pressed state that the framework sets during touches.
 */
package com.velvitra.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An ImageButton whose image turns lighter while pressed. */
public class LightImageButton extends ImageButton {
    private static final int PRESSED_TINT = 0x66FFFFFF;

    public LightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // SRC_ATOP paints the semi-transparent white only over the image's opaque pixels.
            // Clearing on release also drops any color filter set elsewhere.
            setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
