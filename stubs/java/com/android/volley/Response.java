/*
 * Stand-in for com.android.volley.Response (this Volley variant is not served by any registry):
 * the callback interfaces of a request.
 */
package com.android.volley;

public final class Response {

    private Response() {
        // only the nested interfaces are used
    }

    /** Receives the parsed body of a successful request. */
    public interface Listener<T> {
        void onResponse(T response);
    }

    /** Receives the error of a failed request. */
    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    /** Told how much of a request body has been sent. */
    public interface ProgressListener {
        void onProgress(long transferredBytes, long totalSize);
    }
}
