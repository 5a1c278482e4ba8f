/*
 * Screen that loads a template and shows it in TemplateConfirmFragment. The template is either
 * fetched from a form URL with the user number appended or passed in as a Parcelable. Loading runs
 * in LoadData behind a progress dialog whose cancel button drops tagged Volley requests and closes
 * the screen. The loaded template is kept in mTemplate, and onDestroy serializes it to a temp file
 * in the background. Fragments can set the text and listener of the two title buttons on the
 * right, which start hidden.
 */
package com.selvitec.bomtv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.fragment.TemplateConfirmFragment;
import com.selvitec.bomtv.template.Template;
import com.selvitec.bomtv.utils.VolleyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class TemplateCreateActivity extends AppCompatActivity {

    private static final String TAG = TemplateCreateActivity.class.getSimpleName();
    private static final String EXTRA_FORM_URL = "EXTRA_FORM_URL";
    private static final String EXTRA_TEMPLATE = "EXTRA_TEMPLATE";

    private TextView mTitleRightBtn1, mTitleRightBtn2;

    private Template mTemplate;
    private AsyncTask mAsyncTask;

    /**
     * Builds the intent for the URL variant; LoadData fetches the template only when this extra is
     * non-empty.
     */
    public static Intent createIntent(Context context, String formUrl) {
        Intent intent = new Intent(context, TemplateCreateActivity.class);
        intent.putExtra(EXTRA_FORM_URL, formUrl);
        return intent;
    }

    /**
     * Builds the intent that carries the template itself as a Parcelable, used by LoadData when no
     * form URL is present.
     */
    public static Intent createIntent(Context context, Template template) {
        Intent intent = new Intent(context, TemplateCreateActivity.class);
        Bundle extra = new Bundle();
        extra.putParcelable(EXTRA_TEMPLATE, template);
        intent.putExtras(extra);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_create);

        mTitleRightBtn1 = (TextView) findViewById(R.id.right1);
        mTitleRightBtn1.setVisibility(View.GONE);
        mTitleRightBtn2 = (TextView) findViewById(R.id.right2);
        mTitleRightBtn2.setVisibility(View.GONE);

        ImageButton left = (ImageButton) findViewById(R.id.left);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On each back stack change, the confirmation fragment is found by its tag and, if it is
        // visible again, asked to recheck its data.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                if (manager != null) {
                    Fragment fragment = manager.findFragmentByTag(TemplateConfirmFragment.TAG);
                    if (fragment.isVisible()) {
                        ((TemplateConfirmFragment) fragment).checkData();
                    }
                }
            }
        });

        // The load task is kept in mAsyncTask so onDestroy can cancel it.
        AsyncTaskCompat.executeParallel(mAsyncTask = new LoadData());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The save starts before the load is cancelled. It writes mTemplate as it stands, and
        // writes nothing if no template has loaded yet.
        AsyncTaskCompat.executeParallel(new WriteData());
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
    }

    public void setTitleRightButton(int rscId, View.OnClickListener listener) {
        setTitleRightButton(getString(rscId), listener);
    }

    /**
     * Controls the right2 button: a null listener hides it; otherwise the text and listener are
     * set and the button is shown.
     */
    public void setTitleRightButton(String text, View.OnClickListener listener) {
        if (listener == null) {
            mTitleRightBtn2.setVisibility(View.GONE);
        } else {
            mTitleRightBtn2.setText(text);
            mTitleRightBtn2.setOnClickListener(listener);
            mTitleRightBtn2.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleRightSecondButton(int rscId, View.OnClickListener listener) {
        setTitleRightSecondButton(getString(rscId), listener);
    }

    /**
     * Works like setTitleRightButton, but for the right1 button.
     */
    public void setTitleRightSecondButton(String text, View.OnClickListener listener) {
        if (listener == null) {
            mTitleRightBtn1.setVisibility(View.GONE);
        } else {
            mTitleRightBtn1.setText(text);
            mTitleRightBtn1.setOnClickListener(listener);
            mTitleRightBtn1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes mTemplate with Java object serialization to the file from Template.getSaveTempFile,
     * replacing its content. Errors are printed and otherwise ignored.
     */
    private class WriteData extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                if (mTemplate != null) {
                    File file = Template.getSaveTempFile(TemplateCreateActivity.this);
                    FileOutputStream fos = new FileOutputStream(file);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    try {
                        oos.writeObject(mTemplate);
                    } finally {
                        // Closing the object stream also closes the file stream under it.
                        oos.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private class LoadData extends AsyncTask<Object, Object, Template> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(TemplateCreateActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            // The only way to dismiss the dialog, since it is not cancelable. cancel(true) leads
            // to onCancelled instead of onPostExecute.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            dialog.show();
        }

        /**
         * Cancelling the load closes its dialog, drops its tagged network requests and closes the
         * screen.
         */
        @Override
        protected void onCancelled() {
            dialog.dismiss();
            VolleyUtils.getRequestQueue().cancelAll(TAG);
            finish();
        }

        @Override
        protected Template doInBackground(Object[] params) {
            Template result;
            try {
                String url = getIntent().getStringExtra(EXTRA_FORM_URL);
                // Without a form URL, the template comes from the Parcelable extra, which may be
                // null. With one, the user number is appended as text, so a URL "X" with user
                // number 42 becomes "X42".
                if (TextUtils.isEmpty(url)) {
                    result = getIntent().getParcelableExtra(EXTRA_TEMPLATE);
                } else {
                    url += Client.getUserNumber();
                    // The fetch is tagged with TAG so onCancelled can cancel it; any exception
                    // yields null.
                    result = Template.getData(TAG, url);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Template template) {
            dialog.dismiss();

            // A null template, from a failed fetch or a missing extra, closes the screen and shows
            // a failure toast.
            if (template != null) {
                mTemplate = template;

                TextView title = (TextView) findViewById(R.id.title);
                title.setText(template.isVideo() ? R.string.template_create_title_video : R.string.template_create_title_invitation);

                // Replaces the container content and tags the fragment so the back stack listener
                // can find it.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .replace(R.id.container, TemplateConfirmFragment.createFragment(template), TemplateConfirmFragment.TAG)
                        .commit();
            } else {
                finish();
                Toast.makeText(TemplateCreateActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
