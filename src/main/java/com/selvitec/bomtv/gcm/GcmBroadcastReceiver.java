package com.selvitec.bomtv.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

//----------------------------------------------//
//												//
// 푸시 수신 											//
//												//
//----------------------------------------------//


public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Hands the push intent, unchanged but for its component, to GcmIntentService while holding a
     * wake lock; the service releases it with completeWakefulIntent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The component names the service in this package, so the intent, with its extras, goes
        // only to GcmIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // The result code only matters when the broadcast is ordered; it marks it as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
