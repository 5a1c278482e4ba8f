/*
 * Phone-number sign-in screen: the user agrees to two terms, requests an SMS code for the number,
 * then confirms the code to register or re-register and move to the main screen. Each terms
 * checkbox is set only by the dialog that shows its text, which is read from an asset file.
 * Requesting a code locks the number and agreement fields and starts a three-minute countdown
 * shown in the code field's hint. An incoming SMS, delivered through a listener registered from
 * onStart to onStop, fills the code field with its digits. Confirming checks the code, looks up
 * the user number, inserts or updates the user, and stores the phone and user number in Client
 * before opening MainActivity.
 */
package com.selvitec.bomtv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.data.SignIn;
import com.selvitec.bomtv.gcm.GcmUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SignInActivity extends AppCompatActivity {

    private EditText mPhoneNumber, mAuthNumber;

    private CheckedTextView mCheck1, mCheck2;

    private View mPhoneNumberAuth;

    /**
     * The countdown for the current code request; it is replaced on each new request and cancelled
     * on a successful confirm and in onDestroy.
     */
    private CountDownTimer mTimer;

    /**
     * Shared by both terms checkboxes: mCheck1 reads check1.txt and any other view reads
     * check2.txt. The file is read on a new thread, and the dialog is built back on the UI thread.
     */
    private View.OnClickListener mCheckClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new Thread() {
                @Override
                public void run() {
                    final StringBuilder message = new StringBuilder();

                    try (InputStream is = getAssets().open(v.equals(mCheck1) ? "check1.txt" : "check2.txt");
                         BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

                        // Lines are joined with a newline between them but none at the end, so
                        // lines "a" and "b" give "a\nb". A read failure keeps whatever was read so
                        // far, which may be an empty message.
                        for (String line; (line = br.readLine()) != null; ) {
                            if (message.length() != 0) {
                                message.append("\n");
                            }
                            message.append(line);
                        }
                    } catch (IOException ignore) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(SignInActivity.this)
                                    .setTitle(((TextView) v).getText())
                                    .setMessage(message.toString())
                                    .setPositiveButton(R.string.confirmation, new DialogInterface.OnClickListener() {
                                        // The checkbox's checked state is set by these buttons:
                                        // true on confirmation and false on cancel.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((Checkable) v).setChecked(true);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((Checkable) v).setChecked(false);
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }.start();

        }
    };

    private View.OnClickListener mAuthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Requesting and resending a code share one path. It checks first for a non-empty
            // phone number and then that both terms are checked.
            switch (v.getId()) {
                case R.id.sign_in_phone_number_auth:
                case R.id.sign_in_resend:
                    if (mPhoneNumber.length() == 0) {
                        Toast.makeText(SignInActivity.this, R.string.sign_in_input_phone_number_msg, Toast.LENGTH_SHORT).show();
                    } else if (mCheck1.isChecked() && mCheck2.isChecked()) {
                        AsyncTaskCompat.executeParallel(new RequestAuthNumberTask(), new Void[0]);
                    } else {
                        Toast.makeText(SignInActivity.this, R.string.sign_in_check_agree_msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.sign_in_auth_success:
                    if (mAuthNumber.length() == 0) {
                        Toast.makeText(SignInActivity.this, R.string.sign_in_input_auth_number_msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The code is sent for confirmation only when the code field is not empty.
                    AsyncTaskCompat.executeParallel(new ConfirmAuthNumberTask(), new Void[0]);
                    break;
            }
        }
    };

    private SignIn.SmsReceiveListener mSmsReceiveListener = new SignIn.SmsReceiveListener() {
        @Override
        public void onSmsReceive(String message) {
            // The SMS is used only while the code field is shown. Every non-digit character is
            // dropped, so "Code: 12-34" becomes "1234", and the cursor moves to the end.
            if (mAuthNumber != null && mAuthNumber.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(message)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < message.length(); i++) {
                    char ch = message.charAt(i);
                    if (Character.isDigit(ch)) {
                        sb.append(ch);
                    }
                }

                mAuthNumber.setText(sb.toString());
                mAuthNumber.setSelection(mAuthNumber.length());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mPhoneNumber = (EditText) findViewById(R.id.sign_in_phone_number);
        mAuthNumber = (EditText) findViewById(R.id.sign_in_auth_number);
        mCheck1 = (CheckedTextView) findViewById(R.id.sign_in_check_1);
        mCheck1.setOnClickListener(mCheckClickListener);
        mCheck2 = (CheckedTextView) findViewById(R.id.sign_in_check_2);
        mCheck2.setOnClickListener(mCheckClickListener);

        mPhoneNumberAuth = findViewById(R.id.sign_in_phone_number_auth);
        mPhoneNumberAuth.setOnClickListener(mAuthClickListener);
        findViewById(R.id.sign_in_resend).setOnClickListener(mAuthClickListener);
        findViewById(R.id.sign_in_auth_success).setOnClickListener(mAuthClickListener);

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String phoneNumber = tm.getLine1Number();
        // When the device reports no line number, the field is prefilled with a fixed number.
        // Otherwise every "+82" is replaced with "0", so "+821012345678" becomes "01012345678".
        if (TextUtils.isEmpty(phoneNumber)) phoneNumber = "01011112222";
        else phoneNumber = phoneNumber.replace("+82", "0");
        mPhoneNumber.setText(phoneNumber);
        mPhoneNumber.setSelection(phoneNumber.length());
        // The information screen is started on top of this one each time onCreate runs.
        startActivity(new Intent(this, InformationActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and removing in onStop means codes are auto-filled only while this
        // screen is visible.
        SignIn.SmsReceiver.addSmsReceiveListener(mSmsReceiveListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SignIn.SmsReceiver.removeSmsReceiveListener(mSmsReceiveListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with this screen, so its resend dialog never shows after it.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Checks the code and signs the user in behind an indeterminate progress dialog that cannot be
     * cancelled.
     */
    private class ConfirmAuthNumberTask extends AsyncTask<Void, Void, Boolean> {

        private Dialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(SignInActivity.this, "", getString(R.string.please_wait), true, false);
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            Boolean success;
            try {
                String phoneNumber = mPhoneNumber.getText().toString().trim();
                String authNumber = mAuthNumber.getText().toString().trim();
                String gcmRegid = GcmUtils.getRegistrationId(SignInActivity.this);

                if (!SignIn.confirmAuthNumber(phoneNumber, authNumber)) {
                    success = false;
                } else {
                    int userNumber;

                    // A check result of 0 picks insert; any other number picks rewrite with the
                    // current registration id. The number returned by insert or rewrite replaces
                    // it, and 0 there means failure.
                    userNumber = SignIn.settingUser("", SignIn.SETTING_TYPE_CHECK, phoneNumber, gcmRegid); //회원 가입 여부 확인

                    if (userNumber == 0) {
                        userNumber = SignIn.settingUser("", SignIn.SETTING_TYPE_INSERT, phoneNumber, gcmRegid);    //회원 가입
                    } else {
                        userNumber = SignIn.settingUser("", SignIn.SETTING_TYPE_REWRITE, phoneNumber, gcmRegid);    //GCM ID 갱신
                    }

                    if (userNumber == 0) {
                        success = false;
                    } else {
                        // Client is updated only after the server returned a non-zero user number.
                        Client.setPhoneNumber(phoneNumber);
                        Client.setUserNumber(userNumber);
                        success = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            if (result) {
                // The countdown is stopped so its expiry dialog cannot appear after switching to
                // MainActivity.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                Intent intent = new Intent(SignInActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(SignInActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requests a new code for the trimmed phone number; the same task runs for the first request
     * and for resend.
     */
    private class RequestAuthNumberTask extends AsyncTask<Void, Void, Boolean> {

        private Dialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(SignInActivity.this, "", getString(R.string.please_wait), true, false);
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            Boolean success;
            try {
                String phoneNumber = mPhoneNumber.getText().toString().trim();
                success = SignIn.requestAuthNumber(phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            if (result) {
                // After a code is sent, the number, both terms and the first request button are
                // disabled so the code stays tied to this number; the resend button stays active.
                mPhoneNumber.setEnabled(false);
                mCheck1.setEnabled(false);
                mCheck2.setEnabled(false);
                mPhoneNumberAuth.setEnabled(false);
                mAuthNumber.requestFocus();

                Toast.makeText(SignInActivity.this, R.string.sign_in_send_auth_number_success_msg, Toast.LENGTH_SHORT).show();

                // Any earlier countdown is cancelled first, so a resend restarts from three
                // minutes instead of leaving two timers that both write the hint.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                // Three minutes, with a tick each second.
                mTimer = new CountDownTimer(3 * 60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (mAuthNumber != null && mAuthNumber.getVisibility() == View.VISIBLE) {
                            // Remaining time is shown as minutes and seconds: 125000 ms gives 125
                            // s, min 2 and sec 5, so the hint reads "02 : 05".
                            long totalSeconds = millisUntilFinished / 1000;
                            int min = (int) (totalSeconds / 60);
                            int sec = (int) (totalSeconds % 60);
                            mAuthNumber.setHint(String.format("%02d : %02d", min, sec));
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (mAuthNumber != null && mAuthNumber.getVisibility() == View.VISIBLE) {
                            // On expiry the normal hint returns and the user is told to press
                            // resend. The disabled fields stay disabled, so resend is the only way
                            // to get a new code.
                            mAuthNumber.setHint(R.string.sign_in_auth_number);
                            new AlertDialog.Builder(SignInActivity.this)
                                    .setMessage(R.string.sign_in_push_the_resend_msg)
                                    .setPositiveButton(R.string.confirmation, null)
                                    .show();
                        }
                    }
                };
                mTimer.start();
            } else {
                Toast.makeText(SignInActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
