/*
 * Robolectric tests of the settings screen: the notices link, the QR scanner whose scanned URL
 * opens the invitation viewer, and leaving membership. Each test reaches SettingActivity, either
 * through the main screen's Me tab after Phone.signIn or by launching it directly. It then drives
 * the screen's buttons and dialogs and checks the activity stack through classes(), along with the
 * stored Client values and the backend's user record. The scan and leave helpers hold the tap
 * sequences the tests share.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.Intents;
import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.data.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The URL the faked scan returns; the viewer's WebView must end up loading exactly this
     * address.
     */
    private static final String WORK = "http://app.videoservice.example/work/E1.html";

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Phone.
     */
    private final Phone phone = new Phone();

    @Test
    public void settingsOpenNoticesAndTurnAScannedQrCodeIntoTheInvitationViewer() throws Exception {
        // The returned user number isn't needed here; the main screen is awaited rather than
        // checked at once.
        Phone.signIn();
        phone.openApp();
        phone.waitUntil("the main screen", () -> phone.top() instanceof MainActivity);
        phone.top().findViewById(R.id.main_tab_me).performClick();
        phone.idle();
        phone.top().findViewById(R.id.setting).performClick();
        phone.idle();
        Activity setting = phone.top();
        assertTrue(setting instanceof SettingActivity);

        // Notices is opened and then closed with its own back button, so settings is on top again
        // before the scan.
        setting.findViewById(R.id.notice).performClick();
        phone.idle();
        assertTrue(phone.top() instanceof NoticeActivity);
        phone.top().findViewById(R.id.back).performClick();
        phone.idle();

        Activity scanner = scan(setting);
        // The scan result is faked by finishing the scanner with RESULT_OK and the zxing result
        // extra set to WORK, which SettingActivity receives as an activity result.
        scanner.setResult(Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, WORK));
        scanner.finish();
        phone.idle();

        // The viewer is stacked over settings instead of replacing it, and the scanner is gone
        // from the stack.
        assertEquals(Arrays.asList(MainActivity.class, SettingActivity.class, InvitationViewActivity.class), classes());
        WebView page = phone.top().findViewById(R.id.webView);
        // getLastLoadedUrl comes from Robolectric's WebView shadow and gives the last URL the page
        // was told to load.
        assertEquals(WORK, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void scannerBackButtonCancelsTheScanAndNothingOpens() {
        Activity setting = phone.launch(SettingActivity.class);
        Activity scanner = scan(setting);

        // The scanner screen's own back button is what cancels here, not the system back.
        scanner.findViewById(R.id.back).performClick();
        phone.idle();

        assertEquals(Arrays.asList(SettingActivity.class), classes());
        // Only settings remains, and the phone's outside list must stay empty as well.
        assertTrue(phone.outside.isEmpty());
    }

    @Test
    public void leavingDeletesTheUserClearsStoredDataAndReturnsToTheStart() throws Exception {
        // A phone number used by no other test in this class.
        String phoneNumber = "01055559001";
        Client.setPhoneNumber(phoneNumber);
        // The user is created on the backend through settingUser with the insert action, and the
        // number it returns is stored as Client's signed-in user.
        Client.setUserNumber(SignIn.settingUser("", "insert", phoneNumber, ""));
        File cached = new File(phone.launch(SettingActivity.class).getCacheDir(), "cached.jpg");
        // A file in the cache directory, so the test can show that leaving empties it.
        assertTrue(cached.createNewFile());

        leave();
        // Leaving lands on IntroActivity first and only later on sign-in, so the two are awaited
        // one after the other.
        phone.waitUntil("the start screen", () -> phone.top() instanceof IntroActivity);

        // Zero is the user number for a phone the backend no longer knows; Client is reset to 0
        // and an empty phone number.
        assertEquals(0, Phone.backend().userNumber(phoneNumber));
        assertEquals(0, Client.getUserNumber());
        assertEquals("", Client.getPhoneNumber());
        assertFalse(cached.exists());
        phone.waitUntil("sign-in", () -> phone.top() instanceof InformationActivity);
        // At the end only sign-in with its information screen on top is left; main and settings
        // are gone.
        assertEquals(Arrays.asList(SignInActivity.class, InformationActivity.class), classes());
    }

    @Test
    public void cancelledOrFailedLeaveKeepsTheUser() throws Exception {
        String phoneNumber = "01055559002";
        int number = SignIn.settingUser("", "insert", phoneNumber, "");
        Client.setPhoneNumber(phoneNumber);
        Client.setUserNumber(number);
        Activity setting = phone.launch(SettingActivity.class);

        setting.findViewById(R.id.member_leave).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first confirmation is cancelled with the negative button.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Three seconds later that dialog is closed and no newer dialog has appeared, so the
        // cancel started nothing.
        phone.advance(3000);
        assertFalse(ask.isShowing());
        assertEquals(ask, ShadowDialog.getLatestDialog());

        // The port is saved first because the proxy port is a JVM-wide property and must be put
        // back afterwards.
        String port = System.getProperty("http.proxyPort");
        // ServerSocket(0) takes a free port and try-with-resources closes it at once, so nothing
        // listens there and the leave request through that proxy port fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            leave();
            phone.waitUntil("the failure toast", () -> ShadowToast.getLatestToast() != null);
        } finally {
            // Restored in finally so that a timed-out wait can't leave the broken proxy port
            // behind.
            System.setProperty("http.proxyPort", port);
        }

        // A failed leave shows the has_failed toast and closes the confirmation. Settings stays on
        // top, and both Client and the backend keep the user.
        assertEquals(setting.getString(R.string.has_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(SettingActivity.class), classes());
        assertEquals(number, Client.getUserNumber());
        assertEquals(phoneNumber, Client.getPhoneNumber());
        assertEquals(number, Phone.backend().userNumber(phoneNumber));
    }

    /** Taps Scan QR code and checks the scanner shows inside the app's own scanner screen. */
    private Activity scan(Activity setting) {
        setting.findViewById(R.id.qr_code).performClick();
        phone.idle();
        Activity scanner = phone.top();
        assertTrue(scanner instanceof CaptureActivityAnyOrientation);
        // The barcode view must sit inside the screen's container view, so the scanner is embedded
        // in the app's own layout.
        assertNotNull(scanner.findViewById(R.id.container).findViewById(R.id.zxing_barcode_scanner));
        // The screen must also show the qr_code string as one of its texts.
        assertTrue(Phone.texts(scanner).contains(scanner.getString(R.string.qr_code)));
        return scanner;
    }

    /** Taps Leave membership and confirms. */
    private void leave() {
        phone.top().findViewById(R.id.member_leave).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = ask.findViewById(android.R.id.message);
        // The confirmation must carry the member_leave_msg text before it is accepted.
        assertEquals(phone.top().getString(R.string.member_leave_msg), message.getText().toString());
        // The positive button starts the leave; each caller waits for its own outcome.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
    }

    /**
     * The classes of the phone's activities in the order phone.activities gives them, bottom first
     * as the assertions read, so a whole stack can be compared with one list.
     */
    private List<Class<?>> classes() {
        List<Class<?>> list = new ArrayList<>();
        for (Activity activity : phone.activities()) list.add(activity.getClass());
        return list;
    }
}
