/*
 * Callback that is told the list position of a filter the user picked.
 */
package com.velvitra.filter;

public interface CaptureCallback {
    void onFilterSelected(int position);
}
