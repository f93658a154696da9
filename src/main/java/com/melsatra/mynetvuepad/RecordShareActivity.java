/*
 * Shows a recording's name from the intent extras and passes its path and name to
 * CaptureShareActivity.share.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Shows a recording's name (extras videoPath, videoName) and shares the file.
 */
public class RecordShareActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_share_layout);
		final String path = getIntent().getStringExtra("videoPath");
		final String name = getIntent().getStringExtra("videoName");
		((TextView) findViewById(R.id.record_share_name_tv)).setText(name);
		findViewById(R.id.record_share_bt).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file is offered as video/mp4 whatever the path's extension.
				CaptureShareActivity.share(RecordShareActivity.this, path, name, "video/mp4");
			}
		});
	}
}
