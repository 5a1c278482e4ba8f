/*
 * Shows explore items as cards with a remote thumbnail, an optional badge, a video marker, a
 * title, and good, reply and visit counts as text. Callers fill the list with addAll, read rows
 * back with getItem and reset it with clear. RecyclerView then creates holders and binds rows by
 * position. The thumbnail height is computed on the first holder creation and cached for later
 * ones. Taps on the whole card and on the share view go to an optional Listener together with the
 * row's holder, so the callback can reach the bound views.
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
import com.selvitec.bomtv.data.BomExplore;
import com.selvitec.bomtv.utils.ScreenUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ExploreAdapter extends RecyclerView.Adapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<Item> mList;
    /**
     * Cached pixel height for thumbnails; it stays zero until onCreateViewHolder first computes
     * it.
     */
    private int mThumbsnailHeight;

    private Listener mListener;

    public ExploreAdapter(Context context) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mList = new ArrayList<>();
    }

    /**
     * Appends in getItems order. BomExplore.Item has to implement Item for this to compile, and
     * nothing here notifies the RecyclerView.
     */
    public void addAll(BomExplore data) {
        for(BomExplore.Item each : data.getItems()) {
            this.mList.add(each);
        }
    }

    /**
     * Reads straight from the backing list, so a position outside 0 to size - 1 throws
     * IndexOutOfBoundsException.
     */
    public Item getItem(int position) {
        return this.mList.get(position);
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
        // Computed only while the cache is not positive, so a zero or negative result is computed
        // again for the next holder.
        if (this.mThumbsnailHeight <= 0) {
            Context context = parent.getContext();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int parentPadding = parent.getPaddingLeft() + parent.getPaddingRight();
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            // The target width is half the width inside the parent's padding, minus an 8dp margin.
            // For example, a 720-pixel screen with 16 pixels of padding at density 2 gives (720 -
            // 16) / 2 - 16 = 336.
            this.mThumbsnailHeight = ScreenUtils.getResizeHeight(480, 270, (screenWidth - parentPadding) / 2 - margin);
        }
        return new Holder(this.mLayoutInflater.inflate(R.layout.item_main_explore, parent, false), this.mThumbsnailHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Holder main_holder = (Holder) holder;
        // getItemCount reports the size of mList, so the position RecyclerView passes indexes it
        // directly.
        Item item = this.mList.get(position);
        //缩略图
        Picasso.with(main_holder.thumbsnail.getContext())
                .load(item.getThumbsnail())
                .fit()
                .into(main_holder.thumbsnail);
        //logo
        if (item.isWedding()) {
            // Wedding is checked before baby, so it wins when both are true.
            main_holder.logo.setImageResource(R.drawable.main_item_wedding);
        } else if (item.isBaby()) {
            main_holder.logo.setImageResource(R.drawable.main_item_baby);
        } else {
            // Id 0 clears any drawable left by a previously bound row.
            main_holder.logo.setImageResource(0);
        }
        //视频
        if (item.isVideo()) {
            main_holder.video.setVisibility(View.VISIBLE);
            // Video rows show the video marker and hide the description; other rows do the
            // reverse.
            main_holder.description.setVisibility(View.GONE);
        } else {
            main_holder.video.setVisibility(View.GONE);
            main_holder.description.setVisibility(View.VISIBLE);
        }
        //标题
        main_holder.title.setText(item.getTitle());
        //热度
        main_holder.goodCount.setText(item.getGoodCount());
        // The counts are Strings and are shown exactly as given, with no number formatting here.
        main_holder.replyCount.setText(item.getReplyCount());
        main_holder.visitCount.setText(item.getVisitCount());
        //点击
        main_holder.baseView.setOnClickListener(new ItemClickListener(item, main_holder));
        // The card's root view and the share view get fresh listeners on each bind, so a recycled
        // holder reports the item it currently shows.
        main_holder.share.setOnClickListener(new ShareClickListener(item, main_holder));
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    /**
     * Public because Listener callbacks receive it; its fields stay private to the adapter.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        private View baseView;
        private ImageView logo;
        private ImageView video;
        private ImageView thumbsnail;
        private TextView title;
        private TextView description;
        private TextView goodCount;
        private TextView replyCount;
        private TextView visitCount;
        private View share;

        public Holder(View itemView, int thumbsnailHeight) {
            super(itemView);
            this.baseView = itemView;
            this.logo = (ImageView) itemView.findViewById(R.id.main_item_logo);
            this.video = (ImageView) itemView.findViewById(R.id.main_item_video);
            this.thumbsnail = (ImageView) itemView.findViewById(R.id.main_item_thumbsnail);
            this.title = (TextView) itemView.findViewById(R.id.main_item_title);
            this.description = (TextView) itemView.findViewById(R.id.main_item_description);
            this.goodCount = (TextView) itemView.findViewById(R.id.main_item_good_count);
            this.replyCount = (TextView) itemView.findViewById(R.id.main_item_reply_count);
            this.visitCount = (TextView) itemView.findViewById(R.id.main_item_visit_count);
            this.share = itemView.findViewById(R.id.main_item_share);
            // Without a positive height, the thumbnail keeps the height from the layout XML.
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
        String getGoodUrl();
        String getGoodCount();
        void addGoodCount(int offset);
        String getReplyUrl();
        String getReplyCount();
        String getVisitUrl();
        String getVisitCount();
        void addVisitCount(int offset);
    }

    /**
     * Both callbacks are empty defaults, so callers override only what they handle. Each callback
     * also receives the holder that was tapped.
     */
    public static class Listener {
        public void onItemClick(Item item, Holder holder) {
        }

        public void onShareClick(Item item, Holder holder) {
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private Item item;
        private Holder holder;

        public ItemClickListener(Item item, Holder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // With no listener set the tap is ignored. The field is read at click time, not at
            // bind time.
            if (mListener != null) {
                mListener.onItemClick(this.item, this.holder);
            }
        }
    }

    private class ShareClickListener implements View.OnClickListener {
        private Item item;
        private Holder holder;

        public ShareClickListener(Item item, Holder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onShareClick(this.item, this.holder);
            }
        }
    }
}
