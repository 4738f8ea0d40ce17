/*
 * Binds a CaseTypeBean to a row by putting its questions type title into the single text view,
 * which the constructor looks up once from choose_type_item_layout.
 */
package com.nordetro.client.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;
import com.nordetro.client.models.CaseTypeBean;

public class ChooseTypeViewHolder extends BaseViewHolder<CaseTypeBean> {
    TextView tvTitle;

    public ChooseTypeViewHolder(ViewGroup parent) {
        super(parent, R.layout.choose_type_item_layout);
        tvTitle = $(R.id.tvTitle);
    }

    @Override
    public void setData(CaseTypeBean caseTypeBean) {
        super.setData(caseTypeBean);

        tvTitle.setText(caseTypeBean.getQuestions_type_title());
    }
}
