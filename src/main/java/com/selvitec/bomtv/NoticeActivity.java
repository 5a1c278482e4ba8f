/*
 * Loads the notice list in the background and shows it in a vertical RecyclerView. onCreate starts
 * NoticeDataLoadTask, which fetches items through Notice.getItems under TAG. onDestroy cancels the
 * task, and its onCancelled drops the tagged VolleyUtils requests. On success the progress bar is
 * hidden and either an empty-data message or a NoticeAdapter is shown; on failure a toast appears
 * and the screen closes.
 */
package com.selvitec.bomtv;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitec.bomtv.adapter.NoticeAdapter;
import com.selvitec.bomtv.data.Notice;
import com.selvitec.bomtv.utils.VolleyUtils;

import java.util.ArrayList;

public class NoticeActivity extends AppCompatActivity {

    public static final String TAG = NoticeActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;

    private AsyncTask mAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        findViewById(R.id.back).setOnClickListener(mBackClickListener);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Kept in mAsyncTask so onDestroy can cancel it.
        AsyncTaskCompat.executeParallel(mAsyncTask = new NoticeDataLoadTask());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
    }

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private class NoticeDataLoadTask extends AsyncTask<Object, Object, ArrayList<Notice> > {

        @Override
        protected ArrayList<Notice> doInBackground(Object[] params) {
            try {
                // Any exception from the fetch becomes a null result, which onPostExecute treats
                // as failure.
                return Notice.getItems(TAG);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(ArrayList<Notice> result) {
            // An empty list and null differ: an empty list shows a message and the screen stays,
            // while null closes the screen after a toast.
            if (result != null) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                if (result.isEmpty()) {
                    ((TextView) findViewById(R.id.textView)).setText(R.string.there_is_no_data);
                } else {
                    NoticeAdapter adapter = new NoticeAdapter(NoticeActivity.this);
                        adapter.addAll(result);
                    // The adapter is attached once, holding the full list.
                    mRecyclerView.setAdapter(adapter);
                }

            } else {
                Toast.makeText(NoticeActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

}
