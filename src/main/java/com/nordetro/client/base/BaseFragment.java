/*
 * Base for lazily loaded fragment pages. The layout comes from setLayout, initFragmentData runs as
 * soon as the view exists, and lazyLoad runs only the first time the view exists while the page is
 * marked visible. Both onViewCreated and setUserVisibleHint call loadIfVisible, because either can
 * happen first.
 */
package com.nordetro.client.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jude.easyrecyclerview.EasyRecyclerView;
import com.nordetro.client.R;

public abstract class BaseFragment extends Fragment {
    private boolean viewCreated;
    /**
     * Never reset, so a page that is shown, hidden and shown again loads only once per fragment
     * instance.
     */
    private boolean loaded;

    protected abstract int setLayout();

    /** Runs once the view exists, so the views can be used. */
    protected abstract void initFragmentData();

    /** Runs once, when the page first becomes visible. */
    protected abstract void lazyLoad();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(setLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        initFragmentData();
        loadIfVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        loadIfVisible();
    }

    private void loadIfVisible() {
        // Example: setUserVisibleHint(true) arrives before the view exists, so nothing loads;
        // onViewCreated then finds all three conditions true and loads.
        if (viewCreated && getUserVisibleHint() && !loaded) {
            loaded = true;
            lazyLoad();
        }
    }

    public void openActivity(Context context, Class<?> cls) {
        startActivity(new Intent(context, cls));
    }

    public boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void logD(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    public void initSwipToRefresh(EasyRecyclerView recyclerView, Context context) {
        recyclerView.getSwipeToRefresh().setColorSchemeColors(context.getResources().getColor(R.color.blue_4589E6));
    }
}
