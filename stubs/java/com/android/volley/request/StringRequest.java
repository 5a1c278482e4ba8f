/*
 * Stand-in for com.android.volley.request.StringRequest (this Volley variant is not served by
 * any registry): a GET whose response body is delivered as a String, decoded with the charset of
 * its Content-Type or else as UTF-8.
 */
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.IOException;

public class StringRequest extends Request<String> {

    private final Response.Listener<String> mListener;

    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    protected StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected String parseResponse(String contentType, byte[] body) throws IOException {
        return new String(body, charsetOf(contentType, "UTF-8"));
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
