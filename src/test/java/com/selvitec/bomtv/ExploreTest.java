package com.selvitec.bomtv;

import static com.selvitec.bomtv.MainActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvitec.bomtv.adapter.ExploreAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J6: the Explore tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackKey.class)
public class ExploreTest {

    private static final String FIRST = "Minsu & Jiyoung are getting married";

    private final Phone phone = new Phone();

    @Test
    public void worksArePagedAsTheListIsScrolledToItsEnd() throws Exception {
        MainActivity main = explore();
        RecyclerView list = Phone.shown(main, RecyclerView.class);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                String title = ((TextView) list.getChildAt(c).findViewById(R.id.main_item_title)).getText().toString();
                if (!seen.contains(title)) seen.add(title);
            }
            list.scrollBy(0, 150);
            Thread.sleep(20);
            phone.idle();
        }
        assertEquals(Arrays.asList(FIRST, "Our wedding day", "Hana turns one", "Two hearts, one rose",
                "Junho and Sora, together", "Doyun's first birthday party", "A quiet autumn wedding"), seen);
        assertEquals(7, list.getAdapter().getItemCount());
        assertFalse(main.findViewById(R.id.bottom_progress).isShown());
    }

    @Test
    public void aWorkOpenedComesBackWithItsCountsRaisedAndPullingReloads() throws Exception {
        MainActivity main = explore();
        View row = row(main, FIRST);
        int visits = count(row, R.id.main_item_visit_count);
        int good = count(row, R.id.main_item_good_count);

        row.performClick();
        phone.idle();
        InvitationViewActivity viewer = (InvitationViewActivity) phone.top();
        viewer.findViewById(R.id.menu).performClick();
        phone.choose("Good");
        phone.waitUntil("the good posted", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
        phone.waitUntil("the counts raised", () -> count(row(main, FIRST), R.id.main_item_visit_count) == visits + 1);
        assertEquals(good + 1, count(row(main, FIRST), R.id.main_item_good_count));

        try (InputStream in = new URL("http://app.videoservice.example/xml/good.php?id=E1").openStream()) {
            in.readAllBytes(); // someone else likes it too
        }
        phone.pull(Phone.shown(main, SwipeRefreshLayout.class));
        phone.waitUntil("the counts reloaded", () -> count(row(main, FIRST), R.id.main_item_good_count) == good + 2);

        row(main, FIRST).findViewById(R.id.main_item_share).performClick();
        phone.idle();
        Intent shared = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://app.videoservice.example/work/E1.html", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    private MainActivity explore() throws Exception {
        Phone.signIn();
        MainActivity main = phone.launch(MainActivity.class);
        main.findViewById(R.id.main_tab_explore).performClick();
        phone.waitUntil("the first works", () -> row(main, FIRST) != null);
        return main;
    }

    private static int count(View row, int id) {
        return Integer.parseInt(((TextView) row.findViewById(id)).getText().toString());
    }
}
