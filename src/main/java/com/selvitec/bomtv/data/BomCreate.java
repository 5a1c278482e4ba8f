/*
 * Holds one page of a content feed: its name, total and url, plus a list of items that each
 * describe a template or sample (type code, skin fields, frame sizes, preview and form URLs). The
 * three static loaders fetch XML through the shared Volley queue with a five-second blocking wait
 * and hand the text to parse. parse fills the header fields from tags outside any item, and each
 * Item from the tags inside it. getRefreshData reloads an existing object from its own url, while
 * the other two loaders build a new one from a BomCategory or a raw URL. Both the page and its
 * items are Parcelable, and Item supplies CreateAdapter with titles, thumbnails and type checks.
 */
package com.selvitec.bomtv.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.RequestFuture;
import com.selvitec.bomtv.adapter.CreateAdapter;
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

public class BomCreate implements Parcelable {
    /**
     * Empty defaults mean a field whose tag is absent from the feed stays "" rather than null.
     */
    private String name = "";
    private String total = "";
    private String url = "";

    /**
     * Filled by parse in document order; getItems hands out this live list, not a copy.
     */
    private ArrayList<Item> items = new ArrayList<Item>();

    public ArrayList<Item> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "BomCreate{" +
                "name='" + name + '\'' +
                ", total='" + total + '\'' +
                ", url='" + url + '\'' +
                ", items=" + items +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is name, total, url, items, and createFromParcel must read them back in exactly
        // this order.
        dest.writeString(name);
        dest.writeString(total);
        dest.writeString(url);
        // writeList stores each Item through its Parcelable implementation, which is why readList
        // needs Item's class loader to rebuild them.
        dest.writeList(items);
    }

    public static final Creator<BomCreate> CREATOR = new Creator<BomCreate>() {
        @Override
        public BomCreate createFromParcel(Parcel source) {
            BomCreate temp = new BomCreate();
            temp.name = source.readString();
            temp.total = source.readString();
            temp.url = source.readString();
            // Reads into the list already created by the field initializer, appending the items in
            // the order they were written.
            source.readList(temp.items, Item.class.getClassLoader());
            return temp;
        }

        @Override
        public BomCreate[] newArray(int size) {
            return new BomCreate[size];
        }
    };


    /**
     * Reloads the feed from data.url, which an earlier parse or parcel set. items is cleared first
     * because parse only appends. Header fields are overwritten only for tags the new response
     * contains. The passed object is changed in place and returned.
     */
    public static BomCreate getRefreshData(BomCreate data) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(data.url, future, future);
        RequestQueue queue = VolleyUtils.getRequestQueue();
        // Clears the whole Volley cache so the reload reaches the server instead of returning the
        // previous response.
        queue.getCache().clear();
        queue.add(request);
        // Blocks the calling thread for up to 5000 ms, then throws TimeoutException; a failed
        // request surfaces as ExecutionException.
        String content = future.get(5000, TimeUnit.MILLISECONDS);
        data.items.clear();
        parse(data, content);
        return data;
    }

    public static BomCreate getDataFromCategory(BomCategory bomCategory) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        RequestFuture<String> future = RequestFuture.newFuture();
        // Reads the category's package-private url field directly; the result is a fresh object,
        // so the category itself is not changed.
        StringRequest request = new StringRequest(bomCategory.url, future, future);
        RequestQueue queue = VolleyUtils.getRequestQueue();
        queue.getCache().clear();
        queue.add(request);
        String content = future.get(5000, TimeUnit.MILLISECONDS);
        BomCreate temp = new BomCreate();
        parse(temp, content);
        return temp;
    }

    public static BomCreate getDataFromUrl(Object tag, String url) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        // Tagging the request lets the caller cancel it with the queue's cancelAll(tag).
        request.setTag(tag);
        RequestQueue queue = VolleyUtils.getRequestQueue();
        queue.getCache().clear();
        queue.add(request);
        String content = future.get(5000, TimeUnit.MILLISECONDS);
        BomCreate temp = new BomCreate();
        parse(temp, content);
        return temp;
    }

    private static void parse(BomCreate data, String content) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(content.getBytes("UTF-8")), "UTF-8");

        // current is the index of the Item now being filled, and isItem is true only between an
        // item's start and end tags.
        int current = 0;
        int eventType = xpp.getEventType();
        boolean isItem = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName returns null for text and document events; the literal-first equals calls
            // below keep that from throwing.
            String tag = xpp.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // An item start tag opens a new Item. Other start tags set header fields when
                    // outside an item and Item fields when inside one. Unknown tags are skipped,
                    // and so are name, total or url tags met inside an item.
                    if ("item".equals(tag)) {
                        isItem = true;
                        // The size before adding is the new Item's index; with two items already
                        // parsed, current becomes 2 and the new Item lands at index 2.
                        current = data.items.size();
                        data.items.add(new Item());
                    } else if (!isItem && "name".equals(tag))
                        data.name = xpp.nextText();
                    else if (!isItem && "total".equals(tag))
                        data.total = xpp.nextText();
                    else if (!isItem && "url".equals(tag))
                        data.url = xpp.nextText();
                    else if (isItem && "seq".equals(tag)) {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, so the following next() moves past that element.
                        data.items.get(current).seq = xpp.nextText();
                    } else if (isItem && "sc_type".equals(tag)) {
                        data.items.get(current).scType = xpp.nextText();
                    } else if (isItem && "is_skin".equals(tag)) {
                        data.items.get(current).isSkin = xpp.nextText();
                    } else if (isItem && "skin_name".equals(tag)) {
                        data.items.get(current).skinName = xpp.nextText();
                    } else if (isItem && "skin_data_count".equals(tag)) {
                        data.items.get(current).skinDataCount = xpp.nextText();
                    } else if (isItem && "skin_photo".equals(tag)) {
                        data.items.get(current).skinPhoto = xpp.nextText();
                    } else if (isItem && "skin_video".equals(tag)) {
                        data.items.get(current).skinVideo = xpp.nextText();
                    } else if (isItem && "length".equals(tag)) {
                        data.items.get(current).length = xpp.nextText();
                    } else if (isItem && "frame_xy".equals(tag)) {
                        data.items.get(current).frameXY = xpp.nextText();
                    } else if (isItem && "frame_crop_x".equals(tag)) {
                        data.items.get(current).frameCropX = xpp.nextText();
                    } else if (isItem && "frame_crop_y".equals(tag)) {
                        data.items.get(current).frameCropY = xpp.nextText();
                    } else if (isItem && "sample_url".equals(tag)) {
                        data.items.get(current).sampleUrl = xpp.nextText();
                    } else if (isItem && "screenshot_url".equals(tag)) {
                        data.items.get(current).screenshotUrl = xpp.nextText();
                    } else if (isItem && "form_url".equals(tag)) {
                        data.items.get(current).formUrl = xpp.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(tag)) {
                        // Resetting the flag sends any later name, total or url tags back to the
                        // page header.
                        isItem = false;
                    }
                    break;
                default:
                    break;
            }
            eventType = xpp.next();
        }
    }

    /**
     * One feed entry. The getters map raw feed fields onto CreateAdapter.Item, for example the
     * title from skin_name, the thumbnail from screenshot_url and the playable URL from
     * sample_url.
     */
    public static class Item implements CreateAdapter.Item, Parcelable {
        private String seq = "";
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

        @Override
        public boolean isWedding() {
            // True only when the sc_type text is exactly "wed"; any other value, including "",
            // gives false.
            return "wed".equals(scType);
        }

        @Override
        public boolean isBaby() {
            // True only when the sc_type text is exactly "dol".
            return "dol".equals(scType);
        }

        @Override
        public boolean isVideo() {
            // An item counts as a video when the feed supplied a non-empty length;
            // TextUtils.isEmpty treats null and "" alike.
            return !TextUtils.isEmpty(length);
        }

        @Override
        public String getThumbsnail() {
            return screenshotUrl;
        }

        @Override
        public String getTitle() {
            return skinName;
        }

        @Override
        public String getUrl() {
            return sampleUrl;
        }

        @Override
        public String getPictureCount() {
            // Returns the raw skin_photo text unchanged, so callers get a string and must convert
            // it themselves if they need a number.
            return skinPhoto;
        }

        @Override
        public String getformUrl() {
            return formUrl;
        }

        @Override
        public String getIsSkin() {
            return isSkin;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes all fourteen fields in declaration order; createFromParcel must read them in
            // the same order or values land in the wrong fields.
            dest.writeString(seq);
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

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                // Each readString here matches one writeString in writeToParcel, in the same
                // sequence from seq through formUrl.
                Item temp = new Item();
                temp.seq = source.readString();
                temp.scType = source.readString();
                temp.isSkin = source.readString();
                temp.skinName = source.readString();
                temp.skinDataCount = source.readString();
                temp.skinPhoto = source.readString();
                temp.skinVideo = source.readString();
                temp.length = source.readString();
                temp.frameXY = source.readString();
                temp.frameCropX = source.readString();
                temp.frameCropY = source.readString();
                temp.sampleUrl = source.readString();
                temp.screenshotUrl = source.readString();
                temp.formUrl = source.readString();
                return temp;
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
