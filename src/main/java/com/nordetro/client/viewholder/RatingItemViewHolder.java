package com.nordetro.client.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;

public class RatingItemViewHolder extends BaseViewHolder<Object> {

    ImageView ivStart;

    public RatingItemViewHolder(ViewGroup parent) {
        super(parent, R.layout.rating_item_layout);
        ivStart = $(R.id.ivStart);
    }

    @Override
    public void setData(Object o) {
        super.setData(o);
        // Positions 0 to 4 get a selected star and 5 and above an unselected one, so each of up to
        // five stars is lit.
        if (getAdapterPosition() > 4) {
            ivStart.setImageResource(R.mipmap.icon_rating_unselect);
        } else {
            ivStart.setImageResource(R.mipmap.icon_rating_select);
        }
    }
}
