/*
 * Lets the user pick up to a given number of images from the device's media store, or take one new
 * photo, and hands the chosen file paths back to the caller with RESULT_OK. onCreate wires the
 * buttons and starts InitTask. On a background thread, InitTask reads every image row newest first
 * and builds one flat list in which a date-title String comes before the Files taken that day. Its
 * onPostExecute wraps that list in SimpleAdapter and makes titles span the whole three-column row.
 * SimpleAdapter keeps the checked positions and caps them at the count from the intent, and the
 * right button reads them back out. A camera shot skips the grid and returns its single path at
 * once.
 */
package com.selvitec.bomtv;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ImageSelectorActivity extends AppCompatActivity {
    /**
     * Key of the result extra; the value is a String[] of file paths, holding one entry when it
     * comes from the camera.
     */
    public static final String EXTRA_FILE_PATH_ARRAY = "EXTRA_FILE_PATH_ARRAY";
    private static final String EXTRA_MAX_COUNT = "EXTRA_MAX_COUNT";
    private static final int REQUEST_CODE_CAMERA = 125;
    private static final String STATE_TEMP_CAMERA_FILE = "STATE_TEMP_CAMERA_FILE";

    /**
     * maxCount caps how many images may be checked at once; 0 or less lets none be checked,
     * because the adapter only adds a check while max is above the current count.
     */
    public static Intent createIntent(Context context, int maxCount) {
        Intent intent = new Intent(context, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        return intent;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, 1);
        return intent;
    }

    /**
     * File the camera app was told to write into; it is set on each camera press, read back in
     * onActivityResult and kept across re-creation through the saved state.
     */
    private File mTempCameraFile;

    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        // A screen made again while the camera app was open still knows the file it asked for.
        if (savedInstanceState != null) {
            mTempCameraFile = (File) savedInstanceState.getSerializable(STATE_TEMP_CAMERA_FILE);
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Three columns; date titles take all three through the span lookup set once the data has
        // loaded.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleAdapter adapter = ((SimpleAdapter) mRecyclerView.getAdapter());
                if (adapter == null || adapter.getCheckedCount() == 0) {
                    finish();
                } else {
                    Intent data = new Intent();
                    // Paths come back in list order, which is newest first by date taken, not the
                    // order in which they were tapped.
                    data.putExtra(EXTRA_FILE_PATH_ARRAY, adapter.getCheckedItem());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nanoTime gives a new name on each press, so a second press does not overwrite an
                // earlier shot in the external cache directory.
                mTempCameraFile = new File(getExternalCacheDir(), System.nanoTime() + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full image to this file, so the result
                // only needs the path kept here.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempCameraFile));
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        });

        // The grid has no adapter until InitTask finishes; until then the right button closes as
        // it does with nothing checked.
        AsyncTaskCompat.executeParallel(new InitTask());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a re-created screen would have a null file when the camera result arrives.
        outState.putSerializable(STATE_TEMP_CAMERA_FILE, mTempCameraFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera leaves the screen open and the grid unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) {
                Intent intent = new Intent();
                // The photo path is returned alone, ignoring any checks in the grid and the
                // maximum count.
                intent.putExtra(EXTRA_FILE_PATH_ARRAY, new String[]{mTempCameraFile.getPath()});
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Loads the image list off the main thread; the result mixes date-title Strings and Files,
     * which SimpleAdapter tells apart by class.
     */
    private class InitTask extends AsyncTask<Object, Object, ArrayList<Object>> {

        @Override
        protected ArrayList<Object> doInBackground(Object[] params) {
            // A null projection fetches all columns; sorting by DATE_TAKEN descending keeps each
            // day's rows together.
            Cursor cur = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            ArrayList<Object> list = new ArrayList<Object>();
            if (cur.moveToFirst()) {
                // The pattern puts localized suffix strings after the year, month and day digits,
                // so every row from one calendar day formats to the same title.
                SimpleDateFormat sdf
                        = new SimpleDateFormat("yyyy" + getString(R.string.year) +
                        " MM" + getString(R.string.month) +
                        " dd" + getString(R.string.day), Locale.getDefault());
                int dateColumn = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    // DATE_TAKEN is in epoch milliseconds; a row without a date reads as 0, and
                    // sorts last.
                    String date = sdf.format(new Date(cur.getLong(dateColumn)));
                    // Because rows arrive sorted, a day's title is added only before its first
                    // image; for example, two shots on one day and one on the day before give
                    // [title, file, file, title, file].
                    if (list.contains(date) == false) list.add(date);
                    list.add(new File(cur.getString(dataColumn)));
                } while (cur.moveToNext());
            }
            cur.close();

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> objects) {
            // The maximum defaults to 1 when the intent carries no count.
            final SimpleAdapter adapter = new SimpleAdapter(
                    ImageSelectorActivity.this, objects,
                    getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
            mRecyclerView.setAdapter(adapter);
            GridLayoutManager manager = ((GridLayoutManager) mRecyclerView.getLayoutManager());
            // For example, [title, file, file, file, file] puts the title on a full row, three
            // images on the next row and the fourth alone on the row after.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter.getItemViewType(position)) {
                        case SimpleAdapter.TYPE_TITLE:
                            return 3;
                        default:
                            return 1;
                    }
                }
            });
        }
    }

    /**
     * Grid adapter over the mixed title/File list; checked maps the list positions of chosen
     * images to true, and unchecking removes the key instead of storing false.
     */
    private class SimpleAdapter extends RecyclerView.Adapter {
        private static final int TYPE_TITLE = 1;
        private static final int TYPE_IMAGE = 2;

        private ArrayList<Object> list;
        private SparseArray<Boolean> checked;
        private LayoutInflater inflater;

        private Context context;

        private int max;

        public SimpleAdapter(Context context, ArrayList<Object> list, int max) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.list = list;
            this.checked = new SparseArray<>();
            this.max = max;
        }

        /**
         * Equals the number of checked images, because unchecked positions are removed rather than
         * kept as false.
         */
        public int getCheckedCount() {
            return checked.size();
        }

        /**
         * Walks every position and keeps only File entries whose position is checked, so titles
         * never appear in the result.
         */
        public String[] getCheckedItem() {
            ArrayList<String> strings = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (getItemViewType(i) == TYPE_IMAGE) {
                    String path = ((File) list.get(i)).getPath();
                    if (checked.get(i, false)) {
                        strings.add(path);
                    }
                }
            }
            return strings.toArray(new String[strings.size()]);
        }

        @Override
        public int getItemViewType(int position) {
            // A File is an image; anything else, that is the date Strings, is a title.
            return list.get(position) instanceof File ? TYPE_IMAGE : TYPE_TITLE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case TYPE_IMAGE:
                    holder = new ImageHolder(inflater.inflate(
                            R.layout.item_image_select_image, parent, false));
                    break;
                default:
                    holder = new TitleHolder(inflater.inflate(
                            R.layout.item_image_select_date, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(holder.getLayoutPosition())) {
                case TYPE_IMAGE:
                    Picasso.with(context)
                            .load((File) list.get(holder.getLayoutPosition()))
                            .resize(300, 300).centerCrop()
                            .into(((ImageHolder) holder).image);
                    // Holders are recycled, so the selection look is set again on every bind or it
                    // would carry over from a previous image.
                    boolean isChecked = checked.get(holder.getLayoutPosition(), false);
                    ((ImageHolder) holder).background.setSelected(isChecked);
                    ((ImageHolder) holder).check.setSelected(isChecked);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read at click time from the holder rather than
                            // captured at bind time, so the listener follows the holder when it is
                            // rebound.
                            int position = holder.getLayoutPosition();
                            boolean isChecked = checked.get(position, false);
                            if (isChecked) {
                                checked.remove(position);
                                notifyItemChanged(position);
                            } else {
                                // A check is added only while fewer than max are checked; with max
                                // 2 and two checked, a third tap shows the toast and changes
                                // nothing, while unchecking always works.
                                if (max > checked.size()) {
                                    checked.put(position, true);
                                    notifyItemChanged(position);
                                } else {
                                    // The string resource takes the maximum as its format
                                    // argument.
                                    Toast.makeText(context, getString(R.string.template_create_image_select_msg, max),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    break;
                default:
                    ((TextView) holder.itemView).setText(list.get(position).toString());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Holds the thumbnail and the two views whose selected state marks a checked image.
     */
    private class ImageHolder extends RecyclerView.ViewHolder {
        private View background;
        private View check;
        private ImageView image;

        public ImageHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            background = itemView.findViewById(R.id.background);
            check = itemView.findViewById(R.id.check);
        }
    }

    private class TitleHolder extends RecyclerView.ViewHolder {
        public TitleHolder(View itemView) {
            super(itemView);
        }
    }
}
