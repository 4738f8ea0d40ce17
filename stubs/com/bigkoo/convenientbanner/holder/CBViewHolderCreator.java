// Stand-in for ConvenientBanner (com.bigkoo:convenientbanner), which Maven Central does not serve: only the members this app calls.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

/** Makes the page views: getLayoutId is inflated, createHolder wraps it. */
public interface CBViewHolderCreator {
    Holder createHolder(View itemView);

    int getLayoutId();
}
