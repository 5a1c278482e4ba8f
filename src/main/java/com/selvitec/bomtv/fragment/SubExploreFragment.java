/*
 * Shows one paged explore feed as a two-column grid and loads it with background tasks.
 * createFragment stores the feed URL in the arguments, and onViewCreated wires the grid, swipe
 * refresh and item listener, then starts LoadFirstData, which fetches the first page from that URL
 * and fills the adapter. Scrolling near the end starts LoadNextData while the current BomExplore
 * reports more pages, and mIsLoading stops scrolling from starting a second load. mAsyncTask holds
 * the most recently started task so onDestroyView can cancel it, and a cancelled task drops every
 * Volley request carrying this fragment's TAG. Clicks open a video or invitation viewer, and the
 * visit and good counts it returns are added to the clicked row.
 */
package com.selvitec.bomtv.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.app.ShareCompat;
import android.support.v4.os.AsyncTaskCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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
import com.selvitec.bomtv.adapter.ExploreAdapter;
import com.selvitec.bomtv.data.BomExplore;
import com.selvitec.bomtv.utils.VolleyUtils;

public class SubExploreFragment extends Fragment {

    /**
     * Request codes that tell onActivityResult which viewer returned, and so which extras keys to
     * read.
     */
    private static final int REQUEST_CODE_INVITATION = 0x25;
    private static final int REQUEST_CODE_VIDEO = 0x170;

    /**
     * Arguments key for the feed URL that createFragment stores and LoadFirstData reads on its
     * background thread.
     */
    private static final String ARGS_URL = "ARGS_URL";
    /**
     * This page's own tag, so cancelling its requests leaves the other pages' requests alone.
     */
    private final Object TAG = new Object();

    private RecyclerView mRecyclerView;
    private ExploreAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mBottomProgressBar;
    private TextView mTextView;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Page state set by LoadFirstData; null until a first page arrives, and its hasNext() gates
     * both scroll loading and the bottom padding.
     */
    private BomExplore mBomExplore;
    /**
     * Layout position of the last clicked row, read back in onActivityResult to update that row's
     * counts.
     */
    private int mVisitPosition;
    /**
     * True from the start of a page load until its onPostExecute runs with a view; while true,
     * scrolling starts no further load.
     */
    private boolean mIsLoading;

    /**
     * Latest started task; each new start overwrites it, so onDestroyView cancels only that one.
     */
    private AsyncTask mAsyncTask;

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = manager.getChildCount();
            int totalItemCount = manager.getItemCount();
            int pastVisiblesItems = manager.findFirstVisibleItemPosition();

            // Loads more once the last visible position reaches the end: with 6 children shown
            // from first position 14 in a list of 20, 6 + 14 = 20 >= 20, so the next page starts.
            if (mBomExplore != null && mBomExplore.hasNext() && !mIsLoading
                    && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {

                // Set before execute so scroll events that arrive before the task finishes do not
                // start a second load.
                mIsLoading = true;
                AsyncTaskCompat.executeParallel(mAsyncTask = new LoadNextData());
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reloads the first page from the arguments URL; its onPostExecute stops the refresh
            // indicator and replaces the whole list.
            AsyncTaskCompat.executeParallel(mAsyncTask = new LoadFirstData());
        }
    };

    private ExploreAdapter.Listener mListener = new ExploreAdapter.Listener() {
        @Override
        public void onItemClick(ExploreAdapter.Item item, ExploreAdapter.Holder holder) {
            // Kept so the counts that come back from the viewer are applied to this row.
            mVisitPosition = holder.getLayoutPosition();

            if (item.isVideo()) {
                // The video viewer also receives the current visit, good and reply counts, which
                // the invitation viewer is not given.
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
                // Started through the parent fragment with REQUEST_CODE_VIDEO, the code
                // onActivityResult matches for video results.
                getParentFragment().startActivityForResult(intent, REQUEST_CODE_VIDEO);
            } else {
                Intent intent = new InvitationViewActivity.IntentBuilder(getActivity())
                        .title(item.getTitle())
                        .thumbsnail(item.getThumbsnail())
                        .invitationUrl(item.getUrl())
                        .visitUrl(item.getVisitUrl())
                        .goodUrl(item.getGoodUrl())
                        .replyUrl(item.getReplyUrl())
                        .build();
                getParentFragment().startActivityForResult(intent, REQUEST_CODE_INVITATION);
            }
        }

        @Override
        public void onShareClick(ExploreAdapter.Item item, ExploreAdapter.Holder holder) {
            // Shares only the item's URL as plain text through the system chooser.
            ShareCompat
                    .IntentBuilder
                    .from(getActivity())
                    .setText(item.getUrl())
                    .setType("text/*")
                    .startChooser();
        }
    };

    /**
     * Creates a page bound to one feed URL; the URL is kept in the arguments so a recreated
     * fragment still has it.
     */
    public static Fragment createFragment(String url) {
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);

        Fragment fragment = new SubExploreFragment();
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
        // Two columns; the scroll listener casts the layout manager to GridLayoutManager, so it
        // has to stay one.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mRecyclerView.setAdapter(mAdapter = new ExploreAdapter(getActivity()));
        mRecyclerView.addOnScrollListener(mScrollListener);
        mAdapter.setListener(mListener);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshView);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        mProgressBar = (ProgressBar) view.findViewById(R.id.center_progress);
        // The center spinner shows until the first load completes, when LoadFirstData hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        mBottomProgressBar = (ProgressBar) view.findViewById(R.id.bottom_progress);
        mBottomProgressBar.setVisibility(View.GONE);

        mTextView = (TextView) view.findViewById(R.id.textview);
        mTextView.setVisibility(View.GONE);

        // The first load starts only here, after every view field is assigned, since its callbacks
        // touch those views.
        AsyncTaskCompat.executeParallel(mAsyncTask = new LoadFirstData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results change counts, and a missing extra counts as 0. Unknown request
        // codes return before the adapter is touched.
        if (resultCode == Activity.RESULT_OK) {
            int visit_added = 0;
            int good_added = 0;
            switch (requestCode) {
                case REQUEST_CODE_INVITATION:
                    visit_added = data.getIntExtra(InvitationViewActivity.EXTRA_VISIT_ADDED, 0);
                    good_added = data.getIntExtra(InvitationViewActivity.EXTRA_GOOD_ADDED, 0);
                    break;
                case REQUEST_CODE_VIDEO:
                    visit_added = data.getIntExtra(VideoViewActivity.EXTRA_VISIT_ADDED, 0);
                    good_added = data.getIntExtra(VideoViewActivity.EXTRA_GOOD_ADDED, 0);
                    break;
                default:
                    return;
            }
            // Example: a row showing 10 visits that gets visit_added 1 and good_added 0 shows 11
            // visits once notifyItemChanged redraws it.
            mAdapter.getItem(mVisitPosition).addVisitCount(visit_added);
            mAdapter.getItem(mVisitPosition).addGoodCount(good_added);
            mAdapter.notifyItemChanged(mVisitPosition);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and onCancelled
        // cancels this page's Volley requests.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
    }

    /**
     * Does nothing until a page state exists. The bottom edge uses recyclerview_bottom_padding
     * while more pages may follow, and the regular item padding once hasNext() is false.
     */
    private void setRecyclerViewPadding() {
        if (mBomExplore != null) {
            int padding_default = getResources().getDimensionPixelOffset(R.dimen.recyclerview_item_padding);
            int padding_bottom = mBomExplore.hasNext() ?
                    getResources().getDimensionPixelOffset(R.dimen.recyclerview_bottom_padding) :
                    getResources().getDimensionPixelOffset(R.dimen.recyclerview_item_padding);

            mRecyclerView.setPadding(padding_default, padding_default, padding_default, padding_bottom);
        }
    }

    private class LoadNextData extends AsyncTask<Object, Object, BomExplore> {
        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            mBottomProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected BomExplore doInBackground(Object[] params) {
            BomExplore bomExplore = null;
            try {
                // Exceptions are printed and turned into a null result, which onPostExecute
                // reports with a toast.
                bomExplore = BomExplore.getNextData(TAG, mBomExplore);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bomExplore;
        }

        @Override
        protected void onCancelled() {
            // Cancels every queued request tagged with this fragment's TAG, including ones that
            // another task of this fragment started.
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(BomExplore result) {
            // The UI and mIsLoading are updated while the fragment has its view.
            if (null != getView()) {
                mIsLoading = false;
                mBottomProgressBar.setVisibility(View.GONE);

                if (result == null) {
                    Toast.makeText(getActivity(), R.string.has_failed, Toast.LENGTH_SHORT).show();
                } else {
                    // The adapter is cleared and refilled from the whole result, so the new count
                    // minus the old one is the appended range: 20 items before and 35 after
                    // notifies 15 inserted at position 20.
                    int position = mAdapter.getItemCount();

                    mAdapter.clear();
                    mAdapter.addAll(result);
                    mAdapter.notifyItemRangeInserted(position, mAdapter.getItemCount() - position);

                    setRecyclerViewPadding();
                }
            }
        }
    }

    private class LoadFirstData extends AsyncTask<Object, Object, BomExplore> {
        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            // Hides an earlier failure or no-data message before reloading.
            mTextView.setVisibility(View.GONE);
        }

        @Override
        protected BomExplore doInBackground(Object[] params) {
            BomExplore bomExplore = null;
            try {
                String url = getArguments().getString(ARGS_URL);
                bomExplore = BomExplore.getFirstData(TAG, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null on any exception, which onPostExecute shows as the failure text.
            return bomExplore;
        }

        @Override
        protected void onCancelled() {
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(BomExplore result) {
            // The spinners and refresh indicator are reset while the fragment has its view.
            if (null != getView()) {
                mIsLoading = false;
                mProgressBar.setVisibility(View.GONE);
                // Stops the swipe indicator whether this load came from a swipe or from
                // onViewCreated.
                mRefreshLayout.setRefreshing(false);


                // A failure keeps the previous page state and list and only shows the failure
                // text.
                if (result == null) {
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.has_failed);
                } else {
                    // An empty page still becomes the current state, so hasNext and the padding
                    // follow it, and the list is emptied.
                    if (result.getItems().isEmpty()) {
                        mBomExplore = result;
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();

                        mTextView.setVisibility(View.VISIBLE);
                        mTextView.setText(R.string.there_is_no_data);
                        setRecyclerViewPadding();
                    } else {
                        // A page with items replaces the state and the adapter contents;
                        // notifyDataSetChanged redraws everything because the whole list may
                        // differ from what was shown.
                        mBomExplore = result;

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
