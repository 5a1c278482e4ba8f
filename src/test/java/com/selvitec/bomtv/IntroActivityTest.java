/*
 * Robolectric tests of the splash screen, opened through Phone.openApp. The splash runs a start-up
 * call held in its mAsyncTask field, then after two seconds opens either sign-in with the guide
 * for a new user, or the main screen for a user saved in Client, whose push token reaches the
 * backend. The backend is reached through the http.proxyPort system property, and pointing that
 * property at a port just closed makes calls fail until the saved value is put back.
 * waitForTheCallToAnswer lets tests act after the call but before the two seconds have passed.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.data.SignIn;
import com.selvitec.bomtv.gcm.GcmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void newUserGetsSignInWithTheGuideOverItAfterTwoSeconds() {
        long start = System.currentTimeMillis();
        phone.openApp();
        phone.waitUntil("sign-in", () -> phone.top() instanceof InformationActivity);

        // The splash held for at least two seconds of wall-clock time.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // Sign-in sits beneath the guide in the stack.
        assertEquals(Arrays.asList(SignInActivity.class, InformationActivity.class), classes());
    }

    @Test
    public void knownUserIsRegisteredAgainAndGetsTheMainScreen() throws Exception {
        // Registers the number with an old token and keeps the returned user number, so Client
        // holds a known user when the app opens.
        int number = SignIn.settingUser("", "insert", "01055550001", "old-token");
        Client.setPhoneNumber("01055550001");
        Client.setUserNumber(number);

        phone.openApp();
        phone.waitUntil("the main screen", () -> phone.top() instanceof MainActivity);

        assertEquals(Arrays.asList(MainActivity.class), classes());
        // The backend's token for the number is now the device's registration ID instead of
        // "old-token".
        assertEquals(GcmUtils.getRegistrationId(phone.top()), Phone.backend().deviceToken("01055550001"));
    }

    @Test
    public void backOnTheSplashBeforeTwoSecondsClosesTheAppAndOpensNothingLater() throws Exception {
        Activity intro = phone.openApp();
        // With the call answered, only the two-second wait is left when back is pressed.
        waitForTheCallToAnswer(intro);

        intro.onBackPressed();
        phone.advance(0); // closes the splash at once; then the two seconds pass
        phone.advance(2000);

        // Nothing is left open, and nothing was started after the delay.
        assertTrue(phone.activities().isEmpty());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void leavingAndComingBackWithinTwoSecondsOpensTheNextScreenOnce() throws Exception {
        // setup creates, starts and resumes the splash, which starts its call.
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        waitForTheCallToAnswer(intro.get());
        // Leaves and returns inside the two seconds; resuming may start the call again, so the
        // test waits for it once more.
        intro.pause().stop().restart().resume();
        waitForTheCallToAnswer(intro.get());
        // Runs two seconds of main-looper time, enough for any scheduled start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertNotNull(shadowOf(intro.get()).getNextStartedActivity());
        // getNextStartedActivity removes what it returns, so a second null means exactly one
        // screen was started.
        assertNull(shadowOf(intro.get()).getNextStartedActivity());
    }

    @Test
    public void aPushIdStoredForThisAppVersionIsKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stores a push ID together with the installed version code, so the test can check that
        // this ID is reused rather than replaced.
        app.getSharedPreferences(GcmUtils.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putString("registration_id", "stored-id")
                .putInt("appVersion", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)
                .apply();
        Client.setPhoneNumber("01055550003");
        Client.setUserNumber(SignIn.settingUser("", "insert", "01055550003", ""));

        phone.openApp();
        phone.waitUntil("the main screen", () -> phone.top() instanceof MainActivity);

        // The backend got the stored ID, not a new one.
        assertEquals("stored-id", Phone.backend().deviceToken("01055550003"));
    }

    @Test
    public void unreachableBackendRetriesAndShowsProgressAfterTwoSeconds() throws Exception {
        Client.setPhoneNumber("01055550002");
        Client.setUserNumber(SignIn.settingUser("", "insert", "01055550002", ""));
        // Saved so the backend can be put back later.
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is closed when the try ends, so connections to its port are refused.
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            IntroActivity intro = (IntroActivity) phone.openApp();
            View progress = intro.findViewById(R.id.progressBar);
            phone.idle();
            // Right after the first failure the progress bar is still hidden.
            assertEquals(View.GONE, progress.getVisibility());
            long start = System.currentTimeMillis();
            phone.waitUntil("the progress bar", () -> progress.getVisibility() == View.VISIBLE);
            // It appears only after more than a second of real time, and the splash is still on
            // top, retrying.
            assertTrue(System.currentTimeMillis() - start > 1000);
            assertTrue(phone.top() instanceof IntroActivity);
        } finally {
            // Restored in finally so a failed assertion doesn't leave the backend unreachable for
            // the steps after it.
            System.setProperty("http.proxyPort", port);
        }
        // Once the backend is reachable, the retries take the user to the main screen.
        phone.waitUntil("the main screen once the backend is back", () -> phone.top() instanceof MainActivity);
    }

    /** Idles, with the device clock standing still, until the splash's start-up call has answered. */
    private static void waitForTheCallToAnswer(Activity intro) throws InterruptedException {
        // Fails after 20 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        // The task's status becomes FINISHED only after its result is delivered on the main
        // thread. So each pass idles the main looper, then sleeps to let the background work go
        // on.
        while (ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(intro, "mAsyncTask").getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("timed out waiting for the call to answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Classes of the open activities, in the order phone.activities gives them.
     */
    private java.util.List<Class<?>> classes() {
        java.util.List<Class<?>> list = new java.util.ArrayList<>();
        for (android.app.Activity activity : phone.activities()) list.add(activity.getClass());
        return list;
    }
}
