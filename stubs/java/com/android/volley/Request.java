/*
 * Stand-in for com.android.volley.Request (this Volley variant is not served by any registry):
 * one HTTP request, run by RequestQueue on a worker thread with HttpURLConnection. Subclasses
 * write the body (if any), turn the response body into T and hand it to their listener.
 */
package com.android.volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

public abstract class Request<T> {

    /** The HTTP methods the requests use. */
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    private Object mTag;
    private volatile boolean mCanceled;
    /** The connection while the request is on the network, so that cancel() can close it. */
    volatile HttpURLConnection mConnection;

    protected Request(int method, String url, Response.ErrorListener errorListener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = errorListener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /** Marks the request so that RequestQueue.cancelAll(tag) finds it. */
    public Request<T> setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    /** After this, the request delivers neither a response nor an error. */
    public void cancel() {
        mCanceled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /** The method name given to HttpURLConnection. */
    protected String getMethodName() {
        return mMethod == Method.POST ? "POST" : "GET";
    }

    /** Sets headers and the streaming mode before the connection opens; none by default. */
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
    }

    /** Writes the request body; requests without a body write nothing. */
    protected void writeBody(HttpURLConnection connection) throws IOException {
    }

    /** Turns a 2xx response body into the result. */
    protected abstract T parseResponse(String contentType, byte[] body) throws IOException;

    /** Hands the result to the listener; called on the worker thread. */
    protected abstract void deliverResponse(T response);

    /** Hands the error to the error listener; called on the worker thread. */
    protected void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }

    /**
     * The charset named in a Content-Type header value, or the fallback when there is none.
     * For example "text/xml; charset=EUC-KR" gives "EUC-KR".
     */
    protected static String charsetOf(String contentType, String fallback) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && "charset".equals(pair[0].trim().toLowerCase(Locale.US))) {
                    String charset = pair[1].trim();
                    if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
                        charset = charset.substring(1, charset.length() - 1);
                    }
                    if (!charset.isEmpty()) {
                        return charset;
                    }
                }
            }
        }
        return fallback;
    }

    @Override
    public String toString() {
        return (mCanceled ? "[X] " : "[ ] ") + getMethodName() + " " + mUrl + " tag=" + mTag;
    }
}
