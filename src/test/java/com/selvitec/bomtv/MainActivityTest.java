package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.fragment.MainCreateFragment;
import com.selvitec.bomtv.fragment.MainExploreFragment;
import com.selvitec.bomtv.fragment.MainMeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** J4 (main screen and its tabs) and J5 (the Create tab). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void createIsShownFirstAndTheTabsSwitchThePage() throws Exception {
        Phone.signIn();
        phone.openApp();
        phone.waitUntil("the main screen", () -> phone.top() instanceof MainActivity);
        Activity top = phone.top();
        assertTabs(top, MainCreateFragment.class, R.id.main_tab_create);
        phone.waitUntil("the templates", () -> Phone.text(top, "Spring Garden") != null);

        top.findViewById(R.id.main_tab_explore).performClick();
        phone.idle();
        assertTabs(top, MainExploreFragment.class, R.id.main_tab_explore);
        top.findViewById(R.id.main_tab_me).performClick();
        phone.idle();
        assertTabs(top, MainMeFragment.class, R.id.main_tab_me);
        top.findViewById(R.id.main_tab_create).performClick();
        phone.idle();
        assertTabs(top, MainCreateFragment.class, R.id.main_tab_create);
        phone.waitUntil("the templates again", () -> Phone.text(top, "Spring Garden") != null);
    }

    private static void assertTabs(Activity main, Class<?> page, int selected) {
        Fragment shown = ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(page, shown.getClass());
        for (int tab : new int[]{R.id.main_tab_explore, R.id.main_tab_create, R.id.main_tab_me}) {
            assertEquals(tab == selected, main.findViewById(tab).isSelected());
            assertEquals(tab != selected, main.findViewById(tab).isEnabled());
        }
    }
    @Test
    public void createTabShowsTheCatalogAndOpensSamplesAndTheEditor() throws Exception {
        Phone.signIn();
        MainActivity main = phone.launch(MainActivity.class);
        phone.waitUntil("the templates", () -> row(main, "Little Star") != null);
        assertEquals("[ALL, Wedding, First birthday]", categories(main).toString());
        View spring = row(main, "Spring Garden");
        assertEquals("A video can be added", ((TextView) spring.findViewById(R.id.main_item_description)).getText().toString());
        assertEquals(R.drawable.main_item_wedding, logo(spring));
        assertEquals(R.drawable.main_item_baby, logo(row(main, "Little Star")));
        phone.waitUntil("the thumbnail", () -> ((ImageView) row(main, "Spring Garden").findViewById(R.id.main_item_thumbsnail)).getDrawable() != null);

        categories(main).get(1).performClick();
        phone.waitUntil("the wedding templates", () -> row(main, "Little Star") == null && row(main, "Red Rose") != null);

        Phone.text(main, "Video").performClick();
        phone.waitUntil("the video templates", () -> row(main, "Wedding Film") != null);
        assertEquals("[ALL, Wedding, First birthday]", categories(main).toString());
        View film = row(main, "Wedding Film");
        assertEquals("3 photos", ((TextView) film.findViewById(R.id.main_item_description)).getText().toString());
        assertTrue(film.findViewById(R.id.main_item_video).isShown());
        film.findViewById(R.id.main_item_video_sample).performClick();
        phone.idle();
        assertEquals("http://app.catalog.example/sample/V01.mp4", extra(VideoViewActivity.class, "EXTRA_VIDEO_URL"));
        phone.back();

        Phone.text(main, "Invitation").performClick();
        phone.waitUntil("the invitation templates", () -> row(main, "Spring Garden") != null);
        row(main, "Spring Garden").findViewById(R.id.main_item_invitation_sample).performClick();
        phone.idle();
        assertEquals("http://app.catalog.example/sample/W01.html", extra(InvitationViewActivity.class, "EXTRA_INVITATION_URL"));
        phone.back();
        row(main, "Spring Garden").findViewById(R.id.main_item_create).performClick();
        phone.idle();
        assertEquals("http://app.catalog.example/xml/invites_form.php?is_skin=W01&prf_num=",
                extra(TemplateCreateActivity.class, "EXTRA_FORM_URL"));
    }

    @Test
    public void aFailedLoadOffersRefreshAndPullingReloads() throws Exception {
        Phone.signIn();
        String port = down();
        MainActivity main = phone.launch(MainActivity.class);
        View refresh = main.findViewById(R.id.refresh);
        phone.waitUntil("the Refresh button", refresh::isShown);
        System.setProperty("http.proxyPort", port);
        refresh.performClick();
        phone.waitUntil("the templates", () -> row(main, "Spring Garden") != null);
        assertFalse(refresh.isShown());

        down();
        phone.pull(Phone.shown(main, SwipeRefreshLayout.class));
        phone.waitUntil("the failure text", () -> Phone.text(main, "Failed. Please try again.") != null);
        assertNotNull(row(main, "Spring Garden"));
        System.setProperty("http.proxyPort", port);
        phone.pull(Phone.shown(main, SwipeRefreshLayout.class));
        phone.waitUntil("the list again", () -> Phone.text(main, "Failed. Please try again.") == null);
        assertNotNull(row(main, "Spring Garden"));
    }

    /** Points the app's HTTP at a closed port and returns the backend's. */
    static String down() throws Exception {
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        return port;
    }

    /** The shown list row whose title reads that text, or null. */
    static View row(Activity activity, String title) {
        RecyclerView list = Phone.shown(activity, RecyclerView.class);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.main_item_title);
            if (title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private static List<TextView> categories(Activity main) {
        List<TextView> list = new ArrayList<>();
        ViewGroup bar = main.findViewById(R.id.categoryview);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) list.add((TextView) bar.getChildAt(i));
        }
        return new ArrayList<TextView>(list) {
            @Override
            public String toString() {
                List<CharSequence> texts = new ArrayList<>();
                for (TextView view : this) texts.add(view.getText());
                return texts.toString();
            }
        };
    }

    private static int logo(View row) {
        return org.robolectric.Shadows.shadowOf(((ImageView) row.findViewById(R.id.main_item_logo)).getDrawable()).getCreatedFromResId();
    }

    private String extra(Class<?> screen, String name) {
        assertEquals(screen, phone.top().getClass());
        return phone.top().getIntent().getStringExtra(name);
    }
}
