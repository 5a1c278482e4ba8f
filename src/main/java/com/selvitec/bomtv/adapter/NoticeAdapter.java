package com.selvitec.bomtv.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.data.Notice;

import java.util.ArrayList;

/**
 * List adapter for the notices, where each row shows one Notice's title, date and text with the
 * item_notice layout.
 */
public class NoticeAdapter extends RecyclerView.Adapter {
    private LayoutInflater mLayoutInflater;
    /**
     * Rows in display order; position in onBindViewHolder indexes straight into this list, so it
     * must hold every row that getItemCount reports.
     */
    private ArrayList<Notice> mList;

    public NoticeAdapter(Context context) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mList = new ArrayList<>();
    }

    /**
     * Appends to the current rows without notifying the RecyclerView, so it is meant to be called
     * before the adapter is set, or followed by a notify method.
     */
    public void addAll(ArrayList<Notice> list) {
        // Rows keep their order and duplicates are kept. A null list throws here before anything
        // is added.
        for(Notice each : list) {
            this.mList.add(each);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        return new Holder(this.mLayoutInflater.inflate(R.layout.item_notice, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only Holder instances are ever created, so this cast holds for every view holder.
        Holder notice_holder = (Holder) holder;
        Notice item = this.mList.get(position);
        //标题
        notice_holder.title.setText(item.getTitle());
        //日期
        notice_holder.date.setText(item.getRegDate());
        //内容
        notice_holder.content.setText(item.getContent());
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    private static class Holder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView date;
        private TextView content;

        public Holder(View itemView) {
            super(itemView);
            // Each id must exist in item_notice. A missing one leaves its field null, and binding
            // then throws.
            this.title = (TextView) itemView.findViewById(R.id.notice_title);
            this.date = (TextView) itemView.findViewById(R.id.notice_date);
            this.content = (TextView) itemView.findViewById(R.id.notice_content);
        }
    }
}
