/*
 * Renders one message of a question-and-answer chat as either a lawyer bubble or a user bubble
 * within the same row layout. Both containers exist in every row. setData fills one side's avatar
 * and text and hides the other, so a reused row that switches sender shows only the current side.
 */
package com.nordetro.client.viewholder;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;
import com.nordetro.client.models.QuestionsAnswers;
import com.nordetro.client.utils.glide.GlideCircleTransform;

public class ServiceChatRecordViewHolder extends BaseViewHolder<QuestionsAnswers> {

    ImageView ivLawerHead;
    TextView tvLawerContent;
    TextView tvUserContent;
    ImageView ivUserHead;
    LinearLayout llLawerCon;
    RelativeLayout rlUserCon;


    public ServiceChatRecordViewHolder(ViewGroup parent) {
        super(parent, R.layout.service_chat_item_layout);

        ivLawerHead = $(R.id.ivLawerHead);
        tvLawerContent = $(R.id.tvLawerContent);

        tvUserContent = $(R.id.tvUserContent);
        ivUserHead = $(R.id.ivUserHead);


        llLawerCon = $(R.id.llLawerCon);
        rlUserCon = $(R.id.rlUserCon);

    }

    @Override
    public void setData(final QuestionsAnswers bean) {
        super.setData(bean);
        Log.d("flag", "setData: "+bean.getContent());
        // Type "2" is a lawyer message, anything else is the user's own
        if (bean.getType().equals("2")) {
            // Both branches load the same profile field with the default head placeholder and
            // GlideCircleTransform; only the target ImageView and text view differ.
            Glide.with(getContext()).load(bean.getProfile()).placeholder(R.mipmap.icon_def_head).transform(new GlideCircleTransform(getContext())).into(ivLawerHead);
            tvLawerContent.setText(bean.getContent());
            llLawerCon.setVisibility(View.VISIBLE);
            // GONE removes the unused side from layout entirely, so it takes no space, unlike
            // INVISIBLE.
            rlUserCon.setVisibility(View.GONE);
        } else {
            // A null type would already have thrown at the equals check above, so this branch
            // covers every non-null type other than "2".
            Glide.with(getContext()).load(bean.getProfile()).placeholder(R.mipmap.icon_def_head).transform(new GlideCircleTransform(getContext())).into(ivUserHead);
            tvUserContent.setText(bean.getContent());
            llLawerCon.setVisibility(View.GONE);
            rlUserCon.setVisibility(View.VISIBLE);
        }
    }
}
