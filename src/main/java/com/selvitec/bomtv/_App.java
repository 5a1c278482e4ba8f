/*
 * Initialises VolleyUtils and then Client with the Application instance when the process starts.
 */
package com.selvitec.bomtv;

import android.app.Application;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.utils.VolleyUtils;

public class _App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VolleyUtils.init(this);
        Client.init(this);
    }
}
