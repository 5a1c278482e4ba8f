/*
 * Robolectric tests of the photo selector, driven through a Phone helper. Each test puts photos
 * into the media store Phone provides, opens the selector with a maximum count, and taps grid
 * cells and the confirm or camera button. It then reads the result code and the
 * EXTRA_FILE_PATH_ARRAY extra from the finishing activity. SlowMedia replaces that store's
 * provider and holds its query on a latch, so one test can confirm before the gallery has loaded.
 * Each test instance gets its own Phone.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectorActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void checkedPhotosComeBackNewestFirstUnderDateHeadingsUpToTheLimit() throws Exception {
        // GregorianCalendar months count from zero, so month 2 is March and month 4 is May. The
        // three photos fall on 1 March 2015 and at noon and 18:00 on 21 May 2016, which matches
        // the two date headings checked below.
        File old = phone.addPhoto(40, 30, Color.RED, new GregorianCalendar(2015, 2, 1, 10, 0).getTimeInMillis());
        phone.addPhoto(40, 30, Color.GREEN, new GregorianCalendar(2016, 4, 21, 12, 0).getTimeInMillis());
        File evening = phone.addPhoto(40, 30, Color.BLUE, new GregorianCalendar(2016, 4, 21, 18, 0).getTimeInMillis());
        Activity selector = open(2);
        RecyclerView grid = selector.findViewById(R.id.recyclerView);
        // The taps below rely on five children in this order: heading, evening photo, noon photo,
        // heading, 2015 photo.
        phone.waitUntil("the photos", () -> grid.getChildCount() == 5);
        assertEquals(Arrays.asList("Photos", "Camera", "Complete", "2016. 05. 21.", "2015. 03. 01."),
                Phone.texts(selector));

        // Taps the 2015 photo first and the evening photo second; the result below still lists the
        // evening photo first.
        grid.getChildAt(4).performClick();
        grid.getChildAt(1).performClick();
        phone.idle();
        // A third tap, on the noon photo, is over the limit of two and is refused with a toast.
        grid.getChildAt(2).performClick();
        assertEquals("You can select up to 2 photos.", ShadowToast.getTextOfLatestToast());
        selector.findViewById(R.id.right).performClick();
        phone.idle();

        ShadowActivity result = shadowOf(selector);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Paths come back newest first, not in tap order.
        assertArrayEquals(new String[]{evening.getPath(), old.getPath()},
                result.getResultIntent().getStringArrayExtra(ImageSelectorActivity.EXTRA_FILE_PATH_ARRAY));
    }

    @Test
    public void noneCheckedJustClosesAndTheCameraReturnsItsPhoto() throws Exception {
        phone.addPhoto(40, 30, Color.RED, System.currentTimeMillis());
        Activity selector = open(1);
        // Waits for the one photo to load, so this is not the not-yet-loaded case that is tested
        // separately.
        phone.waitUntil("the photo", () -> ((RecyclerView) selector.findViewById(R.id.recyclerView)).getChildCount() == 2);
        selector.findViewById(R.id.right).performClick();
        phone.idle();
        assertTrue(selector.isFinishing());
        // Confirming with no photo checked cancels and attaches no intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
        assertNull(shadowOf(selector).getResultIntent());

        Activity again = open(1);
        again.findViewById(R.id.camera).performClick();
        phone.idle();
        // The first intent sent out of the app is the camera's capture request.
        Intent camera = phone.outside.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Answers the capture request with a 40 by 30 blue photo; the selector then finishes
        // without a confirm tap.
        phone.takePhoto(camera, 40, 30, Color.BLUE);

        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        String[] paths = shadowOf(again).getResultIntent().getStringArrayExtra(ImageSelectorActivity.EXTRA_FILE_PATH_ARRAY);
        assertEquals(1, paths.length);
        // The returned path must name a file with content, so the captured photo was written.
        assertTrue(new File(paths[0]).length() > 0);
    }

    @Test
    public void confirmingBeforeTheGalleryHasLoadedJustCloses() throws Exception {
        // Registers SlowMedia under the media store's authority, so the gallery query made on
        // opening blocks until the latch is released.
        SlowMedia media = Robolectric.setupContentProvider(SlowMedia.class, MediaStore.AUTHORITY);
        Activity selector = open(1);
        // The confirm tap lands while the query is still waiting.
        selector.findViewById(R.id.right).performClick();
        // Releases the query only after the tap; the test then checks that the late load did not
        // turn the cancel into a result.
        media.answer.countDown();
        phone.idle();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
    }

    @Test
    public void aPhotoWithoutADateTakenIsListedToo() throws Exception {
        File copied = phone.addPhoto(40, 30, Color.RED, 0);
        // Nulls the second column of the stored photo row, leaving the photo with no date taken,
        // as the test name describes.
        Phone.MediaProvider.photos.get(0)[1] = null;
        Activity selector = open(1);
        RecyclerView grid = selector.findViewById(R.id.recyclerView);
        phone.waitUntil("the photo", () -> grid.getChildCount() == 2);
        // With one photo the grid holds two children, and child 1 is the photo itself.
        grid.getChildAt(1).performClick();
        selector.findViewById(R.id.right).performClick();
        phone.idle();
        assertArrayEquals(new String[]{copied.getPath()},
                shadowOf(selector).getResultIntent().getStringArrayExtra(ImageSelectorActivity.EXTRA_FILE_PATH_ARRAY));
    }

    @Test
    public void theCameraPhotoComesBackThoughTheSelectorWasMadeAgainMeanwhile() throws Exception {
        open(1).findViewById(R.id.camera).performClick();
        phone.idle();
        Intent camera = phone.outside.get(0);
        // Recreates the selector while the camera is open; the photo is delivered to the new
        // instance, whose result is read below.
        Activity again = phone.recreate();
        phone.takePhoto(camera, 40, 30, Color.BLUE);
        String[] paths = shadowOf(again).getResultIntent().getStringArrayExtra(ImageSelectorActivity.EXTRA_FILE_PATH_ARRAY);
        assertTrue(new File(paths[0]).length() > 0);
    }

    /** The media store, answering its query only when the test lets it. */
    public static class SlowMedia extends Phone.MediaProvider {
        /**
         * A count of one means a single countDown lets every waiting query through.
         */
        final CountDownLatch answer = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            try {
                // Waits at most 20 seconds. On timeout await just returns false and the query
                // proceeds anyway, so a test that never releases the latch is slowed, not hung.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception because query cannot declare
                // InterruptedException.
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    /**
     * Opens the selector through Phone with an intent built for at most max photos, using the
     * application as context.
     */
    private Activity open(int max) {
        return phone.open(ImageSelectorActivity.createIntent(RuntimeEnvironment.getApplication(), max));
    }
}
