/*
 * Static holder for the user's number and phone number in private SharedPreferences, plus a reset
 * that wipes them and the app's cache files. init must run before any other method, since every
 * other method reads the fields set there.
 */
package com.selvitec.bomtv.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class Client {

    private static final String PREF_NAME = "com.selvitec.bomtv.client_data";
    private static SharedPreferences mPreferences;
    private static Context mContext;
    
    public static void init(Context context) {
        mContext = context;
        // The preferences file is named after this class's fully qualified name.
        mPreferences = context.getSharedPreferences(Client.class.getName(), Context.MODE_PRIVATE);
    }
    
    public static int getUserNumber() {
        // Returns 0 when no number has been stored.
        return mPreferences.getInt("KEY_USER_NUMBER", 0);
    }
    
    public static void setUserNumber(int userNumber) {
        mPreferences.edit().putInt("KEY_USER_NUMBER", userNumber).apply();
    }
    
    public static String getPhoneNumber() {
        return mPreferences.getString("KEY_PHONE_NUMBER", "");
    }
    
    public static void setPhoneNumber(String phoneNumber) {
        mPreferences.edit().putString("KEY_PHONE_NUMBER", phoneNumber).apply();
    }
    
    public static void delete() {
        mPreferences.edit().clear().apply();
        // apply writes the cleared preferences in the background, while the cache deletion runs at
        // once on the calling thread.
        deleteFolder(mContext.getCacheDir());
    }
    
    private static void deleteFolder(File folder) {
        // Recurses into subdirectories and deletes each file found; the directories themselves are
        // kept.
        for (File temp : folder.listFiles()) {
            if (temp.isDirectory()) {
                deleteFolder(temp);
            }
            else {
                temp.delete();
            }
        }
    }
}
