/*
 * Settings screen that routes taps to back navigation, the notice screen, account removal and a QR
 * scan. A scan goes through the ZXing IntentIntegrator with a capture activity that may rotate,
 * and its result comes back in onActivityResult, where the scanned text opens the invitation
 * viewer. Account removal first asks for confirmation, then runs a background task that sends a
 * delete request tagged with this class's TAG. Because of that tag, cancelling the progress dialog
 * can drop the pending Volley request.
 */
package com.selvitec.bomtv;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.data.SignIn;
import com.selvitec.bomtv.utils.VolleyUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SettingActivity extends AppCompatActivity {

    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * One listener serves all four buttons wired in onCreate and picks the action by view id; any
     * other id is ignored.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    onBackPressed();
                    break;
                case R.id.notice:
                    startActivity(new Intent(SettingActivity.this, NoticeActivity.class));
                    break;
                case R.id.member_leave:
                    memberLeave();
                    break;
                case R.id.qr_code: {
                    IntentIntegrator integrator = new IntentIntegrator(SettingActivity.this);
                    // Orientation is left unlocked so the scanner follows the device rotation
                    // instead of staying fixed.
                    integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.back).setOnClickListener(mClickListener);
        findViewById(R.id.notice).setOnClickListener(mClickListener);
        findViewById(R.id.member_leave).setOnClickListener(mClickListener);
        findViewById(R.id.qr_code).setOnClickListener(mClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scan started by IntentIntegrator is handled; a cancelled scan or any
        // other request code does nothing. The scanned contents are passed unchanged as the
        // invitation URL.
        if (resultCode == RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            Intent intent = new InvitationViewActivity.IntentBuilder(this).invitationUrl(result.getContents()).build();
            startActivity(intent);
        }
    }

    private void memberLeave() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.member_leave_msg)
                .setPositiveButton(R.string.member_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The removal runs only after the positive button is pressed; the negative
                        // button just closes the dialog.
                        AsyncTaskCompat.executeParallel(new MemberLeaveTask());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Deletes the account on the server and, on success, clears local client data and returns to
     * the intro screen. The progress dialog cannot be dismissed by back press, only by its cancel
     * button.
     */
    private class MemberLeaveTask extends AsyncTask<Object, Object, Boolean> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SettingActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) interrupts the worker thread, and onCancelled then drops the
                    // tagged network request.
                    cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            Boolean success;
            try {
                Thread.sleep(1000);

                // The request is tagged with TAG so onCancelled can cancel it. A returned value
                // above zero counts as success, and only then is local client data deleted. Any
                // exception, including an interrupted sleep after cancel, yields false.
                success = SignIn.settingUser(TAG, SignIn.SETTING_TYPE_DELETE, Client.getPhoneNumber(), "") > 0;
                if (success) Client.delete();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }

            return success;
        }

        @Override
        protected void onCancelled() {
            // Cancels every Volley request carrying this activity's tag, which includes the delete
            // request sent in doInBackground.
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) return;

            dialog.dismiss();

            if (result) {
                Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
                // CLEAR_TOP with SINGLE_TOP removes the activities above an existing intro screen
                // and reuses it. finish() closes this screen so that back does not return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(SettingActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
