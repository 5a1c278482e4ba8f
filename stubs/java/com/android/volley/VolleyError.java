/*
 * Stand-in for com.android.volley.VolleyError (this Volley variant is not served by any
 * registry): the error handed to Response.ErrorListener, for a non-2xx status or an I/O failure.
 */
package com.android.volley;

public class VolleyError extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    /** An error with an HTTP status outside 200-299. */
    public VolleyError(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    /** An error without an HTTP status, such as a failed connection. */
    public VolleyError(String message, Throwable cause) {
        super(message, cause);
        mStatusCode = -1;
    }

    /** The HTTP status, or -1 when no response arrived. */
    public int getStatusCode() {
        return mStatusCode;
    }
}
