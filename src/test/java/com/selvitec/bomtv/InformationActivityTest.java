/*
 * Robolectric test of the five-page guide that appears over sign-in. It launches SignInActivity,
 * takes the guide from the top of the activity stack, and steps through it with the next and back
 * buttons. After each step it checks the pager position, the back button's alpha and which
 * indicator circle is filled. Native graphics mode makes the indicator draw real pixels into a
 * bitmap, which filledCircle reads.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InformationActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void guideWalksFivePagesAndNextOnTheLastClosesIt() {
        phone.launch(SignInActivity.class);
        phone.idle();
        InformationActivity guide = (InformationActivity) phone.top();
        ViewPager pager = guide.findViewById(R.id.viewpager);
        View back = guide.findViewById(R.id.back);
        View indicator = guide.findViewById(R.id.viewpager_indicator);
        // Moves device time on by 500 ms before each check of alpha and the indicator.
        phone.advance(500);
        // On the first page the back button is fully transparent and the first circle is filled.
        assertEquals(0f, back.getAlpha(), 0f);
        assertEquals(0, filledCircle(indicator));

        for (int page = 1; page < 5; page++) {
            guide.findViewById(R.id.next).performClick();
            phone.advance(500);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, filledCircle(indicator));
            assertEquals(1f, back.getAlpha(), 0f);
        }
        back.performClick();
        phone.advance(500);
        // Back from page 4 returns to page 3.
        assertEquals(3, pager.getCurrentItem());

        pager.setCurrentItem(4);
        // Next on the last page closes the guide, leaving sign-in on top.
        guide.findViewById(R.id.next).performClick();
        phone.idle();
        assertTrue(phone.top() instanceof SignInActivity);
    }

    /** Which of the indicator's five circles is drawn in the fill colour, from left to right. */
    private static int filledCircle(View indicator) {
        // Draws the indicator into a bitmap of its own size.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Scans only the middle row, which crosses every circle; circle starts at -1 so the first
        // circle found is 0.
        int y = indicator.getHeight() / 2, circle = -1;
        boolean inside = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, y);
            // Each step from a transparent pixel to a drawn one starts the next circle, and drawn
            // pixels of any colour inside one circle count once. Example: drawn, transparent, then
            // the fill colour gives circle 1.
            if (!inside && pixel != 0) circle++;
            inside = pixel != 0;
            // The first pixel exactly equal to the fill colour names the filled circle; if none is
            // found the method returns -1.
            if (pixel == 0xffcbcbcb) return circle;
        }
        return -1;
    }
}
