/*
 * Generic recycler adapter that leaves only the row layout and holder creation to subclasses.
 * onCreateViewHolder inflates the layout and hands it to createItemViewHolder, and
 * onBindViewHolder passes the item at that position to the holder's bind. setItems replaces the
 * whole list.
 */
package com.velvitra.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Inflates getItemLayout for each holder and binds items.get(position); holders stop their
 * animations when recycled or detached.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseRecyclerAdapter.BaseViewHolder<T>>
        extends RecyclerView.Adapter<VH> {

    protected final Context context;
    /**
     * Held by reference, not copied, and null until setItems; a caller that edits the list
     * afterwards must notify the adapter itself.
     */
    protected List<T> items;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public abstract int getItemLayout(int viewType);

    public abstract VH createItemViewHolder(View itemView, int viewType);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false gives the row the parent's layout params and leaves
        // attaching it to RecyclerView.
        View itemView = LayoutInflater.from(context).inflate(getItemLayout(viewType), parent, false);
        return createItemViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onViewRecycled(VH holder) {
        holder.stopAnimation();
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        holder.stopAnimation();
    }

    public abstract static class BaseViewHolder<T> extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(T data);

        /**
         * Does nothing by default, so recycling or detaching is harmless for holders without
         * animations.
         */
        public void stopAnimation() {
        }
    }
}
