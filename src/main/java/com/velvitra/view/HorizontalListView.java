/*
 * Lays out every adapter item as a child in one left-to-right row and scrolls that row with
 * scrollTo as the user drags. The data-set observer only sets dataChanged and requests layout. The
 * next onMeasure then rebuilds all children in fillChildren, reusing the old view at each
 * position, and onLayout places them and computes maxScroll. Once a gesture passes the touch slop
 * it is intercepted, and from then on it moves scrollX within 0..maxScroll.
 */
package com.velvitra.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/** Every item of its adapter side by side in one row, scrolled by dragging. */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private boolean dataChanged;
    private boolean dragging;
    private int lastX;
    /**
     * The farthest allowed scrollX, set in onLayout as the row's total width minus the view width.
     */
    private int maxScroll;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        removeAllViewsInLayout();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollTo(0, 0);
        // Sets dataChanged and requests layout, so a null adapter also empties the row on the next
        // measure.
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void fillChildren() {
        if (!dataChanged) {
            return;
        }
        dataChanged = false;
        // Children are saved before removal so each position can hand its old view to getView for
        // reuse.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, i < old.length ? old[i] : null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
            final int position = i;
            // This replaces any click listener the adapter set on the child, so item clicks always
            // reach performItemClick with their position.
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(v, position, adapter.getItemId(position));
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        fillChildren();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An UNSPECIFIED width lets each child take its natural width. Only the height is
            // constrained by this view's spec.
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The width follows the parent's spec, or 0 when unspecified. The height is the tallest
        // child, limited by the spec.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Example: children totalling 900 px in a 600 px view give maxScroll 300. If the content
        // shrinks, the current scroll is pulled back into range.
        maxScroll = Math.max(0, x - getWidth());
        scrollTo(Math.min(getScrollX(), maxScroll), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = (int) ev.getX();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - lastX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging left raises scrollX. Example: lastX 300, x 280 and scrollX 50 give 70, then
            // clamped to 0..maxScroll.
            scrollTo(Math.max(0, Math.min(maxScroll, getScrollX() + lastX - x)), 0);
        }
        lastX = x;
        return true;
    }
}
