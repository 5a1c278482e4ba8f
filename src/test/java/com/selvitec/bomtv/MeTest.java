/*
 * Drives the Me tab of MainActivity under Robolectric through a Phone, whose backend keeps its
 * data for the whole run. Drafts come from opening a template in the editor and backing out, and
 * are counted as the files in the template save folder. Uploaded works go straight to the backend
 * through upload with the signed-in user's number, so Phone.signIn must run first. The helpers all
 * act on the field main, which each test sets by launching MainActivity before calling them.
 */
package com.selvitec.bomtv;

import static com.selvitec.bomtv.MainActivityTest.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.data.SignIn;
import com.selvitec.bomtv.fragment.TemplateConfirmFragment;
import com.selvitec.bomtv.template.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The Me tab, with the drafts (In progress) and the uploaded works (Complete). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackKey.class)
public class MeTest {

    /**
     * Made anew for each test; its constructor points the JVM proxy at the backend and grants the
     * app's permissions.
     */
    private final Phone phone = new Phone();
    private MainActivity main;

    @Test
    public void draftsLeftInTheEditorAreListedPerKindEditedAndDeleted() throws Exception {
        Phone.signIn();
        main = phone.launch(MainActivity.class);
        draft("Spring Garden", 1);
        Phone.text(main, "Video").performClick();
        draft("Wedding Film", 2);

        tab("Invitation");
        see(phone, main, "Spring Garden");
        assertNull(row(main, "Wedding Film"));
        assertEquals("Draft", text(row(main, "Spring Garden"), R.id.main_item_description));
        row(main, "Spring Garden").findViewById(R.id.main_item_edit).performClick();
        phone.idle();
        // Opening a draft takes its file out of the save folder. Two drafts drop to one while the
        // editor is open and go back to two once Back writes it again.
        assertEquals(1, drafts());
        editor();
        assertEquals("Invitation", Phone.texts(phone.top()).get(0));
        phone.back();
        phone.waitUntil("the draft listed again", () -> row(main, "Spring Garden") != null && drafts() == 2);

        Phone.text(main, "Video").performClick();
        see(phone, main, "Wedding Film");
        assertNull(row(main, "Spring Garden"));
        // The negative button leaves both files; the positive one removes this draft, leaving one.
        delete("Wedding Film", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, drafts());
        delete("Wedding Film", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, drafts());
        phone.waitUntil("the row removed", () -> row(main, "Wedding Film") == null);
        assertNotNull(Phone.text(main, "No data."));
        Phone.text(main, "Settings").performClick();
        phone.idle();
        assertEquals(SettingActivity.class, phone.top().getClass());
    }

    @Test
    public void uploadedWorksArePagedOpenedAndDeletedOnTheBackend() throws Exception {
        Phone.signIn();
        // The backend keeps works across tests, so a nanoTime-based prefix such as "Work 4271 "
        // marks this test's own titles.
        String mine = "Work " + System.nanoTime() % 100000 + " ";
        for (int i = 1; i <= 5; i++) upload("invites", "W01", mine + i);
        upload("video", "V01", mine + "film");
        main = phone.launch(MainActivity.class);
        tab("Complete");
        see(phone, main, mine + 5);
        List<String> seen = scrollThrough(phone, main);
        // The list runs newest first: the fifth upload heads it and the first comes fifth.
        assertEquals(Arrays.asList(mine + 5, mine + 4, mine + 3, mine + 2, mine + 1), seen.subList(0, 5));
        // Scrolling through loaded every page, so the adapter holds exactly the rows seen.
        assertEquals(seen.size(), Phone.shown(main, RecyclerView.class).getAdapter().getItemCount());
        assertFalse(seen.contains(mine + "film"));

        Phone.shown(main, RecyclerView.class).scrollToPosition(0);
        phone.idle();
        assertEquals("Published", text(row(main, mine + 5), R.id.main_item_description));
        // Uploaded works read Published and hide the edit button that drafts show.
        assertFalse(row(main, mine + 5).findViewById(R.id.main_item_edit).isShown());
        row(main, mine + 5).performClick();
        phone.idle();
        assertTrue(phone.top().getIntent().getStringExtra("EXTRA_INVITATION_URL").matches("http://app.videoservice.example/work/U\\d+\\.html"));
        phone.back();

        // The delete made after down() ends in the failure toast. Writing its returned port back
        // to http.proxyPort lets the retry reach the backend.
        String port = down();
        delete(mine + 5, DialogInterface.BUTTON_POSITIVE);
        phone.waitUntil("the failure", () -> "Failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("http.proxyPort", port);
        delete(mine + 5, DialogInterface.BUTTON_POSITIVE);
        phone.waitUntil("the work removed", () -> row(main, mine + 5) == null);
        // Pulling to refresh reloads the list from the backend. The work still being absent shows
        // it was deleted there and not only from the adapter.
        phone.pull(Phone.shown(main, SwipeRefreshLayout.class));
        see(phone, main, mine + 4);
        assertNull(row(main, mine + 5));

        Phone.text(main, "Video").performClick();
        see(phone, main, mine + "film");
        row(main, mine + "film").performClick();
        phone.idle();
        assertEquals(VideoViewActivity.class, phone.top().getClass());
    }

    @Test
    @Config(qualifiers = "h360dp") // one row in sight, so the next page loads on scrolling
    public void aDeletedWorkStaysGoneWhenTheNextPageLoads() throws Exception {
        Phone.signIn();
        String mine = "Gone " + System.nanoTime() % 100000 + " ";
        for (int i = 1; i <= 5; i++) upload("invites", "W01", mine + i);
        main = phone.launch(MainActivity.class);
        tab("Complete");
        see(phone, main, mine + 5);
        // Deleting before the later pages load checks that those pages, fetched once the backend
        // holds one work fewer, do not bring it back.
        delete(mine + 5, DialogInterface.BUTTON_POSITIVE);
        phone.waitUntil("the work removed", () -> row(main, mine + 5) == null);
        List<String> seen = scrollThrough(phone, main);
        assertEquals(seen.size(), Phone.shown(main, RecyclerView.class).getAdapter().getItemCount());
        assertFalse(seen.contains(mine + 5));
    }

    @Test
    public void completeListsTheWorksOfTheUserNowSignedIn() throws Exception {
        Phone.signIn();
        main = phone.launch(MainActivity.class);
        tab("Complete");
        // another user signs in, as SignInActivity does for a new phone
        Client.setUserNumber(SignIn.settingUser("", "insert", "0109" + System.nanoTime() % 10000000, ""));
        String theirs = "Theirs " + System.nanoTime() % 100000;
        // upload reads Client.getUserNumber, so this work belongs to the new user only.
        upload("invites", "W01", theirs);
        // A fresh MainActivity must list the new user's works, not those of the user signed in
        // when the first one was opened.
        main = phone.launch(MainActivity.class);
        tab("Complete");
        see(phone, main, theirs);
    }

    /**
     * Opens the Me tab and idles so its categories are laid out, then taps the category by its
     * text.
     */
    private void tab(String category) {
        main.findViewById(R.id.main_tab_me).performClick();
        phone.idle();
        Phone.text(main, category).performClick();
    }

    /** Opens the editor from the Create tab's row and leaves it, which writes a draft. */
    private void draft(String template, int drafts) {
        see(phone, main, template);
        row(main, template).findViewById(R.id.main_item_create).performClick();
        phone.idle();
        editor();
        phone.back();
        // drafts is the file count expected after leaving, e.g. 1 for the first draft and 2 for
        // the second.
        phone.waitUntil("the draft written", () -> drafts() == drafts);
    }

    private void editor() {
        TemplateCreateActivity editor = (TemplateCreateActivity) phone.top();
        // The editor counts as ready once its confirm fragment is attached under
        // TemplateConfirmFragment.TAG.
        phone.waitUntil("the editor", () -> editor.getSupportFragmentManager().findFragmentByTag(TemplateConfirmFragment.TAG) != null);
    }

    private int drafts() {
        return Template.getSaveDir(main).listFiles().length;
    }

    private void delete(String row, int button) {
        // Taps the row's delete button, then answers the confirmation dialog it opens with the
        // given button.
        row(main, row).findViewById(R.id.main_item_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        phone.idle();
    }

    /** Uploads a work as the editor's Done does, with the form's sample texts. */
    private static void upload(String kind, String skin, String subject) throws Exception {
        // Fetches the form of that kind and skin for the current user number, so Client must
        // already hold a user.
        Template template = Template.getData("MeTest", "http://app.catalog.example/xml/" + kind
                + "_form.php?is_skin=" + skin + "&prf_num=" + Client.getUserNumber());
        for (Template.Item item : template.getItems()) {
            for (Template.SubItem field : item.getSubItems()) {
                Map<String, String> map = field.getMap();
                // The sample is the field's first listed option, else its default entry. For
                // example, options [A, B] give A, and no options with default x give x.
                String sample = field.getStrList().isEmpty() ? map.get("default") : field.getStrList().get(0);
                // The subject field always gets the given title. Any other field keeps a value it
                // already has and is filled only when a sample exists.
                if (field.getKey().equals("subject")) map.put("value", subject);
                else if (!map.containsKey("value") && sample != null) map.put("value", sample);
            }
        }
        assertTrue(Template.create("MeTest", template, null));
    }
}
