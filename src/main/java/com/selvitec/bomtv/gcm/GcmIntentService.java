/*
 * Turns incoming push intents into status-bar notifications. onHandleIntent reads the message type
 * from the intent. Send-error and deleted-message events become a plain text. For a regular
 * message, it pulls type, cu_code and msg from the extras. sendNotification then checks these
 * values, picks a notification id and builds a content intent that opens IntroActivity. The two
 * create types share one id, so a newer one replaces the older; every other push shares a second
 * id. The wakeful intent is completed after each handled intent.
 */
package com.selvitec.bomtv.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.selvitec.bomtv.IntroActivity;
import com.selvitec.bomtv.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

//----------------------------------------------//
//												//
// 푸시 받기 											//
//												//
//----------------------------------------------//


public class GcmIntentService extends IntentService {

    /**
     * Codes matched against the "type" extra. GCM_TYPE_ETC is the type given to texts built here
     * by sendNotification(String).
     */
    private static final String GCM_TYPE_NOTICE = "0";
    private static final String GCM_TYPE_CREATE_DURING = "1";
    private static final String GCM_TYPE_CREATE_COMPLETE = "2";
    private static final String GCM_TYPE_ETC = "9999999";

    /**
     * The two create types post under NOTIFICATION_ID_CREATE and all other types under
     * NOTIFICATION_ID_TEXT, so each new push replaces the notification currently shown for its
     * group.
     */
    public static final int NOTIFICATION_ID_CREATE = 345326;
    public static final int NOTIFICATION_ID_TEXT = 467235;


    /**
     * IntentService uses this name for its worker thread.
     */
    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // With empty extras nothing is posted, but the wakeful intent below is still completed.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error : " + extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server : " + extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                final String type = extras.getString("type");
                final String cu_code = extras.getString("cu_code");
                final String msg = extras.getString("msg");
                // Any of these is null when its extra is missing; a null type sends the
                // notification through the error-text branch of sendNotification.
                sendNotification(type, cu_code, msg, extras);
            }
        }

        // Releases the wake lock held by the receiver that started this service; it runs for every
        // message type, including unrecognised ones.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(final String msg) {

        sendNotification(GCM_TYPE_ETC, null, msg, null);
    }

    /**
     * An empty type, or type "1" or "2" without cu_code, is replaced by an error text listing
     * every extra, e.g. type "1" with no cu_code gives "Value is error\ntype : 1\nmsg : …".
     * Resetting type to "" then makes the switch fall to default.
     */
    private void sendNotification(String type, final String cu_code, final String msg, final Bundle extras) {

        final NotificationCompat.Builder mBuilder;
        final PendingIntent pIntent;
        final int pushId;
        final String sendMsg;

        if (TextUtils.isEmpty(type)
                || (GCM_TYPE_CREATE_DURING.equals(type) && TextUtils.isEmpty(cu_code))
                || (GCM_TYPE_CREATE_COMPLETE.equals(type) && TextUtils.isEmpty(cu_code))) {
            final StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("Value is error");
            for (final String key : extras.keySet()) {
                stringBuilder.append("\n").append(key).append(" : ").append(extras.get(key));
            }

            // 잘못된 값은 일반 텍스트 알림으로 처리
            type = "";
            sendMsg = stringBuilder.toString();
        } else {
            sendMsg = msg;
        }

        // All branches open IntroActivity with request code 0 and no flags; only pushId differs
        // between them.
        switch (type) {

            // 생성 중입니다
            case GCM_TYPE_CREATE_DURING:
                pushId = NOTIFICATION_ID_CREATE;
                pIntent = PendingIntent.getActivity(this, 0
                        , new Intent(this, IntroActivity.class)
                        , 0);
                break;
            // 생성 완료 되었습니다
            case GCM_TYPE_CREATE_COMPLETE:
                pushId = NOTIFICATION_ID_CREATE;
                pIntent = PendingIntent.getActivity(this, 0
                        , new Intent(this, IntroActivity.class)
                        , 0);
                break;

            case GCM_TYPE_ETC:

            case GCM_TYPE_NOTICE:
            default:
                pushId = NOTIFICATION_ID_TEXT;
                pIntent = PendingIntent.getActivity(this, 0
                        , new Intent(this, IntroActivity.class)
                        , 0);
                break;
        }

        // BigTextStyle shows the full text when expanded, while setContentText receives "" if msg
        // was missing; auto-cancel dismisses the notification on tap.
        mBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)

                .setStyle(new NotificationCompat.BigTextStyle().bigText(sendMsg))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(sendMsg == null ? "" : sendMsg)
                .setContentIntent(pIntent);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(pushId, mBuilder.build());

    }
}
