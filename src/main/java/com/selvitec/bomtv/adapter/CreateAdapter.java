/*
 * Shows creatable items as cards, each with a remote thumbnail, an optional badge image, a title,
 * and sample and create buttons. Callers fill the backing list through addAll and clear it with
 * clear. RecyclerView then asks for holders and binds rows by position. The first holder creation
 * computes a thumbnail height, and later holders reuse it while it is positive. Clicks go to an
 * optional Listener that is looked up at click time, so it can be set or replaced after rows are
 * bound.
 */
package com.selvitec.bomtv.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.data.BomCreate;
import com.selvitec.bomtv.utils.ScreenUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CreateAdapter extends RecyclerView.Adapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<Item> mList;
    /**
     * Zero until onCreateViewHolder first computes it; every holder this adapter creates shares
     * the value.
     */
    private int mThumbsnailHeight;

    private Listener mListener;

    public CreateAdapter(Context context) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mList = new ArrayList<>();
    }

    /**
     * Appends items in the order getItems returns them. BomCreate.Item must implement Item for the
     * add to compile, and this method sends no change notification.
     */
    public void addAll(BomCreate data) {
        for(BomCreate.Item each : data.getItems()) {
            this.mList.add(each);
        }
    }

    public boolean isEmpty() {
        return this.mList.isEmpty();
    }
    public void clear() {
        this.mList.clear();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The height is worked out only while the cached value is not positive, so a zero or
        // negative result is retried on each new holder.
        if (this.mThumbsnailHeight <= 0) {
            Context context = parent.getContext();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int parentPadding = parent.getPaddingLeft() + parent.getPaddingRight();
            // This is 8dp converted to pixels; at a density of 3 it is 24.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            // The width passed in is half of what remains after the parent's padding, less the
            // margin. For example, a 1080-pixel screen with no padding at density 3 gives 1080 / 2
            // - 24 = 516.
            this.mThumbsnailHeight = ScreenUtils.getResizeHeight(480, 270, (screenWidth - parentPadding) / 2 - margin);
        }
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new Holder(this.mLayoutInflater.inflate(R.layout.item_main_create, parent, false), this.mThumbsnailHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Holder main_holder = (Holder) holder;
        Item item = this.mList.get(position);
        //缩略图
        Picasso.with(main_holder.thumbsnail.getContext())
                .load(item.getThumbsnail())
                .fit()
                .into(main_holder.thumbsnail);
        //logo
        if (item.isWedding()) {
            // Wedding is tested first, so an item that is both wedding and baby shows the wedding
            // badge.
            main_holder.logo.setImageResource(R.drawable.main_item_wedding);
        } else if (item.isBaby()) {
            main_holder.logo.setImageResource(R.drawable.main_item_baby);
        } else {
            // Resource id 0 clears the image, so a recycled holder does not keep the badge from a
            // previous row.
            main_holder.logo.setImageResource(0);
        }
        //视频
        if (item.isVideo()) {
            main_holder.video.setVisibility(View.VISIBLE);
            main_holder.invitationSample.setVisibility(View.GONE);
            main_holder.videoSample.setVisibility(View.VISIBLE);
            // The picture count string is passed as the format argument of the string resource.
            main_holder.description.setText(main_holder.description.getContext().getString(R.string.main_item_picture_count, item.getPictureCount()));
        } else {
            main_holder.video.setVisibility(View.GONE);
            main_holder.invitationSample.setVisibility(View.VISIBLE);
            main_holder.videoSample.setVisibility(View.GONE);
            main_holder.description.setText(R.string.main_item_include_video_msg);
        }
        //标题
        main_holder.title.setText(item.getTitle());
        //示例
        main_holder.invitationSample.setOnClickListener(new SampleClickListener(item));
        // New listeners are made on every bind, so a recycled holder always reports the item it
        // now shows. Both sample views trigger the same onSampleClick.
        main_holder.videoSample.setOnClickListener(new SampleClickListener(item));
        //制作
        main_holder.create.setOnClickListener(new CreateClickListener(item));
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    private static class Holder extends RecyclerView.ViewHolder {
        private ImageView logo;
        private ImageView video;
        private ImageView thumbsnail;
        private TextView title;
        private TextView description;

        private View invitationSample;
        private View videoSample;
        private View create;

        /**
         * A positive height overrides the thumbnail's layout height from XML; otherwise the XML
         * value stays.
         */
        public Holder(View itemView, int thumbsnailHeight) {
            super(itemView);
            this.logo = (ImageView) itemView.findViewById(R.id.main_item_logo);
            this.video = (ImageView) itemView.findViewById(R.id.main_item_video);
            this.thumbsnail = (ImageView) itemView.findViewById(R.id.main_item_thumbsnail);
            this.title = (TextView) itemView.findViewById(R.id.main_item_title);
            this.description = (TextView) itemView.findViewById(R.id.main_item_description);
            this.invitationSample = itemView.findViewById(R.id.main_item_invitation_sample);
            this.videoSample = itemView.findViewById(R.id.main_item_video_sample);
            this.create = itemView.findViewById(R.id.main_item_create);
            if (thumbsnailHeight > 0) {
                this.thumbsnail.getLayoutParams().height = thumbsnailHeight;
            }
        }
    }

    public interface Item {
        boolean isWedding();
        boolean isBaby();
        boolean isVideo();
        String getThumbsnail();
        String getTitle();
        String getUrl();
        String getIsSkin();
        String getformUrl();
        String getPictureCount();
    }

    /**
     * Both callbacks do nothing by default, so a subclass overrides only the clicks it handles.
     */
    public static class Listener {
        public void onSampleClick(Item item) {
        }
        public void onCreateClick(Item item) {}
    }

    private class SampleClickListener implements View.OnClickListener {
        private Item item;

        public SampleClickListener(Item item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // With no listener set, the click is dropped.
            if (mListener != null) {
                mListener.onSampleClick(this.item);
            }
        }
    }

    private class CreateClickListener implements View.OnClickListener {
        private Item item;

        public CreateClickListener(Item item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onCreateClick(this.item);
            }
        }
    }
}
