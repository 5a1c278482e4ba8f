/*
 * Describes a content category (display name, type code and feed URL) and builds the list of
 * categories from an XML feed. getCategoryList fetches the given feed address through the shared
 * Volley queue, blocking up to five seconds, then walks the XML with a pull parser. The feed's
 * top-level url becomes an "ALL" entry, and each item tag starts a new entry that the following
 * child tags fill in. Categories are Parcelable so they can be passed between Android components,
 * and BomCreate reads their url to load a category's contents.
 */
package com.selvitec.bomtv.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.RequestQueue;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.RequestFuture;
import com.selvitec.bomtv.utils.VolleyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BomCategory implements Parcelable {

    public static final String CREATE_VIDEO_URL = "http://content.example/xml/video_template.php?output=xml&type=cate&sc_type=all";

    public static final String CREATE_INVITATION_URL = "http://content.example/xml/invites_template.php?output=xml&type=cate&sc_type=all";

    public static final String EXPLORE_VIDEO_URL = "http://content.example/xml/video_explore.php?output=xml&type=cate&sc_type=all";

    public static final String EXPLORE_INVITATION_URL = "http://content.example/xml/invites_explore.php?output=xml&type=cate&sc_type=all";

    /**
     * Package-private so getCategoryList can fill them while parsing and
     * BomCreate.getDataFromCategory can read url directly.
     */
    String name;
    String type;
    String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    private BomCategory(String name, String type, String url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    /**
     * Empty fields let an item tag add a placeholder that later cate_name, sc_type and url tags
     * overwrite one at a time.
     */
    private BomCategory() {
        this("", "", "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes name, type, url in this order; createFromParcel must read them back in the same
        // order.
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(url);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public BomCategory createFromParcel(Parcel source) {
            // Java evaluates constructor arguments left to right, so the three reads arrive as
            // name, type, url, matching writeToParcel.
            return new BomCategory(source.readString(), source.readString(), source.readString());
        }

        @Override
        public BomCategory[] newArray(int size) {
            return new BomCategory[size];
        }
    };

    public static ArrayList<BomCategory> getCategoryList(String url) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        RequestQueue queue = VolleyUtils.getRequestQueue();
        // Clears the whole Volley cache before queuing, so the feed is fetched again instead of
        // being answered from a stored response.
        queue.getCache().clear();
        queue.add(request);
        // Blocks the calling thread until the response arrives; after 5000 ms it throws
        // TimeoutException, and a failed request surfaces as ExecutionException.
        String content = future.get(5000, TimeUnit.MILLISECONDS);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(content.getBytes("UTF-8")), "UTF-8");
        int eventType = xpp.getEventType();
        ArrayList<BomCategory> list = new ArrayList<>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (xpp.getName()) {
                        // the top-level url becomes the "ALL" entry
                        case "url":
                            list.add(new BomCategory("ALL", "all", xpp.nextText()));
                            break;
                        case "item":
                            list.add(new BomCategory());
                            break;
                        case "cate_name":
                            // Child tags write into the last entry in the list, so they rely on a
                            // url or item tag having come first; with an empty list, get(-1)
                            // throws IndexOutOfBoundsException.
                            list.get(list.size() - 1).name = xpp.nextText();
                            break;
                        case "sc_type":
                            list.get(list.size() - 1).type = xpp.nextText();
                            break;
                        // Both tag names fill url, so the same parser reads explore feeds and
                        // template feeds.
                        case "explore_url":
                        case "template_url":
                            list.get(list.size() - 1).url = xpp.nextText();
                            break;
                    }
                    break;
            }
            // End tags, text and other events fall through without effect; only start tags above
            // change the list.
            eventType = xpp.next();
        }
        return list;
    }
}
