package com.selvitec.bomtv;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back on an activity above another ends in its own finish() on a device (the viewers override it
 * to hand back their counts); Robolectric's onBackPressed marks it finished without calling it.
 */
@Implements(Activity.class)
public class BackKey extends ShadowActivity {

    /**
     * The real activity that this shadow runs for.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // Calling finish() runs any override, so a viewer's result intent is set before the test
        // reads it.
        activity.finish();
    }
}
