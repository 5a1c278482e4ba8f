/*
 * Fetches the notice list from the CMS server and turns the XML reply into Notice objects.
 * getItems sends one Volley request, then blocks the calling thread for up to five seconds waiting
 * on a RequestFuture, so it has to run off the main thread. Parsing happens in one pass. Each
 * "item" start tag creates a new Notice and appends it to the list at once, and the field tags
 * that follow fill in that most recent Notice. Fields start as empty strings, so a tag missing
 * from the reply leaves "" in that field.
 */
package com.selvitec.bomtv.data;

import android.util.Log;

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

public class Notice {
    private String result = "";
    private String num = "";
    private String title = "";
    private String writer = "";
    private String content = "";
    private String regDate = "";
    
    public String getResult() {
        return result;
    }
    
    public String getNum() {
        return num;
    }

    public String getTitle() {
        return title;
    }

    public String getWriter() {
        return writer;
    }

    public String getContent() {
        return content;
    }

    public String getRegDate() {
        return regDate;
    }
    
    /**
     * The tag is attached to the request so that callers can cancel it through the queue by tag.
     * Every failure is passed up to the caller: network errors, timeouts, interruption and XML
     * errors.
     */
    public static ArrayList<Notice> getItems(Object tag) throws InterruptedException, ExecutionException, TimeoutException, 
                                            XmlPullParserException, IOException {
        final String url = "http://cms.appserver.example/noticeList.cnb";
        // The future serves as both the success listener and the error listener, so a Volley error
        // surfaces from get as an ExecutionException.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(url, future, future);
        request.setTag(tag);
        
        RequestQueue queue = VolleyUtils.getRequestQueue();
        // The cache of the shared queue is cleared first so the list is fetched fresh and not
        // served from a cached response. This also drops cached entries for every other request
        // that uses the same queue.
        queue.getCache().clear();
        queue.add(request);
        
        // Waits at most five seconds; after that a TimeoutException is thrown.
        String xml = future.get(5, TimeUnit.SECONDS);
        Log.v("Notice#getItems()", "url : " + url);
        Log.v("Notice#getItems()", "xml : " + xml);
        
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // The reply is re-encoded to UTF-8 bytes and the parser is told the same charset, so
        // non-ASCII text such as Korean titles decodes consistently.
        parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        
        Notice item = null;
        ArrayList<Notice> list = new ArrayList<Notice>();
        
        int eventType;
        while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT){
            // Only start tags are acted on; text events and end tags are skipped, because nextText
            // reads each value directly.
            if(eventType == XmlPullParser.START_TAG){
                String tagName = parser.getName();
                switch (tagName) {
                    // For example, the input item, NUM 3, TITLE A, item, NUM 4 yields two Notices,
                    // num "3" with title "A" and num "4" with title "".
                    case "item":
                        item = new Notice();
                        list.add(item);
                        break;
                    case "result":
                        // Assertions run only when they are enabled; without them, a field tag
                        // that comes before any item reaches the assignment with item still null.
                        assert(item != null);
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, so the loop continues with the next sibling.
                        item.result = parser.nextText();
                        break;
                    case "NUM":
                        assert(item != null);
                        item.num = parser.nextText();
                        break;
                    case "TITLE":
                        assert(item != null);
                        item.title = parser.nextText();
                        break;
                    case "WRITER":
                        assert(item != null);
                        item.writer = parser.nextText();
                        break;
                    case "CONTENT":
                        assert(item != null);
                        item.content = parser.nextText();
                        break;
                    case "REG_DATE" :
                        assert(item != null);
                        item.regDate = parser.nextText();
                        break;
                    // Unknown tags, such as a wrapping root element, are ignored.
                    default:
                        break;
                }
            }
        }
        return list;
    }
}
