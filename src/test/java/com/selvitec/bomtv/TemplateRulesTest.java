/*
 * Robolectric tests of Template's rules: the completeness check on an item, the joining and
 * splitting of multi-file values on Template.SEP, and a draft's round trip through a Parcel. The
 * first test builds an Item from key-value pairs, one row per field, and then changes values in
 * place through value() between checks, so each assertion sees every earlier change.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.selvitec.bomtv.template.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateRulesTest {

    private static final String SEP = Template.SEP;

    @Test
    public void anItemPassesWhenEveryRequiredFieldIsFilledCountedOrCompleteJson() {
        Template.Item item = new Template.Item();
        // A text field is required unless required is false, and a hidden field is not checked.
        // Both empty Title fields give a single Title entry, and the xml field fails while m_file2
        // is empty.
        String[][] fields = {
                {"placeholder", "Title", "type", "text"},
                {"placeholder", "Note", "type", "text", "required", "false"},
                {"placeholder", "Number", "type", "hidden"},
                {"placeholder", "Photos", "type", "file", "min", "2", "value", "a" + SEP + "b"},
                {"placeholder", "Video", "type", "xml", "value", "{\"m_file1\":\"/a.jpg\",\"m_file2\":\"\"}"},
                {"placeholder", "Title", "type", "text", "value", ""}};
        for (String[] field : fields) {
            Template.SubItem subItem = new Template.SubItem();
            for (int i = 0; i < field.length; i += 2) subItem.getMap().put(field[i], field[i + 1]);
            item.getSubItems().add(subItem);
        }
        assertFalse(item.checkValue());
        assertArrayEquals(new String[]{"Title", "Video"}, item.checkValueForString());

        value(item, 0, "Our day");
        value(item, 5, "Hall");
        value(item, 4, "{\"m_file1\":\"/a.jpg\",\"m_file2\":\"/b.jpg\"}");
        assertTrue(item.checkValue());
        assertEquals(0, item.checkValueForString().length);

        // One file is below the min of 2, and text that isn't JSON fails, so both fields are
        // named.
        value(item, 3, "a");
        value(item, 4, "not json");
        assertFalse(item.checkValue());
        assertArrayEquals(new String[]{"Photos", "Video"}, item.checkValueForString());
        value(item, 4, "{\"m_file1\":\"/a.jpg\"}");
        // This still fails only because of the photos: once three files are set, JSON with m_file1
        // alone passes.
        assertFalse(item.checkValue());
        value(item, 3, "a" + SEP + "b" + SEP + "c");
        assertTrue(item.checkValue());
    }

    @Test
    public void valuesAreJoinedAndSplitOnTheSeparator() {
        // File entries contribute their paths and strings go in as they are; a single value has no
        // separator and an empty list gives an empty string.
        assertEquals("/a.jpg" + SEP + "/b.jpg" + SEP + "c", Template.arrayToValue(Arrays.asList(new File("/a.jpg"), new File("/b.jpg"), "c")));
        assertEquals("x", Template.arrayToValue(new String[]{"x"}));
        assertEquals("", Template.arrayToValue(Collections.emptyList()));
        // Only SEP splits, so | and -- stay inside the parts.
        assertArrayEquals(new String[]{"a|b", "c--"}, Template.valueToArray("a|b" + SEP + "c--"));
        // A trailing SEP adds no empty part, and both empty and null give no parts.
        assertArrayEquals(new String[]{"a"}, Template.valueToArray("a" + SEP));
        assertEquals(0, Template.valueToArray("").length);
        assertEquals(0, Template.valueToArray(null).length);
    }

    /** Reopening a draft hands its Template to the editor in an Intent, which Android parcels. */
    @Test
    public void aDraftKeepsItsValuesAndSampleTextsThroughAParcel() throws Exception {
        // A Phone is constructed first and not kept.
        new Phone();
        Template draft = Template.getData("test", "http://app.catalog.example/xml/invites_form.php?is_skin=W01&prf_num=");
        draft.getItems().get(1).getSubItems().get(0).getMap().put("value", "Our day");
        Parcel parcel = Parcel.obtain();
        draft.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that createFromParcel reads from the start of what was
        // written.
        parcel.setDataPosition(0);
        Template reopened = Template.CREATOR.createFromParcel(parcel);
        assertEquals("Our day", reopened.getItems().get(1).getSubItems().get(0).getMap().get("value"));
        List<String> samples = reopened.getItems().get(3).getSubItems().get(0).getStrList();
        assertEquals(3, samples.size());
        // Item 3's first field has three sample texts, which must come back equal and in the same
        // order.
        assertEquals(draft.getItems().get(3).getSubItems().get(0).getStrList(), samples);
    }

    private static void value(Template.Item item, int index, String value) {
        // Changes the value in place, so later checks see it.
        item.getSubItems().get(index).getMap().put("value", value);
    }
}
