/*
 * Shows one invitation page in a WebView and counts the visit and good posts it makes, so the
 * caller can read them back. A caller builds the launch Intent with IntentBuilder. On a fresh
 * start with a visit URL, onCreate loads the invitation and runs VisitTask. The popup menu can run
 * GoodTask, load the reply URL or share the invitation URL. Both tasks post through VolleyUtils
 * under TAG and bump visitCount or goodCount on success; the counts survive recreation through
 * saved state and finish returns them as RESULT_OK only when one is nonzero.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.app.ShareCompat;
import android.support.v4.os.AsyncTaskCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selvitec.bomtv.utils.VolleyUtils;

import java.util.ArrayList;

public class InvitationViewActivity extends AppCompatActivity {

    /**
     * Result extra keys, also reused as the saved-state keys for the same two counts.
     */
    public static final String EXTRA_VISIT_ADDED = "EXTRA_VISIT_ADDED";
    public static final String EXTRA_GOOD_ADDED = "EXTRA_GOOD_ADDED";

    /**
     * Launch extras written only by IntentBuilder, so callers go through the builder.
     */
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_THUMBSNAIL = "EXTRA_THUMBSNAIL";
    private static final String EXTRA_INVITATION_URL = "EXTRA_INVITATION_URL";
    private static final String EXTRA_VISIT_URL = "EXTRA_VISIT_URL";
    private static final String EXTRA_GOOD_URL = "EXTRA_GOOD_URL";
    private static final String EXTRA_REPLY_URL = "EXTRA_REPLY_URL";

    private static final String TAG = InvitationViewActivity.class.getSimpleName();

    private ProgressBar mProgressBar;
    private WebView mWebView;

    /**
     * Successful good and visit posts made by this screen, carried across recreation and returned
     * in finish.
     */
    private int goodCount = 0, visitCount = 0;
    /**
     * Holds the most recently started task, which onDestroy cancels.
     */
    private AsyncTask mAsyncTask;
    /**
     * Receivers for downloads still running; each removes itself when its own download completes,
     * and onDestroy unregisters whatever remains.
     */
    private final ArrayList<BroadcastReceiver> mDownloadReceivers = new ArrayList<>();

    /**
     * Fluent builder for the launch Intent; each setter returns this so calls chain, with build
     * last.
     */
    public static class IntentBuilder {

        private String title, thumbnail, invitationUrl, visitUrl, goodUrl, replyUrl;
        private Context context;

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

        public IntentBuilder invitationUrl(String url) {
            this.invitationUrl = url;
            return this;
        }

        public IntentBuilder visitUrl(String url) {
            this.visitUrl = url;
            return this;
        }

        public IntentBuilder goodUrl(String url) {
            this.goodUrl = url;
            return this;
        }

        public IntentBuilder replyUrl(String url) {
            this.replyUrl = url;
            return this;
        }



        /**
         * Title, thumbnail and invitation URL are always put, even when null; the three optional
         * URLs are put only when non-empty, because the activity tests hasExtra to decide whether
         * to post a visit or offer the Good and Reply menu items.
         */
        public Intent build() {
            Intent intent = new Intent(context, InvitationViewActivity.class);
            intent.putExtra(EXTRA_TITLE, this.title);
            intent.putExtra(EXTRA_THUMBSNAIL, this.thumbnail);
            intent.putExtra(EXTRA_INVITATION_URL, this.invitationUrl);
            if (!TextUtils.isEmpty(this.visitUrl)) {
                intent.putExtra(EXTRA_VISIT_URL, this.visitUrl);
            }
            if (!TextUtils.isEmpty(this.goodUrl)) {
                intent.putExtra(EXTRA_GOOD_URL, this.goodUrl);
            }
            if (!TextUtils.isEmpty(this.replyUrl)) {
                intent.putExtra(EXTRA_REPLY_URL, this.replyUrl);
            }
            return intent;
        }

    }

    /**
     * Wires the buttons, WebView clients and context menu before loading the invitation URL, so
     * the first page's progress already reaches the bar.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_view);

        findViewById(R.id.back).setOnClickListener(mBackClickListener);
        findViewById(R.id.menu).setOnClickListener(mMenuClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        registerForContextMenu(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_INVITATION_URL));

        // The visit is posted once; a recreated screen (e.g. turned) takes back the counts it added.
        if (savedInstanceState != null) {
            // getInt gives 0 for an absent key, so a restored screen keeps its earlier counts and
            // no new visit is posted.
            visitCount = savedInstanceState.getInt(EXTRA_VISIT_ADDED);
            goodCount = savedInstanceState.getInt(EXTRA_GOOD_ADDED);
        } else if (getIntent().hasExtra(EXTRA_VISIT_URL)) {
            // Only a first start with a visit URL posts; the task is kept in mAsyncTask so
            // onDestroy can cancel it.
            AsyncTaskCompat.executeParallel(mAsyncTask = new VisitTask());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys that onCreate reads back on recreation.
        outState.putInt(EXTRA_VISIT_ADDED, visitCount);
        outState.putInt(EXTRA_GOOD_ADDED, goodCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version check guards these WebView pause and resume calls on older API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit test describes the last element touched in the WebView; only image kinds get a
        // dialog, other kinds fall through with nothing shown.
        WebView.HitTestResult result = mWebView.getHitTestResult();
        if (result == null) {
            return;
        }

        int type = result.getType();
        if (type == WebView.HitTestResult.IMAGE_TYPE ||
            type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
            type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE) {

            // For these image types getExtra holds the image URL.
            final String url = result.getExtra();
            new AlertDialog.Builder(this).setMessage(R.string.image_download_msg).setPositiveButton(R.string.download,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The filename is the text after the last slash; for example "a/b/pic.jpg"
                        // gives "pic.jpg", and a URL ending in "/" gives an empty name.
                        String filename = url.substring(url.lastIndexOf('/')+1, url.length());
                        // One-element array so the anonymous receiver can read the id that is
                        // assigned only after enqueue.
                        final long[] downloadId = new long[1];
                        // Only this download's completion is told; the receiver goes with it, or
                        // with the screen.
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Completion broadcasts carry the finished download's id, with -1
                                // as the default when it is absent; other downloads are ignored.
                                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) return;
                                mDownloadReceivers.remove(this);
                                unregisterReceiver(this);
                                Toast.makeText(context, R.string.image_download_complete_msg, Toast.LENGTH_SHORT).show();
                            }
                        };
                        // Registered before enqueue, so the receiver is already listening when
                        // this download finishes.
                        mDownloadReceivers.add(receiver);
                        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setMimeType("image/*");
                            request.setTitle(getString(R.string.app_name));
                            request.setDescription(filename);
                            // Saved in the public Downloads directory under the name derived
                            // above.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            // This id is what the receiver compares against.
                            downloadId[0] = manager.enqueue(request);
                    }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
        }
    }

    @Override
    public void finish() {
        // A result is set only when something was counted; otherwise the caller gets the default
        // result with no data.
        if (visitCount != 0 || goodCount != 0) {
            Intent intent = new Intent();
                intent.putExtra(EXTRA_VISIT_ADDED, visitCount);
                intent.putExtra(EXTRA_GOOD_ADDED, goodCount);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling leads to the task's onCancelled, which drops VolleyUtils requests tagged TAG.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        // Only receivers whose download has not completed are still here, because finished ones
        // removed and unregistered themselves.
        for (BroadcastReceiver receiver : mDownloadReceivers) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, so after Reply it returns to the invitation; only
        // with no history does the screen close and run finish.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The on-screen back button behaves exactly like the hardware back key.
            onBackPressed();
        }
    };

    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Item ids 0, 1 and 2 map to Good, Reply and Share; Good and Reply appear only when
            // their URL extra was set, and Share always appears.
            PopupMenu menu = new PopupMenu(InvitationViewActivity.this, v);
            if (getIntent().hasExtra(EXTRA_GOOD_URL)) {
                menu.getMenu().add(0, 0, 0, R.string.good);
            }
            if (getIntent().hasExtra(EXTRA_REPLY_URL)) {
                menu.getMenu().add(1, 1, 1, R.string.reply);
            }
            menu.getMenu().add(2, 2, 2, R.string.share);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == 0) {
                        // Each Good tap starts a new task and replaces the one held in mAsyncTask.
                        AsyncTaskCompat.executeParallel(mAsyncTask = new GoodTask());

                    } else if (id == 1) {
                        // Reply opens in the same WebView, so back returns to the invitation.
                        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_REPLY_URL));

                    } else if (id == 2) {
                        // Shares the invitation URL as text through the system chooser.
                        ShareCompat.IntentBuilder.from(InvitationViewActivity.this)
                                .setText(getIntent().getStringExtra(EXTRA_INVITATION_URL))
                                .setType("text/*").startChooser();

                    } else {
                        return false;
                    }

                    return true;
                }

            });
            menu.show();
        }
    };

    /**
     * Link prefixes checked in shouldOverrideUrlLoading, plus the store prefix used when no app
     * handles a link.
     */
    public static class Kakao {
        public static final String INTENT_PROTOCOL_START_INTENT = "intent:";
        public static final String INTENT_PROTOCOL_START_KAKAOLINK = "kakaolink:";
        public static final String INTENT_PROTOCOL_INTENT = "#Intent;";
        public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new page resets and shows the bar; the chrome client fills it and
            // onPageFinished hides it.
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps the page loading inside this WebView; returning true means the
            // URL was handed to another app.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return super.shouldOverrideUrlLoading(view, url);

            } else if (url.startsWith(Kakao.INTENT_PROTOCOL_START_INTENT)) {
                final int customUrlStartIndex = Kakao.INTENT_PROTOCOL_START_INTENT.length();
                final int customUrlEndIndex = url.indexOf(Kakao.INTENT_PROTOCOL_INTENT);

                if (customUrlEndIndex < 0) {
                    return false;
                } else {
                    final String customUrl = url.substring(customUrlStartIndex, customUrlEndIndex);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            Kakao.GOOGLE_PLAY_STORE_PREFIX + "com.kakao.talk")));
                    }
                }

            } else if (url.startsWith(Kakao.INTENT_PROTOCOL_START_KAKAOLINK)) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Kakao.GOOGLE_PLAY_STORE_PREFIX + "com.kakao.talk"));
                    startActivity(intent);
                }
                // After the link is handed off the screen closes, and finish sets its result as
                // usual.
                finish();
                return true;

            } else {
                // Any other scheme is offered to an app; if none handles it, the WebView falls
                // back to loading it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            return true;
        }

    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress runs from 0 to 100 and fills the bar shown in onPageStarted.
            mProgressBar.setProgress(newProgress);
        }
    };


    /**
     * Posts the good URL behind a modal wait dialog that can only be closed by its Cancel button.
     */
    public class GoodTask extends AsyncTask<Object,Object, Boolean> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(InvitationViewActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) interrupts the sleep or post, and onCancelled runs instead
                        // of onPostExecute.
                        cancel(true);
                    }
                }
            );
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                // The one-second pause keeps the dialog up before posting; an interrupt lands in
                // the catch and the task returns null.
                Thread.sleep(1000);
                String url = getIntent().getStringExtra(EXTRA_GOOD_URL);
                // The boolean from postUrl is the success flag; any exception becomes null below.
                return VolleyUtils.postUrl(TAG, url);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
            // Drops any pending request tagged TAG.
            VolleyUtils.getRequestQueue().cancelAll(TAG);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            // Null from an exception and false both count as failure and show a toast; only true
            // adds one.
            if (result != null && result == true) {
                ++goodCount;

            } else {
                Toast.makeText(InvitationViewActivity.this, getString(R.string.has_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Silent counterpart of GoodTask: posts the visit URL with no dialog, counts only success and
     * reports nothing on failure.
     */
    public class VisitTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                String url = getIntent().getStringExtra(EXTRA_VISIT_URL);
                return VolleyUtils.postUrl(TAG, url);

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
        protected void onPostExecute(Boolean result) {
            if (result != null && result == true) {
                ++visitCount;
            }
        }

    }
}
