/*
 * Shows one ProcessFile row: an icon chosen from its file type, plus its title and creation time.
 */
package com.nordetro.client.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.nordetro.client.R;
import com.nordetro.client.models.ProcessFile;

public class CaseFileItemViewHolder extends BaseViewHolder<ProcessFile> {

    TextView tvType;
    TextView tvTime;
    ImageView ivImg;

    public CaseFileItemViewHolder(ViewGroup parent) {
        super(parent, R.layout.case_file_item_layout);

        tvType = $(R.id.tvType);
        tvTime = $(R.id.tvTime);
        ivImg = $(R.id.ivImg);
    }

    @Override
    public void setData(ProcessFile processFile) {
        super.setData(processFile);

        // File type "2" gets the PDF icon and "1" the image icon. Any other value sets no icon, so
        // a reused row keeps whichever icon it last showed. A null file type throws at this equals
        // call.
        if (processFile.getFile_type().equals("2")) {
            ivImg.setImageResource(R.mipmap.icon_pdf);
        } else if (processFile.getFile_type().equals("1")) {
            ivImg.setImageResource(R.mipmap.icon_type_img);
        }

        tvType.setText(processFile.getFile_title());
        tvTime.setText(processFile.getCreate_time());
    }
}
