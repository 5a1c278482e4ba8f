/*
 * Loads a paged XML list of the user's own entries over Volley and keeps it as list-level paging
 * fields plus items that each wrap one user record. getFirstData starts a fresh object at page 1,
 * and getNextData fetches the following page into the same object and appends its items. Both go
 * through getData, which blocks for the response and hands a pull parser to parse. Parsing stops
 * at the closing template tag, and each item's user tag is handed to User.parse. The object is
 * Parcelable with a fixed field order.
 */
package com.selvitec.bomtv.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.RequestFuture;
import com.selvitec.bomtv.adapter.MeAdapter;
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

public class BomMe implements Parcelable {
    
    /**
     * These end in "prf_num="; the caller appends the user number signed in when the list is made.
     */
    public static final String INVITE_URL = "http://app.videoservice.example/xml/invites_me.php?type=list&sc_type=all&prf_num=";
    public static final String VIDEO_URL = "http://app.videoservice.example/xml/video_me.php?type=list&sc_type=all&prf_num=";

    /**
     * Parcelable, as writeToParcel passes the items list to writeList.
     */
    public static class Item implements MeAdapter.Item, Parcelable {
        
        /**
         * Every getter below reads from this record. It starts as a new User, so the getters have
         * a record before parsing fills it.
         */
        private User user = new User();
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(user, 0);
        }
        
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                Item item = new Item();
                // Mirrors writeToParcel, which writes only this record.
                item.user = in.readParcelable(User.class.getClassLoader());
                return item;
            }
            
            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
        
        @Override
        public boolean isVideo() {
            // Decided by the extension of user.url alone, e.g. ".../clip.mp4" is video and
            // ".../clip.jpg" is not. The test is case-sensitive.
            return user.url.endsWith(".mp4");
        }
        
        @Override
        public boolean isComplete() {
            // Every entry of this list reports itself complete.
            return true;
        }
        
        @Override
        public String getTitle() {
            return user.subject;
        }
        
        @Override
        public String getThumbsnail() {
            return user.screenshotUrl;
        }
        
        @Override
        public String getUrl() {
            return user.url;
        }
        
        @Override
        public String getVisitUrl() {
            return user.timesUrl;
        }
        
        @Override
        public String getGoodUrl() {
            return user.goodUrl;
        }
        
        @Override
        public String getReplyUrl() {
            return user.replyUrl;
        }
        
        @Override
        public String getVisitCount() {
            return user.times;
        }
        
        @Override
        public String getGoodCount() {
            return user.good;
        }
        
        @Override
        public String getReplyCount() {
            return user.reply;
        }
        
        @Override
        public String getDeleteUrl() {
            return user.deleteUrl;
        }
    }
    
    /**
     * List-level fields. parse overwrites each one only when its tag appears, so values from an
     * earlier page otherwise remain.
     */
    private String name = "";
    private String lType = "";
    private String total = "";
    private String pagePrev = "";
    private String pageCur = "";
    private String pageNext = "";
    private String pageUrl = "";
    private String url = "";
    
    /**
     * The live list handed out by getItems; getNextData appends to it.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    
    public boolean hasNext() {
        return TextUtils.isEmpty(pageNext) == false;
    }
    
    public ArrayList<Item> getItems() {
        return items;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(lType);
        dest.writeString(total);
        dest.writeString(pagePrev);
        dest.writeString(pageCur);
        dest.writeString(pageNext);
        dest.writeString(pageUrl);
        dest.writeString(url);
        dest.writeList(items);
    }
    
    /**
     * Appends "&page=1" to a base URL, such as INVITE_URL or VIDEO_URL with a user number, and
     * parses the response into a new object.
     */
    public static BomMe getFirstData(Object tag, String url) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        url += "&page=1";
        return getData(tag, new BomMe(), url);
    }
    
    public static BomMe getNextData(Object tag, BomMe mydata) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        // Swaps the current page for the next in pageUrl, e.g. "&page=1" becomes "&page=2" when
        // pageCur is "1" and pageNext is "2". pageNext is used as it stands; hasNext reports
        // whether the last page gave one.
        String url = mydata.pageUrl.replace("&page=" + mydata.pageCur, "&page=" + mydata.pageNext);
        return getData(tag, mydata, url);
    }
    
    private static BomMe getData(Object tag, BomMe mydata, String url) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        request.setTag(tag);
        RequestQueue queue = VolleyUtils.getRequestQueue();
        // The cache is cleared so the list is fetched fresh rather than served from a stored copy.
        queue.getCache().clear();
        queue.add(request);

        // Waits up to five seconds. A timeout or failed request throws before mydata is touched.
        String xml = future.get(5000, TimeUnit.MILLISECONDS);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        return parse(mydata, xpp);
    }

    /**
     * Walks parser events until the closing template tag. Tags are matched by name alone, at any
     * depth this loop itself reaches, so a field such as url is set wherever that tag appears in
     * the loop.
     */
    private static BomMe parse(BomMe mydata, XmlPullParser xpp) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        int eventType;
        String tag;
        int itemIndex = 0;
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            tag = xpp.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("name".equals(tag)) {
                    mydata.name = xpp.nextText();
                }
                else if ("ltype".equals(tag)) {
                    mydata.lType = xpp.nextText();
                }
                else if ("total".equals(tag)) {
                    mydata.total = xpp.nextText();
                }
                else if ("page_prev".equals(tag)) {
                    mydata.pagePrev = xpp.nextText();
                }
                else if ("page_cur".equals(tag)) {
                    mydata.pageCur = xpp.nextText();
                }
                else if ("page_next".equals(tag)) {
                    mydata.pageNext = xpp.nextText();
                }
                else if ("page_url".equals(tag)) {
                    mydata.pageUrl = xpp.nextText();
                }
                else if ("url".equals(tag)) {
                    mydata.url = xpp.nextText();
                }
                else if ("item".equals(tag)) {
                    // The index is taken before add, so it points at the new item. Items from
                    // earlier pages keep their positions.
                    itemIndex = mydata.items.size();
                    mydata.items.add(new Item());
                }
                else if ("user".equals(tag)) {
                    // User.parse reads from the same parser, so this loop resumes wherever that
                    // call leaves it. A user tag before any item, with the list empty, makes get
                    // throw IndexOutOfBoundsException.
                    User.parse(mydata.items.get(itemIndex).user, xpp);
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // Stopping at the template close tag ends the pass early, so anything after it is
                // not read.
                if ("template".equals(tag)) {
                    break;
                }
            }
        }
        
        // Reaching END_DOCUMENT means no template close tag was seen. Fields and items parsed
        // before that point stay in mydata even though this throws.
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new IllegalArgumentException("No 'template tag' in a parser");
        }
        return mydata;
    }
    
    public static final Parcelable.Creator<BomMe> CREATOR = new Parcelable.Creator<BomMe>() {
        @Override
        public BomMe createFromParcel(Parcel in) {
            BomMe item = new BomMe();
            item.name = in.readString();
            item.lType = in.readString();
            item.total = in.readString();
            item.pagePrev = in.readString();
            item.pageCur = in.readString();
            item.pageNext = in.readString();
            item.pageUrl = in.readString();
            item.url = in.readString();
            // Fills the pre-made items list in place, after reading the eight strings in
            // writeToParcel's order.
            in.readList(item.items, BomMe.Item.class.getClassLoader());
            return item;
        }
        
        @Override
        public BomMe[] newArray(int size) {
            return new BomMe[size];
        }
    };
    
}
