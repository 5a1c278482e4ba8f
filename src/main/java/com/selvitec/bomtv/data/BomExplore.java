/*
 * Fetches a paged XML list over Volley and holds it as list-level paging fields plus a growing
 * list of items, each pairing a sample record with a user record. The static loaders build a URL,
 * block until the response arrives, and pass the text to parse, which fills the fields and appends
 * items. getFirstData on an existing object clears its items first, while getNextData appends the
 * next page to the same object. Every class here is Parcelable and writes and reads its fields in
 * one fixed order, so the object can pass between Android components.
 */
package com.selvitec.bomtv.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.RequestFuture;
import com.selvitec.bomtv.adapter.ExploreAdapter;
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

/**
 * List-level state. pageUrl, pageCur and pageNext together drive paging: the next URL is made by
 * swapping the current page number inside pageUrl.
 */
public class BomExplore implements Parcelable {
    
    /**
     * One list entry as ExploreAdapter sees it. Every text and URL getter reads from user, while
     * sample is read only by the baby, wedding and video checks.
     */
    public static class Item implements ExploreAdapter.Item, Parcelable {
        /**
         * Both start as new empty records, so the getters return empty strings, not null, until
         * parse or unparcelling fills them.
         */
        private Sample sample = new Sample();
        private User user = new User();
        
        @Override
        public boolean isBaby() {
            // Comparing against the literal means a null scType gives false rather than a
            // NullPointerException.
            return "dol".equals(sample.scType);
        }
        
        @Override
        public boolean isWedding() {
            return "wed".equals(sample.scType);
        }
        
        @Override
        public boolean isVideo() {
            // An item counts as video when its sample carried a non-empty length tag; both null
            // and empty text read as not video.
            return TextUtils.isEmpty(sample.length) == false;
        }
        
        @Override
        public String getTitle() {
            return user.subject;
        }
        
        @Override
        public String getThumbsnail() {
            // Uses the user record's screenshot URL; the sample record's own screenshotUrl is
            // parsed but not read by this class.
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
        public String getGoodCount() {
            return user.good;
        }
        
        @Override
        public String getReplyCount() {
            return user.reply;
        }
        
        @Override
        public String getVisitCount() {
            return user.times;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        /**
         * Adds extra to the stored count text and stores the sum back as text, e.g. times "12"
         * with extra 1 becomes "13".
         */
        @Override
        public void addVisitCount(int extra) {
            try {
                user.times = "" + (Integer.parseInt(user.times) + extra);
            }
            catch (Exception e) {
                // Empty, null, non-numeric or out-of-int-range text makes parseInt throw, so the
                // count restarts at extra: times "" with extra 1 becomes "1".
                user.times = "" + extra;
            }
        }
        
        /**
         * Same rule as addVisitCount, applied to the good count text.
         */
        @Override
        public void addGoodCount(int extra) {
            try {
                user.good = "" + (Integer.parseInt(user.good) + extra);
            }
            catch (Exception e) {
                user.good = "" + extra;
            }
        }
        
        /**
         * Reads sample and then user, the order writeToParcel writes them. Changing the order on
         * one side only would misassign the two records.
         */
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                Item item = new Item();
                item.sample = in.readParcelable(Sample.class.getClassLoader());
                item.user = in.readParcelable(User.class.getClassLoader());
                return item;
            }
            
            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match createFromParcel: sample first, then user.
            dest.writeParcelable(sample, 0);
            dest.writeParcelable(user, 0);
        }
    }
    
    /**
     * Media fields for one item, all kept as the raw XML text. Item reads only scType and length
     * from here.
     */
    public static class Sample implements Parcelable {
        private String scType = "";
        private String isSkin = "";
        private String skinName = "";
        private String skinDataCount = "";
        private String skinPhoto = "";
        private String skinVideo = "";
        private String length = "";
        private String frameXY = "";
        private String frameCropX = "";
        private String frameCropY = "";
        private String sampleUrl = "";
        private String screenshotUrl = "";
        private String formUrl = "";
        
        public static final Parcelable.Creator<Sample> CREATOR = new Parcelable.Creator<Sample>() {
            @Override
            public Sample createFromParcel(Parcel in) {
                // Reads thirteen strings in the exact order writeToParcel writes them. A new field
                // must be added at the same position on both sides.
                Sample item = new Sample();
                item.scType = in.readString();
                item.isSkin = in.readString();
                item.skinName = in.readString();
                item.skinDataCount = in.readString();
                item.skinPhoto = in.readString();
                item.skinVideo = in.readString();
                item.length = in.readString();
                item.frameXY = in.readString();
                item.frameCropX = in.readString();
                item.frameCropY = in.readString();
                item.sampleUrl = in.readString();
                item.screenshotUrl = in.readString();
                item.formUrl = in.readString();
                return item;
            }
            
            @Override
            public Sample[] newArray(int size) {
                return new Sample[size];
            }
        };
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order mirrors CREATOR's read order, field for field.
            dest.writeString(scType);
            dest.writeString(isSkin);
            dest.writeString(skinName);
            dest.writeString(skinDataCount);
            dest.writeString(skinPhoto);
            dest.writeString(skinVideo);
            dest.writeString(length);
            dest.writeString(frameXY);
            dest.writeString(frameCropX);
            dest.writeString(frameCropY);
            dest.writeString(sampleUrl);
            dest.writeString(screenshotUrl);
            dest.writeString(formUrl);
        }
    }
    
    /**
     * Poster and counter fields for one item. Item reads its title, URLs and three counters from
     * here, and addVisitCount and addGoodCount rewrite times and good in place.
     */
    public static class User implements Parcelable {
        private String ltype = "";
        private String cuCode = "";
        private String prfNum = "";
        private String prfPhone = "";
        private String subject = "";
        private String times = "";
        private String reply = "";
        private String good = "";
        private String timesUrl = "";
        private String replyUrl = "";
        private String goodUrl = "";
        private String url = "";
        private String screenshotUrl = "";
        private String formUrl = "";
        
        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                // Reads fourteen strings in the same order writeToParcel writes them.
                User item = new User();
                item.ltype = in.readString();
                item.cuCode = in.readString();
                item.prfNum = in.readString();
                item.prfPhone = in.readString();
                item.subject = in.readString();
                item.times = in.readString();
                item.reply = in.readString();
                item.good = in.readString();
                item.timesUrl = in.readString();
                item.replyUrl = in.readString();
                item.goodUrl = in.readString();
                item.url = in.readString();
                item.screenshotUrl = in.readString();
                item.formUrl = in.readString();
                return item;
            }
            
            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Keep this order in step with CREATOR above.
            dest.writeString(ltype);
            dest.writeString(cuCode);
            dest.writeString(prfNum);
            dest.writeString(prfPhone);
            dest.writeString(subject);
            dest.writeString(times);
            dest.writeString(reply);
            dest.writeString(good);
            dest.writeString(timesUrl);
            dest.writeString(replyUrl);
            dest.writeString(goodUrl);
            dest.writeString(url);
            dest.writeString(screenshotUrl);
            dest.writeString(formUrl);
        }
    }
    
    /**
     * List-level values come from tags outside any item. parse leaves a field unchanged when its
     * tag is absent, so a later page overwrites only what it sends.
     */
    private String name = "";
    private String ltype = "";
    private String total = "";
    private String pagePrev = "";
    private String pageCur = "";
    private String pageNext = "";
    private String pageUrl = "";
    private String url = "";
    
    /**
     * Grows across getNextData calls and is cleared by getFirstData(Object, BomExplore). getItems
     * hands out this live list, not a copy.
     */
    private ArrayList<Item> items = new ArrayList<Item>();

    public String getName() {
        return name;
    }
    
    public ArrayList<Item> getItems() {
        return items;
    }
    
    /**
     * True when the last parsed page gave a non-empty page_next. getNextData makes no request when
     * this is false.
     */
    public boolean hasNext() {
        return TextUtils.isEmpty(pageNext) == false;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(ltype);
        dest.writeString(total);
        dest.writeString(pagePrev);
        dest.writeString(pageCur);
        dest.writeString(pageNext);
        dest.writeString(pageUrl);
        dest.writeString(url);
        // writeList stores each Item through its own writeToParcel. CREATOR reads the list back
        // after the eight strings, using Item's class loader.
        dest.writeList(items);
    }
    
    /**
     * Loads the page after pageCur into the same object, appending its items to those already
     * held. With an empty pageNext it returns be unchanged and makes no request.
     */
    public static BomExplore getNextData(Object tag, BomExplore be) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        if (TextUtils.isEmpty(be.pageNext) == false) {
            // Swaps the page number inside pageUrl. For example, a pageUrl ending in "&page=2"
            // with pageCur "2" and pageNext "3" ends in "&page=3". String.replace swaps every
            // occurrence, and a pageUrl without "&page=" plus pageCur passes through unchanged.
            String url = be.pageUrl.replace("&page=" + be.pageCur, "&page=" + be.pageNext);
            // The future serves as both the success and the error listener, so a failed request
            // surfaces as an ExecutionException from get.
            RequestFuture<String> future = RequestFuture.newFuture();
            StringRequest request = new StringRequest(url, future, future);
            // The tag lets the caller cancel this request through the queue by tag.
            request.setTag(tag);
            RequestQueue queue = VolleyUtils.getRequestQueue();
            // Clearing the queue's cache before adding the request makes it go to the network
            // instead of returning an earlier stored response for the same URL.
            queue.getCache().clear();
            queue.add(request);

            // Blocks the calling thread for up to five seconds. A slower reply throws
            // TimeoutException before be is touched.
            String xml = future.get(5000, TimeUnit.MILLISECONDS);
            parse(be, xml);
        }
        return be;
    }
    
    /**
     * Reloads page 1 of the list that be already describes and replaces its items. Page fields are
     * overwritten by whatever tags the new response carries.
     */
    public static BomExplore getFirstData(Object tag, BomExplore be) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        // For example, a pageUrl ending in "&page=4" with pageCur "4" ends in "&page=1".
        String url = be.pageUrl.replace("&page=" + be.pageCur, "&page=1");
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        request.setTag(tag);
        RequestQueue queue = VolleyUtils.getRequestQueue();
        queue.getCache().clear();
        queue.add(request);

        String xml = future.get(5000, TimeUnit.MILLISECONDS);
        // Items are cleared only after the response arrives, so a timeout or failed request keeps
        // the old items.
        be.items.clear();
        parse(be, xml);
        return be;
    }
    
    /**
     * Starts a new list from a base URL with "&page=1" appended, e.g. "...?x=y" becomes
     * "...?x=y&page=1", and parses it into a fresh object.
     */
    public static BomExplore getFirstData(Object tag, String url) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        url += "&page=1";
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        request.setTag(tag);
        RequestQueue queue = VolleyUtils.getRequestQueue();
        queue.getCache().clear();
        queue.add(request);

        String xml = future.get(5000, TimeUnit.MILLISECONDS);
        BomExplore be = new BomExplore();
        parse(be, xml);
        return be;
    }
    
    /**
     * Fetches the category's url as given, with no page number added and no tag set, into a fresh
     * object.
     */
    public static BomExplore getDataFromCategory(BomCategory c) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(c.url, future, future);
        RequestQueue queue = VolleyUtils.getRequestQueue();
        queue.getCache().clear();
        queue.add(request);

        String xml = future.get(5000, TimeUnit.MILLISECONDS);
        BomExplore be = new BomExplore();
        parse(be, xml);
        return be;
    }

    /**
     * Makes a single pass over the XML, filling be's list fields and appending one Item per item
     * element. The three flags record whether the parser is inside item, sample or user, and each
     * leaf tag is routed by its name plus those flags.
     */
    private static void parse(BomExplore be, String xml) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        // The string is encoded as UTF-8 and the parser is given the same encoding, so the bytes
        // and the declared input encoding agree.
        xpp.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");

        int eventType;
        String tag;
        boolean isItem = false;
        boolean isSample = false;
        boolean isUser = false;
        // Index of the item being filled; it is read only while isItem is true.
        int itemIndex = 0;
        // Leaf tags are read with nextText, which leaves the parser on that element's END_TAG. The
        // END_TAG branch below therefore sees only the ends of containers such as item, sample and
        // user.
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            tag = xpp.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("item".equals(tag)) {
                    isItem = true;
                    // Taken before add, so it is the new item's index. With two items already held
                    // from an earlier page, the new one gets index 2 and the earlier items stay
                    // intact.
                    itemIndex = be.items.size();
                    be.items.add(new Item());
                }
                else if ("sample".equals(tag)) {
                    isSample = true;
                }
                else if ("user".equals(tag)) {
                    isUser = true;
                }
                else if (isItem == false && "name".equals(tag)) {
                    be.name = xpp.nextText();
                }
                else if (isItem == false && "ltype".equals(tag)) {
                    be.ltype = xpp.nextText();
                }
                else if (isItem == false && "total".equals(tag)) {
                    be.total = xpp.nextText();
                }
                else if (isItem == false && "page_prev".equals(tag)) {
                    be.pagePrev = xpp.nextText();
                }
                else if (isItem == false && "page_cur".equals(tag)) {
                    be.pageCur = xpp.nextText();
                }
                else if (isItem == false && "page_next".equals(tag)) {
                    be.pageNext = xpp.nextText();
                }
                else if (isItem == false && "page_url".equals(tag)) {
                    be.pageUrl = xpp.nextText();
                }
                else if (isItem == false && "url".equals(tag)) {
                    be.url = xpp.nextText();
                }
                else if (isItem && isSample && "sc_type".equals(tag)) {
                    be.items.get(itemIndex).sample.scType = xpp.nextText();
                }
                else if (isItem && isSample && "is_skin".equals(tag)) {
                    be.items.get(itemIndex).sample.isSkin = xpp.nextText();
                }
                else if (isItem && isSample && "skin_name".equals(tag)) {
                    be.items.get(itemIndex).sample.skinName = xpp.nextText();
                }
                else if (isItem && isSample && "skin_data_count".equals(tag)) {
                    be.items.get(itemIndex).sample.skinDataCount = xpp.nextText();
                }
                else if (isItem && isSample && "skin_photo".equals(tag)) {
                    be.items.get(itemIndex).sample.skinPhoto = xpp.nextText();
                }
                else if (isItem && isSample && "skin_video".equals(tag)) {
                    be.items.get(itemIndex).sample.skinVideo = xpp.nextText();
                }
                else if (isItem && isSample && "length".equals(tag)) {
                    be.items.get(itemIndex).sample.length = xpp.nextText();
                }
                else if (isItem && isSample && "frame_xy".equals(tag)) {
                    be.items.get(itemIndex).sample.frameXY = xpp.nextText();
                }
                else if (isItem && isSample && "frame_crop_x".equals(tag)) {
                    be.items.get(itemIndex).sample.frameCropX = xpp.nextText();
                }
                else if (isItem && isSample && "frame_crop_y".equals(tag)) {
                    be.items.get(itemIndex).sample.frameCropY = xpp.nextText();
                }
                else if (isItem && isSample && "sample_url".equals(tag)) {
                    be.items.get(itemIndex).sample.sampleUrl = xpp.nextText();
                }
                else if (isItem && isSample && "screenshot_url".equals(tag)) {
                    be.items.get(itemIndex).sample.screenshotUrl = xpp.nextText();
                }
                else if (isItem && isSample && "form_url".equals(tag)) {
                    be.items.get(itemIndex).sample.formUrl = xpp.nextText();
                }
                else if (isItem && isUser && "ltype".equals(tag)) {
                    be.items.get(itemIndex).user.ltype = xpp.nextText();
                }
                else if (isItem && isUser && "cu_code".equals(tag)) {
                    be.items.get(itemIndex).user.cuCode = xpp.nextText();
                }
                else if (isItem && isUser && "prf_num".equals(tag)) {
                    be.items.get(itemIndex).user.prfNum = xpp.nextText();
                }
                else if (isItem && isUser && "prf_phone".equals(tag)) {
                    be.items.get(itemIndex).user.prfPhone = xpp.nextText();
                }
                else if (isItem && isUser && "subject".equals(tag)) {
                    be.items.get(itemIndex).user.subject = xpp.nextText();
                }
                else if (isItem && isUser && "times".equals(tag)) {
                    be.items.get(itemIndex).user.times = xpp.nextText();
                }
                else if (isItem && isUser && "reply".equals(tag)) {
                    be.items.get(itemIndex).user.reply = xpp.nextText();
                }
                else if (isItem && isUser && "good".equals(tag)) {
                    be.items.get(itemIndex).user.good = xpp.nextText();
                }
                else if (isItem && isUser && "times_url".equals(tag)) {
                    be.items.get(itemIndex).user.timesUrl = xpp.nextText();
                }
                else if (isItem && isUser && "reply_url".equals(tag)) {
                    be.items.get(itemIndex).user.replyUrl = xpp.nextText();
                }
                else if (isItem && isUser && "good_url".equals(tag)) {
                    be.items.get(itemIndex).user.goodUrl = xpp.nextText();
                }
                else if (isItem && isUser && "url".equals(tag)) {
                    be.items.get(itemIndex).user.url = xpp.nextText();
                }
                else if (isItem && isUser && "screenshot_url".equals(tag)) {
                    be.items.get(itemIndex).user.screenshotUrl = xpp.nextText();
                }
                else if (isItem && isUser && "form_url".equals(tag)) {
                    be.items.get(itemIndex).user.formUrl = xpp.nextText();
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // Clearing isItem on close makes tags after the item's end read as list-level
                // again. The sample and user flags are cleared on their own close tags,
                // independently of item.
                if ("item".equals(tag)) {
                    isItem = false;
                }
                else if ("sample".equals(tag)) {
                    isSample = false;
                }
                else if ("user".equals(tag)) {
                    isUser = false;
                }
            }
        }
        
    }
    
    /**
     * Reads the eight strings in writeToParcel's order, then fills the already-created items list
     * in place with readList.
     */
    public static final Parcelable.Creator<BomExplore> CREATOR = new Parcelable.Creator<BomExplore>() {
        @Override
        public BomExplore createFromParcel(Parcel in) {
            BomExplore item = new BomExplore();
            item.name = in.readString();
            item.ltype = in.readString();
            item.total = in.readString();
            item.pagePrev = in.readString();
            item.pageCur = in.readString();
            item.pageNext = in.readString();
            item.pageUrl = in.readString();
            item.url = in.readString();
            in.readList(item.items, BomExplore.Item.class.getClassLoader());
            return item;
        }
        
        @Override
        public BomExplore[] newArray(int size) {
            return new BomExplore[size];
        }
    };
}
