/*
 * Confirmation screen of template creation. It splits the template's items into text, picture and
 * video groups, using fixed positions that depend on the template type. It shows one row per
 * non-empty group plus a Done button, and tapping a row opens the text, image or video editing
 * fragment for that group. checkData marks each row checked when every item of its group passes
 * its check, and enables Done only when all three groups pass. Done runs CreateTask, which calls
 * Template.create in the background while a progress dialog shows the percentage sent, and
 * finishes the activity on success.
 */
package com.selvitec.bomtv.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.selvitec.bomtv.R;
import com.selvitec.bomtv.template.Template;
import com.selvitec.bomtv.utils.ViewUtils;
import com.selvitec.bomtv.utils.VolleyUtils;
import com.squareup.picasso.Picasso;

public class TemplateConfirmFragment extends Fragment {

    /**
     * Passed to Template.create and to cancelAll in onCancelled, so that cancelling stops the
     * requests sent under this tag. It is also the back stack name of this fragment.
     */
    public static final String TAG = TemplateConfirmFragment.class.getSimpleName();
    private static final String ARGS_TEMPLATE = "ARGS_TEMPLATE";

    /**
     * The three groups handed to the editing fragments and checked by checkData; each array holds
     * references into the template's own item list.
     */
    private Template.Item[] mTextItems;
    private Template.Item[] mPictureItems;
    private Template.Item[] mVideoItems;

    public static Fragment createFragment(Template template) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_TEMPLATE, template);

        Fragment fragment = new TemplateConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Template mTemplate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTemplate = getArguments().getParcelable(ARGS_TEMPLATE);
        assert mTemplate != null;

        // Wedding invitations read items 1 to 3 as text, 4 to 6 as pictures and 7 to 8 as videos;
        // position 0 is not read by this screen.
        if (mTemplate.isInvitation()){
            if (mTemplate.isWedding()){
                //text
                mTextItems = new Template.Item[3];
                mTextItems[0] = mTemplate.getItems().get(1);
                mTextItems[1] = mTemplate.getItems().get(2);
                mTextItems[2] = mTemplate.getItems().get(3);

                //picture
                mPictureItems = new Template.Item[3];
                mPictureItems[0] = mTemplate.getItems().get(4);
                mPictureItems[1] = mTemplate.getItems().get(5);
                mPictureItems[2] = mTemplate.getItems().get(6);

                //video
                mVideoItems = new Template.Item[2];
                mVideoItems[0] = mTemplate.getItems().get(7);
                mVideoItems[1] = mTemplate.getItems().get(8);
            }else if (mTemplate.isBaby()){
                //text
                mTextItems = new Template.Item[3];
                // Baby invitations use the same three text positions, but take four pictures from
                // 4 to 7 and two videos from 8 to 9.
                mTextItems[0] = mTemplate.getItems().get(1);
                mTextItems[1] = mTemplate.getItems().get(2);
                mTextItems[2] = mTemplate.getItems().get(3);

                //picture
                mPictureItems = new Template.Item[4];
                mPictureItems[0] = mTemplate.getItems().get(4);
                mPictureItems[1] = mTemplate.getItems().get(5);
                mPictureItems[2] = mTemplate.getItems().get(6);
                mPictureItems[3] = mTemplate.getItems().get(7);

                //video
                mVideoItems = new Template.Item[2];
                mVideoItems[0] = mTemplate.getItems().get(8);
                mVideoItems[1] = mTemplate.getItems().get(9);
            }
        }else if (mTemplate.isVideo()){
            //text
            mTextItems = new Template.Item[1];
            // Video templates have one text item at 1 and one picture at 2. The empty video group
            // hides the video row.
            mTextItems[0] = mTemplate.getItems().get(1);

            //picture
            mPictureItems = new Template.Item[1];
            mPictureItems[0] = mTemplate.getItems().get(2);

            //video
            mVideoItems = new Template.Item[0];
        }else {
            //text
            mTextItems = new Template.Item[0];
            //picture
            mPictureItems = new Template.Item[0];
            //video
            mVideoItems = new Template.Item[0];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.t_fragment_confirm, container, false);
    }

    private View mTextConfirm;
    private View mPictureConfirm;
    private View mVideoConfirm;
    private View mDone;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //image
        ImageView imageView = (ImageView) view.findViewById(R.id.thumbsnail);
        // Loads the thumbnail into a square of the template picture size, center cropped, with a
        // light grey placeholder until it arrives.
        Picasso.with(getActivity())
                .load(mTemplate.getThumbsnail())
                .placeholder(new ColorDrawable(0xffe6e6e6))
                .resizeDimen(R.dimen.template_picture_size, R.dimen.template_picture_size)
                .centerCrop()
                .into(imageView);

        //title
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(mTemplate.getTitle());

        //view
        mTextConfirm = view.findViewById(R.id.confirm_text);
        mPictureConfirm = view.findViewById(R.id.confirm_picture);
        mVideoConfirm = view.findViewById(R.id.confirm_video);
        mDone = view.findViewById(R.id.confirm_done);

        //set listener
        mTextConfirm.setOnClickListener(mClickListener);
        mPictureConfirm.setOnClickListener(mClickListener);
        mVideoConfirm.setOnClickListener(mClickListener);
        mDone.setOnClickListener(mClickListener);

        //gone check
        if (mTextItems.length == 0) mTextConfirm.setVisibility(View.GONE);
        if (mPictureItems.length == 0) mPictureConfirm.setVisibility(View.GONE);
        if (mVideoItems.length == 0) mVideoConfirm.setVisibility(View.GONE);

        //nothing to edit
        if (mTextItems.length == 0 &&
                mPictureItems.length == 0 &&
                mVideoItems.length == 0){
            // With nothing to edit, the activity is closed with a failure toast. Otherwise
            // checkData sets the initial checked state of the rows and of Done.
            getActivity().finish();
            Toast.makeText(getActivity(), R.string.has_failed, Toast.LENGTH_SHORT).show();
        }else{
            checkData();
        }
    }

    /**
     * Each editing fragment is added into this fragment's own container, on top of it, and put on
     * the back stack. Pressing back, or the editor's Complete button, therefore returns to this
     * screen.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.confirm_text:
                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(getId(), TemplateTextFragment.createFragment(mTextItems))
                            .addToBackStack(TemplateTextFragment.TAG)
                            .commit();
                    break;
                case R.id.confirm_picture:
                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(getId(), TemplateImageFragment.createFragment(mPictureItems))
                            .addToBackStack(TemplateImageFragment.TAG)
                            .commit();
                    break;
                case R.id.confirm_video:
                    getFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(getId(), TemplateVideoFragment.createFragment(mVideoItems))
                            .addToBackStack(TemplateVideoFragment.TAG)
                            .commit();
                    break;
                case R.id.confirm_done:
                    AsyncTaskCompat.executeParallel(new CreateTask());
                    break;
            }
        }
    };

    /**
     * Once an item fails, a group's flag stays false for the rest of its loop, and an empty group
     * counts as passed. For example, text items that pass, fail and pass give text false, so the
     * text row is unchecked and Done is disabled.
     */
    public void checkData(){
        boolean text = true;
        boolean picture = true;
        boolean video = true;

        for (Template.Item item : mTextItems){
            if (text && item.checkValue()){
                text = true;
            }else{
                text = false;
            }
        }

        for (Template.Item item : mPictureItems){
            if (picture && item.checkValue()){
                picture = true;
            }else{
                picture = false;
            }
        }

        for (Template.Item item : mVideoItems){
            if (video && item.checkValue()){
                video = true;
            }else{
                video = false;
            }
        }

        //check
        ViewUtils.setChecked(mTextConfirm, text);
        ViewUtils.setChecked(mPictureConfirm, picture);
        ViewUtils.setChecked(mVideoConfirm, video);
        // Done needs every group to pass, so hidden empty groups never block it.
        ViewUtils.setEnable(mDone, text && picture && video);
    }

    /**
     * Creates the template on the server while a progress dialog is shown; its results and
     * progress arrive on the main thread.
     */
    private class CreateTask extends AsyncTask<Object, Integer, Boolean>{

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setIndeterminate(false);
            dialog.setMax(100);
            // The dialog cannot be dismissed by back or by an outside tap; only its Cancel button
            // stops the task.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the task runs onCancelled instead of onPostExecute.
                    cancel(true);
                }
            });
            dialog.show();
        }


        @Override
        protected Boolean doInBackground(Object[] params) {
            // Stays null when create throws, and onPostExecute treats null the same as false.
            Boolean value = null;

            try{
                value = Template.create(TAG, mTemplate, new Response.ProgressListener() {
                    @Override
                    public void onProgress(long transferredBytes, long totalSize) {
                        // The value is the percentage sent. For example, 250 of 1000 bytes sent
                        // gives 25.
                        publishProgress((int) (transferredBytes*100f/totalSize));
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }

            return value;
        }


        @Override
        protected void onProgressUpdate(Integer[] values) {
            // The dialog's maximum is 100, so the percentage from onProgress maps straight onto
            // the bar.
            dialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is closed and the result reported only while the fragment is visible.
            if (isVisible()){
                dialog.dismiss();
                if (result != null && result){
                    getActivity().finish();
                    Toast.makeText(getActivity(), R.string.template_create_success, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), R.string.has_failed, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

}
