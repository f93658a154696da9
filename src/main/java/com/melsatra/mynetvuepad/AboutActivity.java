/*
 * Shows the about text: the about format string filled with the app name and the version read from
 * the package manager.
 */
package com.melsatra.mynetvuepad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

/**
 * What the app is, and its version.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		((TextView) findViewById(R.id.about_content_tv)).setText(getString(R.string.about_content_strF, getString(R.string.app_name),
				getVersion(this)));
	}

	/**
	 * The manifest's versionName.
	 */
	static String getVersion(Context context) {
		try {
			// versionName comes from the installed package's info; the flags value 0 asks for no
			// extra data.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// The about text then shows an empty version instead of the screen failing.
			return "";
		}
	}
}
