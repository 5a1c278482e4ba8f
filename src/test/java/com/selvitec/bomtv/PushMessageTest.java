/*
 * Exercises the push receiver and GcmIntentService as the push service would reach them, then
 * reads back the notifications they post. deliver broadcasts the intent, runs the started service
 * and checks its wake lock; push adds the checks every posted notification must pass and returns
 * it. Notifications posted under the same id replace each other, so size counts the ids in use: a
 * creation id and a text id.
 */
package com.selvitec.bomtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.selvitec.bomtv.gcm.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every deliver in a test, so counts build up across pushes.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void noticePushBecomesANotificationThatOpensTheStartScreen() {
        Notification notice = push(GcmIntentService.NOTIFICATION_ID_TEXT, "type", "0", "msg", "New templates are here");

        assertEquals("New templates are here", text(notice));
        assertEquals(1, notifications.size());
    }

    @Test
    public void creationMessagesShareOneNotificationAndMalformedOnesAreListedAsText() {
        Notification creating = push(GcmIntentService.NOTIFICATION_ID_CREATE, "type", "1", "cu_code", "C7", "msg", "Your film is being made");
        assertEquals("Your film is being made", text(creating));
        // Type 2 with the same cu_code replaces the type 1 notice under the creation id, so one
        // notification remains.
        Notification complete = push(GcmIntentService.NOTIFICATION_ID_CREATE, "type", "2", "cu_code", "C7", "msg", "Your film is ready");
        assertEquals("Your film is ready", text(complete));
        assertEquals(1, notifications.size());

        assertEquals("Tap to see more", text(push(GcmIntentService.NOTIFICATION_ID_TEXT, "type", "7", "msg", "Tap to see more")));
        // Without cu_code, a type 2 message is posted as text: an error line, then each extra as
        // key : value on its own line.
        String listed = text(push(GcmIntentService.NOTIFICATION_ID_TEXT, "type", "2", "msg", "Your film is ready"));
        assertTrue(listed, listed.startsWith("Value is error\n"));
        assertTrue(listed, listed.contains("\ntype : 2") && listed.contains("\nmsg : Your film is ready"));
        listed = text(push(GcmIntentService.NOTIFICATION_ID_TEXT, "msg", "no type"));
        assertTrue(listed, listed.startsWith("Value is error\n") && listed.contains("\nmsg : no type"));
        // Malformed messages leave the creation notification as it was.
        assertEquals("Your film is ready", text(notifications.getNotification(GcmIntentService.NOTIFICATION_ID_CREATE)));

        String deleted = text(push(GcmIntentService.NOTIFICATION_ID_TEXT, "message_type", "deleted_messages", "total_deleted", "3"));
        assertTrue(deleted, deleted.startsWith("Deleted messages on server : ") && deleted.contains("total_deleted=3"));
        String error = text(push(GcmIntentService.NOTIFICATION_ID_TEXT, "message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE"));
        assertTrue(error, error.startsWith("Send error : ") && error.contains("error=SERVICE_NOT_AVAILABLE"));
        // An unknown message_type posts nothing: the count stays at two and the text id still
        // holds the send error.
        deliver("message_type", "unknown_type", "msg", "ignored");
        assertEquals(2, notifications.size());
        assertEquals(error, text(notifications.getNotification(GcmIntentService.NOTIFICATION_ID_TEXT)));
    }

    /**
     * Sends the push intent as the push service does and runs the service the receiver started as
     * Android would, checking that the wake lock taken for it is released.
     */
    private void deliver(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Varargs are key, value pairs; e.g. ("type", "0", "msg", "x") gives extras type=0 and
        // msg=x.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver must hold a wake lock while the service it started is still pending.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // create, handleIntent and destroy run the service's work synchronously, after which the
        // lock must be released.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        assertFalse(lock.isHeld());
    }

    /** Delivers a push; the notification it posts under that id is titled with the app's name and opens the start screen. */
    private Notification push(int id, String... extras) {
        deliver(extras);
        Notification notification = notifications.getNotification(id);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content PendingIntent is read back as the intent it was made from.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        return notification;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
