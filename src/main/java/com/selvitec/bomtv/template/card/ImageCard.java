/*
 * Shows an image-picking field of a template as a three-column grid of thumbnails plus empty
 * cells, and keeps the sub-item's "value" entry in step with the chosen files. The constructor
 * reads the "min" and "max" limits, sizes the grid and loads any files already stored in "value".
 * The inner Adapter holds the file list and works out how many cells to show. Tapping an empty
 * cell calls OnItemClickListener so the owner can start picking images. Each add or remove
 * rewrites "value", resizes the grid and calls OnItemChangeListener.
 */
package com.selvitec.bomtv.template.card;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.template.Template;
import com.selvitec.bomtv.utils.ScreenUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ImageCard extends TemplateCard {

    private RecyclerView recyclerView;
    private OnItemChangeListener onItemChangeListener;
    private OnItemClickListener onItemClickListener;
    /**
     * min and max bound the number of images; screenWidth is the basis for the grid height.
     */
    private int min, max, screenWidth;
    private Template.SubItem subItem;
    private View baseView;

    public Template.SubItem getSubItem() {
        return subItem;
    }

    /**
     * A class with an empty method rather than an interface, so a caller overrides only
     * onItemClick.
     */
    public static class OnItemClickListener{
        public void onItemClick(){

        }
    }

    public static class OnItemChangeListener{
        public void onItemChange(){

        }
    }

    public ImageCard(ViewGroup parent, Template.SubItem subItem) {
        super(parent);

        this.subItem = subItem;

        screenWidth = ScreenUtils.getScreenWidth(getContext());

        // Both limits fall back to 1 when either key is missing or not a number, so a parsed min
        // is reset too if max fails.
        try {
            min = Integer.parseInt(subItem.getMap().get("min"));
            max = Integer.parseInt(subItem.getMap().get("max"));
        } catch (Exception e) {
            min = max = 1;
        }

        baseView = LayoutInflater.from(getContext()).inflate(R.layout.t_card_image, parent, false);

        TextView textView = (TextView) baseView.findViewById(R.id.text1);
        textView.setText(subItem.getMap().get("placeholder"));

        String unit = getContext().getString(R.string.template_create_picture_count);
        textView = (TextView) baseView.findViewById(R.id.text2);
        // With min 2 and max 6 the label reads "(2" + unit + "~6" + unit + ")"; with min equal to
        // max only one count is shown.
        if (min == max) {
            textView.setText("(" + min + unit + ")");
        } else {
            textView.setText("(" + min + unit + "~" + max + unit + ")");
        }

        recyclerView = (RecyclerView) baseView.findViewById(R.id.recyclerView);
        // Scrolling is turned off in both directions, so every cell must fit in the height that
        // setRecyclerViewHeight sets.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        // With no item animator, the change and insert notices from the adapter redraw cells at
        // once.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(new Adapter());

        // The first height is for min cells, because getItemCount shows at least min cells even
        // when the list is empty.
        setRecyclerViewHeight(min);

        // Each stored path goes through add, which rewrites "value" from the list. No change
        // listener is set yet, so nothing is called back during construction.
        String value = subItem.getMap().get("value");
        if (!TextUtils.isEmpty(value)) {
            String[] matchers = Template.valueToArray(value);
            for (String str : matchers) {
                if (!TextUtils.isEmpty(str)) {
                    add(new File(str));
                }
            }
        }
    }

    public ImageCard setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public ImageCard setOnItemChangeListener(OnItemChangeListener onItemChangeListener) {
        this.onItemChangeListener = onItemChangeListener;
        return this;
    }

    public void add(File file) {
        ((Adapter) recyclerView.getAdapter()).add(file);
    }

    public int getCount() {
        return ((Adapter) recyclerView.getAdapter()).getRealCount();
    }

    @Override
    public View getBaseView() {
        return baseView;
    }

    /**
     * Cells are taken as square, one third of the screen width less side padding. Example: width
     * 1080, no padding, count 4 gives 360 per cell and (4 - 1) / 3 + 1 = 2 rows, so 720. A count
     * of 0 still gives one row, because -1 / 3 is 0 in Java.
     */
    private void setRecyclerViewHeight(int count) {
        float height = screenWidth;
        height -= recyclerView.getPaddingRight() + recyclerView.getPaddingLeft();//直接剪掉边框
        height /= 3;//一行3个
        height *= (count - 1) / 3 + 1;//当前有几行

        height += recyclerView.getPaddingTop() + recyclerView.getPaddingBottom();
        recyclerView.getLayoutParams().height = (int) height;
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {

        /**
         * Holds only the chosen files; the empty cells come from getItemCount.
         */
        ArrayList<File> list = new ArrayList<>();

        /**
         * The cell count is read before the file is added, so the later check can tell whether a
         * new empty cell appeared.
         */
        public void add(File file) {
            int count = getItemCount();
            list.add(file);
            setRecyclerViewHeight(getItemCount());
            // notifyItemChanged, not notifyItemInserted, because the new image takes over the
            // empty cell already shown at that position; when the count grows, the empty cell
            // after it is inserted.
            notifyItemChanged(list.size() - 1);
            if (getItemCount() > count) notifyItemInserted(count);

            // "value" is rebuilt from the whole list, so the map always matches what the grid
            // shows.
            subItem.getMap().put("value", Template.arrayToValue(list));

            if (onItemChangeListener != null) {
                onItemChangeListener.onItemChange();
            }
        }

        public int getRealCount() {
            return list.size();
        }

        public void remove(int position) {
            // A removal is announced only when the cell count shrinks; at min or max the cells
            // from position on change instead.
            int count = getItemCount();
            list.remove(position);
            if (getItemCount() < count) notifyItemRemoved(position);
            else notifyItemRangeChanged(position, count - position);
            setRecyclerViewHeight(getItemCount());

            subItem.getMap().put("value", Template.arrayToValue(list));

            if (onItemChangeListener != null) {
                onItemChangeListener.onItemChange();
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.t_card_image_item, parent, false));
        }

        /**
         * A position past the end of the list makes list.get throw, and the catch binds that cell
         * as an empty slot. Filled cells get a delete menu instead.
         */
        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            try {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso
                        .with(getContext())
                        .load(list.get(holder.getLayoutPosition()))
                        .resize(200, 200)
                        .centerCrop()
                        .into(holder.imageView);

                holder.baseView.setOnClickListener(new View.OnClickListener() {
                    /**
                     * * 弹出菜单
                     * */
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(getContext(), view, Gravity.START);
                        popup.getMenu().add(R.string.delete);
                        popup.show();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The position is read again at click time, so a removal after
                                // earlier changes still targets the cell that was tapped.
                                remove(holder.getLayoutPosition());
                                return true;
                            }
                        });
                    }
                });
            } catch (Exception e) {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setImageResource(R.drawable.t_card_image_ic);
                holder.baseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onItemClickListener!=null){
                            onItemClickListener.onItemClick();
                        }
                    }
                });
            }
        }

        /**
         * Example with min 1 and max 9: no files gives 1 cell, 3 files give 4 cells (one empty
         * slot), and 9 files give 9 cells with no slot. With min 3 and one file, 3 cells show.
         */
        @Override
        public int getItemCount() {
            if (min > list.size()) {
                return min;
            } else if (max <= list.size()) {
                return max;
            } else {
                return list.size() + 1;
            }
        }
    }

    /**
     * Keeps the cell root for click handling and the image view inside it.
     */
    private static class Holder extends RecyclerView.ViewHolder {

        private View baseView;
        private ImageView imageView;

        public Holder(View itemView) {
            super(itemView);
            baseView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.view);
        }
    }

}
