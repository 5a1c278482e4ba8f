/*
 * Keeps one app-wide Volley RequestQueue and offers a blocking call that fetches a URL and reads a
 * boolean from its XML reply. init has to run before getRequestQueue or postUrl, or they throw
 * IllegalStateException. postUrl waits on the calling thread for the reply, so calling it from the
 * main thread would block the UI for up to its timeout.
 */
package com.selvitec.bomtv.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Volley utils
 *
 * Holds the shared RequestQueue.
 */
public class VolleyUtils {

    private static RequestQueue mRequestQueue;

    private VolleyUtils() {
        // no instance
    }

    public static void init(Context context) {
        // Volley.newRequestQueue also starts the queue, so requests can be added right after this
        // call.
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            throw new IllegalStateException("RequestQueue not initialized");
        }
        return mRequestQueue;
    }

    public static boolean postUrl(Object tag, String url) throws IOException, XmlPullParserException, InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);

        // The tag lets a caller drop the request with cancelAll(tag).
        request.setTag(tag);
        RequestQueue queue = getRequestQueue();
        Cache cache = queue.getCache();
        // The cache of the whole queue is cleared first, so this reply is fetched fresh, and every
        // other request's cached reply is dropped as well.
        cache.clear();
        queue.add(request);

        // Blocks for at most five seconds. A timeout throws TimeoutException, and a Volley error
        // arrives as ExecutionException.
        String xml = future.get(5000, TimeUnit.MILLISECONDS);
        Log.v("VolleyUtils#postUrl", "url : " + url);
        Log.v("VolleyUtils#postUrl", "xml : " + xml);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");

        int eventType;
        String tagName;
        // Returns the text of the first start tag named result, parsed as a boolean: true or TRUE
        // give true and yes gives false. A reply without that tag gives false.
        while (true) {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            tagName = parser.getName();
            if ((eventType == XmlPullParser.START_TAG) && ("result".equals(tagName))) {
                return Boolean.parseBoolean(parser.nextText());
            }
        }
        return false;
    }
}
