/*
 * Draws one step of a case-progress timeline. Each row shows the step's time, title and content,
 * plus an icon and connector lines styled by the row's place in the list. The position comes from
 * getAdapterPosition and the list length from CaseProcessFragment's companion data list, so that
 * list must hold the same items the adapter shows.
 */
package com.nordetro.client.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;
import com.nordetro.client.models.ProcessBean;
import com.nordetro.client.view.main.CaseProcessFragment;

public class CaseProcessItemViewHolder extends BaseViewHolder<ProcessBean> {
    ImageView ivIcon;
    View lineTop;
    View lineBottom;

    TextView tvTime;
    TextView tvTimeRightText;
    TextView tvDes;
    TextView tvProcessTitle;


    public CaseProcessItemViewHolder(ViewGroup parent) {
        super(parent, R.layout.case_process_item_layout);

        ivIcon = $(R.id.ivIcon);
        lineTop = $(R.id.lineTop);
        lineBottom = $(R.id.lineBottom);

        tvTime = $(R.id.tvTime);
        tvTimeRightText = $(R.id.tvTimeRightText);
        tvDes = $(R.id.tvDes);
        tvProcessTitle = $(R.id.tvProcessTitle);

    }

    @Override
    public void setData(ProcessBean processBean) {
        super.setData(processBean);

        tvTime.setText(processBean.getCreate_time());
        tvProcessTitle.setText(processBean.getStep_title());
        tvDes.setText(processBean.getContent());

        // The timeline line is hidden above the first step and below the last one
        lineTop.setBackgroundColor(getAdapterPosition() == 0 ? getContext().getColor(R.color.white) : getContext().getColor(R.color.gray_f1f1f1));
        // The last index is the companion list size minus one. With 5 steps, position 4 gets an
        // invisible bottom line and positions 0 to 3 a visible one. INVISIBLE keeps the line's
        // space in the layout.
        lineBottom.setVisibility(getAdapterPosition() ==  CaseProcessFragment.Companion.getDataList().size() -1 ? View.INVISIBLE : View.VISIBLE);

        // Only the first row, position 0, gets the end icon; every later step gets the procedure
        // icon.
        if (getAdapterPosition() == 0) {
            ivIcon.setImageResource(R.mipmap.icon_schedule_end);
        } else {
            ivIcon.setImageResource(R.mipmap.icon_schedule_procedure);
        }
    }
}
