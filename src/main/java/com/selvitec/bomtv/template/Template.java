/*
 * Holds a form template fetched as XML. getData downloads the XML with Volley, waiting at most
 * five seconds, and pull-parses it into top-level fields, a form attribute map and a list of Item
 * sections. Each Item holds SubItem fields whose tag attributes go into a string map. Each
 * SubItem's "value" map entry is checked by checkValue and checkValueForString, and create posts
 * it as a multipart request to actionUrl, returning the server's result flag. Multi-valued entries
 * are one string joined by SEP. All three levels are Parcelable, with each CREATOR reading in
 * exactly the order writeToParcel writes.
 */
package com.selvitec.bomtv.template;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.RequestFuture;
import com.selvitec.bomtv.adapter.MeAdapter;
import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.utils.VolleyUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

//--------------------------------------------------//
//
// 양식 List
// 양식 생성 관련
//
//--------------------------------------------------//

public class Template implements Parcelable, Serializable, MeAdapter.Item {

  /**
   * Joins several values into one "value" string; valueToArray wraps it in Pattern.quote because
   * '|' is a regex metacharacter.
   */
  public static final String SEP = "--|bomtv|--";

  /**
   * One form field: key is the XML tag name, map holds the tag's attributes plus "value", and
   * strList collects texts of following cdata tags.
   */
  public static class SubItem implements Parcelable, Serializable {

    String key = "";
    Map<String, String> map = new HashMap<>();
    ArrayList<String> strList = new ArrayList<>();

    public String getKey() {
      return key;
    }

    public Map<String, String> getMap() {
      return map;
    }

    public ArrayList<String> getStrList() {
      return strList;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * Key, map and strList are written; the order must match createFromParcel.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeString(key);
      dest.writeMap(map);
      dest.writeStringList(strList);
    }

    /**
     * readMap and readStringList fill the collections the new SubItem already allocated, in the
     * same order writeToParcel used.
     */
    public static Parcelable.Creator<SubItem> CREATOR = new Parcelable.Creator<SubItem>() {
      @Override
      public SubItem createFromParcel(final Parcel src) {
        SubItem subItem = new SubItem();
        subItem.key = src.readString();
        src.readMap(subItem.map, String.class.getClassLoader());
        src.readStringList(subItem.strList);
        return subItem;
      }

      @Override
      public SubItem[] newArray(final int size) {
        return new SubItem[size];
      }
    };
  }

  /**
   * One <item> section: an optional title and its fields in document order.
   */
  public static class Item implements Parcelable, Serializable {

    String title = "";
    ArrayList<SubItem> subItems = new ArrayList<>();

    public String getTitle() {
      return title;
    }

    public ArrayList<SubItem> getSubItems() {
      return subItems;
    }

    /**
     * Returns true only if every required, non-hidden field passes. A field with "min" passes when
     * its SEP-separated value count reaches min, e.g. min "2" with "a--|bomtv|--b" counts 2 and
     * passes, "a" alone fails. Other fields need a non-empty value, and "xml" fields also need a
     * JSON object whose every key has a non-empty string.
     */
    public boolean checkValue() {
      for (final SubItem subItem : subItems) {
        final Map<String, String> map = subItem.getMap();

        // 필수가 아니거나 숨김 항목은 건너뜀
        if ("false".equals(map.get("required")) || "hidden".equals(map.get("type"))) continue;

        final String value = map.get("value");

        // 체크박스/라디오버튼 선택 갯수 return 조건
        if (!TextUtils.isEmpty(map.get("min"))) {
          final int size = valueToArray(value).length;

          // Integer.valueOf throws NumberFormatException for a non-numeric min; nothing here
          // catches it.
          if (!(size >= Integer.valueOf(map.get("min")))) return false;
          else continue;
        }

        // value return 조건
        if (TextUtils.isEmpty(value)) return false;

        // xml 항목 return 조건
        if ("xml".equals(map.get("type"))) {
          try {
            // A value that is not a valid JSON object makes the field fail through the catch.
            final JSONObject object = new JSONObject(value);
            final Iterator<String> i = object.keys();

            while (i.hasNext()) {
              if (TextUtils.isEmpty(object.getString(i.next()))) return false;
            }
          } catch (Exception e) {
            return false;
          }
        }
      }

      return true;
    }

    // 필수 항목 중 비어있는 항목의 placeholder 목록 반환
    public String[] checkValueForString() {
      final LinkedHashSet<String> list = new LinkedHashSet<>();

      for (final SubItem subItem : subItems) {
        final Map<String, String> map = subItem.getMap();

        // 필수가 아니거나 숨김 항목은 건너뜀
        if ("false".equals(map.get("required")) || "hidden".equals(map.get("type"))) continue;

        final String value = map.get("value");

        // 체크박스/라디오버튼 선택 갯수 return 조건
        final int size;

        if (!TextUtils.isEmpty(map.get("min"))) {
          size = valueToArray(value).length;

          if (size < Integer.valueOf(map.get("min"))) {
            list.add(subItem.getMap().get("placeholder"));
          }

          continue;
        }

        // value return 조건
        if (TextUtils.isEmpty(value)) {
          list.add(subItem.getMap().get("placeholder"));

          continue;
        }

        // xml 항목 return 조건
        if ("xml".equals(map.get("type"))) {
          try {
            final JSONObject object = new JSONObject(value);
            final Iterator<String> i = object.keys();

            while (i.hasNext()) {
              if (TextUtils.isEmpty(object.getString(i.next()))) {
                list.add(subItem.getMap().get("placeholder"));
              }
            }
          } catch (Exception e) {
            list.add(subItem.getMap().get("placeholder"));
          }
        }
      }

      // Returns an empty array when every checked field passes.
      return list.toArray(new String[list.size()]);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeString(title);
      // Each SubItem is written as a Parcelable; readList in CREATOR needs SubItem's class loader
      // to rebuild them.
      dest.writeList(subItems);
    }

    public static Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
      @Override
      public Item createFromParcel(final Parcel src) {
        Item item = new Item();
        item.title = src.readString();
        src.readList(item.subItems, SubItem.class.getClassLoader());
        return item;
      }

      @Override
      public Item[] newArray(final int size) {
        return new Item[size];
      }
    };
  }

  /**
   * Filled by getData from the like-named top-level tags; each starts as "" when its tag is
   * absent.
   */
  private String name = "";
  private String seq = "";
  private String scType = "";  // dol -> 아기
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
  private String actionUrl = "";
  /**
   * Attributes of the <form> tag, name to value.
   */
  private HashMap<String, String> form = new HashMap<>();
  private ArrayList<Item> items = new ArrayList<>();

  /**
   * Creates a ".temptemplate" directory under the app cache if needed and returns it whatever
   * mkdirs reports.
   */
  public static File getSaveDir(final Context context) {
    File file = new File(context.getCacheDir(), ".temptemplate");
    // 디렉토리 생성
    file.mkdirs();

    return file;
  }

  /**
   * Names the file after System.nanoTime(); createNewFile returns false without error if that name
   * already exists.
   */
  public static File getSaveTempFile(final Context context) throws IOException {
    File file = getSaveDir(context);
    file = new File(file, System.nanoTime() + "");
    file.createNewFile();

    return file;
  }

  /**
   * A template with no length counts as an invitation; isVideo is its exact opposite.
   */
  public boolean isInvitation() {
    return TextUtils.isEmpty(length);
  }

  public boolean isWedding() {
    return "wed".equals(scType);
  }

  public boolean isBaby() {
    return "dol".equals(scType);
  }

  public ArrayList<Item> getItems() {
    return items;
  }

  // MeAdapter.Item

  @Override
  public boolean isVideo() {
    return !TextUtils.isEmpty(length);
  }

  /**
   * The MeAdapter.Item members below return false or "" because a template carries none of that
   * data; only the title and thumbnail come from parsed fields.
   */
  @Override
  public boolean isComplete() {
    return false;
  }

  @Override
  public String getTitle() {
    return skinName;
  }

  @Override
  public String getThumbsnail() {
    return screenshotUrl;
  }

  @Override
  public String getUrl() {
    return "";
  }

  @Override
  public String getVisitUrl() {
    return "";
  }

  @Override
  public String getGoodUrl() {
    return "";
  }

  @Override
  public String getReplyUrl() {
    return "";
  }

  @Override
  public String getVisitCount() {
    return "";
  }

  @Override
  public String getGoodCount() {
    return "";
  }

  @Override
  public String getReplyCount() {
    return "";
  }

  @Override
  public String getDeleteUrl() {
    return "";
  }

  // Parcelable

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(name);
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
    dest.writeString(actionUrl);
    dest.writeMap(form);
    dest.writeList(items);
  }

  /**
   * Appends toString() of each element, with SEP between elements but not after the last, e.g.
   * ["a","b"] gives "a--|bomtv|--b". An empty array gives "", and a null element throws
   * NullPointerException.
   */
  public static String arrayToValue(final Object[] array) {
    String value = "";

    for (int i = 0; i < array.length; i++) {
      value += array[i].toString();
      if (i != array.length - 1) value += SEP;
    }

    return value;
  }

  public static String arrayToValue(final Collection<?> collection) {
    return arrayToValue(collection.toArray(new Object[collection.size()]));
  }

  /**
   * Null or "" yields a zero-length array, so a "min" check counts zero selections. String.split
   * also drops trailing empty pieces.
   */
  public static String[] valueToArray(final String value) {
    if (TextUtils.isEmpty(value)) return new String[0];

    return value.split(Pattern.quote(SEP));
  }

  /**
   * Builds a multipart POST to actionUrl from every SubItem and blocks the calling thread without
   * a timeout until the reply arrives. It returns Boolean.parseBoolean of the first <result>
   * element's text, which is true only for "true" in any case, and false when no such element
   * exists.
   */
  public static Boolean create(final Object tag, final Template template, final Response.ProgressListener listener) throws InterruptedException, ExecutionException, TimeoutException, XmlPullParserException, IOException {
    final RequestFuture<String> future = RequestFuture.newFuture();
    final SimpleMultiPartRequest request = new SimpleMultiPartRequest(Request.Method.POST, template.actionUrl, future, future) {
      @Override
      public void onProgress(long transferredBytes, long totalSize) {
        super.onProgress(transferredBytes, totalSize);

        // The superclass handles progress first; the listener is optional and receives the same
        // byte counts.
        if (listener != null) listener.onProgress(transferredBytes, totalSize);
      }
    };
    request.setTag(tag);
    request.setFixedStreamingMode(true);

    for (Item item : template.items) {
      for (SubItem subItem : item.subItems) {
        String key = subItem.getKey();  // 키값
        String value = subItem.getMap().get("value");

        if ("file".equals(subItem.getMap().get("type"))) {
          // File fields send each path as its own part, e.g. key "photo" with two paths gives
          // parts photo[0] and photo[1].
          String[] files = valueToArray(value);
          int index = 0;

          for (String file : files) {
            request.addFile(key + "[" + index + "]", file);
            ++index;
          }
        } else if ("xml".equals(subItem.getMap().get("type"))) {
          // m_file 로 시작하는 키는 파일로, 나머지는 텍스트로 전송
          try {
            int index = 0;
            // JSON keys starting with m_file become file parts named jKey[0]; the rest become text
            // parts under their own key. A parse failure is only printed, so the remaining
            // SubItems are still added.
            final JSONObject o = new JSONObject(value);
            final Iterator<String> i = o.keys();

            while (i.hasNext()) {
              final String jKey = i.next();

              if (jKey.startsWith("m_file")) {
                request.addFile(jKey + "[" + 0 + "]", o.getString(jKey));
                ++index;
              } else {
                request.addMultipartParam(jKey, "text/plain", o.getString(jKey));
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // Every other field goes out as a text part under the SubItem key, even when its value
          // is null.
          request.addMultipartParam(key, "text/plain", value);
        }
      }
    }

    final RequestQueue queue = VolleyUtils.getRequestQueue();
    // Clears the shared queue's entire response cache, not only this request's entry.
    queue.getCache().clear();
    queue.add(request);

    // Network or server errors reported by Volley surface here as ExecutionException.
    String xml = future.get();

    Log.v("Template#create()", "url : " + request.getUrl());
    Log.v("Template#create()", "xml : " + xml);

    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
    // The reply string is re-encoded as UTF-8 so the parser reads it with the encoding it is told.
    parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");

    for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
      String name;

      switch (eventType) {
        case XmlPullParser.START_TAG:
          name = parser.getName();

          if ("result".equals(name)) {
            return Boolean.parseBoolean(parser.nextText());
          }

          break;


        case XmlPullParser.END_TAG:
          break;


      }
    }

    return false;
  }

  /**
   * Adding a field means writing it in writeToParcel and reading it here at the same position;
   * otherwise every later field shifts.
   */
  public static Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {
    @Override
    public Template createFromParcel(final Parcel src) {
      Template temp = new Template();
      temp.name = src.readString();
      temp.seq = src.readString();
      temp.scType = src.readString();
      temp.isSkin = src.readString();
      temp.skinName = src.readString();
      temp.skinDataCount = src.readString();
      temp.skinPhoto = src.readString();
      temp.skinVideo = src.readString();
      temp.length = src.readString();
      temp.frameXY = src.readString();
      temp.frameCropX = src.readString();
      temp.frameCropY = src.readString();
      temp.sampleUrl = src.readString();
      temp.screenshotUrl = src.readString();
      temp.actionUrl = src.readString();
      src.readMap(temp.form, String.class.getClassLoader());
      src.readList(temp.items, Item.class.getClassLoader());
      return temp;
    }

    @Override
    public Template[] newArray(final int size) {
      return new Template[size];
    }
  };

  /**
   * Fetches url with a GET and throws TimeoutException if no reply arrives within 5000 ms, then
   * parses the XML into a new Template.
   */
  public static Template getData(final Object tag, final String url) throws InterruptedException, ExecutionException,
      TimeoutException, XmlPullParserException, IOException {
    RequestFuture<String> future = RequestFuture.newFuture();
    StringRequest request = new StringRequest(url, future, future);
    request.setTag(tag);

    RequestQueue queue = VolleyUtils.getRequestQueue();
    queue.getCache().clear();

    queue.add(request);

    String xml = future.get(5000, TimeUnit.MILLISECONDS);

    Log.v("url", url);
    Log.v("xml", xml);

    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
    parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");

    // isItem is true between <item> and </item>, and itemPosition indexes the current Item.
    // subItemPosition indexes the last love_text or thanks_text field, so later <cdata> tags
    // attach to it.
    boolean isItem = false;
    int itemPosition = 0;
    int subItemPosition = 0;

    Template template = new Template();

    for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
      String name;

      switch (eventType) {
        case XmlPullParser.START_TAG:
          name = parser.getName();

          // Top-level tags are recognised only outside an item; nextText reads the element's text
          // and moves to its end tag.
          if (!isItem && "name".equals(name)) {
            template.name = parser.nextText();

          } else if (!isItem && "seq".equals(name)) {
            template.seq = parser.nextText();

          } else if (!isItem && "sc_type".equals(name)) {
            template.scType = parser.nextText();

          } else if (!isItem && "is_skin".equals(name)) {
            template.isSkin = parser.nextText();

          } else if (!isItem && "skin_name".equals(name)) {
            template.skinName = parser.nextText();

          } else if (!isItem && "skin_data_count".equals(name)) {
            template.skinDataCount = parser.nextText();
          } else if (!isItem && "skin_photo".equals(name)) {
            template.skinPhoto = parser.nextText();
          } else if (!isItem && "skin_video".equals(name)) {
            template.skinVideo = parser.nextText();

          } else if (!isItem && "length".equals(name)) {
            template.length = parser.nextText();
          } else if (!isItem && "frame_xy".equals(name)) {
            template.frameXY = parser.nextText();
          } else if (!isItem && "frame_crop_x".equals(name)) {
            template.frameCropX = parser.nextText();
          } else if (!isItem && "frame_crop_y".equals(name)) {
            template.frameCropY = parser.nextText();

          } else if (!isItem && "sample_url".equals(name)) {
            template.sampleUrl = parser.nextText();
          } else if (!isItem && "screenshot_url".equals(name)) {
            template.screenshotUrl = parser.nextText();
          } else if (!isItem && "action_url".equals(name)) {
            template.actionUrl = parser.nextText();

          } else if (!isItem && "form".equals(name)) {
            // Every attribute of <form> is copied into the form map.
            for (int i = 0; i < parser.getAttributeCount(); ++i) {
              template.form.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
          } else if ("item".equals(name)) {
            // Each <item> appends a new Item; the title is taken only when the first attribute is
            // named title.
            isItem = true;
            itemPosition = template.items.size();
            template.items.add(new Item());

            if (parser.getAttributeCount() > 0 && "title".equals(parser.getAttributeName(0))) {
              template.items.get(itemPosition).title = parser.getAttributeValue(0);
            }
          } else if (isItem && ("love_text".equals(name) || "thanks_text".equals(name))) {
            // Text-area fields also move subItemPosition to themselves, so the cdata texts that
            // follow are stored in this field's strList.
            SubItem textAreaSubItem = new SubItem();
            textAreaSubItem.key = name;

            for (int i = 0; i < parser.getAttributeCount(); ++i) {
              textAreaSubItem.map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }

            subItemPosition = template.items.get(itemPosition).subItems.size();
            template.items.get(itemPosition).subItems.add(textAreaSubItem);
          } else if (isItem && "cdata".equals(name)) {
            // Removes each literal backslash-n pair of characters, then trims, before appending to
            // the text area's strList.
            final String s = parser.nextText().replaceAll(Pattern.quote("\\n"), "").trim();

            template.items.get(itemPosition).subItems.get(subItemPosition).strList.add(s);
          } else if ("template".equals(name) || "items".equals(name) || "fieldset".equals(name)
                  || "is_map_type".equals(name) || "mb_lat".equals(name) || "mb_lng".equals(name)
                  || "map_file".equals(name)) {
            // 무시하는 태그
          } else {
            // Any other tag becomes a field of the current Item, even outside <item>, since
            // itemPosition keeps its last value. It leaves subItemPosition unchanged, so later
            // cdata still goes to the last text area.
            SubItem textSubItem = new SubItem();
            textSubItem.key = name;

            for (int i = 0; i < parser.getAttributeCount(); ++i) {
              textSubItem.map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }

            template.items.get(itemPosition).subItems.add(textSubItem);

            // prf_num and prf_phone take their value from Client, replacing any value attribute
            // copied from the tag.
            if ("prf_num".equals(name)) {
              textSubItem.getMap().put("value", Client.getUserNumber() + "");
            } else if ("prf_phone".equals(name)) {
              textSubItem.getMap().put("value", Client.getPhoneNumber());
            }
          }

          break;


        case XmlPullParser.END_TAG:
          name = parser.getName();

          if ("item".equals(name)) {
            // After </item>, tags are again read as top-level fields; itemPosition still points at
            // this Item.
            isItem = false;
          }

          break;


      }
    }

    return template;
  }
}
