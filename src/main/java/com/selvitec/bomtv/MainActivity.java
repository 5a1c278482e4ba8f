/*
 * Hosts three tab fragments in one container and switches between them on tab clicks. onCreate
 * builds the three fragments once and starts on the create tab by calling the shared click
 * listener directly. Each click swaps the container to the fragment at that tab's index and marks
 * that tab selected and disabled, so tapping the current tab again does nothing.
 */
package com.selvitec.bomtv;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.selvitec.bomtv.fragment.MainCreateFragment;
import com.selvitec.bomtv.fragment.MainExploreFragment;
import com.selvitec.bomtv.fragment.MainMeFragment;

public class MainActivity extends AppCompatActivity  {

    private View mExplore, mCreate, mMe;

    /**
     * Index 0 is explore, 1 create and 2 me, matching the notifyFragmentOnDataChange positions;
     * the same instances are reused on every switch.
     */
    private Fragment[] mMainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mExplore = findViewById(R.id.main_tab_explore);
            mExplore.setOnClickListener(mTabClickListener);
        mCreate = findViewById(R.id.main_tab_create);
            mCreate.setOnClickListener(mTabClickListener);
        mMe = findViewById(R.id.main_tab_me);
            mMe.setOnClickListener(mTabClickListener);

        mMainFragment = new Fragment[3];
        mMainFragment[0] = new MainExploreFragment();
        mMainFragment[1] = new MainCreateFragment();
        mMainFragment[2] = new MainMeFragment();

        // initialize main screen.
        mTabClickListener.onClick(mCreate);
    }

    private View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view that is none of the tabs replaces nothing and leaves all three tabs enabled
            // and unselected.
            boolean isExplore = v.equals(mExplore);
            boolean isCreate  = v.equals(mCreate);
            boolean isMe      = v.equals(mMe);

            if (isExplore) {
                notifyFragmentOnDataChange(0);
            } else if (isCreate) {
                notifyFragmentOnDataChange(1);
            } else if (isMe) {
                notifyFragmentOnDataChange(2);
            }

            // The active tab is disabled so it cannot be clicked again until another tab is
            // picked.
            mExplore.setEnabled(!isExplore);
            mExplore.setSelected(isExplore);

            mCreate.setEnabled(!isCreate);
            mCreate.setSelected(isCreate);

            mMe.setEnabled(!isMe);
            mMe.setSelected(isMe);
        }
    };

    /**
     * Replace removes whatever fragment was in the container, so one tab's fragment is attached at
     * a time.
     */
    private void notifyFragmentOnDataChange(int position) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, mMainFragment[position])
                .commit();
    }

}
