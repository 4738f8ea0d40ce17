/*
 * Shows one picked image in a recycler row, loading the URL with Glide over a placeholder. Tapping
 * the close icon posts a DeleteImageEvent on the default EventBus, so a subscriber elsewhere
 * performs the removal.
 */
package com.nordetro.client.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;
import com.nordetro.client.event.DeleteImageEvent;

import org.greenrobot.eventbus.EventBus;

public class AskRightNowViewHolder extends BaseViewHolder<String> {
    ImageView image;
    ImageView close;

    public AskRightNowViewHolder(ViewGroup parent) {
        super(parent, R.layout.layout_ask_right_now_item);
        image = $(R.id.suggest_item_image);
        close = $(R.id.suggest_item_close);
    }

    @Override
    public void setData(final String url) {
        super.setData(url);

        Glide.with(getContext()).load(url).placeholder(R.mipmap.default_z).into(image);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read when the tap happens rather than captured at bind
                // time, so the event carries the row's current index even after earlier rows have
                // moved.
                EventBus.getDefault().post(new DeleteImageEvent(getAdapterPosition()));

            }
        });
    }


}
