/*
 * Works like the create tab, but its two category lists come from the explore endpoints and each
 * category becomes a SubExploreFragment. The title bar picks a row, the category bar picks a
 * column, and the page at that cell is swapped into the container. LoadData fills both rows off
 * the main thread and stores the grids only after both lists load. onPostExecute then runs the
 * title listener to build the bar and open the page. Positions and grids stay on the fragment
 * instance, so a recreated view does not fetch again.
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

public class MainExploreFragment extends Fragment {
    /**
     * Selected row, kept across view recreation.
     */
    private int mTitlePosition = 0;
    /**
     * Selected column; it falls back to 0 when the new title has fewer categories, for example 4
     * against a row of length 3.
     */
    private int mCatePosition = 0;
    /**
     * Null until a load succeeds; rows line up one-to-one with mCateName.
     */
    private Fragment[][] mFragments;
    private String[][] mCateName;

    // view
    private MainCategoryView mCategoryView;
    private ProgressBar mProgressBar;
    private Button mRefresh;

    /**
     * Only the latest load is kept here for cancellation in onDestroyView.
     */
    private AsyncTask mAsyncTask;

    /**
     * Rebuilds the category bar for the chosen title and reopens the last category index, which is
     * kept across titles that have that many categories.
     */
    private MainTitleView.Listener mTitleListener = new MainTitleView.Listener() {
        @Override
        public void onClick(int position) {
            mTitlePosition = position;
            // Without data this only records the position, which onPostExecute replays later.
            if(null != mFragments && null != mCateName) {
                // 재구성
                mCategoryView.clear();
                // An empty row leaves the bar blank, and the fallback index 0 then throws inside
                // the category listener, where the exception is caught.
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
            mCategoryView.setSelectPosition(position);
            mCatePosition = position;
            // Exceptions are swallowed. A load finishing after state is saved still opens its page.
            try {
                // Replaces the container's page with the grid cell, tagged as title_category such
                // as "0_1"; revisiting a cell reuses the same Fragment object.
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
            // Refresh only appears after a failed load and restarts the fetch of both lists.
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
        // This tab does not offer the settings button from the shared layout.
        view.findViewById(R.id.setting).setVisibility(View.GONE);

        mCategoryView = (MainCategoryView)view.findViewById(R.id.categoryview);
        mCategoryView.setListener(mCategoryListener);

        mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        mRefresh = (Button)view.findViewById(R.id.refresh);
        mRefresh.setOnClickListener(mRefreshClickListener);

        // Loading
        MainTitleView mainTitleView = (MainTitleView)view.findViewById(R.id.titleview);
        mainTitleView.setListener(mTitleListener);
        // Restores the selected title on the title view.
        mainTitleView.setPosition(mTitlePosition, false);

        // Already loaded grids skip the fetch and just hide the loading controls.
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
            // cancel(true) switches the task to onCancelled, so onPostExecute will not touch the
            // old views.
            mAsyncTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the page currently shown in the container.
        getChildFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
    }

    private class LoadData extends AsyncTask<Object, Object, Boolean>{
        @Override
        protected void onPreExecute() {
            // Shows the spinner and hides refresh while the load runs.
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
                // Runs on the worker thread; a failure in either list aborts the load and returns
                // false.
                categories = BomCategory.getCategoryList("http://app.catalog.example/xml/invites_explore.php?output=xml&type=cate&sc_type=all");
                cateName[0] = new String[categories.size()];
                fragments[0] = new Fragment[categories.size()];
                for (int i = 0; i < categories.size(); ++i) {
                    BomCategory category = categories.get(i);
                    cateName[0][i] = category.getName();
                    // Pages are only given their URL and load their own content later.
                    fragments[0][i] = SubExploreFragment.createFragment(category.getUrl());
                }

                // 동영상
                categories = BomCategory.getCategoryList("http://app.catalog.example/xml/video_explore.php?output=xml&type=cate&sc_type=all");
                fragments[1] = new Fragment[categories.size()];
                cateName[1] = new String[categories.size()];
                for (int i = 0; i < categories.size(); ++i) {
                    BomCategory category = categories.get(i);
                    cateName[1][i] = category.getName();
                    fragments[1][i] = SubExploreFragment.createFragment(category.getUrl());
                }
                // Published only after both rows are complete.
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
            // isVisible needs the fragment added, its view attached to a window and not hidden.
            // When it is false the grids are still stored, but the spinner stays and no page opens
            // until a title click or a recreated view.
            if(isVisible()) {
                mProgressBar.setVisibility(View.GONE);
                // The null check guards unboxing of the returned Boolean.
                if(null != bRet && bRet){
                    mRefresh.setVisibility(View.GONE);
                    mTitleListener.onClick(mTitlePosition);
                } else {
                    mRefresh.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
