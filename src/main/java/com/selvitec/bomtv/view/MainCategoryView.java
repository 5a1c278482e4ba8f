/*
 * A horizontal row of tappable text categories separated by slash images, with a single selection
 * reported as a position. addCategory puts a divider before every category except the first and
 * keeps the text views in a list. The order of that list gives the positions the listener
 * receives, with dividers not counted. A tap selects and disables the tapped category and
 * re-enables the rest, so the chosen one cannot fire again. setSelectPosition changes the
 * selection without calling the listener.
 */
package com.selvitec.bomtv.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitec.bomtv.R;

import java.util.ArrayList;

public class MainCategoryView extends LinearLayout {

    private Listener mListener;
    /**
     * Holds only the text views, in the order they were added. An index here is the reported
     * position, so the first category is 0 even though the child views include dividers.
     */
    private ArrayList<View> mCategoryViews;

    public MainCategoryView(Context context) {
        super(context);
        initView();
    }

    public MainCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MainCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mCategoryViews = new ArrayList<>();
        setGravity(Gravity.CENTER);
    }

    public void clear() {
        mCategoryViews.clear();
        removeAllViews();
    }

    public void addCategory(String text) {
        // The child count includes dividers, and it is zero after clear(), so the next category
        // again starts without a divider.
        if (getChildCount() != 0) {
            addView(createDividerView());
        }
        View cate = createCategoryView(text);
        mCategoryViews.add(cate);
        addView(cate);
    }

    public void addCategory(int rscId) {
        addCategory(getContext().getString(rscId));
    }

    private View createDividerView() {
        ImageView divider = new ImageView(getContext());
        divider.setImageResource(R.drawable.main_category_slash);
        divider.setScaleType(ImageView.ScaleType.CENTER);

        return divider;
    }

    private View createCategoryView(String text) {
        // Inflated with this view as parent but not attached, so it gets LinearLayout params;
        // addCategory attaches it.
        TextView categoryView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_category_text, this, false);
        categoryView.setText(text);
        categoryView.setOnClickListener(mCategoryClickListener);
        return categoryView;
    }

    /**
     * A position outside the list deselects every category. A deselected category can be tapped
     * again.
     */
    public void setSelectPosition(int position) {
        // Unlike a tap, this leaves the enabled state of the selected view as it was and does not
        // call the listener.
        for (int i = 0; i < mCategoryViews.size(); i++) {
            mCategoryViews.get(i).setSelected(i == position);
            if (i != position) {
                mCategoryViews.get(i).setEnabled(true);
            }
        }
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    private View.OnClickListener mCategoryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every category is visited so that the old selection is cleared. The listener gets
            // the tapped view's index, so the third category gives 2.
            for (int i = 0; i < mCategoryViews.size() ; i++) {
                View cate = mCategoryViews.get(i);
                boolean isClicked = v.equals(cate);
                cate.setSelected(isClicked);
                cate.setEnabled(!isClicked);
                if (isClicked && mListener != null) {
                    mListener.onClick(i);
                }
            }
        }
    };

    public interface Listener {
        void onClick(int position);
    }
}
