/*
 * Stand-in for com.android.volley.Cache (this Volley variant is not served by any registry):
 * the response cache of a RequestQueue. The stand-in queue stores no responses (every request
 * goes to the network), so clear() only has to leave the cache empty.
 */
package com.android.volley;

public interface Cache {

    /** Drops every stored response. */
    void clear();
}
