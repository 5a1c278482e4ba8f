/*
 * Runs ImageCropperActivity as a real caller would: a Fragment inside a plain FragmentActivity
 * starts it with the IntentData builder and reads what comes back in onActivityResult. Test photos
 * are red JPEGs with a blue middle, so a crop taken from the intended area is blue near its
 * corner; assertCrop checks that pixel along with the saved size. The tests cover stepping between
 * pages and their button labels, frames that load and frames that cannot, the height used when
 * none is given, a rotation, and a save that cannot be written.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropperActivityTest {

    private final Phone phone = new Phone();
    /**
     * Photos and crops are written to the app's cache directory.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * Attached to a host by the first crop() call of each test; later calls reuse it.
     */
    private final Asker asker = new Asker();

    /** The screen that asks for the crops, as the template editor's picture cards do. */
    public static class Asker extends Fragment {
        /**
         * Null until the cropper returns; tests check it stays null when the cropper closes after
         * a failure.
         */
        ImageCropperActivity.IntentResult result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = ImageCropperActivity.IntentResult.parseActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void eachPageIsCroppedInsideTheFramesOpeningAndSavedAtTheRequestedSize() throws Exception {
        // Red edges around a blue middle: a window laid into the frame's opening sees only blue.
        String[] photos = {photo(640, 828, 60, 60), photo(400, 300, 0, 0)};
        String[] saves = {new File(dir, "crop1.jpg").getPath(), new File(dir, "crop2.jpg").getPath()};
        // Two files make two pages; the tag comes back unchanged with the result.
        Activity cropper = crop(new ImageCropperActivity.IntentData().tag("4600").cropFiles(photos).saveFiles(saves)
                .cropWidth(480).cropHeight(640).cropFrameUrl("http://app.catalog.example/img/frame.png").cropLayoutInFrame(true));
        // The frame picture is already in its view before any page is cropped.
        assertEquals(300, ((ImageView) cropper.findViewById(R.id.image_cropper_activity_frame)).getDrawable().getIntrinsicWidth());
        assertEquals("Cancel Next", buttons(cropper));
        // On the last page the buttons read Previous and Complete; Previous goes back to the first
        // page's Cancel and Next.
        tap(cropper, R.id.image_cropper_activity_right_button, "Previous Complete");
        tap(cropper, R.id.image_cropper_activity_left_button, "Cancel Next");
        tap(cropper, R.id.image_cropper_activity_right_button, "Previous Complete");
        // Complete on the last page saves every page, not only the one shown.
        cropper.findViewById(R.id.image_cropper_activity_right_button).performClick();
        phone.waitUntil("the crops", () -> asker.result != null);

        assertEquals("4600", asker.result.getTag());
        assertArrayEquals(saves, asker.result.getData());
        assertCrop(saves[1], 480, 640);
        // The first page, out of sight when Complete was tapped, is saved at the same size.
        assertCrop(saves[0], 480, 640);
    }

    @Test
    public void withoutAHeightTheCropIs13TenthsAsHighAndAFrameThatCannotLoadCloses() throws Exception {
        // Red sides left and right of a blue middle: a 300:390 window over 400x300 sees only blue.
        String[] photo = {photo(400, 300, 80, 0)};
        String[] save = {new File(dir, "crop.jpg").getPath()};
        // No height given: a width of 300 gives 300 * 13 / 10 = 390. Over a 300-high photo such a
        // window is about 231 wide, narrower than the 240-wide blue band from 80 to 320.
        Activity cropper = crop(new ImageCropperActivity.IntentData().tag("1").cropFiles(photo).saveFiles(save).cropWidth(300));
        // A single page is both first and last, so it shows Cancel with Complete.
        assertEquals("Cancel Complete", buttons(cropper));
        cropper.findViewById(R.id.image_cropper_activity_right_button).performClick();
        phone.waitUntil("the crop", () -> asker.result != null);
        assertCrop(save[0], 300, 390);

        // Cleared so the assert below sees only this run's outcome.
        asker.result = null;
        // Started straight away, since the asker is already attached from the first crop.
        new ImageCropperActivity.IntentData().tag("2").cropFiles(photo).saveFiles(save).cropWidth(300)
                .cropFrameUrl("http://app.catalog.example/img/no_such_frame.png").startActivity(asker);
        phone.idle();
        // When the frame cannot be loaded, the cropper closes itself and returns nothing.
        phone.waitUntil("the cropper to close", () -> phone.top() == asker.getActivity());
        assertEquals("Failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(asker.result);
    }

    @Test
    public void afterARotationTheFrameIsLaidInAndThePageSaved() throws Exception {
        String[] photo = {photo(640, 828, 60, 60)};
        String[] save = {new File(dir, "crop.jpg").getPath()};
        crop(new ImageCropperActivity.IntentData().tag("3").cropFiles(photo).saveFiles(save)
                .cropWidth(480).cropHeight(640).cropFrameUrl("http://app.catalog.example/img/frame.png").cropLayoutInFrame(true));
        // Recreation mimics a rotation; the pictures load again in the new instance before its
        // button is used.
        Activity cropper = phone.recreate();
        phone.waitUntil("the picture again", () -> showsPictures(cropper));
        cropper.findViewById(R.id.image_cropper_activity_right_button).performClick();
        phone.waitUntil("the crop", () -> asker.result != null);
        assertCrop(save[0], 480, 640);
    }

    @Test
    public void aCropThatCannotBeWrittenIsReportedAndNotReturned() throws Exception {
        String[] photo = {photo(400, 300, 0, 0)};
        Activity cropper = crop(new ImageCropperActivity.IntentData().tag("4").cropFiles(photo)
                .saveFiles(new String[]{new File(dir, "gone/crop.jpg").getPath()}).cropWidth(300));
        cropper.findViewById(R.id.image_cropper_activity_right_button).performClick();
        phone.waitUntil("the cropper to close", () -> phone.top() == asker.getActivity());
        assertEquals("Failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(asker.result);
    }

    /** Opens the cropper for the asker and waits until its pages show their pictures. */
    private Activity crop(ImageCropperActivity.IntentData data) {
        // The host is created once per test, and the asker is added to it only then.
        if (asker.getActivity() == null) {
            FragmentActivity host = (FragmentActivity) phone.open(new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class));
            // commitNow attaches the asker at once, so it can start the cropper on the next line.
            host.getSupportFragmentManager().beginTransaction().add(asker, "asker").commitNow();
        }
        data.startActivity(asker);
        phone.idle();
        Activity cropper = phone.top();
        // Waiting for the pictures means the taps and crops that follow work on loaded pages.
        phone.waitUntil("the pictures", () -> showsPictures(cropper));
        return cropper;
    }

    /** Whether every page of the cropper shows its picture (the crop view in place of the spinner). */
    static boolean showsPictures(Activity cropper) {
        ViewGroup pager = cropper.findViewById(R.id.image_cropper_activity_viewpager);
        // With no pages, or a hidden pager, the answer is false.
        boolean shown = pager.isShown() && pager.getChildCount() > 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Child 1 of each page is the crop view; it turns visible once that page's picture has
            // loaded.
            shown &= ((ViewGroup) pager.getChildAt(i)).getChildAt(1).getVisibility() == View.VISIBLE;
        }
        return shown;
    }

    private void tap(Activity cropper, int button, String labels) {
        cropper.findViewById(button).performClick();
        assertEquals(labels, buttons(cropper));
    }

    /**
     * Left and right labels joined by one space, as "Cancel Next".
     */
    private static String buttons(Activity cropper) {
        return ((TextView) cropper.findViewById(R.id.image_cropper_activity_left_button_text)).getText() + " "
                + ((TextView) cropper.findViewById(R.id.image_cropper_activity_right_button_text)).getText();
    }

    /** A red JPEG with a blue middle that leaves red edges of the given widths. */
    private String photo(int width, int height, int sides, int ends) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // For example, 640 by 828 with 60 and 60 leaves blue from x 60 to 580 and y 60 to 768.
        new Canvas(bitmap).drawRect(sides, ends, width - sides, height - ends, blue);
        // Named by width, so two photos of the same width in one test would overwrite each other.
        File file = new File(dir, "photo" + width + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG shifts colours slightly, which is why assertCrop allows margins instead of
            // exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** A JPEG of that size, blue up to its corner. */
    private static void assertCrop(String path, int width, int height) {
        Bitmap crop = BitmapFactory.decodeFile(path);
        assertEquals(width + "x" + height, crop.getWidth() + "x" + crop.getHeight());
        // The pixel at (2, 2) sits just inside the corner, away from the blurred outermost edge.
        int corner = crop.getPixel(2, 2);
        // The failure message shows the pixel in hex; blue above 200 and red below 60 allow for
        // JPEG shifts.
        assertTrue(Integer.toHexString(corner), Color.blue(corner) > 200 && Color.red(corner) < 60);
    }
}
