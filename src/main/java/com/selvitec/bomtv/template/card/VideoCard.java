/*
 * Builds a form card that loads a template of video fields for a chosen skin and shows one image
 * card per field, keeping the filled values as a JSON string in a second sub-item. The constructor
 * inflates the layout and starts a background load. The load uses the selector's value or its
 * default as the skin, fetches the template from the data sub-item's xml_url with that skin
 * appended, and copies any saved JSON values back into the fields. When a field changes, the
 * shared listener rebuilds that JSON from the loaded template. A new code from the picker is
 * stored, the saved JSON is cleared and the template is loaded again.
 */
package com.selvitec.bomtv.template.card;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.TemplateVideoPickerActivity;
import com.selvitec.bomtv.template.Template;
import com.selvitec.bomtv.utils.VolleyUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VideoCard extends TemplateCard {

    private static final String TAG = VideoCard.class.getSimpleName();

    /**
     * Marks the picker's result in parseActivityResult; results with any other request code go to
     * TemplateCard's shared handler.
     */
    public static final int REQUEST_CODE = 2513;

    private Fragment fragment;
    private Template.SubItem videoSelector, videoData;

    /**
     * One listener shared by every image card built in onPostExecute. It reads videoTemplate,
     * which onPostExecute sets before it creates any card.
     */
    private ImageCard.OnItemChangeListener mOnItemChangeListener = new ImageCard.OnItemChangeListener() {

        @Override
        public void onItemChange() {
            // store the sub item values as JSON in the data map
            HashMap<String, String> map = new HashMap<>();
            for (Template.Item item : videoTemplate.getItems()) {
                for (Template.SubItem subItem : item.getSubItems()) {
                    String key = subItem.getKey();
                    String value = subItem.getMap().get("value");
                    // A cell not filled yet goes in as "", since a JSON null reads back as "null".
                    map.put(key, value == null ? "" : value);
                }
            }
            // Every key of the loaded template is written, so two cells a and b with only a filled
            // as x give an object with a set to x and b set to "".
            videoData.getMap().put("value", new JSONObject(map).toString());

        }
    };
    private Template videoTemplate;

    private View baseView;
    private View progressBar;
    private LinearLayout linearLayout;

    /**
     * Holds the latest LoadData only, since each reload replaces it, so cancelNetworkTask reaches
     * only the most recent load.
     */
    private AsyncTask asyncTask;

    public VideoCard(Fragment fragment, ViewGroup parent, Template.SubItem videoSelector, Template.SubItem videoData) {
        super(parent);
        this.fragment = fragment;

        // 0. create view
        this.baseView = LayoutInflater.from(getContext()).inflate(R.layout.t_fragment_write, parent, false);
        linearLayout = (LinearLayout) baseView.findViewById(R.id.linearLayout);
        progressBar = baseView.findViewById(R.id.progressBar);

        // 1. get videos
        this.videoSelector = videoSelector;
        this.videoData = videoData;

        // 2. get multi preview - view
        asyncTask = new LoadData();
        // The load runs on the parallel executor, so it is not queued behind other AsyncTasks.
        AsyncTaskCompat.executeParallel(asyncTask);
    }

    public View getBaseView() {
        return this.baseView;
    }

    public View.OnClickListener getVideoPickerListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the selector's xml_url. Its result comes back to the fragment,
                // which has to pass it to parseActivityResult for the card to reload.
                fragment.startActivityForResult(TemplateVideoPickerActivity.createIntent(fragment.getActivity(), videoSelector.getMap().get("xml_url")), REQUEST_CODE);
            }
        };
    }

    public void parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String code = data.getStringExtra(TemplateVideoPickerActivity.EXTRA_SKIN_CODE);
                if (!TextUtils.isEmpty(code)) {
                    videoSelector.getMap().put("value", code);
                    // Saved values belong to the old skin. Without clearing them, doInBackground
                    // would copy them into the new template's fields.
                    videoData.getMap().put("value", "");
                    asyncTask = new LoadData();
                    AsyncTaskCompat.executeParallel(asyncTask);
                }
            }
        } else {
            TemplateCard.parseActivityResult(requestCode, resultCode, data, fragment);
        }
    }

    public void cancelNetworkTask() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }

    /**
     * Shows the progress bar, fetches and fills the template off the main thread, then builds one
     * image card per sub-item.
     */
    private class LoadData extends AsyncTask<Object, Object, Template> {

        @Override
        protected void onPreExecute() {
            // Clears the old cards so that a reload does not add a second set below the first.
            linearLayout.removeAllViews();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Template doInBackground(Object[] params) {
            Template data = null;
            try {
                String skin = videoSelector.getMap().get("value");
                // With no skin chosen, the default is used and written back, so the selector then
                // holds the skin that was actually loaded.
                if (TextUtils.isEmpty(skin)) {
                    skin = videoSelector.getMap().get("default");
                    videoSelector.getMap().put("value", skin);
                }
                // select videos
                data = Template.getData(TAG, videoData.getMap().get("xml_url") + skin);
                if (!TextUtils.isEmpty(videoData.getMap().get("value"))) {
                    JSONObject value = new JSONObject(videoData.getMap().get("value"));
                    for (Template.Item item : data.getItems()) {
                        for (Template.SubItem subItem : item.getSubItems()) {
                            String key = subItem.getKey();
                            // optString gives "" for a missing key, so a missing or empty saved
                            // value leaves the template's own value in place.
                            String v = value.optString(key);
                            if (!TextUtils.isEmpty(v)) {
                                subItem.getMap().put("value", v);
                            }
                        }

                    }
                }

            } catch (Exception e) {
                // error
                e.printStackTrace();
                // Any exception, from the fetch or from the JSON parse, gives null, which
                // onPostExecute treats as a failed load.
                data = null;
            }
            return data;
        }

        protected void onCancelled() {
            // Cancels every queued Volley request tagged TAG. The tag is static, so this also
            // reaches requests from other VideoCard instances.
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(Template result) {
            // A fragment that is no longer visible gets no update: the result is dropped and the
            // progress bar stays shown.
            if (!fragment.isVisible()) {
                return;
            }
            if (result == null) {
                // On failure the screen is left through a back press and a short toast is shown.
                fragment.getActivity().onBackPressed();
                Toast.makeText(fragment.getActivity(), R.string.has_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            // setup view
            videoTemplate = result;
            progressBar.setVisibility(View.GONE);
            ArrayList<Template.Item> items = result.getItems();
            for (Template.Item item : items) {
                for (Template.SubItem subItem : item.getSubItems()) {
                    // A sub-item for which createImageCard returns null gets no card and no
                    // listener.
                    ImageCard card = TemplateCard.createImageCard(linearLayout, subItem, fragment);
                    if (card != null) {
                        card.setOnItemChangeListener(mOnItemChangeListener);
                        linearLayout.addView(card.getBaseView());
                    }
                }
            }
        }
    }
}
