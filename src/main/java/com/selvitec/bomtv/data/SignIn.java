/*
 * Talks to the CMS server for phone-number sign-in and listens for incoming SMS. requestAuthNumber
 * asks the server to send a code to a phone (proc=request). confirmAuthNumber submits a code for
 * checking (proc=result). settingUser sends the phone and device token with one of the
 * SETTING_TYPE values and returns the user number from the reply. All three clear the shared
 * Volley cache, queue one request and block for up to 5000 ms on a RequestFuture, so they must be
 * called off the main thread. SmsReceiver passes each incoming SMS body to listeners kept in a
 * static list, so that a screen can pick up the code from the message.
 */
package com.selvitec.bomtv.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.android.volley.RequestQueue;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.RequestFuture;
import com.selvitec.bomtv.utils.VolleyUtils;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * SignIn 에 대한 데이터 모델 클래스, SMS 수신 
 */
public class SignIn {
    /**
     * These values are passed as the type argument of settingUser and sent as its proc query
     * parameter.
     */
    public static final String SETTING_TYPE_INSERT = "insert";
    public static final String SETTING_TYPE_DELETE = "delete";
    public static final String SETTING_TYPE_REWRITE = "reWrite";
    public static final String SETTING_TYPE_CHECK = "check";
    
    /**
     * Returns true only when the reply has a result element whose trimmed text is "true" in any
     * letter case. A missing element or any other text gives false.
     */
    public static boolean requestAuthNumber(String phoneNumber) throws Exception {
        final String url = "http://cms.appserver.example/RequestNumber.cnb?proc=request&phone=" 
                                + URLEncoder.encode(phoneNumber, "UTF-8");
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        
        RequestQueue queue = VolleyUtils.getRequestQueue();
        // Clearing the cache makes sure the request really reaches the server instead of being
        // answered from a stored response.
        queue.getCache().clear();
        queue.add(request);
        
        String requestResult = future.get(5000, TimeUnit.MILLISECONDS);
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new ByteArrayInputStream(requestResult.getBytes("UTF-8")), "UTF-8");
        
        boolean result = false;
        int eventType;
        while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                // If there are several result elements, the last one decides the value.
                if("result".equals(tagName)) 
                    result = Boolean.parseBoolean(parser.nextText().trim());
            }
        }
        
        return result;
    }
    
    /**
     * Both values are URL-encoded so that characters such as '&' or '+' in them cannot change the
     * query. Like requestAuthNumber, it returns false unless the reply says "true".
     */
    public static boolean confirmAuthNumber(String phoneNumber, String authNumber) throws Exception {
        final String url = "http://cms.appserver.example/RequestNumber.cnb?proc=result&phone=" 
                                + URLEncoder.encode(phoneNumber, "UTF-8")
                                + "&num=" + URLEncoder.encode(authNumber, "UTF-8");
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        
        RequestQueue queue = VolleyUtils.getRequestQueue();
        queue.getCache().clear();
        queue.add(request);
        
        // 5000 ms is the same five-second limit used in Notice.
        String requestResult = future.get(5000, TimeUnit.MILLISECONDS);
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new ByteArrayInputStream(requestResult.getBytes("UTF-8")), "UTF-8");
        
        boolean result = false;
        int eventType;
        while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if("result".equals(tagName))
                    result = Boolean.parseBoolean(parser.nextText().trim());
            }
        }
        
        return result;
    }
    
    /**
     * @return USER_NUM 값, 없거나 숫자가 아니면 0
     * @throws Exception
     */
    public static int settingUser(Object tag, String type, String phoneNumber, String gcmRegid) throws Exception {
        final String url = "http://cms.appserver.example/insertUser.cnb?type=android&proc=" 
                                + URLEncoder.encode(type, "UTF-8")
                                + "&phone=" + URLEncoder.encode(phoneNumber, "UTF-8")
                                + "&deviceToken=" + URLEncoder.encode(gcmRegid, "UTF-8");
        
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        // The tag lets the caller cancel this request through the queue.
        request.setTag(tag);
        
        RequestQueue queue = VolleyUtils.getRequestQueue();
        queue.getCache().clear();
        queue.add(request);
        
        String requestResult = future.get(5000, TimeUnit.MILLISECONDS);
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new ByteArrayInputStream(requestResult.getBytes("UTF-8")), "UTF-8");
        
        int result = 0;
        int eventType;
        while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if("USER_NUM".equals(tagName)) {
                    try {
                        // The text is trimmed before parsing, so " 42 " gives 42. Text that is not
                        // a number, such as "abc", is ignored and the previous value stays, which
                        // is 0 if no earlier USER_NUM parsed.
                        result = Integer.parseInt(parser.nextText().trim());
                    } catch( NumberFormatException e ) { }
                }
            }
        }
        
        return result;
    }
    
    public static class SmsReceiver extends BroadcastReceiver {
        private static final String SMS_RECEIVE_ACTION = "android.provider.Telephony.SMS_RECEIVED";
        /**
         * The list is static, so listeners registered from anywhere reach whatever receiver
         * instance the system delivers the broadcast to. A listener stays referenced here until it
         * is removed.
         */
        private static final ArrayList<SmsReceiveListener> mListener = new ArrayList<SmsReceiveListener>();
        
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action throws inside the try and is caught below.
                if(intent.getAction().equals(SMS_RECEIVE_ACTION)) {
                    Bundle bundle = intent.getExtras();
                    if(bundle != null) {
                        // The "pdus" extra holds an Object array of raw byte[] PDUs, one for each
                        // message segment.
                        Object pdusObj[] = (Object[]) bundle.get("pdus"); 
                         
                        if(pdusObj != null) { 
                            SmsMessage smsMessage[] = new SmsMessage[pdusObj.length];
                             
                            // Each PDU is handed to the listeners separately, so a multi-part SMS
                            // reaches them as several calls, one per part, not as one joined text.
                            for(int i = 0; i < pdusObj.length; i++) { 
                                smsMessage[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]); 
                                String msg = smsMessage[i].getMessageBody();
                                
                                for(SmsReceiveListener listener : mListener) {
                                    listener.onSmsReceive(msg);
                                }
                             }
                        }
                    } 
                }
            } catch( Exception e ) {
                e.printStackTrace(); 
            } 
        }
        
        /**
         * Duplicates are allowed. A listener added twice is called twice per part, and each remove
         * call drops only one occurrence.
         */
        public static void addSmsReceiveListener(SmsReceiveListener listener) {
            mListener.add(listener);
        }
        
        public static void removeSmsReceiveListener(SmsReceiveListener listener) {
            mListener.remove(listener);
        }
        
    }
    
    /**
     * Implemented by whoever wants incoming SMS bodies; registered through
     * SmsReceiver.addSmsReceiveListener.
     */
    public static interface SmsReceiveListener {
        void onSmsReceive(String message);
    }
}
