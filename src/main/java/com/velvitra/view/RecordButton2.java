/*
 * A custom-drawn shutter whose taps go through performClick. The recordable and recording flags
 * decide between photo, start and stop, and the choice is reported to RecordListener. Taps are
 * ignored until setTouchable(true) is called and a listener is set. onDraw shows the same flags:
 * either the photo drawable, or a white disc with a red or grey inner circle that becomes a square
 * while recording.
 */
package com.velvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** The shutter: a tap takes a photo, or in recordable mode starts and stops a recording. */
public class RecordButton2 extends View {
    public interface RecordListener {
        void onPhotoTaken();

        void onRecordStart();

        void onRecordStop(long duration);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecordListener listener;
    private Drawable takePhotoDrawable;
    private boolean touchable;
    private boolean recordable;
    private boolean recording;
    /**
     * The uptimeMillis value at start, from which the stop duration is measured.
     */
    private long recordStartTime;

    public RecordButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setRecordable(boolean recordable) {
        this.recordable = recordable;
        invalidate();
    }

    public void setTakePhotoDrawable(Drawable drawable) {
        takePhotoDrawable = drawable;
        invalidate();
    }

    /** Back to idle without telling the listener. */
    public void reset() {
        recording = false;
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Returns without changing state, so an ignored tap never starts or stops a recording.
        if (!touchable || listener == null) {
            return false;
        }
        if (!recordable) {
            listener.onPhotoTaken();
        } else if (!recording) {
            // The timestamp is taken before onRecordStart is called, and recording turns true only
            // after that call returns.
            recordStartTime = SystemClock.uptimeMillis();
            listener.onRecordStart();
            recording = true;
        } else {
            recording = false;
            // recording is cleared before the callback runs. Example: a start at 10000 ms and a
            // stop at 13500 ms report 3500.
            listener.onRecordStop(SystemClock.uptimeMillis() - recordStartTime);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        if (!recordable && takePhotoDrawable != null) {
            takePhotoDrawable.setBounds((int) (cx - r), (int) (cy - r), (int) (cx + r), (int) (cy + r));
            takePhotoDrawable.draw(canvas);
            return;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(recordable ? Color.RED : Color.LTGRAY);
        if (recording) {
            // Example: a 100x80 view gives r 40 and a 32 px square centred at (50, 40). When not
            // recording, the inner disc has radius 32.
            float half = r * 0.4f;
            canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
        } else {
            canvas.drawCircle(cx, cy, r * 0.8f, paint);
        }
    }
}
