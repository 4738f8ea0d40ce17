// Stand-in for EasyRecyclerView (com.jude:easyrecyclerview), which Maven Central does not serve: only the members this app calls.
package com.jude.easyrecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A RecyclerView inside a SwipeRefreshLayout. Pull-to-refresh is on once a listener is set. */
public class EasyRecyclerView extends FrameLayout {
    /**
     * Only the list and its refresh spinner are built here, unlike the EasyRecyclerView library,
     * which also holds empty, progress and error views to switch between.
     */
    private final SwipeRefreshLayout swipe;
    private final RecyclerView recycler;
    private final RecyclerView.AdapterDataObserver stopRefreshing;

    public EasyRecyclerView(Context context) {
        this(context, null);
    }

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recycler = new RecyclerView(context);
        swipe = new SwipeRefreshLayout(context);
        swipe.setEnabled(false);
        swipe.addView(recycler, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipe, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Any change of the adapter's data ends a running refresh.
        stopRefreshing = new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { swipe.setRefreshing(false); }
            @Override public void onItemRangeChanged(int start, int count) { onChanged(); }
            @Override public void onItemRangeInserted(int start, int count) { onChanged(); }
            @Override public void onItemRangeRemoved(int start, int count) { onChanged(); }
            @Override public void onItemRangeMoved(int from, int to, int count) { onChanged(); }
        };
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = recycler.getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(stopRefreshing);
        if (adapter != null) adapter.registerAdapterDataObserver(stopRefreshing);
        recycler.setAdapter(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return recycler.getAdapter();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recycler.setLayoutManager(layoutManager);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recycler.getLayoutManager();
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipe.setEnabled(listener != null);
        swipe.setOnRefreshListener(listener);
    }

    public void scrollToPosition(int position) {
        recycler.scrollToPosition(position);
    }

    public SwipeRefreshLayout getSwipeToRefresh() {
        return swipe;
    }

    public RecyclerView getRecyclerView() {
        return recycler;
    }

    // The scroll bars are the list's: pass the setting on (the view's own constructor calls these too).
    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        super.setHorizontalScrollBarEnabled(enabled);
        if (recycler != null) recycler.setHorizontalScrollBarEnabled(enabled);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        super.setVerticalScrollBarEnabled(enabled);
        if (recycler != null) recycler.setVerticalScrollBarEnabled(enabled);
    }
}
