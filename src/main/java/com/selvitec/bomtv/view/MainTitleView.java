/*
 * A title bar with invitation and video buttons that slides them so the chosen one sits centred
 * and the other sits beside it. The choice is reported as position 0 or 1. A tap and setPosition
 * both go through one click listener. That listener marks the chosen button selected and disabled,
 * moves both buttons, and then calls the listener. Movement is animated unless setPosition was
 * given false, and that applies to that one call only.
 */
package com.selvitec.bomtv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.utils.ScreenUtils;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class MainTitleView extends FrameLayout {

    private Listener mListener;
    private View mInvitationButton;
    private View mVideoButton;
    /**
     * Half the screen width, read once at creation. Button positions are measured from it, not
     * from this view's own width.
     */
    private float mScreenWidthCenter;
    private float mTitleButtonWidth;
    /**
     * One-shot flag read by the click listener and set back to true after every click.
     */
    private boolean mIsAnimation;

    public MainTitleView(Context context) {
        super(context);
        init();
    }

    public MainTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View titleView = LayoutInflater.from(getContext()).inflate(R.layout.view_main_title, this, false);
        addView(titleView);

        mScreenWidthCenter = ScreenUtils.getScreenWidth(getContext()) / 2.0F;
        mTitleButtonWidth = getResources().getDimension(R.dimen.main_title_button_width);

        mInvitationButton = titleView.findViewById(R.id.invitation);
        mVideoButton = titleView.findViewById(R.id.video);

        mInvitationButton.setOnClickListener(mTitleClickListener);
        mVideoButton.setOnClickListener(mTitleClickListener);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setPosition(int position) {
        setPosition(position, true);
    }

    public void setPosition(int position, boolean isAnimation) {
        mIsAnimation = isAnimation;
        // Any other position does nothing: no button moves and the listener is not called.
        if (position == 0) {
            mTitleClickListener.onClick(mInvitationButton);
        } else if (position == 1) {
            mTitleClickListener.onClick(mVideoButton);
        }
    }

    private OnClickListener mTitleClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean isInvitation = v.equals(mInvitationButton);
            boolean isVideo = v.equals(mVideoButton);

            // The chosen button is disabled, so tapping it again sends no click.
            mInvitationButton.setEnabled(!isInvitation);
            mInvitationButton.setSelected(isInvitation);
            mVideoButton.setEnabled(!isVideo);
            mVideoButton.setSelected(isVideo);

            if (mIsAnimation) {
                // With centre c and button width w, the chosen button goes to c − w/2 and so is
                // centred. An unchosen invitation button goes to c − 1.5w, on the left, and an
                // unchosen video button goes to c + w/2, on the right. With c=540 and w=200,
                // choosing invitation gives 440 and 640, and choosing video gives 240 and 440.
                // Hidden buttons move with zero duration.
                ViewPropertyAnimator.animate(mInvitationButton)
                        .setDuration(mInvitationButton.isShown() ? 300 : 0)
                        .setInterpolator(new DecelerateInterpolator(1.0f))
                        .x(mScreenWidthCenter - (isInvitation ? mTitleButtonWidth / 2 : mTitleButtonWidth * 1.5f));
                ViewPropertyAnimator.animate(mVideoButton)
                        .setDuration(mVideoButton.isShown() ? 300 : 0)
                        .setInterpolator(new DecelerateInterpolator(1.0f))
                        .x(mScreenWidthCenter - (isVideo ? mTitleButtonWidth / 2 : mTitleButtonWidth / -2));
            } else {
                // Without animation the position is set through leftMargin instead of x, and the
                // translation an earlier animation left is cleared. This cast assumes the buttons
                // sit directly in a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (LayoutParams) mInvitationButton.getLayoutParams();
                // The int cast truncates, so a position of 439.5 becomes 439.
                layoutParams.leftMargin = (int) (mScreenWidthCenter - (isInvitation ? mTitleButtonWidth / 2 : mTitleButtonWidth * 1.5f));
                mInvitationButton.setLayoutParams(layoutParams);
                mInvitationButton.setTranslationX(0);

                layoutParams = (LayoutParams) mVideoButton.getLayoutParams();
                layoutParams.leftMargin = (int) (mScreenWidthCenter - (isVideo ? mTitleButtonWidth / 2 : mTitleButtonWidth / -2));
                mVideoButton.setLayoutParams(layoutParams);
                mVideoButton.setTranslationX(0);
            }
            // Later taps animate again, even after setPosition(p, false).
            mIsAnimation = true;

            // The listener also runs for setPosition, not only for taps, and it runs even when the
            // position that is already chosen is set again.
            if (mListener != null) {
                if (isInvitation) {
                    mListener.onClick(0);
                } else if (isVideo) {
                    mListener.onClick(1);
                }
            }
        }
    };

    public interface Listener {
        void onClick(int position);
    }

}
