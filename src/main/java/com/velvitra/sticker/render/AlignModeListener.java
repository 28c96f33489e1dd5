/*
 * Told when the sticker renderer changes its face-alignment mode.
 */
package com.velvitra.sticker.render;

public interface AlignModeListener {
    void onAlignModeChanged(boolean useSdmAlign);
}
