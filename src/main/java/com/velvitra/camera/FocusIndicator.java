/*
 * Moves a mark view so it is centred on a point, shows it, and hides it again SHOW_TIME ms later
 * through a task posted to the view.
 */
package com.velvitra.camera;

import android.view.View;
import android.view.ViewGroup;

/** Shows the focus mark centred on a touch point for a moment. */
public class FocusIndicator {
    private static final long SHOW_TIME = 800;

    private final View view;
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE rather than GONE keeps the view's measured size for the next showAt.
            view.setVisibility(View.INVISIBLE);
        }
    };

    public FocusIndicator(View view) {
        this.view = view;
    }

    public void showAt(float x, float y) {
        // Dropping the pending hide means a new tap restarts the 800 ms, so an earlier tap cannot
        // hide the new mark.
        view.removeCallbacks(hideTask);
        // a view still GONE has no size yet: its layout size stands in
        ViewGroup.LayoutParams params = view.getLayoutParams();
        view.setX(x - (view.getWidth() > 0 ? view.getWidth() : params.width) / 2f);
        view.setY(y - (view.getHeight() > 0 ? view.getHeight() : params.height) / 2f);
        view.setVisibility(View.VISIBLE);
        view.postDelayed(hideTask, SHOW_TIME);
    }
}
