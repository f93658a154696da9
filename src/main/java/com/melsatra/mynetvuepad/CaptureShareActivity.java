/*
 * Decodes the image file named by the imagepath extra into the view. The share button sends that
 * file through share, with imagename as the subject and image/png as the type.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows a screenshot (extras imagepath, imagename) and shares it.
 */
public class CaptureShareActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_share_layout);
		final String path = getIntent().getStringExtra("imagepath");
		final String name = getIntent().getStringExtra("imagename");
		((ImageView) findViewById(R.id.capture_share_iv)).setImageBitmap(BitmapFactory.decodeFile(path));
		findViewById(R.id.capture_share_bt).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The type is fixed to PNG here; share itself takes the type as an argument.
				share(CaptureShareActivity.this, path, name, "image/png");
			}
		});
	}

	/**
	 * Sends the file with ACTION_SEND through a chooser.
	 */
	static void share(Activity activity, String path, String name, String type) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		// EXTRA_STREAM carries a file Uri built from the path, not the image bytes.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		// createChooser lets the user pick the receiving app each time, under the title from the
		// string resource.
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.capture_main_share_chooser_str)));
	}
}
