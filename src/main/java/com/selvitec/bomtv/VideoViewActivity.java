/*
 * Shows one video's details from launch-intent extras built by IntentBuilder: title, thumbnail,
 * and visit, like and reply counts. It offers actions to share, download, play externally, like,
 * and read replies in an embedded web view. On first creation VisitTask posts a visit, and a tap
 * on the like count runs GoodTask; each success bumps a counter and the displayed count. The
 * counters survive recreation through saved state and go back to the caller as a RESULT_OK result
 * in finish(). Download receivers are tracked in a list, so each is unregistered either on its own
 * completion or in onDestroy.
 */
package com.selvitec.bomtv;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.app.ShareCompat;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitec.bomtv.utils.ScreenUtils;
import com.selvitec.bomtv.utils.VolleyUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VideoViewActivity extends AppCompatActivity {

    /**
     * Result and saved-state keys for how many visits and likes this screen added.
     */
    public static final String EXTRA_VISIT_ADDED = "EXTRA_VISIT_ADDED";
    public static final String EXTRA_GOOD_ADDED = "EXTRA_GOOD_ADDED";

    private static final String TAG = VideoViewActivity.class.getSimpleName();
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_THUMBSNAIL = "EXTRA_THUMBSNAIL";
    private static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";
    private static final String EXTRA_VISIT_COUNT = "EXTRA_VISIT_COUNT";
    private static final String EXTRA_GOOD_COUNT = "EXTRA_GOOD_COUNT";
    private static final String EXTRA_REPLY_COUNT = "EXTRA_REPLY_COUNT";
    private static final String EXTRA_VISIT_URL = "EXTRA_VISIT_URL";
    private static final String EXTRA_REPLY_URL = "EXTRA_REPLY_URL";
    private static final String EXTRA_GOOD_URL = "EXTRA_GOOD_URL";

    /**
     * Counts added by successful posts during this screen's life, not the totals on display.
     */
    private int mGoodCount = 0;
    private int mVisitCount = 0;

    /**
     * Holds the most recently started task, which is the only one onDestroy cancels.
     */
    private AsyncTask mAsyncTask;
    private WebView mWebView;
    /**
     * Receivers for downloads not yet reported complete; onDestroy unregisters whatever is still
     * here.
     */
    private final ArrayList<BroadcastReceiver> mDownloadReceivers = new ArrayList<>();

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share:
                    // Shares the video URL as plain text through a chooser.
                    ShareCompat.IntentBuilder.from(VideoViewActivity.this).setText(getIntent().getStringExtra(EXTRA_VIDEO_URL)).setType("text/*").startChooser();
                    break;
                case R.id.save:
                    download(getIntent().getStringExtra(EXTRA_VIDEO_URL));
                    break;
                case R.id.back:
                    onBackPressed();
                    break;
                case R.id.video_layout:
                    // Opens the video URL in an outside player; if no app can handle it, a failure
                    // toast shows instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URL)), "video/*");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(VideoViewActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.good_count:
                    // Each tap starts a new like post, and mAsyncTask then points at that task.
                    AsyncTaskCompat.executeParallel(mAsyncTask = new GoodTask());
                    break;
                case R.id.reply_count:
                    // Replies open in the web view over the screen, and back hides it again.
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(getIntent().getStringExtra(EXTRA_REPLY_URL));
                    break;
            }

        }
    };


    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;
            // Web links load inside the view as the default client decides. Other schemes are
            // offered to another app, falling back to the default when no app accepts them.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                handled = super.shouldOverrideUrlLoading(view, url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    handled = true;
                } catch (ActivityNotFoundException e) {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
            }
            return handled;
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_TITLE));

        TextView goodCount = (TextView) findViewById(R.id.good_count);
        String goodCountStr = getIntent().getStringExtra(EXTRA_GOOD_COUNT);
        // An empty like or reply count hides its view and leaves it without a click listener, so
        // it cannot start a like or open replies.
        if (TextUtils.isEmpty(goodCountStr))
            goodCount.setVisibility(View.INVISIBLE);
        else {
            goodCount.setText(goodCountStr);
            goodCount.setOnClickListener(mClickListener);
        }

        TextView replyCount = (TextView) findViewById(R.id.reply_count);
        String replyCountStr = getIntent().getStringExtra(EXTRA_REPLY_COUNT);
        if (TextUtils.isEmpty(replyCountStr))
            replyCount.setVisibility(View.INVISIBLE);
        else {
            replyCount.setText(replyCountStr);
            replyCount.setOnClickListener(mClickListener);
        }

        TextView visitCount = (TextView) findViewById(R.id.visit_count);
        String visitCountStr = getIntent().getStringExtra(EXTRA_VISIT_COUNT);
        // For visits the whole parent row is hidden, not only the number.
        if (TextUtils.isEmpty(visitCountStr))
            ((View) visitCount.getParent()).setVisibility(View.INVISIBLE);
        else
            visitCount.setText(visitCountStr);

        findViewById(R.id.share).setOnClickListener(mClickListener);
        findViewById(R.id.save).setOnClickListener(mClickListener);
        findViewById(R.id.back).setOnClickListener(mClickListener);
        findViewById(R.id.video_layout).setOnClickListener(mClickListener);

        int width = ScreenUtils.getScreenWidth(this);
        // The thumbnail height is derived from 480 by 270 and the screen width less a 16dp margin
        // on each side. For example, a 1080px wide screen at density 3 gives a 48px margin and
        // passes a width of 984.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        int height = ScreenUtils.getResizeHeight(480, 270, width - margin * 2);

        ImageView imageView = (ImageView) findViewById(R.id.thumbsnail);
        imageView.getLayoutParams().height = height;
        // Picasso's fit() sizes the image to the view's bounds, including the height set just
        // above.
        Picasso.with(this).load(getIntent().getStringExtra(EXTRA_THUMBSNAIL)).fit().into(imageView);

        mWebView = (WebView) findViewById(R.id.webView);
        // Starts hidden; only a click on the reply count shows it.
        mWebView.setVisibility(View.GONE);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The visit is posted once; a recreated screen (e.g. turned) takes back the counts it added.
        if (savedInstanceState == null) {
            AsyncTaskCompat.executeParallel(mAsyncTask = new VisitTask());
        } else {
            mVisitCount = savedInstanceState.getInt(EXTRA_VISIT_ADDED);
            mGoodCount = savedInstanceState.getInt(EXTRA_GOOD_ADDED);
        }

    }

    /**
     * Saves the added counts so a recreated screen still hands them back in finish.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_VISIT_ADDED, mVisitCount);
        outState.putInt(EXTRA_GOOD_ADDED, mGoodCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the last started task is cancelled. Receivers still waiting for a download are
        // unregistered so none outlives the screen.
        if (mAsyncTask != null)
            mAsyncTask.cancel(true);
        for (BroadcastReceiver receiver : mDownloadReceivers)
            unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the reply view, and only then leaves the screen.
        if (mWebView.getVisibility() == View.VISIBLE)
            mWebView.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    /**
     * Builds the launch intent. Every field defaults to the empty string, so an unset count hides
     * its view and an unset visit URL skips the visit post.
     */
    public static class IntentBuilder {

        private Context context;
        private String title = "";
        private String thumbnail = "";
        private String videoUrl = "";
        private String visitUrl = "";
        private String goodUrl = "";
        private String replyUrl = "";
        private String visitCount = "";
        private String goodCount = "";
        private String replyCount = "";

        public IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder title(String title) {
            this.title = title;
            return this;
        }

        public IntentBuilder thumbsnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public IntentBuilder videoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
            return this;
        }

        public IntentBuilder visitUrl(String visitUrl) {
            this.visitUrl = visitUrl;
            return this;
        }

        public IntentBuilder goodUrl(String goodUrl) {
            this.goodUrl = goodUrl;
            return this;
        }

        public IntentBuilder replyUrl(String replyUrl) {
            this.replyUrl = replyUrl;
            return this;
        }

        public IntentBuilder visitCount(String visitCount) {
            this.visitCount = visitCount;
            return this;
        }

        public IntentBuilder goodCount(String goodCount) {
            this.goodCount = goodCount;
            return this;
        }

        public IntentBuilder replyCount(String replyCount) {
            this.replyCount = replyCount;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, VideoViewActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_THUMBSNAIL, thumbnail);
            intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
            intent.putExtra(EXTRA_VISIT_URL, visitUrl);
            intent.putExtra(EXTRA_GOOD_URL, goodUrl);
            intent.putExtra(EXTRA_REPLY_URL, replyUrl);
            intent.putExtra(EXTRA_VISIT_COUNT, visitCount);
            intent.putExtra(EXTRA_GOOD_COUNT, goodCount);
            intent.putExtra(EXTRA_REPLY_COUNT, replyCount);
            return intent;
        }
    }

    @Override
    public void finish() {
        // A result is set only when something was added; otherwise the caller gets whatever result
        // was set before, which by default is cancelled.
        if (mVisitCount != 0 || mGoodCount != 0) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_VISIT_ADDED, mVisitCount);
            intent.putExtra(EXTRA_GOOD_ADDED, mGoodCount);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * Asks for confirmation first. Only the positive button queues the download through the system
     * DownloadManager and listens for its completion.
     */
    private void download(final String url) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.video_download_msg)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file name is the text after the last slash, so a/b/clip.mp4 gives
                        // clip.mp4; with no slash, lastIndexOf gives -1 and the whole URL is used.
                        final String name = url.substring(url.lastIndexOf('/') + 1, url.length());
                        // A one-element array lets the receiver read the id that enqueue returns
                        // after the receiver has been built.
                        final long[] downloadId = new long[1];
                        // Only this download's completion is told; the receiver goes with it, or
                        // with the screen.
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Completions of other downloads, or ones without an id extra
                                // (read as -1), do not match and are ignored. Removing the
                                // receiver from the list before unregistering keeps onDestroy from
                                // unregistering it a second time.
                                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) return;
                                mDownloadReceivers.remove(this);
                                VideoViewActivity.this.unregisterReceiver(this);
                                Toast.makeText(context, R.string.video_download_complete_msg, Toast.LENGTH_SHORT).show();
                            }
                        };
                        mDownloadReceivers.add(receiver);
                        // The receiver is registered before the download is queued.
                        VideoViewActivity.this.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType("video/*");
                        request.setTitle(getString(R.string.app_name));
                        request.setDescription(name);
                        // The file is saved in the public Downloads folder under the derived name,
                        // which also serves as the notification's description.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadId[0] = downloadManager.enqueue(request);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Posts one visit to the visit URL; on success it raises mVisitCount and redraws the visit
     * count.
     */
    public class VisitTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {
            Boolean good;
            try {
                String url = getIntent().getStringExtra(EXTRA_VISIT_URL);
                // An empty visit URL gives false without posting and an exception gives null; only
                // true counts as a visit.
                good = !TextUtils.isEmpty(url) && VolleyUtils.postUrl(TAG, url);
            } catch (Exception e) {
                e.printStackTrace();
                good = null;
            }
            return good;
        }

        /**
         * Drops pending requests tagged with this screen's TAG. GoodTask shares that tag, so this
         * also stops a like in flight.
         */
        @Override
        protected void onCancelled() {
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(Boolean good) {
            if (good != null && good) {
                // The shown count is the launch value plus the visits added here, so "12" with one
                // added shows 13. A count that does not parse as an int leaves the text unchanged.
                mVisitCount++;
                TextView visitCount = (TextView) findViewById(R.id.visit_count);
                String visitCountStr = getIntent().getStringExtra(EXTRA_VISIT_COUNT);
                if (TextUtils.isEmpty(visitCountStr))
                    ((View) visitCount.getParent()).setVisibility(View.INVISIBLE);
                else {
                    try {
                        int count = Integer.parseInt(visitCountStr) + mVisitCount;
                        visitCount.setText(count + "");
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Posts one like while a blocking progress dialog is shown. Success raises mGoodCount and the
     * shown count; false or null shows a failure toast.
     */
    public class GoodTask extends AsyncTask<Object, Object, Boolean> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by back or an outside touch; its only way out is the
            // cancel button, which cancels this task.
            dialog = new ProgressDialog(VideoViewActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(VideoViewActivity.this.getString(R.string.please_wait));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, VideoViewActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            Boolean good;
            try {
                // Waits one second before posting. cancel(true) interrupts the wait, and the catch
                // turns that into null.
                Thread.sleep(1000);
                String url = getIntent().getStringExtra(EXTRA_GOOD_URL);
                good = VolleyUtils.postUrl(TAG, url);
            } catch (Exception e) {
                e.printStackTrace();
                good = null;
            }
            return good;
        }

        /**
         * The dialog is dismissed here too, since onPostExecute does not run for a cancelled task;
         * requests under this screen's TAG are dropped as well.
         */
        @Override
        protected void onCancelled() {
            dialog.dismiss();
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(Boolean good) {
            dialog.dismiss();
            // The same rule as for visits applies: the launch count plus the likes added, with an
            // unparseable count left as it was.
            if (good != null && good) {
                mGoodCount++;
                TextView goodCount = (TextView) findViewById(R.id.good_count);
                String goodCountStr = getIntent().getStringExtra(EXTRA_GOOD_COUNT);
                if (TextUtils.isEmpty(goodCountStr))
                    ((View) goodCount.getParent()).setVisibility(View.INVISIBLE);
                else {
                    try {
                        int count = Integer.parseInt(goodCountStr) + mGoodCount;
                        goodCount.setText(count + "");
                    } catch (Exception ignored) {
                    }
                }
            } else {
                Toast.makeText(VideoViewActivity.this, VideoViewActivity.this.getString(R.string.has_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
