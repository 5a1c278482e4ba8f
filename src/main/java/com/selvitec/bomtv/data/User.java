/*
 * Holds the sixteen string fields of one "user" XML element and carries them between components as
 * a Parcelable. The package-private parse method is given a parser that is already inside a user
 * element. It fills the fields of the given object until it reaches the closing user tag.
 * writeToParcel and CREATOR.createFromParcel write and read the same sixteen strings in the same
 * fixed order, and they must stay in step.
 */
package com.selvitec.bomtv.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class User implements Parcelable {
    /**
     * The fields are package-private, and each defaults to "" so that a tag absent from the XML
     * reads as an empty string, not null.
     */
    String lType = "";
    String cuCode = "";
    String prfNum = "";
    String prfPhone = "";
    String subject = "";
    String times = "";
    String reply = "";
    String good = "";
    String timesUrl = "";
    String replyUrl = "";
    String goodUrl = "";
    String deleteUrl = "";
    String url = "";
    
    String sns = "";
    String screenshotUrl = "";
    String formUrl = "";
    
    // user 종료 태그를 만날 때까지 읽어 필드를 채운다.
    static User parse( User user, XmlPullParser parser ) throws InterruptedException, ExecutionException, TimeoutException, 
                                                    XmlPullParserException, IOException {
        // The parser must already be past the user start tag. The passed object is changed in
        // place and returned, so the caller can pre-fill it or reuse it.
        int eventType;
        while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            // getName returns null for text events, which is harmless because each comparison is
            // made against the literal.
            String tagName = parser.getName();
            if( eventType == XmlPullParser.START_TAG ) {
                // nextText consumes the element's text and end tag. Tags that match no branch are
                // skipped, and their content is walked over by later next calls.
                if( "ltype".equals( tagName ) ) {
                    user.lType = parser.nextText();
                } else if( "cu_code".equals( tagName ) ) {
                    user.cuCode = parser.nextText();
                } else if( "prf_num".equals( tagName ) ) {
                    user.prfNum = parser.nextText();
                } else if( "prf_phone".equals( tagName ) ) {
                    user.prfPhone = parser.nextText();
                } else if( "subject".equals( tagName ) ) {
                    user.subject = parser.nextText();
                } else if( "times".equals( tagName ) ) {
                    user.times = parser.nextText();
                } else if( "reply".equals( tagName ) ) {
                    user.reply = parser.nextText();
                } else if( "good".equals( tagName ) ) {
                    user.good = parser.nextText();
                } else if( "times_url".equals( tagName ) ) {
                    user.timesUrl = parser.nextText();
                } else if( "reply_url".equals( tagName ) ) {
                    user.replyUrl = parser.nextText();
                } else if( "good_url".equals( tagName ) ) {
                    user.goodUrl = parser.nextText();
                } else if( "delete_url".equals( tagName ) ) {
                    user.deleteUrl = parser.nextText();
                } else if( "url".equals( tagName ) ) {
                    user.url = parser.nextText();
                } else if( "sns".equals( tagName ) ) {
                    user.sns = parser.nextText();
                } else if( "screenshot_url".equals( tagName ) ) {
                    user.screenshotUrl = parser.nextText();
                } else if( "form_url".equals( tagName ) ) {
                    user.formUrl = parser.nextText();
                }
            } else if( eventType == XmlPullParser.END_TAG && "user".equals( tagName ) ) {
                return user;
            }
        }
        
        // This is reached when the document ends before a user end tag, for example when parse is
        // called after that tag was already consumed.
        throw new IllegalArgumentException( "No 'user tag' in a parser" );
        
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel exactly. A field added or
        // moved in one place must be changed in the other as well, or values will land in the
        // wrong fields.
        dest.writeString(lType);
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
        dest.writeString(deleteUrl);
        dest.writeString(url);
        dest.writeString(sns);
        dest.writeString(screenshotUrl);
        dest.writeString(formUrl);
    }
    
    /**
     * Android looks up this static field by name to rebuild User objects from a Parcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel in) {
            // The reads follow writeToParcel field for field, overwriting the "" defaults of the
            // new object.
            User user = new User();
            user.lType = in.readString();
            user.cuCode = in.readString();
            user.prfNum = in.readString();
            user.prfPhone = in.readString();
            user.subject = in.readString();
            user.times = in.readString();
            user.reply = in.readString();
            user.good = in.readString();
            user.timesUrl = in.readString();
            user.replyUrl = in.readString();
            user.goodUrl = in.readString();
            user.deleteUrl = in.readString();
            user.url = in.readString();
            user.sns = in.readString();
            user.screenshotUrl = in.readString();
            user.formUrl = in.readString();
            return user;
        }

        @Override
        public User[] newArray(int size) {
            // The Parcelable framework uses this to build typed arrays of User.
            return new User[size];
        }
    };
}
