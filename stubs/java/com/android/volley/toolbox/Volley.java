/*
 * Stand-in for com.android.volley.toolbox.Volley (this Volley variant is not served by any
 * registry): makes a RequestQueue.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public final class Volley {

    private Volley() {
        // no instance
    }

    /** A new queue, ready to take requests; the context is not needed by the stand-in. */
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}
