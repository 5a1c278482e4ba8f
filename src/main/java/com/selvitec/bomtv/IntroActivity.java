/*
 * Splash screen shown for at least two seconds while a background task refreshes the user's
 * settings on the server. It then opens the main screen for a known user, or the sign-in screen
 * otherwise. onStart launches InitTask and records the start time; onStop cancels the task and any
 * pending move, and mIsStart keeps a late result from navigating. A failed task is started again
 * at once, and the progress bar appears once two seconds have passed.
 */
package com.selvitec.bomtv;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.data.SignIn;
import com.selvitec.bomtv.gcm.GcmUtils;

public class IntroActivity extends AppCompatActivity {
    private View mProgressBar;

    private AsyncTask mAsyncTask;
    private final Handler mHandler = new Handler();
    /**
     * True between onStart and onStop.
     */
    private boolean mIsStart;
    private long mStartTime;

    private static final long MOVE_TO_NEXT_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AsyncTaskCompat.executeParallel(mAsyncTask = new InitTask());
        mIsStart = true;
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) interrupts the background work, and a cancelled AsyncTask does not run
        // onPostExecute.
        if (mAsyncTask != null) mAsyncTask.cancel(true);
        mHandler.removeCallbacksAndMessages(null);
        mIsStart = false;
        mStartTime = 0;
    }

    private void moveToNextActivity() {
        // A positive user number is taken to mean a signed-in user.
        if (Client.getUserNumber() > 0) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and clears the
            // screens above it, rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    private class InitTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object[] params) {
            try {
                String gcmRegid = GcmUtils.getRegistrationId(IntroActivity.this);
                String phoneNumber = Client.getPhoneNumber();
                // Only a stored phone number triggers the settings call; with none, the task still
                // succeeds and the move goes ahead.
                if(!TextUtils.isEmpty(phoneNumber)) {
                    SignIn.settingUser("", SignIn.SETTING_TYPE_REWRITE, phoneNumber, gcmRegid);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mIsStart) {
                long time = System.currentTimeMillis() - mStartTime;
                if (result) {
                    if (time > MOVE_TO_NEXT_TIME) {
                        moveToNextActivity();
                    } else {
                        // Waits out the rest of the two seconds; for example, done at 500 ms, it
                        // waits another 1500 ms; onStop drops the wait, so nothing opens while
                        // the screen is hidden and coming back waits for the new task alone.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                moveToNextActivity();
                            }
                        }, MOVE_TO_NEXT_TIME - time);
                    }
                } else {

                    // For example, a failure at 800 ms keeps the bar hidden and retries, while a
                    // failure at 2500 ms shows it; retries go on until one succeeds or onStop
                    // runs.
                    mProgressBar.setVisibility(time > MOVE_TO_NEXT_TIME ? View.VISIBLE : View.GONE);
                    AsyncTaskCompat.executeParallel(mAsyncTask = new InitTask());
                }
            }
        }
    }
}
