package com.selvitec.bomtv.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

//---------------------------------------------------//
// GCM 서버 등록
//---------------------------------------------------//

public class GcmUtils {


    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Registration requests are made under this sender id.
     */
    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM 발송자 id

    /**
     * GCM 서버에 등록하여 발급받은 등록ID를 저장하고 반환합니다. <br>
     *
     * GCM 서버에 등록하고 리턴되는 값입니다. App과 서버간에 Notification을 보낼 수 있도록 해줍니다.
     */
    public static String getRegistrationId(final Context context) throws IOException, PackageManager.NameNotFoundException {
        String regid = null;
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            // 등록된 ID가 없는 경우
            regid = "";
        } else {
            regid = registrationId;
        }
        // 등록ID 발급에 사용된 버전이 일치하지 않는 경우
        if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            regid = "";
        }

        // When registration is needed this blocks on the network, so it must not run on the main
        // thread.
        if(TextUtils.isEmpty(regid)){
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            regid = gcm.register(SENDER_ID);

            storeRegistrationId(context, regid);
        }
        return regid;
    }

    /**
     * 등록ID와 앱버젼을 저장 <br>
     * <br>
     * 로컬에 등록ID 와 앱버젼 2가지 정보를 기억 해 놓습니다.
     *
     * @throws PackageManager.NameNotFoundException
     */
    private static void storeRegistrationId(final Context context, final String registrationId) throws PackageManager.NameNotFoundException {
        // The id and version code are written together so a later app update is detected as a
        // version mismatch.
        getGCMPreferences(context).edit()
                .putString(PROPERTY_REG_ID, registrationId)
                .putInt(PROPERTY_APP_VERSION, getAppVersion(context))
                .apply();
    }

    /**
     * 어플리케이션의 버젼을 반환한다.
     *
     * @throws PackageManager.NameNotFoundException
     */
    private static int getAppVersion(final Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                0);
        return packageInfo.versionCode;
    }

    private static SharedPreferences getGCMPreferences(final Context context) {

        // One private preferences file, named after this class, holds both keys.
        return context.getSharedPreferences(GcmUtils.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
