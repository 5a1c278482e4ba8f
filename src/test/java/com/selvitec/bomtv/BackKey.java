package com.selvitec.bomtv;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as a device handles it for an activity above another one: Activity.onBackPressed ends in
 * the activity's own finish() (through finishAfterTransition), which the viewers override to hand
 * back their counts. Robolectric's ShadowActivity marks the activity finished without calling it.
 * Use with @Config(shadows = BackKey.class).
 */
@Implements(Activity.class)
public class BackKey extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        activity.finish();
    }
}
