/*
 * Robolectric tests of SignInActivity: asking for an SMS code, agreeing to the two terms, typing
 * or receiving the code, and then signing up or signing in. open launches sign-in, backs out of
 * the InformationActivity shown over it and types a number. openWithCode then agrees to both terms
 * and waits for the sent-code toast, so most tests start with a code already issued, which
 * Phone.backend().lastCode reads. After each path the tests check Client's stored numbers and the
 * backend's records.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;
import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.data.SignIn;
import com.selvitec.bomtv.gcm.GcmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private final Phone phone = new Phone();
    /**
     * Set by open or by the device-number test; view, phone and code all search this activity, so
     * none of them works before it is set.
     */
    private SignInActivity signIn;

    @Test
    public void newPhoneSignsUpWithTheCodeFromTheSms() throws Exception {
        openWithCode("01077770001");
        // Once a code is sent, the number field, the first terms box and the request button are
        // all disabled.
        assertFalse(view(R.id.sign_in_phone_number).isEnabled());
        assertFalse(view(R.id.sign_in_check_1).isEnabled());
        assertFalse(view(R.id.sign_in_phone_number_auth).isEnabled());
        phone.advance(1000);
        // One second into a three-minute countdown the hint reads 02 : 59, and the pattern allows
        // any second from 50 to 59 as slack.
        assertTrue(code().getHint().toString().matches("02 : 5\\d"));

        // The code arrives inside other text; the activity must pick it out of the SMS and fill
        // the field by itself.
        receiveSms("Your code is " + Phone.backend().lastCode("01077770001") + ".");
        assertEquals(Phone.backend().lastCode("01077770001"), code().getText().toString());
        view(R.id.sign_in_auth_success).performClick();
        phone.waitUntil("the main screen", () -> phone.top() instanceof MainActivity);

        // Signing up stores the typed number and a positive user number that matches the backend's
        // record for it.
        assertEquals("01077770001", Client.getPhoneNumber());
        assertEquals(Phone.backend().userNumber("01077770001"), Client.getUserNumber());
        assertTrue(Client.getUserNumber() > 0);
    }

    @Test
    public void knownPhoneKeepsItsNumberAndGetsItsPushIdRenewed() throws Exception {
        // The phone is registered beforehand with an old device token, so signing in must keep its
        // user number and replace the token with this device's GCM registration id.
        int number = SignIn.settingUser("", "insert", "01077770002", "old-token");
        openWithCode("01077770002");
        // Here the code is typed instead of arriving by SMS.
        code().setText(Phone.backend().lastCode("01077770002"));
        view(R.id.sign_in_auth_success).performClick();
        phone.waitUntil("the main screen", () -> phone.top() instanceof MainActivity);

        assertEquals(number, Client.getUserNumber());
        assertEquals(GcmUtils.getRegistrationId(signIn), Phone.backend().deviceToken("01077770002"));
    }

    @Test
    public void codeIsRequestedOnlyWithAPhoneNumberAndBothTermsAgreed() throws Exception {
        open("");
        view(R.id.sign_in_phone_number_auth).performClick();
        // With no number typed, the request is refused with the input-number toast.
        assertEquals(signIn.getString(R.string.sign_in_input_phone_number_msg), ShadowToast.getTextOfLatestToast());

        phone(R.id.sign_in_phone_number).setText("01077770003");
        agree(R.id.sign_in_check_1, "check1.txt");
        view(R.id.sign_in_check_2).performClick();
        phone.waitUntil("the terms", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The second terms dialog is cancelled with the negative button, which must leave its box
        // unchecked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.idle();
        assertFalse(((CheckedTextView) view(R.id.sign_in_check_2)).isChecked());
        view(R.id.sign_in_resend).performClick();
        // Resend with one term not agreed gives the agree toast.
        assertEquals(signIn.getString(R.string.sign_in_check_agree_msg), ShadowToast.getTextOfLatestToast());
        phone.advance(1000);
        // A second later no code exists for the number and its field is still editable, so neither
        // tap sent a request.
        assertNull(Phone.backend().lastCode("01077770003"));
        assertTrue(view(R.id.sign_in_phone_number).isEnabled());
    }

    @Test
    public void emptyOrWrongCodeIsRefusedAndNobodyIsSignedIn() throws Exception {
        openWithCode("01077770004");
        view(R.id.sign_in_auth_success).performClick();
        // An empty code is refused with the input-auth-number toast before any request is made.
        assertEquals(signIn.getString(R.string.sign_in_input_auth_number_msg), ShadowToast.getTextOfLatestToast());

        // The wrong code can never equal the issued one: 000000, or 111111 if 000000 happens to be
        // the issued code.
        code().setText("000000".equals(Phone.backend().lastCode("01077770004")) ? "111111" : "000000");
        view(R.id.sign_in_auth_success).performClick();
        phone.waitUntil("the failure", () -> signIn.getString(R.string.has_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal sign-in stays on top, and nobody is stored locally or on the backend.
        assertTrue(phone.top() instanceof SignInActivity);
        assertEquals(0, Client.getUserNumber());
        assertEquals(0, Phone.backend().userNumber("01077770004"));

        // After the full three minutes the hint goes back to the plain prompt, and the end of the
        // countdown also shows an alert dialog.
        phone.advance(3 * 60 * 1000);
        assertEquals(signIn.getString(R.string.sign_in_auth_number), code().getHint().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void leavingWhileTheCodeCountsDownShowsNothingLater() throws Exception {
        openWithCode("01077770005");
        // Backing out finishes sign-in, so no activity is left.
        phone.back();
        assertTrue(phone.activities().isEmpty());
        // Earlier dialogs are forgotten, so any dialog found after the three minutes could only
        // come from the countdown.
        ShadowAlertDialog.reset();
        phone.advance(3 * 60 * 1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void phoneNumberComesFromTheDevice() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+821099998888");
        signIn = phone.launch(SignInActivity.class);
        // The device's line number in international form becomes the local number: +821099998888
        // is shown as 01099998888.
        assertEquals("01099998888", phone(R.id.sign_in_phone_number).getText().toString());
    }

    private void open(String number) {
        signIn = phone.launch(SignInActivity.class);
        // Launching sign-in puts InformationActivity over it, and backing out must return to the
        // same sign-in instance.
        phone.idle();
        assertTrue(phone.top() instanceof InformationActivity);
        phone.back();
        assertTrue(phone.top() == signIn);
        phone(R.id.sign_in_phone_number).setText(number);
    }

    /** Opens sign-in for that number, agrees to both terms and has a code sent. */
    private void openWithCode(String number) throws Exception {
        open(number);
        agree(R.id.sign_in_check_1, "check1.txt");
        agree(R.id.sign_in_check_2, "check2.txt");
        requestCode();
    }

    /** Taps a terms box, checks its dialog shows the asset's text, and confirms it. */
    private void agree(int box, String asset) throws Exception {
        view(box).performClick();
        // The terms dialog is awaited instead of being expected at once.
        phone.waitUntil("the terms", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The \A delimiter makes Scanner return the whole asset as a single token, which is
        // trimmed to match the dialog's message.
        String text = new Scanner(signIn.getAssets().open(asset), "UTF-8").useDelimiter("\\A").next().trim();
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        // Clearing the shadow's record means the next wait for a terms dialog can only see a newly
        // shown one.
        ShadowAlertDialog.reset();
        assertTrue(((CheckedTextView) view(box)).isChecked());
    }

    private void requestCode() {
        view(R.id.sign_in_phone_number_auth).performClick();
        String sent = signIn.getString(R.string.sign_in_send_auth_number_success_msg);
        // lastCode is read only after the success toast, which marks the code as sent.
        phone.waitUntil("the code to be sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The phone's part: an SMS-DELIVER PDU broadcast as SMS_RECEIVED. */
    private void receiveSms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                   // no SMSC address
        pdu.write(0x04);                                   // SMS-DELIVER
        pdu.write(4);                                      // sender: 4 digits, unknown type
        pdu.write(0x81);
        pdu.write(0x21);
        pdu.write(0x43);
        pdu.write(0x00);                                   // protocol
        pdu.write(0x00);                                   // GSM 7-bit
        pdu.write(new byte[]{0x62, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The packed array starts with the septet count, which serves as the user-data length that
        // follows the time stamp octets.
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        pdu.write(body, 0, body.length);
        // The raw PDU is the single element of an Object array under the pdus extra, as in the
        // platform's SMS_RECEIVED broadcast.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        phone.idle();
    }

    private android.view.View view(int id) {
        return signIn.findViewById(id);
    }

    private EditText phone(int id) {
        return (EditText) signIn.findViewById(id);
    }

    private EditText code() {
        return phone(R.id.sign_in_auth_number);
    }
}
