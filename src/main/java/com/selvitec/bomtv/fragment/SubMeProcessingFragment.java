/*
 * Shows the saved templates of one kind, invitation or video, in a two-column grid, and lets the
 * user edit or delete them. Each load runs LoadData, which reads every file of the template save
 * directory on a background thread. It keeps the templates whose invitation flag matches the
 * fragment argument and records in mAdapterMap which file each one came from. The edit and delete
 * callbacks use that map to act on the file behind an item. A load starts when the view is created
 * and again whenever the edit screen returns, and the running load is cancelled when the view is
 * destroyed.
 */
package com.selvitec.bomtv.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.TemplateCreateActivity;
import com.selvitec.bomtv.adapter.MeAdapter;
import com.selvitec.bomtv.template.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class SubMeProcessingFragment extends Fragment {

    /**
     * Argument key for the kind to list: createInvitationFragment stores true, createVideoFragment
     * stores false, and LoadData reads it with a default of true.
     */
    private static final String ARGS_IS_INVITATION = "ARGS_IS_INVITATION";
    /**
     * Request code of the edit screen; onActivityResult reloads the list when a result comes back
     * with this code.
     */
    private static final int REQUEST_CODE = 2415;

    public static Fragment createInvitationFragment(){
        Bundle args = new Bundle();
        args.putBoolean(ARGS_IS_INVITATION, true);

        Fragment fragment = new SubMeProcessingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment createVideoFragment(){
        Bundle args = new Bundle();
        args.putBoolean(ARGS_IS_INVITATION, false);

        Fragment fragment = new SubMeProcessingFragment();
        fragment.setArguments(args);
        return fragment;
    }


    private MeAdapter mAdapter;
    /**
     * Callbacks for the buttons on each grid item; both look the item up in mAdapterMap to find
     * its saved file.
     */
    private MeAdapter.Listener mListener = new MeAdapter.Listener() {
        @Override
        public void onEditClick(final MeAdapter.Item item, final MeAdapter.Holder holder) {
            // Editing first deletes the saved file and opens the edit screen only if that deletion
            // succeeds. The cast to Template holds because every item is a Template added by
            // LoadData.
            if (mAdapterMap.get(item).delete()){
                startActivityForResult(TemplateCreateActivity.createIntent(getActivity(), (Template) item), REQUEST_CODE);
            }
        }

        @Override
        public void onDeleteClick(final MeAdapter.Item item, final MeAdapter.Holder holder) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_msg)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The file is deleted before the item leaves the adapter, so a failed
                            // deletion keeps the item on screen and only shows a toast.
                            if (mAdapterMap.get(item).delete()){
                                //success
                                mAdapter.remove(item);
                                mAdapter.notifyItemRemoved(holder.getLayoutPosition());
                                // Removing the last item shows the same empty message that
                                // LoadData shows for an empty result.
                                if (mAdapter.isEmpty()){
                                    mTextView.setVisibility(View.VISIBLE);
                                    mTextView.setText(R.string.there_is_no_data);
                                }
                            }else {
                                Toast.makeText(getActivity(), R.string.has_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    };
    /**
     * Maps each listed Template to the file it was read from. It is replaced by a new map on every
     * load, so it only holds the templates currently in the adapter.
     */
    private HashMap<MeAdapter.Item, File> mAdapterMap;

    private ProgressBar mProgressBar;
    private TextView mTextView;

    /**
     * Last load started, kept so onDestroyView can cancel it.
     */
    private AsyncTask mAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_recycler_defaut, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         * SwipeRefreshLayout
         */
        view.findViewById(R.id.refreshView).setEnabled(false);

        /**
         * Bottom progressBar
         */
        view.findViewById(R.id.bottom_progress).setVisibility(View.GONE);

        //recycler view
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(mAdapter = new MeAdapter(getActivity()));
        mAdapter.setListener(mListener);

        //center progress & textview
        mProgressBar = (ProgressBar) view.findViewById(R.id.center_progress);
        mTextView = (TextView) view.findViewById(R.id.textview);

        //load
        AsyncTaskCompat.executeParallel(mAsyncTask = new LoadData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code triggers a reload, so the list always reflects the save directory after
        // the edit screen closes.
        if (requestCode == REQUEST_CODE){
            //reload
            AsyncTaskCompat.executeParallel(mAsyncTask = new LoadData());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mAsyncTask != null){
            // cancel(true) also interrupts the background thread, for example during its sleep,
            // and a cancelled task never reaches onPostExecute.
            mAsyncTask.cancel(true);
        }
    }

    private class LoadData extends AsyncTask<Object, Object, ArrayList<Template>> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);

            // Old items are cleared before loading. The size is read before clear() because the
            // removed range must cover the items that were shown.
            if (!mAdapter.isEmpty()) {
                int size = mAdapter.getItemCount();
                mAdapter.clear();
                mAdapter.notifyItemRangeRemoved(0, size);
            }
        }

        @Override
        protected ArrayList<Template> doInBackground(Object[] params) {
            try { Thread.sleep(500); } catch (Exception e) { }//sleep for progress

            //get save dir list
            File[] files = Template.getSaveDir(getActivity()).listFiles();

            //sort by path, descending
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // File.compareTo compares path names lexicographically, and negating it
                    // reverses the order, so "t2" sorts before "t1".
                    return -(lhs.compareTo(rhs));
                }
            });

            FileInputStream fis = null;
            ObjectInputStream ois;

            //get template
            final boolean isInvitation = getArguments().getBoolean(ARGS_IS_INVITATION, true);
            ArrayList<Template> list = new ArrayList<>();
            // A fresh map is built on each load, replacing the entries of the previous one.
            mAdapterMap = new HashMap<>();

            for (File file : files){
                try {
                    fis = new FileInputStream(file);
                    ois = new ObjectInputStream(fis);
                    Template template = ((Template) ois.readObject());
                    // A template of the other kind is skipped, but its stream is still closed
                    // below.
                    if (isInvitation == template.isInvitation()){
                        list.add(template);
                        mAdapterMap.put(template, file);
                    }
                    ois.close();
                } catch (Exception e) {
                    // A file that cannot be opened or does not hold a Template is skipped and the
                    // loop goes on to the next file.
                    e.printStackTrace();
                    // Closes the file when reading it failed, as ois.close() was skipped.
                    try { fis.close(); } catch (Exception ignored) { }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Template> result) {
            // Results are dropped once the fragment's view is gone, which avoids touching a
            // detached view.
            if (null != getView()){
                mProgressBar.setVisibility(View.GONE);

                // An empty result shows the empty message instead of the grid.
                if (result.isEmpty()){
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.there_is_no_data);
                    return;
                }

                mAdapter.addAll(result);
                // The adapter was cleared in onPreExecute, so the inserted range starts at 0 and
                // spans every item now held.
                mAdapter.notifyItemRangeInserted(0, mAdapter.getItemCount());
            }
        }
    }

}
