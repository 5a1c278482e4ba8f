package com.selvitec.bomtv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (`mvn -q test -Dtest=AppStart`): opens the app from its launcher entry against the
 * backend stand-in, lets the splash run, then prints each screen that is open with its visible
 * texts and writes a picture of it to target/start-Screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.openApp();
        // The splash moves on by itself; the wait ends once IntroActivity is no longer on top.
        phone.waitUntil("the splash screen to move on", () -> !(phone.top() instanceof IntroActivity));
        for (Activity activity : phone.activities()) {
            String name = activity.getClass().getSimpleName();
            // Every open activity is listed, and only the top one is marked as showing.
            System.out.println((activity == phone.top() ? "Showing: " : "Under it: ") + name);
            for (String text : Phone.texts(activity)) {
                System.out.println("    " + text);
            }
            // The picture is named start- plus the activity's class name.
            System.out.println("    picture: " + Phone.picture(activity, "start-" + name));
        }
    }
}
