/*
 * Shows the user's own items as a fixed two-by-two grid of pages. The title bar picks invitations
 * (row 0) or videos (row 1), and the category bar picks processing (column 0) or complete (column
 * 1). Nothing is loaded here. onViewCreated builds the four child pages, then wires the title
 * view, whose listener opens a page through the category listener. The settings button opens
 * SettingActivity.
 */
package com.selvitec.bomtv.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.SettingActivity;
import com.selvitec.bomtv.view.MainCategoryView;
import com.selvitec.bomtv.view.MainTitleView;

public class MainMeFragment extends Fragment {
    private int mTitlePosition = 0;
    /**
     * Column index, carried over when the title changes.
     */
    private int mCatePosition = 0;
    private Fragment[][] mFragments;

    // view
    private MainCategoryView mCategoryView;

    private MainTitleView.Listener mTitleListener = new MainTitleView.Listener() {
        @Override
        public void onClick(int position) {
            // Keeps the current column; both rows have two columns, so the index stays in range.
            mTitlePosition = position;
            // 페이지 로딩
            mCategoryListener.onClick(mCatePosition);
        }
    };

    private MainCategoryView.Listener mCategoryListener = new MainCategoryView.Listener() {
        @Override
        public void onClick(int position) {
            mCategoryView.setSelectPosition(position);
            mCatePosition = position;
            // A plain commit, reached only from the title and category listeners.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, mFragments[mTitlePosition][mCatePosition], mTitlePosition + "_" + mCatePosition)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    };

    private View.OnClickListener mSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), SettingActivity.class));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set Layout
        view.findViewById(R.id.layout).setBackgroundResource(R.drawable.main_bg2);
        // No loading happens on this tab, so the spinner and refresh controls stay hidden.
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        view.findViewById(R.id.refresh).setVisibility(View.GONE);
        view.findViewById(R.id.setting).setOnClickListener(mSettingClickListener);

        mCategoryView = (MainCategoryView)view.findViewById(R.id.categoryview);
        // The order of adding sets the column indexes: processing is 0 and complete is 1, matching
        // the mFragments columns.
        mCategoryView.addCategory(R.string.main_cate_processing);
        mCategoryView.addCategory(R.string.main_cate_complete);
        mCategoryView.setListener(mCategoryListener);

        // Rebuilt on every view creation, so a recreated view gets new page objects rather than
        // the earlier ones.
        mFragments = new Fragment[2][2];
        mFragments[0][0] = SubMeProcessingFragment.createInvitationFragment();
        mFragments[0][1] = SubMeCompleteFragment.createInvitationFragment();
        mFragments[1][0] = SubMeProcessingFragment.createVideoFragment();
        mFragments[1][1] = SubMeCompleteFragment.createVideoFragment();

        MainTitleView mainTitleView = (MainTitleView)view.findViewById(R.id.titleview);
        mainTitleView.setListener(mTitleListener);
        // Restores the last selected title on the title view.
        mainTitleView.setPosition(mTitlePosition, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results to whichever page is in the container.
        getChildFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
    }
}
