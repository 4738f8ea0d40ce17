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
        // Positions 0 to 3 get a selected star and 4 and above an unselected one, so no more than
        // four stars are ever lit.
        if (getAdapterPosition() > 3) {
            ivStart.setImageResource(R.mipmap.icon_rating_unselect);
        } else {
            ivStart.setImageResource(R.mipmap.icon_rating_select);
        }
    }
}
