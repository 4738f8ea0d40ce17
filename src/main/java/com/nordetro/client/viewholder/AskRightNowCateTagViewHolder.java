/*
 * Holds a tag row of a recycler list. The constructor inflates its layout and finds the text view
 * once, and setData only passes the String to the base class.
 */
package com.nordetro.client.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;

public class AskRightNowCateTagViewHolder extends BaseViewHolder<String> {
    TextView tvTextContent;

    public AskRightNowCateTagViewHolder(ViewGroup parent) {
        super(parent, R.layout.layout_ask_right_now_cate_tag_item);
        tvTextContent = $(R.id.tvTextContent);
    }

    @Override
    public void setData(String contentBean) {
        super.setData(contentBean);
    }
}
