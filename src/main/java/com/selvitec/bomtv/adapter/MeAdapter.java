/*
 * Lists the user's own items, taken from server data or from Template objects, as cards with a
 * thumbnail, an optional video marker, a title and a status text chosen by isComplete. Callers
 * build the list with either addAll, remove single entries with remove or empty it with clear.
 * RecyclerView then creates and binds rows by position. The thumbnail height is computed on the
 * first holder creation and cached. Card, edit and delete taps go to an optional Listener along
 * with the item and its holder.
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
import com.selvitec.bomtv.data.BomMe;
import com.selvitec.bomtv.template.Template;
import com.selvitec.bomtv.utils.ScreenUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MeAdapter extends RecyclerView.Adapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<Item> mList;
    /**
     * Stays zero until the first holder is created; all holders share it afterwards.
     */
    private int mThumbsnailHeight;

    private Listener mListener;

    public MeAdapter(Context context) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mList = new ArrayList<>();
    }

    /**
     * BomMe.Item must implement Item for this add to compile. Items are appended after any already
     * present.
     */
    public void addAll(BomMe data) {
        for(BomMe.Item each : data.getItems()) {
            this.mList.add(each);
        }
    }

    /**
     * Template must implement Item; entries from both addAll overloads can be mixed in one list.
     */
    public void addAll(ArrayList<Template> list) {
        for(Template item : list) {
            this.mList.add(item);
        }
    }

    /**
     * ArrayList.remove(Object) drops the first element equal to item and does nothing if none
     * matches. No change notification is sent from here.
     */
    public void remove(Item item) {
        this.mList.remove(item);
    }

    public void clear() {
        this.mList.clear();
    }

    public boolean isEmpty() {
        return this.mList.isEmpty();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Runs only while the cached height is not positive; a non-positive result means the next
        // holder tries again.
        if (this.mThumbsnailHeight <= 0) {
            Context context = parent.getContext();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int parentPadding = parent.getPaddingLeft() + parent.getPaddingRight();
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            // For example, a 1440-pixel screen with 32 pixels of padding at density 4 (a 32-pixel
            // margin) gives (1440 - 32) / 2 - 32 = 672 as the width passed in.
            this.mThumbsnailHeight = ScreenUtils.getResizeHeight(480, 270, (screenWidth - parentPadding) / 2 - margin);
        }
        return new Holder(this.mLayoutInflater.inflate(R.layout.item_main_me, parent, false), this.mThumbsnailHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int index) {
        Holder holder = (Holder) vh;
        Item item = this.mList.get(index);
        //缩略图
        Picasso.with(holder.thumbsnail.getContext())
                .load(item.getThumbsnail())
                .fit()
                .into(holder.thumbsnail);
        //logo
        holder.logo.setVisibility(View.GONE);
        //视频
        holder.video.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        //标题
        holder.title.setText(item.getTitle());
        //状态
        holder.description.setText(item.isComplete() ? R.string.main_item_complete : R.string.main_item_temp);
        // Edit is offered only for items that are not complete. Visibility is set on every bind,
        // so a recycled holder never keeps a stale edit button.
        holder.edit.setVisibility(item.isComplete() ? View.GONE : View.VISIBLE);
        // The root view takes the item tap. All three listeners are recreated on each bind, so
        // they carry the item currently shown.
        holder.layout.setOnClickListener(new ItemClickListener(item, holder));
        holder.edit.setOnClickListener(new EditClickListener(item, holder));
        holder.delete.setOnClickListener(new DeleteClickListener(item, holder));
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        private View layout;
        private ImageView logo;
        private ImageView video;
        private ImageView thumbsnail;
        private TextView title;
        private TextView description;
        private View edit;
        private View delete;

        public Holder(View itemView, int thumbsnailHeight) {
            super(itemView);
            this.layout = itemView;
            this.logo = (ImageView) itemView.findViewById(R.id.main_item_logo);
            this.video = (ImageView) itemView.findViewById(R.id.main_item_video);
            this.thumbsnail = (ImageView) itemView.findViewById(R.id.main_item_thumbsnail);
            this.title = (TextView) itemView.findViewById(R.id.main_item_title);
            this.description = (TextView) itemView.findViewById(R.id.main_item_description);
            this.edit = itemView.findViewById(R.id.main_item_edit);
            this.delete = itemView.findViewById(R.id.main_item_delete);
            // A positive height overrides the thumbnail height from the XML layout.
            if (thumbsnailHeight > 0) {
                this.thumbsnail.getLayoutParams().height = thumbsnailHeight;
            }
        }
    }

    /**
     * Binding reads only isComplete, isVideo, getThumbsnail and getTitle.
     */
    public interface Item {
        boolean isComplete();
        boolean isVideo();
        String getThumbsnail();
        String getTitle();
        String getUrl();
        String getGoodUrl();
        String getGoodCount();
        String getReplyUrl();
        String getReplyCount();
        String getVisitUrl();
        String getVisitCount();
        String getDeleteUrl();
    }

    /**
     * No-op defaults, so a subclass overrides only the callbacks it needs.
     */
    public static class Listener {
        public void onItemClick(Item item, Holder holder) {
        }

        public void onEditClick(Item item, Holder holder) {
        }

        public void onDeleteClick(Item item, Holder holder) {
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
            if (mListener != null) {
                mListener.onItemClick(this.item, this.holder);
            }
        }
    }

    private class EditClickListener implements View.OnClickListener {
        private Item item;
        private Holder holder;

        public EditClickListener(Item item, Holder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onEditClick(this.item, this.holder);
            }
        }
    }

    private class DeleteClickListener implements View.OnClickListener {
        private Item item;
        private Holder holder;

        public DeleteClickListener(Item item, Holder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // This only reports the tap; the row stays in mList until remove is called.
                mListener.onDeleteClick(this.item, this.holder);
            }
        }
    }
}
