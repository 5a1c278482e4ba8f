/*
 * Shows a two-row page switcher. A title bar picks row 0 or row 1 of a grid of child fragments, a
 * category bar picks the column, and the chosen page is swapped into the container. LoadData
 * fetches the two category lists off the main thread and builds one SubCreateFragment per
 * category. It publishes the name and page grids only when both lists succeed. onPostExecute then
 * calls the title listener, which rebuilds the category bar and calls the category listener to
 * commit the page. Both positions and the grids outlive the view, so a recreated view reuses
 * loaded data instead of fetching again.
 */
package com.selvitec.bomtv.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.data.BomCategory;
import com.selvitec.bomtv.view.MainCategoryView;
import com.selvitec.bomtv.view.MainTitleView;

import java.util.ArrayList;

public class MainCreateFragment extends Fragment {
    /**
     * Row index into mFragments and mCateName, kept on the fragment instance so it survives view
     * recreation.
     */
    private int mTitlePosition = 0;
    /**
     * Last opened column. It is reused for the next title when in range; for example, column 3 on
     * a title with only 2 categories falls back to 0.
     */
    private int mCatePosition = 0;
    /**
     * Indexed [title][category] and null until the first successful load; each row has the same
     * length as the matching row of mCateName.
     */
    private Fragment[][] mFragments;
    private String[][] mCateName;

    // view
    private MainCategoryView mCategoryView;
    private ProgressBar mProgressBar;
    private Button mRefresh;

    /**
     * Holds the most recently started load so onDestroyView can cancel it; starting a refresh
     * overwrites the reference.
     */
    private AsyncTask mAsyncTask;

    /**
     * Rebuilds the category bar for the chosen title, then reopens the last category index, which
     * is not reset when the title changes unless the title has fewer categories.
     */
    private MainTitleView.Listener mTitleListener = new MainTitleView.Listener() {
        @Override
        public void onClick(int position) {
            mTitlePosition = position;
            // Before data arrives only the position is stored, and onPostExecute later calls this
            // listener again with it.
            if(null != mFragments && null != mCateName) {
                // 재구성
                mCategoryView.clear();
                // The row length sets the category count. With zero categories the fallback index
                // 0 is out of range, and the resulting exception is caught inside the category
                // listener.
                for(String title : mCateName[position]){
                    mCategoryView.addCategory(title);
                }

                // 페이지 로딩
                mCategoryListener.onClick(mCatePosition < mCateName[position].length ? mCatePosition : 0);
            }
        }
    };

    private MainCategoryView.Listener mCategoryListener = new MainCategoryView.Listener() {
        @Override
        public void onClick(int position) {
            // The tab is marked before the page swap, so the bar reflects the choice even when the
            // transaction throws.
            mCategoryView.setSelectPosition(position);
            mCatePosition = position;
            // Any exception here is swallowed. A load finishing after state is saved still opens
            // its page.
            try {
                // The tag has the form title_category, for example "1_2", and replace drops
                // whatever page the container held. The same Fragment object from the grid is used
                // each time that page is revisited.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.container, mFragments[mTitlePosition][mCatePosition], mTitlePosition + "_" + mCatePosition)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commitAllowingStateLoss();
            }catch (Exception e){}
        }
    };

    private View.OnClickListener mRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The refresh button is only visible after a failed load, so this restarts a fetch of
            // both lists.
            AsyncTaskCompat.executeParallel(mAsyncTask = new LoadData());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Layout
        view.findViewById(R.id.layout).setBackgroundResource(R.drawable.main_bg1);
        // The layout is shared with the other main tabs, and only the Me tab uses its settings
        // button.
        view.findViewById(R.id.setting).setVisibility(View.GONE);
        
        mCategoryView = (MainCategoryView)view.findViewById(R.id.categoryview);
        mCategoryView.setListener(mCategoryListener);

        mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        mRefresh = (Button)view.findViewById(R.id.refresh);
        mRefresh.setOnClickListener(mRefreshClickListener);

        // Loading
        MainTitleView mainTitleView = (MainTitleView)view.findViewById(R.id.titleview);
        mainTitleView.setListener(mTitleListener);
        // Hands the saved title index back to the title view after the view is recreated.
        mainTitleView.setPosition(mTitlePosition, false);

        // The grids live as long as the fragment instance, so a recreated view skips the network
        // fetch.
        if(null != mFragments && null != mCateName) {
            mProgressBar.setVisibility(View.GONE);
            mRefresh.setVisibility(View.GONE);
        } else {
            AsyncTaskCompat.executeParallel(mAsyncTask = new LoadData());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(null != mAsyncTask) {
            // A cancelled task gets onCancelled instead of onPostExecute, so it never touches
            // views of the destroyed layout.
            mAsyncTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to whichever page currently sits in the container.
        getChildFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
    }

    private class LoadData extends AsyncTask<Object, Object, Boolean>{
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; hiding refresh keeps a second load
            // from being started from it while this one runs.
            mProgressBar.setVisibility(View.VISIBLE);
            mRefresh.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean bRet;
            try {
                // Filled in locals and kept only once complete, so while it runs, or after it
                // fails, a title click finds the fields as they were.
                Fragment[][] fragments = new Fragment[2][];
                String[][] cateName = new String[2][];

                // 초청장
                ArrayList<BomCategory> categories;
                // A network call on the worker thread; an exception from either list fails the
                // whole load.
                categories = BomCategory.getCategoryList("http://app.catalog.example/xml/invites_template.php?output=xml&type=cate&sc_type=all");

                cateName[0] = new String[categories.size()];
                fragments[0] = new Fragment[categories.size()];
                for (int i = 0; i < categories.size(); ++i) {
                    BomCategory category = categories.get(i);
                    cateName[0][i] = category.getName();
                    // Each page only receives its URL here and fetches its own items once its view
                    // is created.
                    fragments[0][i] = SubCreateFragment.createFragment(category.getUrl());
                }

                // 동영상
                categories = BomCategory.getCategoryList("http://app.catalog.example/xml/video_template.php?output=xml&type=cate&sc_type=all");
                fragments[1] = new Fragment[categories.size()];
                cateName[1] = new String[categories.size()];
                for (int i = 0; i < categories.size(); ++i) {
                    BomCategory category = categories.get(i);
                    cateName[1][i] = category.getName();
                    fragments[1][i] = SubCreateFragment.createFragment(category.getUrl());
                }
                // Both fields are assigned together after both lists have succeeded.
                mFragments = fragments;
                mCateName = cateName;
                bRet = true;
            }catch(Exception e){
                e.printStackTrace();
                bRet = false;
            }
            return bRet;
        }

        @Override
        protected void onPostExecute(Boolean bRet) {
            // Only touches the views while the fragment still has them (the window may not be
            // attached yet on the first screen); otherwise the data stays loaded but no page is
            // opened.
            if(null != getView()) {
                mProgressBar.setVisibility(View.GONE);
                // doInBackground always returns a value, so the null check only guards the
                // unboxing.
                if(null != bRet && bRet){
                    mRefresh.setVisibility(View.GONE);
                    // Opens the current title, which builds the category bar and commits the page.
                    mTitleListener.onClick(mTitlePosition);
                } else {
                    mRefresh.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
