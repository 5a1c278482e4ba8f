package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateVideoPickerActivityTest {

    private static final String SKINS = "http://app.catalog.example/xml/video_template.php?output=xml&type=list&sc_type=wed";

    private final Phone phone = new Phone();

    @Test
    public void theSkinsShowInAGridAndChoosingOneReturnsItsCode() {
        Activity picker = open(SKINS);
        phone.waitUntil("the skins", () -> Phone.views(picker, R.id.main_item_create).size() == 2);
        assertEquals(Arrays.asList("Skins", "Wedding Film", "3 photos", "Sample", "Create",
                "Love Story", "4 photos", "Sample", "Create"), Phone.texts(picker));
        List<View> create = Phone.views(picker, R.id.main_item_create);
        int[] first = new int[2];
        int[] second = new int[2];
        create.get(0).getLocationOnScreen(first);
        create.get(1).getLocationOnScreen(second);
        assertTrue(second[0] > first[0] && second[1] == first[1]);

        create.get(1).performClick();
        phone.idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("V02", shadowOf(picker).getResultIntent().getStringExtra(TemplateVideoPickerActivity.EXTRA_SKIN_CODE));
    }

    @Test
    public void aFailedLoadToastsAndCloses() {
        Activity picker = open("http://app.catalog.example/xml/no_such_list.php");
        phone.waitUntil("the picker to close", picker::isFinishing);
        assertEquals("Failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    private Activity open(String url) {
        return phone.open(TemplateVideoPickerActivity.createIntent(RuntimeEnvironment.getApplication(), url));
    }
}
