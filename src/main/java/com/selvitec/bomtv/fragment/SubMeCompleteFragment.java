/*
 * Shows a paged list fetched for the current user from one of two URLs built from BomMe.INVITE_URL
 * or BomMe.VIDEO_URL plus Client.getUserNumber(), laid out as a two-column grid. onViewCreated
 * wires the grid and starts LoadFirstData; scrolling near the end starts LoadNextData while mBomMe
 * has more pages, and swipe refresh reloads page one. A delete click asks for confirmation, then
 * DeleteData posts the item's delete URL behind a modal progress dialog and on success removes the
 * item from both the adapter and mBomMe. Every task is stored in mAsyncTask so onDestroyView
 * cancels the latest one, and a cancelled task drops all Volley requests tagged with this
 * fragment's TAG.
 */
package com.selvitec.bomtv.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitec.bomtv.InvitationViewActivity;
import com.selvitec.bomtv.R;
import com.selvitec.bomtv.VideoViewActivity;
import com.selvitec.bomtv.adapter.MeAdapter;
import com.selvitec.bomtv.data.BomMe;
import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.utils.VolleyUtils;

public class SubMeCompleteFragment extends Fragment {

    /**
     * Arguments key for the full list URL that the two factory methods build and LoadFirstData
     * reads.
     */
    private static final String ARGS_COMPLETE_URL = "ARGS_COMPLETE_URL";
    /**
     * This page's own tag, so cancelling its requests leaves the other pages' requests alone.
     */
    private final Object TAG = new Object();

    private RecyclerView mRecyclerView;
    private MeAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mBottomProgressBar;
    private TextView mTextView;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Page state set by LoadFirstData; null until a first page arrives. Its hasNext() gates scroll
     * loading and padding, and DeleteData removes deleted items from its list.
     */
    private BomMe mBomMe;
    /**
     * True while a page load is running; while true, scrolling starts no further load.
     */
    private boolean mIsLoading;

    /**
     * Latest started task, whether a page load or a deletion; each start overwrites it, so
     * onDestroyView cancels only that one.
     */
    private AsyncTask mAsyncTask;

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = manager.getChildCount();
            int totalItemCount = manager.getItemCount();
            int pastVisiblesItems = manager.findFirstVisibleItemPosition();

            // Triggers when the last visible position reaches the end: 4 children shown from first
            // position 8 in a list of 12 gives 12 >= 12.
            if (mBomMe != null && mBomMe.hasNext() && !mIsLoading
                    && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {

                // Set before execute so scroll events that arrive meanwhile do not start a second
                // load.
                mIsLoading = true;
                AsyncTaskCompat.executeParallel(mAsyncTask = new LoadNextData());
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reloads page one from the arguments URL and replaces the list; its onPostExecute
            // stops the indicator.
            AsyncTaskCompat.executeParallel(mAsyncTask = new LoadFirstData());
        }
    };

    private MeAdapter.Listener mListener = new MeAdapter.Listener() {
        @Override
        public void onItemClick(MeAdapter.Item item, MeAdapter.Holder holder) {
            // Opened with startActivity, so no result comes back here and the row's counts are not
            // updated after viewing.
            if (item.isVideo()) {
                Intent intent = new VideoViewActivity.IntentBuilder(getActivity())
                        .title(item.getTitle())
                        .thumbsnail(item.getThumbsnail())
                        .videoUrl(item.getUrl())
                        .visitUrl(item.getVisitUrl())
                        .goodUrl(item.getGoodUrl())
                        .replyUrl(item.getReplyUrl())
                        .visitCount(item.getVisitCount())
                        .goodCount(item.getGoodCount())
                        .replyCount(item.getReplyCount())
                        .build();
                startActivity(intent);
            } else {
                Intent intent = new InvitationViewActivity.IntentBuilder(getActivity())
                        .title(item.getTitle())
                        .thumbsnail(item.getThumbsnail())
                        .invitationUrl(item.getUrl())
                        .visitUrl(item.getVisitUrl())
                        .goodUrl(item.getGoodUrl())
                        .replyUrl(item.getReplyUrl())
                        .build();
                startActivity(intent);
            }
        }

        @Override
        public void onDeleteClick(final MeAdapter.Item item, final MeAdapter.Holder holder) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_msg)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion starts only from the positive button; the negative button
                            // has no listener and just closes the dialog.
                            AsyncTaskCompat.executeParallel(mAsyncTask = new DeleteData(item, holder));
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    };

    /**
     * The user number is read once, here, and fixed into the stored URL.
     */
    public static Fragment createInvitationFragment() {
        Bundle args = new Bundle();
        args.putString(ARGS_COMPLETE_URL, BomMe.INVITE_URL + Client.getUserNumber());

        Fragment fragment = new SubMeCompleteFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as createInvitationFragment but with the video base URL.
     */
    public static Fragment createVideoFragment() {
        Bundle args = new Bundle();
        args.putString(ARGS_COMPLETE_URL, BomMe.VIDEO_URL + Client.getUserNumber());

        Fragment fragment = new SubMeCompleteFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_recycler_defaut, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Two columns; the scroll listener casts the layout manager to GridLayoutManager.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mRecyclerView.setAdapter(mAdapter = new MeAdapter(getActivity()));
        mRecyclerView.addOnScrollListener(mScrollListener);
        mAdapter.setListener(mListener);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshView);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        mProgressBar = (ProgressBar) view.findViewById(R.id.center_progress);
        // The center spinner stays until LoadFirstData's onPostExecute hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        mBottomProgressBar = (ProgressBar) view.findViewById(R.id.bottom_progress);
        mBottomProgressBar.setVisibility(View.GONE);

        mTextView = (TextView) view.findViewById(R.id.textview);
        mTextView.setVisibility(View.GONE);

        // Started last, after every view field it touches is assigned.
        AsyncTaskCompat.executeParallel(mAsyncTask = new LoadFirstData());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled task gets onCancelled instead of onPostExecute, and onCancelled drops this
        // fragment's Volley requests.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
    }

    /**
     * Leaves padding alone until a page state exists; the bottom uses recyclerview_bottom_padding
     * while hasNext() is true and the item padding otherwise.
     */
    private void setRecyclerViewPadding() {
        if (mBomMe != null) {
            int padding_default = getResources().getDimensionPixelOffset(R.dimen.recyclerview_item_padding);
            int padding_bottom = mBomMe.hasNext() ?
                    getResources().getDimensionPixelOffset(R.dimen.recyclerview_bottom_padding) :
                    getResources().getDimensionPixelOffset(R.dimen.recyclerview_item_padding);

            mRecyclerView.setPadding(padding_default, padding_default, padding_default, padding_bottom);
        }
    }

    /**
     * Posts one item's delete URL in the background, shows a blocking progress dialog meanwhile,
     * and on success removes the item from the list.
     */
    private class DeleteData extends AsyncTask<Object, Object, Boolean> {

        private ProgressDialog dialog;
        private MeAdapter.Item item;
        private MeAdapter.Holder holder;

        public DeleteData(MeAdapter.Item item, MeAdapter.Holder holder) {
            this.item = item;
            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setIndeterminate(true);
            // Not cancelable by back or outside touch, so the Cancel button is the only way to
            // close it before the task ends.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling interrupts the background work and leads to onCancelled, so
                    // onPostExecute does not run.
                    cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            Boolean result = false;
            try {
                // Waits one second before posting; an interrupt from cancel lands in the catch and
                // yields false.
                Thread.sleep(1000);
                // The post's Boolean result becomes the task result; any exception gives false.
                result = VolleyUtils.postUrl(TAG, item.getDeleteUrl());
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            // Cancels every request carrying this fragment's TAG, which includes the delete post.
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (null != getView()) {
                dialog.dismiss();

                // Guards against a null Boolean before unboxing; anything but true counts as
                // failure.
                if (result != null && result) {
                    mAdapter.remove(item);
                    // Also out of mBomMe, which the next page's list is rebuilt from.
                    mBomMe.getItems().remove(item);
                    // Notifies at the row the clicked holder occupied, so the grid animates that
                    // single removal.
                    mAdapter.notifyItemRemoved(holder.getLayoutPosition());
                } else {
                    // On failure the item stays in both the adapter and mBomMe.
                    Toast.makeText(getActivity(), R.string.has_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class LoadNextData extends AsyncTask<Object, Object, BomMe> {
        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            mBottomProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected BomMe doInBackground(Object[] params) {
            BomMe bomMe = null;
            try {
                // Exceptions are printed and give null, which onPostExecute reports with a toast.
                bomMe = BomMe.getNextData(TAG, mBomMe);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bomMe;
        }

        @Override
        protected void onCancelled() {
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(BomMe result) {
            // The UI and mIsLoading are updated while the fragment has its view.
            if (null != getView()) {
                mIsLoading = false;
                mBottomProgressBar.setVisibility(View.GONE);

                if (result == null) {
                    Toast.makeText(getActivity(), R.string.has_failed, Toast.LENGTH_SHORT).show();
                } else {
                    // The adapter is cleared and refilled from the whole result, so the appended
                    // range is new minus old count: 12 before and 24 after notifies 12 inserted at
                    // 12.
                    int position = mAdapter.getItemCount();

                    mAdapter.clear();
                    mAdapter.addAll(result);
                    mAdapter.notifyItemRangeInserted(position, mAdapter.getItemCount() - position);

                    setRecyclerViewPadding();
                }
            }
        }
    }

    private class LoadFirstData extends AsyncTask<Object, Object, BomMe> {
        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            // Hides an earlier failure or no-data message before the reload.
            mTextView.setVisibility(View.GONE);
        }

        @Override
        protected BomMe doInBackground(Object[] params) {
            BomMe bomMe = null;
            try {
                // Read on the background thread from the arguments set by a factory method.
                String url = getArguments().getString(ARGS_COMPLETE_URL);
                bomMe = BomMe.getFirstData(TAG, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null on any exception, which onPostExecute shows as the failure text.
            return bomMe;
        }

        @Override
        protected void onCancelled() {
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(BomMe result) {
            // The spinner, refresh indicator and mIsLoading are reset while the fragment has its
            // view.
            if (null != getView()) {
                mIsLoading = false;
                mProgressBar.setVisibility(View.GONE);
                // Stops the swipe indicator whether the load came from a swipe or from
                // onViewCreated.
                mRefreshLayout.setRefreshing(false);

                // A failure keeps the previous mBomMe and list and only shows the failure text.
                if (result == null) {
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.has_failed);
                } else {
                    // An empty page replaces mBomMe, empties the list and shows the no-data text.
                    if (result.getItems().isEmpty()) {
                        mBomMe = result;
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();

                        mTextView.setVisibility(View.VISIBLE);
                        mTextView.setText(R.string.there_is_no_data);
                        setRecyclerViewPadding();
                    } else {
                        // A page with items replaces the state and the adapter contents, and
                        // notifyDataSetChanged redraws the whole list.
                        mBomMe = result;

                        mAdapter.clear();
                        mAdapter.addAll(result);
                        mAdapter.notifyDataSetChanged();

                        setRecyclerViewPadding();
                    }
                }
            }
        }
    }
}
