// Stand-in for EasyRecyclerView (com.jude:easyrecyclerview), which Maven Central does not serve: only the members this app calls.
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over a list of items. With setMore, a footer row follows the items; when it is
 * bound (the list reached its end) the listener is asked for more, once until data is added.
 * stopMore removes the footer; clear() starts paging over (a refresh).
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int TYPE_MORE = Integer.MIN_VALUE;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final List<T> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private int moreLayout;
    private OnLoadMoreListener moreListener;
    private boolean noMore;
    private boolean asking;

    /** The rows' views are made from the list's own context, so the given one is not kept. */
    public RecyclerArrayAdapter(Context context) {
    }

    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    public void add(T item) {
        items.add(item);
        asking = false;
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> collection) {
        if (collection != null) items.addAll(collection);
        asking = false;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        asking = false;
        noMore = false;
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setMore(@LayoutRes int layout, OnLoadMoreListener listener) {
        moreLayout = layout;
        moreListener = listener;
        noMore = false;
        asking = false;
        notifyDataSetChanged();
    }

    public void stopMore() {
        noMore = true;
        asking = false;
        notifyDataSetChanged();
    }

    private boolean showsMore() {
        return moreListener != null && !noMore && !items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return items.size() + (showsMore() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position >= items.size() ? TYPE_MORE : 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE) {
            return new BaseViewHolder<Object>(parent, moreLayout);
        }
        final BaseViewHolder holder = OnCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION && position < items.size()) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_MORE) {
            holder.setData(items.get(position));
            return;
        }
        if (asking) return;
        asking = true;
        // Asked after the layout pass, so the listener may change the data at once.
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                if (moreListener != null && !noMore) moreListener.onLoadMore();
            }
        });
    }
}
