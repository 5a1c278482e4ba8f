/*
 * Launches NoticeActivity through a Phone and treats the progress bar turning GONE as the end of
 * its load from the backend. One test reads the listed notices. The other hides them on the
 * backend, then points the proxy at a closed port, undoing each change in a finally block so later
 * tests see the usual backend.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void listsTheBackendsNoticesWithTitleDateAndText() {
        NoticeActivity notices = phone.launch(NoticeActivity.class);
        View progress = notices.findViewById(R.id.progressBar);
        phone.waitUntil("the notices", () -> progress.getVisibility() == View.GONE);

        RecyclerView list = notices.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Screen texts come in layout order: the title bar first, then each notice's title, date
        // and body.
        List<String> texts = Phone.texts(notices);
        assertEquals(Arrays.asList("Notices", "Video invitations are here", "2016-03-14"), texts.subList(0, 3));
        assertTrue(texts.get(3).startsWith("You can now add up to two videos"));
        assertEquals(Arrays.asList("Service maintenance on February 3", "2016-02-01"), texts.subList(4, 6));
    }

    @Test
    public void emptyBoardShowsNoDataAndAFailedLoadToastsAndCloses() throws Exception {
        Phone.backend().hideNotices(true);
        try {
            NoticeActivity notices = phone.launch(NoticeActivity.class);
            View progress = notices.findViewById(R.id.progressBar);
            phone.waitUntil("the empty board", () -> progress.getVisibility() == View.GONE);
            assertEquals(notices.getString(R.string.there_is_no_data),
                    ((TextView) notices.findViewById(R.id.textView)).getText().toString());
            // With nothing to list, no adapter is set at all.
            assertNull(((RecyclerView) notices.findViewById(R.id.recyclerView)).getAdapter());
        } finally {
            Phone.backend().hideNotices(false);
        }
        phone.back();
        assertTrue(phone.activities().isEmpty());

        String port = System.getProperty("http.proxyPort");
        // A socket bound to a free port and closed at once leaves a port nothing listens on, so
        // the load fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            NoticeActivity notices = phone.launch(NoticeActivity.class);
            // On failure the activity finishes itself, which Phone turns into an empty stack, and
            // toasts has_failed.
            phone.waitUntil("the screen to close", () -> phone.activities().isEmpty());
            assertEquals(notices.getString(R.string.has_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
