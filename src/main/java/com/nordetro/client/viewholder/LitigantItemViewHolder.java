/*
 * Shows one litigant in a list row, writing the name and the litigant type title into two text
 * views found once in the constructor.
 */
package com.nordetro.client.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;
import com.nordetro.client.models.LitigantBean;

public class LitigantItemViewHolder extends BaseViewHolder<LitigantBean> {
    TextView tvName;
    TextView tvType;

    public LitigantItemViewHolder(ViewGroup parent) {
        super(parent, R.layout.litigant_item_layout);

        tvName = $(R.id.tvName);
        tvType = $(R.id.tvType);
    }

    @Override
    public void setData(LitigantBean bean) {
        super.setData(bean);
        // Each value follows a fixed Chinese label for name or type, and string concatenation
        // turns a null getter result into the text null after the label.
        tvName.setText("姓名：" + bean.getLitigant_name());
        tvType.setText("类型：" + bean.getLitigant_type_title());
    }
}
