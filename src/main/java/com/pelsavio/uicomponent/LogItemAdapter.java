package com.pelsavio.uicomponent;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter inflating one row layout per item. Each row's view carries its item as
 * tag, and taps and long presses on a row go to the ItemEventListener.
 */
public abstract class LogItemAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {

    public interface ItemEventListener {
        void onItemClick(ViewGroup parent, View view, Object item, int position);

        boolean onItemLongClick(ViewGroup parent, View view, Object item, int position);
    }

    private final Context context;
    private final int layoutRes;
    private List<T> items;
    private ItemEventListener itemEventListener;

    public LogItemAdapter(Context context, int layoutRes) {
        this(context, layoutRes, new ArrayList<T>());
    }

    public LogItemAdapter(Context context, int layoutRes, List<T> items) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
    }

    /** Fills the row of the given item; payloads are those of a partial rebind, else empty. */
    public abstract void onBindItem(ItemViewHolder holder, T item, List<Object> payloads);

    public Context getContext() {
        return context;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public boolean hasItemEventListener() {
        return itemEventListener != null;
    }

    public void setItemEventListener(ItemEventListener listener) {
        itemEventListener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position, List<Object> payloads) {
        final T item = items.get(position);
        final View view = holder.getItemView();
        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemEventListener != null) {
                    itemEventListener.onItemClick((ViewGroup) v.getParent(), v, item, holder.getLayoutPosition());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return itemEventListener != null
                        && itemEventListener.onItemLongClick((ViewGroup) v.getParent(), v, item, holder.getLayoutPosition());
            }
        });
        onBindItem(holder, item, payloads);
    }
}
