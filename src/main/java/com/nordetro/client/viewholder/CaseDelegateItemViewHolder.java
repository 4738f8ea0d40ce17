/*
 * Binds a LawcaseIndexBean to a case row. The constructor finds four text views once, and setData
 * copies into them the case type title, the content, the lawyer's real name and the creation time.
 */
package com.nordetro.client.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;
import com.nordetro.client.models.LawcaseIndexBean;

public class CaseDelegateItemViewHolder extends BaseViewHolder<LawcaseIndexBean> {
    TextView tvTitle;
    TextView tvDes;
    TextView tvLawer;
    TextView tvTime;

    public CaseDelegateItemViewHolder(ViewGroup parent) {
        super(parent, R.layout.case_delegate_item_layout);
        tvTitle = $(R.id.tvTitle);
        tvDes = $(R.id.tvDes);
        tvLawer = $(R.id.tvLawer);
        tvTime = $(R.id.tvTime);
    }

    @Override
    public void setData(LawcaseIndexBean bean) {
        super.setData(bean);

        tvTitle.setText(bean.getLaw_case_type_title());
        tvDes.setText(bean.getContent());
        tvLawer.setText(bean.getLawyer_realname());
        // The creation time is shown exactly as the bean returns it, with no formatting here.
        tvTime.setText(bean.getCreate_time());
    }
}
