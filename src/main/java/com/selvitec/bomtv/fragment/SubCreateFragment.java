/*
 * Shows one category's items in a two-column grid with pull-to-refresh. createFragment stores the
 * category URL in the arguments. LoadData fetches a BomCreate from that URL off the main thread,
 * tagging its network requests with this page's TAG. onPostExecute then refills the adapter or
 * shows a failure or empty message. Tapping a sample opens a video or invitation viewer, and
 * tapping create opens the template screen with the item's form URL. Destroying the view cancels
 * the running load and its queued requests.
 */
package com.selvitec.bomtv.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvitec.bomtv.InvitationViewActivity;
import com.selvitec.bomtv.R;
import com.selvitec.bomtv.TemplateCreateActivity;
import com.selvitec.bomtv.VideoViewActivity;
import com.selvitec.bomtv.adapter.CreateAdapter;
import com.selvitec.bomtv.data.BomCreate;
import com.selvitec.bomtv.utils.VolleyUtils;

public class SubCreateFragment extends Fragment {
    /**
     * This page's own tag, so cancelling its requests leaves the other pages' requests alone.
     */
    private final Object TAG = new Object();
    /**
     * Bundle key for the category URL.
     */
    private static final String ARGS_URL = "ARGS_URL";

    // view
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Created anew with each view, so items do not carry over to a recreated view.
     */
    private CreateAdapter mAdapter;

    // Async
    private AsyncTask mAsyncTask;

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reload data
            AsyncTaskCompat.executeParallel(mAsyncTask = new LoadData());
        }
    };

    private CreateAdapter.Listener mListener = new CreateAdapter.Listener() {
        @Override
        public void onSampleClick(CreateAdapter.Item item) {
            // Sample taps branch on the item type, and both viewers receive the title, thumbnail
            // and item URL.
            if(item.isVideo()) {
                // View Video
                Intent intent = new VideoViewActivity.IntentBuilder(getActivity())
                        .title(item.getTitle())
                        .thumbsnail(item.getThumbsnail())
                        .videoUrl(item.getUrl())
                        .build();
                startActivity(intent);
            } else {
                // View Invitation
                Intent intent = new InvitationViewActivity.IntentBuilder(getActivity())
                        .title(item.getTitle())
                        .thumbsnail(item.getThumbsnail())
                        .invitationUrl(item.getUrl())
                        .build();
                startActivity(intent);

            }
        }

        @Override
        public void onCreateClick(CreateAdapter.Item item) {
            // Creation uses the item's form URL, not its sample URL.
            Intent intent = TemplateCreateActivity.createIntent(getActivity(), item.getformUrl());
            startActivity(intent);
        }
    };

    /**
     * Called by MainCreateFragment; the URL travels in the arguments so it survives when the
     * system recreates the fragment.
     */
    public static Fragment createFragment(String url) {
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);

        Fragment fragment = new SubCreateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_recycler_defaut, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Visible False
        view.findViewById(R.id.bottom_progress).setVisibility(View.GONE);

        // Get Padding Size
        int padding = getResources().getDimensionPixelOffset(R.dimen.recyclerview_item_padding);

        // Configure Recyclerview
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setPadding(padding, padding, padding, padding);
        // Two columns, with equal padding on all sides from the dimension resource.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(mAdapter = new CreateAdapter(getActivity()));
        mAdapter.setListener(mListener);

        // Configure SwipeRefreshLayout
        mRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refreshView);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        // Configure Progress
        mProgressBar = (ProgressBar)view.findViewById(R.id.center_progress);
        mProgressBar.setVisibility(View.VISIBLE);

        // Textview
        mTextView = (TextView)view.findViewById(R.id.textview);
        mTextView.setVisibility(View.GONE);

        // 데이터 로딩
        AsyncTaskCompat.executeParallel(mAsyncTask = new LoadData());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(null != mAsyncTask) {
            // With cancel(true), onCancelled runs in place of onPostExecute and drops this page's
            // queued requests.
            mAsyncTask.cancel(true);
        }
    }

    private class LoadData extends AsyncTask<Object, Object, BomCreate>{
        @Override
        protected void onPreExecute() {
            // The center spinner only shows while the grid is empty; later pulls rely on the swipe
            // indicator.
            if(mAdapter.isEmpty()) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mTextView.setVisibility(View.GONE);
        }

        @Override
        protected BomCreate doInBackground(Object... params) {
            BomCreate bomCreate;
            try {
                // The arguments come from createFragment; any exception, including a missing URL,
                // becomes a null result.
                String url = getArguments().getString(ARGS_URL);
                bomCreate = BomCreate.getDataFromUrl(TAG, url);
            }catch(Exception e){
                e.printStackTrace();
                bomCreate = null;
            }
            return bomCreate;
        }

        @Override
        protected void onCancelled() {
            // Requests are queued under this page's own TAG, so other pages keep theirs.
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(BomCreate bomCreate) {
            // A hidden fragment takes the result too, so it shows it when shown again.
            if(null != getView()) {
                mProgressBar.setVisibility(View.GONE);
                mRefreshLayout.setRefreshing(false);
                // A failure keeps any items already shown and puts the failure message above them.
                if(null == bomCreate){
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.has_failed);
                }else if(bomCreate.getItems().isEmpty()){
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.there_is_no_data);
                }else {
                    // Replaces the list rather than appending, so a refresh does not duplicate
                    // items.
                    mAdapter.clear();
                    mAdapter.addAll(bomCreate);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
