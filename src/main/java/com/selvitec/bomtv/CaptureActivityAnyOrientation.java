/*
 * Puts the scanner screen's own layout inside a fixed outer layout: the outer layout is set as the
 * content view, the requested layout is inflated into its container, and a back control calls the
 * normal back handling.
 */
package com.selvitec.bomtv;

import android.view.View;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
	private FrameLayout layout;
	
	@Override
    public void setContentView(int layoutResID) {
       // The outer layout is set in place of layoutResID, so the container and back views exist
       // before the lines below look them up.
       super.setContentView(R.layout.activity_qr_reader);
       layout = (FrameLayout)findViewById(R.id.container);
       // Passing true attaches the inflated views to the container right away, so nothing needs to
       // add them by hand.
       getLayoutInflater().inflate(layoutResID, layout, true);
       findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
    }
}
