/*
 * Supplies filter-name rows for a RecyclerView, one centred TextView for each entry of a string
 * array resource. Each row is coloured by the selected index and a style flag, and taps go to one
 * optional listener by adapter position. A spacing decoration adds horizontal gaps.
 */
package com.velvitra.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.utils.ScreenUtils;

/** The filter names: the selected one in the accent colour, the others white in white style, else grey. */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder> {
    public interface FilterItemClickListener {
        void onFilterItemClick(View view, int position);
    }

    public static class FilterSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // 4dp on both sides of every item gives 8dp between neighbours and 4dp at each end.
            int space = ScreenUtils.dp2px(4);
            outRect.set(space, 0, space, 0);
        }
    }

    private final String[] names;
    private FilterItemClickListener listener;
    private int selection;
    private boolean whiteStyle;

    public FilterAdapter(Context context) {
        // The array's length fixes getItemCount, and positions index it directly.
        names = context.getResources().getStringArray(R.array.filter_tips_name);
    }

    public void setOnItemClickListener(FilterItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the index; the new colours appear when rows are next bound, so the caller must
     * notify the adapter.
     */
    public void setSelection(int position) {
        selection = position;
    }

    public void setWhiteStyle(boolean whiteStyle) {
        // Redraws only when the flag actually changes, so repeated calls with the same value cause
        // no full rebind.
        if (this.whiteStyle != whiteStyle) {
            this.whiteStyle = whiteStyle;
            notifyDataSetChanged();
        }
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView name = new TextView(parent.getContext());
        int padding = ScreenUtils.dp2px(10);
        name.setPadding(padding, padding, padding, padding);
        name.setGravity(Gravity.CENTER);
        return new FilterHolder(name);
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        TextView name = (TextView) holder.itemView;
        name.setText(names[position]);
        // The selected row is always the accent pink 0xFFFF4081; otherwise white style gives white
        // text and the default gives dark grey 0xFF333333.
        name.setTextColor(position == selection ? 0xFFFF4081 : whiteStyle ? Color.WHITE : 0xFF333333);
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    class FilterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FilterHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) for a row that is being
                // removed, and the value is passed on as it is.
                listener.onFilterItemClick(v, getAdapterPosition());
            }
        }
    }
}
