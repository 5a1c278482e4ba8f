/*
 * Drives MainActivity's Explore tab through the Phone helper: each test signs in, opens the tab,
 * picks the Invitation or Video list and waits for a named work row, then opens the work's viewer,
 * uses its menu and buttons, and checks the row counts, the intents sent out of the app, downloads
 * and toasts. Counts are read from the row before an action and compared after it, so no test
 * depends on the absolute numbers the server holds. Back goes through the BackKey shadow, so a
 * viewer's own finish() runs and hands back how many visits and goods it added.
 */
package com.selvitec.bomtv;

import static com.selvitec.bomtv.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/** The Explore tab, and the invitation and video viewers it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackKey.class)
public class ExploreTest {

    /**
     * WORKS is the base that work pages, videos, reply pages and the good endpoint are built on,
     * as in WORKS + "work/E1.html".
     */
    private static final String FIRST = "Minsu & Jiyoung are getting married", WORKS = "http://app.videoservice.example/";
    /**
     * Ids of the two count views inside a row, passed to count().
     */
    private static final int VISITS = R.id.main_item_visit_count, GOOD = R.id.main_item_good_count;
    /**
     * The exact text shown for any failed load or post; tests wait for it as a toast or as a view
     * text.
     */
    private static final String FAILED = "Failed. Please try again.";

    /**
     * JUnit makes a new instance for each test method, so every test gets its own Phone.
     */
    private final Phone phone = new Phone();
    /**
     * Set by explore(), which every test calls first; count, open and download all rely on it.
     */
    private MainActivity main;

    @Test
    public void aWorkOpenedComesBackWithItsCountsRaisedPullingReloadsAndShareOffersItsUrl() throws Exception {
        explore("Invitation", FIRST);
        // Captured before the viewer opens, because opening it posts one visit and the Good entry
        // posts one good.
        int visits = count(FIRST, VISITS), good = count(FIRST, GOOD);
        menu(open(FIRST), "Good");
        // The post's progress dialog closing marks the good as done.
        phone.waitUntil("the good posted", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Back runs the viewer's finish(), and the row then shows the visit it added.
        phone.back();
        phone.waitUntil("the counts raised", () -> count(FIRST, VISITS) == visits + 1);
        assertEquals(good + 1, count(FIRST, GOOD));

        // A good posted straight to the server for the same work, so the server now holds good + 2
        // while the row still shows good + 1; only a reload can show the difference.
        try (InputStream in = new URL(WORKS + "xml/good.php?id=E1").openStream()) {
            in.readAllBytes(); // someone else likes it too
        }
        phone.pull(Phone.shown(main, SwipeRefreshLayout.class));
        phone.waitUntil("the counts reloaded", () -> count(FIRST, GOOD) == good + 2);
        // The share button on the row offers the work page's address, read from the chooser's
        // inner intent by shared().
        row(main, FIRST).findViewById(R.id.main_item_share).performClick();
        phone.idle();
        assertEquals(WORKS + "work/E1.html", shared());
    }

    @Test
    public void scrollingToTheEndLoadsEveryPageOnceInOrder() throws Exception {
        explore("Invitation", FIRST);
        assertEquals(Arrays.asList(FIRST, "Our wedding day", "Hana turns one", "Two hearts, one rose",
                "Junho and Sora, together", "Doyun's first birthday party", "A quiet autumn wedding"),
                scrollThrough(phone, main));
        // Seven rows for seven titles shows that no page was appended twice.
        assertEquals(7, Phone.shown(main, RecyclerView.class).getAdapter().getItemCount());
        // After the last page the bottom spinner is gone.
        assertFalse(main.findViewById(R.id.bottom_progress).isShown());
    }

    @Test
    @Config(qualifiers = "h360dp") // the first page's last row out of sight
    public void failedLoadsAndPostsAreToldAndCountNothing() throws Exception {
        explore("Invitation", FIRST);
        int visits = count(FIRST, VISITS), good = count(FIRST, GOOD);
        // From here requests fail; the port returned is put back into http.proxyPort at the end of
        // the test.
        String port = down();
        // With the short screen the first page does not reach the bottom, so scrolling past its
        // end asks for the next page, which fails.
        Phone.shown(main, RecyclerView.class).scrollBy(0, 3000);
        phone.waitUntil("the next page failed", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.findViewById(R.id.bottom_progress).isShown());
        // Cleared so the next wait sees the good's failure toast and not the page's.
        ShadowToast.reset();
        // Scrolls back so the first work's row is bound again for row() and open().
        Phone.shown(main, RecyclerView.class).scrollBy(0, -3000);
        menu(open(FIRST), "Good");
        phone.waitUntil("the good failed", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        phone.back();
        // Neither the visit nor the good reached the server, so the viewer added nothing to the
        // row.
        assertEquals(visits, count(FIRST, VISITS));
        assertEquals(good, count(FIRST, GOOD));
        // Switching to the Video list asks for its first page, which fails and shows the failure
        // text in place of rows.
        Phone.text(main, "Video").performClick();
        phone.waitUntil("the first page failed", () -> Phone.text(main, FAILED) != null);
        assertNull(row(main, FIRST));
        System.setProperty("http.proxyPort", port);
    }

    @Test
    public void invitationViewerCountsTheVisitAndGoodAndHandsOnLinksAndImages() throws Exception {
        explore("Invitation", "Our wedding day");
        Activity viewer = open("Our wedding day");
        WebView page = viewer.findViewById(R.id.webView);
        // The viewer loads the work's page, E2 for this row.
        assertEquals(WORKS + "work/E2.html", shadowOf(page).getLastLoadedUrl());
        menu(viewer, "Good");
        phone.waitUntil("the good posted", () -> !ShadowDialog.getLatestDialog().isShowing());
        menu(viewer, "Reply");
        // Reply loads the reply page into the same WebView.
        assertEquals(WORKS + "reply/E2.html", shadowOf(page).getLastLoadedUrl());
        menu(viewer, "Share");
        assertEquals(WORKS + "work/E2.html", shared());

        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, WORKS + "a.png"));
        // The image hit result set above makes the context menu offer the picture for download.
        page.showContextMenu(); // what a long press does (Robolectric's WebView has no touch handling)
        download(WORKS + "a.png", "Image saved to Downloads.");

        // An intent: link is taken over by the viewer and turned into an intent whose data is the
        // part before #Intent.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "intent:kakaolink://send?a=1#Intent;end"));
        phone.idle();
        assertEquals("kakaolink://send?a=1", outside().getDataString());
        // A plain custom-scheme link is also taken over and sent out as ACTION_VIEW with the link
        // as its data.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "kakaolink://send?a=2"));
        phone.idle();
        assertEquals(Intent.ACTION_VIEW, outside().getAction());
        assertEquals("kakaolink://send?a=2", outside().getDataString());
        // The viewer has closed after handing the links on, and its result still carries the visit
        // and good it added.
        assertEquals(MainActivity.class, phone.top().getClass());
        assertAdded(viewer);
    }

    @Test
    public void videoViewerShowsTheWorkPlaysSavesAndCountsGood() throws Exception {
        explore("Video", "Our wedding film");
        int visits = count("Our wedding film", VISITS), good = count("Our wedding film", GOOD);
        Activity viewer = open("Our wedding film");
        assertEquals("Our wedding film", text(viewer.getWindow().getDecorView(), R.id.title));
        TextView goodCount = viewer.findViewById(R.id.good_count);
        // The viewer opens with the good count the row showed.
        assertEquals("" + good, goodCount.getText().toString());
        // The visit count shows one more once the viewer's visit post has returned.
        phone.waitUntil("the visit shown", () -> text(goodCount.getRootView(), R.id.visit_count).equals("" + (visits + 1)));
        phone.waitUntil("the thumbnail", () -> ((ImageView) viewer.findViewById(R.id.thumbsnail)).getDrawable() != null);

        viewer.findViewById(R.id.video_layout).performClick();
        phone.idle();
        assertEquals(WORKS + "work/E8.mp4", outside().getDataString());
        assertEquals("video/*", outside().getType());
        // With activity checking on, Robolectric throws when no activity can take the intent,
        // which the viewer reports with the failure toast.
        shadowOf(main.getApplication()).checkActivities(true); // and with no video player
        viewer.findViewById(R.id.video_layout).performClick();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        shadowOf(main.getApplication()).checkActivities(false);
        viewer.findViewById(R.id.share).performClick();
        phone.idle();
        assertEquals(WORKS + "work/E8.mp4", shared());
        viewer.findViewById(R.id.save).performClick();
        download(WORKS + "work/E8.mp4", "Video saved to Downloads.");

        goodCount.performClick();
        phone.waitUntil("the good shown", () -> goodCount.getText().toString().equals("" + (good + 1)));
        viewer.findViewById(R.id.reply_count).performClick();
        WebView replies = viewer.findViewById(R.id.webView);
        assertTrue(replies.isShown());
        assertEquals(WORKS + "reply/E8.html", shadowOf(replies).getLastLoadedUrl());
        // The first back only closes the reply page; the second closes the viewer.
        phone.back();
        assertFalse(replies.isShown());
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertAdded(viewer);
    }

    @Test
    public void aTurnedVideoViewerKeepsTheCountsItAddedAndPostsNoSecondVisit() throws Exception {
        explore("Video", "Our wedding film");
        int visits = count("Our wedding film", VISITS), good = count("Our wedding film", GOOD);
        TextView goodCount = open("Our wedding film").findViewById(R.id.good_count);
        phone.waitUntil("the visit shown", () -> text(goodCount.getRootView(), R.id.visit_count).equals("" + (visits + 1)));
        goodCount.performClick();
        phone.waitUntil("the good shown", () -> goodCount.getText().toString().equals("" + (good + 1)));

        // Recreating the viewer as a rotation would must keep the counts it already shows.
        Activity turned = phone.recreate();
        assertEquals("" + (visits + 1), text(turned.getWindow().getDecorView(), R.id.visit_count));
        assertEquals("" + (good + 1), text(turned.getWindow().getDecorView(), R.id.good_count));
        phone.back();
        // After back the row shows the good the recreated viewer still reports.
        phone.waitUntil("the good kept", () -> count("Our wedding film", GOOD) == good + 1);
        phone.pull(Phone.shown(main, SwipeRefreshLayout.class));
        phone.waitUntil("the counts reloaded", () -> !Phone.shown(main, SwipeRefreshLayout.class).isRefreshing());
        // After a full reload the server's visits are still only one more, so the recreated viewer
        // posted no second visit.
        assertEquals(visits + 1, count("Our wedding film", VISITS));
    }

    private void explore(String title, String work) throws Exception {
        // Signed in before launch, so MainActivity opens with the signed-in lists.
        Phone.signIn();
        main = phone.launch(MainActivity.class);
        main.findViewById(R.id.main_tab_explore).performClick();
        phone.idle();
        Phone.text(main, title).performClick();
        // Waits until the named work's row is in the list.
        see(phone, main, work);
    }

    /**
     * Opens the viewer's menu and picks the entry with that text.
     */
    private void menu(Activity viewer, String item) {
        viewer.findViewById(R.id.menu).performClick();
        phone.choose(item);
    }

    /**
     * Throws if the count view's text is not a whole number.
     */
    private int count(String work, int id) {
        return Integer.parseInt(text(row(main, work), id));
    }

    /**
     * The activity on top after the tap is the viewer that the row opened.
     */
    private Activity open(String work) {
        row(main, work).performClick();
        phone.idle();
        return phone.top();
    }

    /**
     * The last intent sent out of the app; fails when none was sent.
     */
    private Intent outside() {
        return phone.outside.get(phone.outside.size() - 1);
    }

    private String shared() {
        // Sharing sends a chooser, whose inner intent holds the shared text.
        return outside().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Confirms the download offered and lets the download manager finish it. */
    private void download(String url, String done) {
        phone.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
        DownloadManager manager = (DownloadManager) main.getSystemService(Activity.DOWNLOAD_SERVICE);
        // The download manager must have been asked for exactly this address, as its latest
        // request.
        assertEquals(url, shadowOf(shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1)).getUri().toString());
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(manager).getRequestCount() - 1L));
        phone.idle();
        assertEquals(done, ShadowToast.getTextOfLatestToast());
    }

    private static void assertAdded(Activity viewer) {
        // A missing extra reads as 0, so a viewer that added nothing fails these checks.
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(1, result.getIntExtra("EXTRA_VISIT_ADDED", 0));
        assertEquals(1, result.getIntExtra("EXTRA_GOOD_ADDED", 0));
    }
}
