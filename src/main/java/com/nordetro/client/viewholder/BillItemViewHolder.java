/*
 * Inflates a bill month row layout for a recycler list; setData only hands the item to the base
 * class and binds no views.
 */
package com.nordetro.client.viewholder;

import android.view.ViewGroup;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;

public class BillItemViewHolder extends BaseViewHolder<Object> {

    public BillItemViewHolder(ViewGroup parent) {
        super(parent, R.layout.bill_month_item_layout);
    }

    @Override
    public void setData(Object o) {
        super.setData(o);

    }
}
