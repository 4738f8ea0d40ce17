/*
 * Binds a QuestionsIndex consultation to a list row. setData sets the question type and content on
 * every call. The lawyer's name and avatar appear only when a lawyer is assigned, and the
 * consultation time fills the last text view.
 */
package com.nordetro.client.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;
import com.nordetro.client.models.QuestionsIndex;
import com.nordetro.client.utils.glide.GlideCircleTransform;

public class LsdyItemViewHolder extends BaseViewHolder<QuestionsIndex> {
    TextView tvType;
    TextView tvContent;

    ImageView ivHead;
    TextView tvLawerName;
    TextView tvTime;

    public LsdyItemViewHolder(ViewGroup parent) {
        super(parent, R.layout.lsdy_item_layout);

        tvType = $(R.id.tvType);
        tvContent = $(R.id.tvContent);
        ivHead = $(R.id.ivHead);
        tvLawerName = $(R.id.tvLawerName);
        tvTime = $(R.id.tvTime);
    }

    @Override
    public void setData(final QuestionsIndex data) {
        super.setData(data);
        tvType.setText(data.getQuestions_type_title());
        tvContent.setText(data.getContent());

        // A lawyer id of "0" means no lawyer has taken the question yet
        if (data.getLawyer_id().equals("0")) {
            // Both branches set visibility explicitly because rows are reused, so a row that last
            // showed a lawyer must hide the avatar and name again. INVISIBLE keeps their space in
            // the layout.
            ivHead.setVisibility(View.INVISIBLE);
            tvLawerName.setVisibility(View.INVISIBLE);
        } else {
            ivHead.setVisibility(View.VISIBLE);
            tvLawerName.setVisibility(View.VISIBLE);
            tvLawerName.setText(data.getLawyer_realname_text());
            // The profile URL goes through GlideCircleTransform, and the default head image shows
            // until the load completes.
            Glide.with(getContext()).load(data.getLawyer_profile()).transform(new GlideCircleTransform(getContext())).placeholder(R.mipmap.icon_def_head).into(ivHead);
        }

        // The time follows a fixed Chinese label meaning consultation time.
        tvTime.setText("咨询时间：" + data.getCreate_time());


    }
}
