/*
 * Robolectric tests of the template editor: filling in an invitation's texts, pictures and videos
 * and uploading it, saving a draft on leaving and reopening it, keeping several photos under one
 * fixed file name, surviving recreation, and letting the picture screen's views be collected. Each
 * test opens TemplateCreateActivity on a form URL taken from a catalog list, or on a Template
 * object, and waits for its confirm_done button. assertRows checks which rows are marked complete
 * and that done is enabled only when all three are. addPhotos takes photos added to the phone
 * through the selector and the cropper, and counts cells as filled or empty by their scale type.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selvitec.bomtv.data.BomCreate;
import com.selvitec.bomtv.data.BomMe;
import com.selvitec.bomtv.template.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pictures are cropped
public class TemplateCreateActivityTest {

    /**
     * Catalog lists for videos and invitations; the first item's form URL opens the editor for
     * that kind of work.
     */
    private static final String VIDEOS = "http://app.catalog.example/xml/video_template.php?output=xml&type=list&sc_type=all";
    private static final String INVITATIONS = "http://app.catalog.example/xml/invites_template.php?output=xml&type=list&sc_type=all";

    private final Phone phone = new Phone();
    /**
     * The editor under test; it is reassigned when a draft reopens or the activity is recreated,
     * so the helpers always act on the current one.
     */
    private Activity editor;

    @Test
    public void anInvitationIsFilledInUploadedAndListedForItsUser() throws Exception {
        // The user number is kept so the uploaded work can be looked up afterwards.
        int user = Phone.signIn();
        // Two photos with distinct colours and timestamps, so they can be told apart later.
        phone.addPhoto(400, 300, Color.BLUE, 1464000600000L);
        phone.addPhoto(400, 300, Color.GREEN, 1464000000000L);
        open(BomCreate.getDataFromUrl("test", INVITATIONS).getItems().get(0).getformUrl());
        // The screen's texts in order: kind, template name, then one entry per row; an invitation
        // has a Videos row.
        assertEquals(Arrays.asList("Invitation", "Spring Garden", "Texts", "Photos", "Videos", "Complete"), Phone.texts(editor));
        // Nothing is complete yet, so done is disabled.
        assertRows(false, false, false);

        // Texts
        tap(R.id.confirm_text);
        tap(R.id.right2);
        // Confirming the empty text screen with right2 names every missing required field in a
        // single toast.
        assertEquals("Invitation title, Groom's name, Bride's name, Groom's phone, Bride's phone, Wedding date, Hour, "
                + "Minute, Wedding hall, Wedding hall phone, Address, Address details, Invitation message, "
                + "Thank-you message must be filled in.", ShadowToast.getTextOfLatestToast());
        for (View edit : Phone.views(editor, R.id.edit1)) ((EditText) edit).setText("Our day");
        ((EditText) Phone.views(editor, R.id.edit1).get(3)).setText("01011112222");
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) Phone.views(editor, R.id.edit1).get(3)).getInputType());
        // The text2_layout views are, in order, the date, hour and minute pickers.
        List<View> pickers = Phone.views(editor, R.id.text2_layout);
        pickers.get(0).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so month index 4 is uploaded as 05 in s_date.
        date.updateDate(2016, 4, 21);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        // The hour picker must offer 1 to 24 and the minute picker 0 to 59.
        pickNumber(pickers.get(1), 1, 24, 13);
        pickNumber(pickers.get(2), 0, 59, 5);
        // Each sample button must offer at least two sample texts, and the second one is picked.
        for (View samples : Phone.views(editor, R.id.button1)) {
            samples.performClick();
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertTrue(list.getCount() >= 2);
            shadowOf(list).performItemClick(1);
        }
        tap(R.id.right2);
        assertRows(true, false, false);

        // Pictures: the main photo in its frame, two of the couple, two for the gallery, one deleted again
        tap(R.id.confirm_picture);
        addPhotos(1);
        addPhotos(2);
        addPhotos(2);
        // The cell count is taken before the gallery's second cell is tapped; the first entry of
        // its popup menu removes that photo, so one filled cell fewer is expected.
        int filled = filledCells();
        // Index 2 is the gallery's grid, after the main photo and the couple photos.
        ViewGroup gallery = (ViewGroup) Phone.views(editor, R.id.recyclerView).get(2);
        gallery.getChildAt(1).performClick();
        // The popup menu's list is found by searching its content view for the first ListView.
        ListView menu = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        shadowOf(menu).performItemClick(0);
        phone.idle();
        assertEquals(filled - 1, filledCells());
        tap(R.id.right2);
        assertRows(true, true, false);

        // Videos: the second one gets another skin; a video with empty cells is not complete
        tap(R.id.confirm_video);
        // The first setup shows six video cells.
        phone.waitUntil("the video cells", () -> Phone.views(editor, R.id.view).size() == 6);
        tap(R.id.right1);
        // right1's list entry 1 asks for another skin and opens a skin picker.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        phone.idle();
        Activity picker = phone.top();
        phone.waitUntil("the skins", () -> Phone.views(picker, R.id.main_item_create).size() == 2);
        // Picking the second skin gives seven cells, one of them labelled Photo 4 of Love Story.
        Phone.views(picker, R.id.main_item_create).get(1).performClick();
        phone.waitUntil("the other skin", () -> Phone.views(editor, R.id.view).size() == 7);
        assertTrue(Phone.texts(editor).contains("Photo 4 of Love Story"));
        addPhotos(1);
        tap(R.id.right2);
        // With one photo added, both videos are still named as not filled in.
        assertEquals("Photos of video 1, Photos of video 2 must be filled in.", ShadowToast.getTextOfLatestToast());
        // Six more photos fill the remaining cells, seven in all.
        for (int i = 1; i < 7; i++) addPhotos(1);
        tap(R.id.right2);
        assertRows(true, true, true);

        // Done
        editor.findViewById(R.id.confirm_done).performClick();
        // Done shows a progress dialog, which must read 100 once the editor finishes.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        phone.waitUntil("the upload", editor::isFinishing);
        assertEquals("Your work has been uploaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(100, progress.getProgress());

        Activity main = phone.launch(MainActivity.class);
        main.findViewById(R.id.main_tab_me).performClick();
        phone.idle();
        ArrayList<View> complete = new ArrayList<>();
        main.findViewById(R.id.categoryview).findViewsWithText(complete, "Complete", View.FIND_VIEWS_WITH_TEXT);
        complete.get(0).performClick();
        // The Me tab's Complete category must list the work under the title typed earlier.
        phone.waitUntil("the work in the Me tab", () -> Phone.texts(main).contains("Our day"));
        // what was uploaded: the work's page lists its fields and files
        String url = BomMe.getFirstData("test", BomMe.INVITE_URL + user).getItems().get(0).getUrl();
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Each part pairs a sent field with its value: the phone digits, the picked date, hour 13,
        // minute 5, skin V02, and the second sample message, along with the uploaded file names.
        for (String part : new String[]{"man_tel</dt><dd>01011112222", "s_date</dt><dd>2016-05-21", "s_hour</dt><dd>13",
                "s_min</dt><dd>5", "mv_skin2</dt><dd>V02", "Your presence would make it complete.",
                "g_file[0]: g_file.jpg", "c_file[1]", "p_file[0]", "m_file1_3[0]", "m_file2_4[0]"}) {
            assertTrue(part, page.contains(part));
        }
        // One of the two gallery photos was deleted, so no second p_file may be uploaded.
        assertFalse(page.contains("p_file[1]"));
    }

    @Test
    public void leavingWritesADraftThatTheMeTabListsAndReopensWithItsValues() throws Exception {
        int user = Phone.signIn();
        open(BomCreate.getDataFromUrl("test", VIDEOS).getItems().get(0).getformUrl());
        // A video template has no Videos row.
        assertEquals(Arrays.asList("Video", "Wedding Film", "Texts", "Photos", "Complete"), Phone.texts(editor));
        tap(R.id.confirm_text);
        ((EditText) Phone.views(editor, R.id.edit1).get(0)).setText("Our film");
        phone.back();
        // Backing out twice closes the text screen and then the editor, which writes the draft.
        phone.back();

        Activity main = phone.launch(MainActivity.class);
        main.findViewById(R.id.main_tab_me).performClick();
        phone.idle();
        Phone.views(main, R.id.video).get(0).performClick();
        phone.waitUntil("the draft in the list", () -> Phone.texts(main).contains("Wedding Film"));
        // Exactly one draft file must exist, holding a serialized Template.
        File[] drafts = Template.getSaveDir(main).listFiles();
        assertEquals(1, drafts.length);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(drafts[0]))) {
            List<Template.SubItem> hidden = ((Template) in.readObject()).getItems().get(0).getSubItems();
            // The first item's first two sub-items are hidden fields holding the user number and
            // the signed-in phone number, compared together as one string.
            assertEquals(user + " 01012345678", hidden.get(0).getMap().get("value") + " " + hidden.get(1).getMap().get("value"));
        }
        // Editing the draft opens a new editor, so the field is reassigned to the new top
        // activity.
        Phone.views(main, R.id.main_item_edit).get(0).performClick();
        phone.idle();
        editor = phone.top();
        phone.waitUntil("the draft's form", () -> editor.findViewById(R.id.confirm_done) != null);
        tap(R.id.confirm_text);
        assertEquals("Our film", ((EditText) Phone.views(editor, R.id.edit1).get(0)).getText().toString());
    }

    @Test
    public void thePhotosOfAFieldWithAFixedFileNameAreAllKept() throws Exception {
        int user = Phone.signIn();
        File blue = phone.addPhoto(400, 300, Color.BLUE, 1464000600000L);
        phone.addPhoto(400, 300, Color.GREEN, 1464000000000L);
        // The form is loaded directly, with the user number appended to its URL.
        Template form = Template.getData("test", BomCreate.getDataFromUrl("test", INVITATIONS).getItems().get(0).getformUrl() + user);
        // Item 4's first field is preset with the blue photo's path.
        form.getItems().get(4).getSubItems().get(0).getMap().put("value", blue.getPath());
        // Item 5's first field gets a fixed file name, yet both photos added there must be kept.
        form.getItems().get(5).getSubItems().get(0).getMap().put("item_file_name", "c_file.jpg");
        editor = phone.open(TemplateCreateActivity.createIntent(RuntimeEnvironment.getApplication(), form));
        phone.waitUntil("the form", () -> editor.findViewById(R.id.confirm_done) != null);
        tap(R.id.confirm_picture);
        addPhotos(2);
        List<View> cells = Phone.views(editor, R.id.view);
        phone.waitUntil("the two photos", () -> color(cells.get(1)) != 0 && color(cells.get(2)) != 0);
        // Both cells must show a picture and the two colours must differ, so neither photo
        // replaced the other.
        assertNotEquals(color(cells.get(1)), color(cells.get(2)));
    }

    @Test
    public void theTextScreenComesBackAfterTheSystemReclaimedTheEditor() throws Exception {
        Phone.signIn();
        open(BomCreate.getDataFromUrl("test", VIDEOS).getItems().get(0).getformUrl());
        tap(R.id.confirm_text);
        // The editor is recreated while the text screen is open, and the new instance must load
        // its form again.
        editor = phone.recreate();
        phone.waitUntil("the form again", () -> editor.findViewById(R.id.confirm_done) != null);
        assertTrue(Phone.texts(editor).contains("Wedding Film"));
    }

    @Test
    public void aClosedPictureScreenLeavesNoCardBehind() throws Exception {
        Phone.signIn();
        open(BomCreate.getDataFromUrl("test", VIDEOS).getItems().get(0).getformUrl());
        tap(R.id.confirm_picture);
        // Only a weak reference to the picture grid is kept, so the test itself doesn't hold on to
        // it.
        WeakReference<View> grid = new WeakReference<>(Phone.views(editor, R.id.recyclerView).get(0));
        phone.back();
        phone.waitUntil("the picture cards to go", () -> {
            // Garbage collection is requested on each poll, and the grid counts as released once
            // the reference is cleared.
            System.gc();
            return grid.get() == null;
        });
    }

    /** The colour in the middle of the picture a cell shows, or 0 while it shows none. */
    private static int color(View cell) {
        if (!(((ImageView) cell).getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap();
        // The centre pixel is read from the cell's bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private void open(String formUrl) {
        editor = phone.open(TemplateCreateActivity.createIntent(RuntimeEnvironment.getApplication(), formUrl));
        // confirm_done appears only once the form has loaded, so every test waits for it before
        // tapping.
        phone.waitUntil("the form", () -> editor.findViewById(R.id.confirm_done) != null);
    }

    private void tap(int id) {
        editor.findViewById(id).performClick();
        phone.idle();
    }

    private void assertRows(boolean text, boolean picture, boolean video) {
        assertEquals(text, editor.findViewById(R.id.confirm_text).isSelected());
        assertEquals(picture, editor.findViewById(R.id.confirm_picture).isSelected());
        assertEquals(video, editor.findViewById(R.id.confirm_video).isSelected());
        // Done must be enabled exactly when all three rows are selected.
        assertEquals(text && picture && video, editor.findViewById(R.id.confirm_done).isEnabled());
    }

    private void pickNumber(View field, int min, int max, int value) {
        field.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) find(dialog.getWindow().getDecorView(), NumberPicker.class);
        // The picker's range is compared as one min..max string, for example 1..24, so a failure
        // shows both bounds.
        assertEquals(min + ".." + max, picker.getMinValue() + ".." + picker.getMaxValue());
        picker.setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
    }

    /** Fills the first empty cell: the selector, the first photos checked, then the cropper. */
    private void addPhotos(int count) {
        int filled = filledCells();
        emptyCells().get(0).performClick();
        phone.idle();
        Activity selector = phone.top();
        RecyclerView grid = selector.findViewById(R.id.recyclerView);
        phone.waitUntil("the photos", () -> grid.getChildCount() > 0);
        // Children 1 to count are checked; child 0 is never tapped.
        for (int i = 1; i <= count; i++) grid.getChildAt(i).performClick();
        selector.findViewById(R.id.right).performClick();
        phone.idle();
        Activity cropper = phone.top();
        phone.waitUntil("the cropper", () -> ImageCropperActivityTest.showsPictures(cropper));
        // The cropper's confirm button is pressed once per checked photo.
        for (int i = 0; i < count; i++) cropper.findViewById(R.id.image_cropper_activity_right_button).performClick();
        // The wait ends once the editor is back on top with exactly count more filled cells.
        phone.waitUntil("the crops in their cells", () -> phone.top() == editor && filledCells() == filled + count);
    }

    private List<View> emptyCells() {
        List<View> cells = new ArrayList<>();
        for (View image : Phone.views(editor, R.id.view)) {
            // An image scaled CENTER_INSIDE marks an empty cell, and its parent, the view the
            // helpers tap, is collected.
            if (((ImageView) image).getScaleType() == ImageView.ScaleType.CENTER_INSIDE) cells.add((View) image.getParent());
        }
        return cells;
    }

    private int filledCells() {
        return Phone.views(editor, R.id.view).size() - emptyCells().size();
    }

    /**
     * Depth-first search, root included, for the first view of the given type; returns null if
     * there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
