/*
 * Shows a two-column grid of choices loaded from a URL passed in the launch intent, and returns
 * the picked item's skin value to the caller. createIntent stores the URL, onCreate wires up the
 * grid and starts LoadDataTask, and the task either fills the adapter or closes the screen on
 * failure. Tapping an item sets RESULT_OK with EXTRA_SKIN_CODE and finishes, while the title's
 * left view finishes without setting a result.
 */
package com.selvitec.bomtv;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selvitec.bomtv.adapter.CreateAdapter;
import com.selvitec.bomtv.data.BomCreate;
import com.selvitec.bomtv.utils.VolleyUtils;

public class TemplateVideoPickerActivity extends AppCompatActivity {

    private static final String TAG = TemplateVideoPickerActivity.class.getSimpleName();

    /**
     * The key is private, so the URL reaches this screen only through createIntent.
     */
    private static final String EXTRA_URL = "EXTRA_URL";

    /**
     * Result extra key under which the chosen item's getIsSkin() value is handed back.
     */
    public static final String EXTRA_SKIN_CODE = "EXTRA_SKIN_CODE";

    private CreateAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Kept so onDestroy can cancel the load if the screen goes away before it ends.
     */
    private AsyncTask asyncTask;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, TemplateVideoPickerActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    private View.OnClickListener mTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private CreateAdapter.Listener mAdapterListener = new CreateAdapter.Listener() {
        @Override
        public void onCreateClick(CreateAdapter.Item item) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SKIN_CODE, item.getIsSkin());
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_video_picker);
        adapter = new CreateAdapter(this);
        adapter.setListener(mAdapterListener);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Two columns, and newly inserted items animate in over 500 ms.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        recyclerView.getItemAnimator().setAddDuration(500);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        findViewById(R.id.left).setOnClickListener(mTitleClickListener);
        AsyncTaskCompat.executeParallel(asyncTask = new LoadDataTask());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (asyncTask != null)
            asyncTask.cancel(true);
    }

    private class LoadDataTask extends AsyncTask<Object, Object, BomCreate> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected BomCreate doInBackground(Object... objects) {
            BomCreate templateVideo;
            // Any exception while reading the extra or fetching the data becomes null, which
            // onPostExecute treats as failure.
            try {
                String url = getIntent().getStringExtra(EXTRA_URL);
                templateVideo = BomCreate.getDataFromUrl(TAG, url);
            } catch (Exception e) {
                e.printStackTrace();
                templateVideo = null;
            }
            return templateVideo;
        }

        @Override
        protected void onCancelled() {
            // Cancelling the task also drops the requests filed under this screen's TAG.
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(BomCreate data) {
            // With no data the screen closes and shows a failure toast. Otherwise the adapter,
            // created empty in onCreate, gets every item, and the whole range from position 0 is
            // announced as inserted so the add animation runs.
            if (data == null) {
                finish();
                Toast.makeText(TemplateVideoPickerActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
            } else {
                progressBar.setVisibility(View.GONE);
                adapter.addAll(data);
                adapter.notifyItemRangeInserted(0, adapter.getItemCount());
            }
        }
    }
}
