/*
 * Shows five fixed information images in a swipeable pager with a dot indicator, as a short
 * walkthrough. The next button moves forward a page, or closes the screen on the last page, and
 * the back button steps one page back. Page changes arrive through the indicator's listener, which
 * fades the back button out on the first page and in on the others.
 */
package com.selvitec.bomtv;

import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.viewpagerindicator.CirclePageIndicator;

public class InformationActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private ImageButton mBack;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    // ViewPager clamps a request below 0 to the first page, where the button is
                    // faded out.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                    break;
                case R.id.next:
                    // The last index is count minus one, so with five pages a tap on index 4
                    // finishes instead of moving.
                    if (mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1) {
                        finish();
                    } else {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    }
                    break;
            }
        }
    };

    private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Alpha only hides the button; the fade runs over 300 ms on each page change.
            ViewPropertyAnimator.animate(mBack).alpha(position == 0 ? 0 : 1).setDuration(300).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new Adapter());
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.viewpager_indicator);
        // The indicator registers itself with the pager, so the page listener is set on the
        // indicator rather than on the pager.
        pageIndicator.setViewPager(mViewPager);
        pageIndicator.setFillColor(0xffcbcbcb);
        pageIndicator.setPageColor(0xffffffff);
        pageIndicator.setStrokeColor(0);
        pageIndicator.setStrokeWidth(0);
        // Dot radius of 4 dp, converted to pixels for the screen's density.
        pageIndicator.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics()));
        pageIndicator.setOnPageChangeListener(mPageChangeListener);

        mBack = (ImageButton) findViewById(R.id.back);
        mBack.setOnClickListener(mOnClickListener);
        findViewById(R.id.next).setOnClickListener(mOnClickListener);
        // Called by hand so the back button starts hidden, since no page-selected event fires for
        // the first page.
        mPageChangeListener.onPageSelected(0);
    }

    private static class Adapter extends PagerAdapter {
        /**
         * Page order follows this array; adding an entry adds a page and moves the point where
         * next finishes.
         */
        private static final int[] RSC_ID = new int[]{
                R.drawable.information01,
                R.drawable.information02,
                R.drawable.information03,
                R.drawable.information04,
                R.drawable.information05,
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ImageView stretched to fill the container; the view itself is the
            // key returned to the pager, which is why isViewFromObject compares by identity.
            ImageView image = new ImageView(container.getContext());
            image.setImageResource(RSC_ID[position]);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(image, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return image;
        }

        @Override
        public int getCount() {
            return RSC_ID.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
