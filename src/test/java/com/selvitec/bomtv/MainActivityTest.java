/*
 * Robolectric tests of the main screen's three tabs and of the Create tab's catalogue list, run
 * against the backend behind the http.proxyPort system property. Tests switch tabs, tap the kind
 * and category labels, and open the sample viewers and the template editor. They also break or
 * gate the backend to check the refresh button, pull-to-refresh and the cancelling of a page's
 * load. The static helpers find rows by title in the shown RecyclerView, wait for them, scroll a
 * list to its end and point HTTP at a closed port.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The main screen's tabs and the Create tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void createIsShownFirstAndTheTabsSwitchThePage() throws Exception {
        Phone.signIn();
        MainActivity main = phone.launch(MainActivity.class);
        see(phone, main, "Spring Garden");
        // Tap 0 checks the opening state without a tap: Create shown and selected.
        tab(main, 0, "MainCreateFragment");
        tab(main, R.id.main_tab_explore, "MainExploreFragment");
        tab(main, R.id.main_tab_me, "MainMeFragment");
        tab(main, R.id.main_tab_create, "MainCreateFragment");
        see(phone, main, "Spring Garden");
    }

    /** Taps the tab (none: 0) and checks the page and the tabs' states. */
    private void tab(MainActivity main, int tap, String page) {
        // With tap 0 nothing is clicked and the Create tab is expected to be the selected one.
        if (tap != 0) main.findViewById(tap).performClick();
        phone.idle();
        int selected = tap != 0 ? tap : R.id.main_tab_create;
        assertEquals(page, main.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass().getSimpleName());
        // Exactly the selected tab is selected and disabled, and the other two are enabled.
        // Example: after tapping Explore, Explore is selected and not enabled, while Create and Me
        // are enabled and not selected.
        for (int each : new int[]{R.id.main_tab_explore, R.id.main_tab_create, R.id.main_tab_me}) {
            assertEquals(each == selected, main.findViewById(each).isSelected());
            assertEquals(each != selected, main.findViewById(each).isEnabled());
        }
    }

    @Test
    public void createTabShowsTheCatalogAndOpensSamplesAndTheEditor() throws Exception {
        Phone.signIn();
        MainActivity main = phone.launch(MainActivity.class);
        see(phone, main, "Little Star");
        // The first five texts on screen are the two kind labels, then the three category labels,
        // in that order.
        assertEquals("[Invitation, Video, ALL, Wedding, First birthday]", Phone.texts(main).subList(0, 5).toString());
        View spring = row(main, "Spring Garden");
        assertEquals("A video can be added", text(spring, R.id.main_item_description));
        // logo compares the resource ID the row's logo drawable was created from: the wedding logo
        // for Spring Garden, the baby logo for Little Star.
        assertEquals(R.drawable.main_item_wedding, logo(spring));
        assertEquals(R.drawable.main_item_baby, logo(row(main, "Little Star")));
        // Thumbnails load after the row appears, so the test waits for the drawable.
        phone.waitUntil("a thumbnail", () -> ((ImageView) spring.findViewById(R.id.main_item_thumbsnail)).getDrawable() != null);
        Phone.text(main, "Wedding").performClick();
        // The Wedding category drops Little Star and shows Red Rose.
        phone.waitUntil("the wedding templates", () -> row(main, "Little Star") == null && row(main, "Red Rose") != null);

        Phone.text(main, "Video").performClick();
        see(phone, main, "Wedding Film");
        // Switching to Video keeps the same labels.
        assertEquals("[Invitation, Video, ALL, Wedding, First birthday]", Phone.texts(main).subList(0, 5).toString());
        View film = row(main, "Wedding Film");
        assertEquals("3 photos", text(film, R.id.main_item_description));
        // Video rows show the video sample button.
        assertTrue(film.findViewById(R.id.main_item_video).isShown());
        film.findViewById(R.id.main_item_video_sample).performClick();
        // The sample button opens the video viewer with the sample's URL as an extra.
        assertEquals("http://app.catalog.example/sample/V01.mp4", opened(VideoViewActivity.class, "EXTRA_VIDEO_URL"));
        phone.back();
        Phone.text(main, "Invitation").performClick();
        see(phone, main, "Spring Garden");
        row(main, "Spring Garden").findViewById(R.id.main_item_invitation_sample).performClick();
        assertEquals("http://app.catalog.example/sample/W01.html", opened(InvitationViewActivity.class, "EXTRA_INVITATION_URL"));
        phone.back();
        row(main, "Spring Garden").findViewById(R.id.main_item_create).performClick();
        // The editor's form URL carries W01 as is_skin and an empty prf_num.
        assertEquals("http://app.catalog.example/xml/invites_form.php?is_skin=W01&prf_num=",
                opened(TemplateCreateActivity.class, "EXTRA_FORM_URL"));
    }

    @Test
    public void aFailedLoadOffersRefreshAndPullingReloads() throws Exception {
        Phone.signIn();
        // Keeps the working port to restore later.
        String port = down();
        MainActivity main = phone.launch(MainActivity.class);
        // With the backend down the first load fails and the Refresh button is shown.
        phone.waitUntil("the Refresh button", () -> main.findViewById(R.id.refresh).isShown());
        // Switches kind, then leaves Create and comes back while the backend is still down; the
        // page shown afterwards must show Refresh again.
        Phone.text(main, "Video").performClick();
        tab(main, R.id.main_tab_me, "MainMeFragment");
        tab(main, R.id.main_tab_create, "MainCreateFragment");
        View refresh = main.findViewById(R.id.refresh);
        phone.waitUntil("the Refresh button again", refresh::isShown);
        System.setProperty("http.proxyPort", port);
        // With the backend back, Refresh loads the Video list and hides itself.
        refresh.performClick();
        see(phone, main, "Wedding Film");
        assertFalse(refresh.isShown());

        // The return value is not needed, since port already holds the working value.
        down();
        phone.pull(Phone.shown(main, SwipeRefreshLayout.class));
        // A failed pull shows the failure text but keeps the rows already listed.
        phone.waitUntil("the failure text", () -> Phone.text(main, "Failed. Please try again.") != null);
        assertNotNull(row(main, "Wedding Film"));
        System.setProperty("http.proxyPort", port);
        phone.pull(Phone.shown(main, SwipeRefreshLayout.class));
        // A pull after restoring removes the failure text and keeps the list.
        phone.waitUntil("the list again", () -> Phone.text(main, "Failed. Please try again.") == null);
        assertNotNull(row(main, "Wedding Film"));
    }

    @Test
    public void leavingAPageWhileItLoadsLeavesTheNextPageLoading() throws Exception {
        Phone.signIn();
        MainActivity main = phone.launch(MainActivity.class);
        see(phone, main, "Spring Garden");
        // The real backend's port; the test connects to it directly and relays one request by
        // hand.
        String port = System.getProperty("http.proxyPort");
        // gate takes the app's connections on a free port, and backend is a direct connection used
        // only for the First birthday request.
        try (ServerSocket gate = new ServerSocket(0); Socket backend = new Socket("127.0.0.1", Integer.parseInt(port))) {
            gate.setSoTimeout(20000); // holds the requests made through it
            // From here every new HTTP connection, picture loads included, goes to the gate and
            // waits there unanswered.
            System.setProperty("http.proxyPort", "" + gate.getLocalPort());
            Phone.text(main, "Wedding").performClick();
            phone.idle();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // Holds the Wedding page's request open; line keeps its first line.
            Socket wedding = accept(gate, "sc_type=wed", line);
            Phone.text(main, "First birthday").performClick();
            // the new page's request goes out before the main thread runs the left page's cancel
            main.getSupportFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager().executePendingTransactions();
            // The First birthday request is accepted while Wedding's is still open. accept resets
            // line, so line now holds this request's first line.
            Socket birthday = accept(gate, "sc_type=dol", line);
            // Later connections, such as pictures, go straight to the backend again.
            System.setProperty("http.proxyPort", port);
            // A 1 ms timeout keeps each read from blocking the wait loop.
            wedding.setSoTimeout(1);
            phone.waitUntil("the left page's request dropped", () -> {
                // Reaching end of stream means the app closed the Wedding connection because its
                // load was cancelled. A timeout means the connection is still open, so the wait
                // polls again.
                try {
                    while (wedding.getInputStream().read() >= 0) ;
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            // The first line was already read off the socket, so it is sent first. Daemon threads
            // then relay the rest of the request and the answer both ways.
            backend.getOutputStream().write(line.toByteArray());
            pipe(birthday.getInputStream(), backend.getOutputStream());
            pipe(backend.getInputStream(), birthday.getOutputStream());
            // Waits for either outcome, so a failed load ends the wait at once and the assertion
            // below reports it.
            phone.waitUntil("the page", () -> row(main, "Little Star") != null || Phone.text(main, "Failed. Please try again.") != null);
            assertNotNull(row(main, "Little Star"));
        }
    }

    /** Takes the connections made through the gate until one asks for a URL with that text. */
    private static Socket accept(ServerSocket gate, String url, ByteArrayOutputStream line) throws IOException {
        while (true) {
            Socket socket = gate.accept();
            line.reset();
            // Reads one byte at a time up to and including the newline, or to end of stream; b
            // starts at 0 so the first check passes. For a request line ending in a newline, line
            // ends up holding the whole line, newline included.
            for (int b = 0; b != '\n' && (b = socket.getInputStream().read()) >= 0; ) line.write(b);
            // Only the first line, which carries the URL, is matched.
            if (line.toString().contains(url)) return socket;
            socket.close(); // a picture's
        }
    }

    /**
     * Copies in to out on a daemon thread until end of stream or an error, so the test neither
     * blocks on it nor is kept alive by it.
     */
    private static void pipe(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (IOException e) {
                // closed at the test's end
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Points the app's HTTP at a closed port and returns the backend's. */
    static String down() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Binds a free port and closes it at once, so connections to it are refused. Returns the
        // earlier value, which is null if it was unset.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        return port;
    }

    /** Waits for the shown list to have a row with that title. */
    static void see(Phone phone, Activity activity, String title) {
        // Polls through phone.waitUntil until row finds the title.
        phone.waitUntil(title, () -> row(activity, title) != null);
    }

    /** The shown list row whose title reads that text, or null. */
    static View row(Activity activity, String title) {
        // Returns null when no RecyclerView is shown. Only laid-out children are searched, so a
        // row scrolled off screen is not found.
        RecyclerView list = Phone.shown(activity, RecyclerView.class);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.main_item_title))) return list.getChildAt(i);
        }
        return null;
    }

    /** The titles of the shown list's rows as a person scrolling it to its end sees them. */
    static List<String> scrollThrough(Phone phone, Activity activity) {
        RecyclerView list = Phone.shown(activity, RecyclerView.class);
        View loading = activity.findViewById(R.id.bottom_progress);
        List<String> seen = new ArrayList<>();
        // Each poll records the titles of laid-out rows not seen before, then scrolls 150 pixels
        // down.
        phone.waitUntil("the end of the list", () -> {
            for (int c = 0; c < list.getChildCount(); c++) {
                String title = text(list.getChildAt(c), R.id.main_item_title);
                if (!seen.contains(title)) seen.add(title);
            }
            list.scrollBy(0, 150);
            // Done when the list can scroll no further down and the bottom progress view is
            // hidden, so a page still loading at the end is waited for.
            return !list.canScrollVertically(1) && !loading.isShown();
        });
        return seen;
    }

    static String text(View row, int id) {
        // Throws if the row has no view with that ID or it is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int logo(View row) {
        // Robolectric's shadow records the resource ID the drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.main_item_logo)).getDrawable()).getCreatedFromResId();
    }

    private String opened(Class<?> screen, String extra) {
        // Idles first so any started activity is on top, then fails unless it is of the given
        // class.
        phone.idle();
        assertEquals(screen, phone.top().getClass());
        return phone.top().getIntent().getStringExtra(extra);
    }
}
